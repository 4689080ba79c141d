/*
 * Plain holder pairing a tips type string with a drawable id.
 */
package com.garbelor.greenservice.model;

public class TipsEntity extends BaseEntity {

	private static final long serialVersionUID = 7084740916307013863L;
	
	public String tips_type = "";
	public int drawable_id;
}
