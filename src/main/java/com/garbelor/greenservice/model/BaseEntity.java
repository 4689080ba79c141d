/*
 * Common serializable base that gives every entity a local integer _id, starting at 0.
 */
package com.garbelor.greenservice.model;

import java.io.Serializable;

public class BaseEntity implements Serializable
{	
	private static final long	serialVersionUID	= 1L;
	public int					_id					= 0;
}
