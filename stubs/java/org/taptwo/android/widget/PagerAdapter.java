// Stand-in for the app's bundled org.taptwo.android.widget.PagerAdapter (shipped with the ViewFlow library).
package org.taptwo.android.widget;

import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the pages of a {@link VerticalViewPager}: the pager asks for each page with
 * instantiateItem, passing itself as the container, and matches pages to its child views with
 * isViewFromObject.
 */
public abstract class PagerAdapter {

	/**
	 * Number of pages.
	 */
	public abstract int getCount();

	/**
	 * Whether the view is the page described by the object instantiateItem returned.
	 */
	public abstract boolean isViewFromObject(View view, Object object);

	/**
	 * Adds the page at the position to the container and returns an object that stands for it.
	 */
	public abstract Object instantiateItem(ViewGroup container, int position);

	/**
	 * Removes the page at the position from the container.
	 */
	public abstract void destroyItem(ViewGroup container, int position, Object object);

	/**
	 * Tells which page is now the one shown.
	 */
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
	}
}
