/*
 * A plain mutable holder whose fields stay null until they are set. CityAdapter reads the name for
 * the spinner text.
 */
package com.garbelor.greenservice.model;

/**
 * One row of the province, city or district spinner: the place name and its code, which is the
 * pcode of the next level's rows.
 */
public class CityListItem {

	private String name;
	private String pcode;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPcode() {
		return pcode;
	}

	public void setPcode(String pcode) {
		this.pcode = pcode;
	}
}
