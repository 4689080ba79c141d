/*
 * Holds one choice of a message filter menu: its start date value, display name and selected flag.
 */
package com.garbelor.greenservice.model;

public class MessageTopThirdEntity extends BaseEntity {
	
	
	//第三级菜单：时间区间
	
    private static final long serialVersionUID = -2708120135213143738L;
    
    public String dateFrom = "";
    
    public String name = "";
    public boolean isSelected = false;
    
}
