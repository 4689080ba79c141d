/*
 * Holds one choice of the first-level message filter menu: its type value, display name and
 * whether it is selected.
 */
package com.garbelor.greenservice.model;

public class MessageTopFirstEntity extends BaseEntity {
    private static final long serialVersionUID = -3209082707925407570L;
    public String type = "";//全部
    
    public String name = "";
    public boolean isSelected = false;

}
