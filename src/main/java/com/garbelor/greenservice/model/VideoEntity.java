/*
 * Holds a video path, a position and an fid, both numbers defaulting to -1.
 */
package com.garbelor.greenservice.model;

public class VideoEntity extends BaseEntity {

	private static final long serialVersionUID = 490472138337484883L;

	public String path = "";

	public int position = -1;

	public Integer fid = -1;
	
}
