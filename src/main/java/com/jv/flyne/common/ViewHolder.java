/*
 * Caches a row's child views, so repeated binds of a recycled row skip findViewById. The cache
 * lives on the row's own tag, so a row's tag must be free for it.
 */
package com.jv.flyne.common;

import android.util.SparseArray;
import android.view.View;

/**
 * Finds the child views of a list row once and caches them in a SparseArray kept on the row's tag.
 * Child tags are left alone: ImageLoader and the adapters use them.
 */
public class ViewHolder {

	@SuppressWarnings("unchecked")
	public static <T extends View> T get(View row, int id) {
		SparseArray<View> holder = (SparseArray<View>) row.getTag();
		if (holder == null) {
			holder = new SparseArray<View>();
			row.setTag(holder);
		}
		View child = holder.get(id);
		// A missing view stores null, so it is looked up again on the next call rather than being
		// cached.
		if (child == null) {
			child = row.findViewById(id);
			holder.put(id, child);
		}
		return (T) child;
	}
}
