/*
 * The only instance is created on first use and lives in memory, so the position starts at 0 again
 * whenever the process restarts.
 */
package com.jv.flyne.util;

/**
 * Process wide holder of the list position: the pager stores its current page, and the list
 * scrolls back to it when it is shown again.
 */
public class PositionHolder {

	private static PositionHolder instance;
	private int listPosition = 0;

	public static PositionHolder getInstance() {
		if (instance == null) {
			instance = new PositionHolder();
		}
		return instance;
	}

	public int getListPosition() {
		return listPosition;
	}

	public void setListPosition(int position) {
		this.listPosition = position;
	}
}
