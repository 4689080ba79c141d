/*
 * Holds a photo's path with position and fid both set to -1 until assigned.
 */
package com.garbelor.greenservice.model;

public class PhotoEntity extends BaseEntity
{
	private static final long serialVersionUID = 490472138337484883L;
	public String path = "";
	public int position = -1;
	public Integer fid = -1;
}
