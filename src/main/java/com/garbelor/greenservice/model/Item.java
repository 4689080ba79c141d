/*
 * Immutable after construction: all three fields are set once in the constructor, and only id and
 * drawable can be read back.
 */
package com.garbelor.greenservice.model;

/**
 * One tile of the paged drag-and-drop main menu: the function id, a name and the tile drawable.
 */
public class Item {

	private long id;
	private String name;
	private int drawable;

	public Item(long id, String name, int drawable) {
		this.id = id;
		this.name = name;
		this.drawable = drawable;
	}

	public long getId() {
		return id;
	}

	public int getDrawable() {
		return drawable;
	}
}
