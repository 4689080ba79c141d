/*
 * Wraps a mutable list of Items whose order is the on-screen order, so swaps and removals
 * rearrange the page directly.
 */
package com.garbelor.greenservice.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One page of the drag-and-drop main menu: its tiles in display order.
 */
public class Page {

	private List<Item> items = new ArrayList<Item>();

	/**
	 * Returns the live list, so changes made through it change the page.
	 */
	public List<Item> getItems() {
		return items;
	}

	public void addItem(Item item) {
		items.add(item);
	}

	/**
	 * Both indexes must be valid, or Collections.swap throws IndexOutOfBoundsException.
	 */
	public void swapItems(int itemA, int itemB) {
		Collections.swap(items, itemA, itemB);
	}

	/**
	 * Takes the tile out of the page and returns it, e.g. to move it to another page.
	 */
	public Item removeItem(int itemIndex) {
		return items.remove(itemIndex);
	}

	/**
	 * Discards the tile. Later tiles shift down one place.
	 */
	public void deleteItem(int itemIndex) {
		items.remove(itemIndex);
	}
}
