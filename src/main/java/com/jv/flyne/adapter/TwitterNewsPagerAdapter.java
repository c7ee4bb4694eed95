/*
 * Serves one TwitterNewsFragment per news item to a pager, over a list that can be replaced or
 * extended at the front. Each change calls notifyDataSetChanged so the pager re-reads the count.
 */
package com.jv.flyne.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.jv.flyne.data.model.TwitterNews;
import com.jv.flyne.fragment.TwitterNewsFragment;

import java.util.ArrayList;
import java.util.List;

public class TwitterNewsPagerAdapter extends FragmentStatePagerAdapter {

	private List<TwitterNews> data;

	public TwitterNewsPagerAdapter(FragmentManager fm, List<TwitterNews> newdata) {
		super(fm);
		// A null list becomes an empty one so getCount returns 0.
		if (newdata != null) {
			this.data = newdata;
		}
		else {
			this.data = new ArrayList<TwitterNews>();
		}
	}

	public void addNewData(List<TwitterNews> newdata) {
		// New items go before the existing ones, so every old item moves down by newdata.size()
		// positions.
		this.data.addAll(0, newdata);
		this.notifyDataSetChanged();
	}

	public void setData(List<TwitterNews> newdata) {
		this.data = newdata;
		this.notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(int position) {
		return TwitterNewsFragment.newInstance(data.get(position), position);
	}

	@Override
	public int getCount() {
		return this.data.size();
	}

	public List<TwitterNews> getData() {
		return data;
	}

}
