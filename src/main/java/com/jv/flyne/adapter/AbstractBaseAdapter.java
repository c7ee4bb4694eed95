/*
 * Base for list adapters backed by a List, which handles counting, item lookup and replacing or
 * appending data. Subclasses only build the row views.
 */
package com.jv.flyne.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * List adapter that keeps a Context and a List of items. Subclasses supply the views. addData and
 * setData notify the list themselves.
 */
public abstract class AbstractBaseAdapter<T> extends BaseAdapter {

	private Context context;
	private List<T> data;

	public AbstractBaseAdapter(Context context, List<T> data) {
		this.context = context;
		this.data = data;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * May be null when the adapter was built without data.
	 */
	public List<T> getData() {
		return data;
	}

	/**
	 * Replaces the items and redraws the list.
	 */
	public void setData(List<T> data) {
		this.data = data;
		notifyDataSetChanged();
	}

	/**
	 * Appends the items (for example an older page) and redraws the list.
	 */
	public void addData(List<T> more) {
		// Needs a non-null list: an adapter built with null data must get setData before addData
		// is called.
		data.addAll(more);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list view can be bound before any data arrives.
		return data == null ? 0 : data.size();
	}

	@Override
	public T getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids move when items are added or replaced.
		return position;
	}
}
