/*
 * Holds one record of an unlock code with project, owner, date, time and location details; _id
 * starts at -1.
 */
package com.garbelor.greenservice.model;

public class PwdEntity {
	public int _id = -1;
	public String stripeCode = "";
	public String openPassword = "";
	
	public String projectName = "";
	public String ownerName = "";
	public String ownerPhone = "";
	public String note = "";
	
	public String date = "";
	public String time = "";
	
	public String province = "";
	public String city = "";
	public String district = "";
	public String street = "";
	public String industry = "";
}
