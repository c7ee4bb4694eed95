/*
 * Holds one shared, lazily created list of news items. setData replaces it with the caller's own
 * list, which clear and addData then modify in place.
 */
package com.jv.flyne.data;

import com.jv.flyne.data.model.TwitterNews;

import java.util.ArrayList;
import java.util.List;

public class DataHolder {

	
	private static DataHolder instance;
	private List<TwitterNews> data;
	
	public DataHolder() {
		data = new ArrayList<TwitterNews>();
	}
	
	public static DataHolder getInstance() {
		if (instance == null) {
			instance = new DataHolder();
		}
		return instance;
	}
	
	public void setData(List<TwitterNews> newdata) {
		this.data = newdata;
	}
	
	public void clear() {
		this.data.clear();
	}
	
	public void addData(List<TwitterNews> newdata) {
		this.data.addAll(newdata);
	}
	
	public List<TwitterNews> getData() {
		return data;
	}
	
}
