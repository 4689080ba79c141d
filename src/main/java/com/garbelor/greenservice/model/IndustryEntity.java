/*
 * Holds an industry's name and a second name field, both defaulting to "".
 */
package com.garbelor.greenservice.model;

public class IndustryEntity extends BaseEntity {
	
	private static final long serialVersionUID = 1473510660089402163L;
	
	public String name = "";
	public String en_name = "";
	
}
