/*
 * Binds news items to title-only rows with title, source, elapsed time and a small picture. When
 * an item has no profile picture URL, a favicon URL is built from the host of its source link, or
 * of its item URL if that fails, and the picture becomes a smaller square. There is no footer row,
 * and the header picture is always hidden.
 */
package com.jv.flyne.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.jv.flyne.R;
import com.jv.flyne.SettingsActivity;
import com.jv.flyne.common.ViewHolder;
import com.jv.flyne.data.model.TwitterNews;
import com.jv.flyne.util.TimeUtils;
import com.jv.flyne.util.TypeFaces;
import com.jv.flyne.util.image.ImageLoader;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ArticleTitleAdapter extends BaseAdapter {

	private List<TwitterNews> data;
	private LayoutInflater inflater;
	private Context context;
	
	public ArticleTitleAdapter(Context context, List<TwitterNews> data) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		// A null list becomes an empty list so count and item lookups work from the start.
		if (data != null) {
			this.data = data;
		} else {
			this.data = new ArrayList<TwitterNews>();			
		}
	}
	
	public void setData(List<TwitterNews> newData) {
		// A null argument keeps the current list, but observers are still notified.
		if (newData != null) {
			this.data = newData;
		}
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public TwitterNews getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return data.get(position).getTweetId().hashCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(R.layout.list_item_title, parent, false);
		}
		
		final TwitterNews tn = getItem(position);

		final TextView title = ViewHolder.get(view, R.id.title);
		final TextView source = ViewHolder.get(view, R.id.source);
		final TextView date = ViewHolder.get(view, R.id.date);
		final NetworkImageView image = ViewHolder.get(view, R.id.picture);
		final NetworkImageView headerPic = ViewHolder.get(view, R.id.headerPic);
		
		TypeFaces.setLight(title);
		TypeFaces.setLight(source);
		TypeFaces.setLight(date);
		
		// For a preference of 14, source and date get 16 and the title gets 16, or 18 when the
		// font preference is 0.
		int bodyTextSize = SettingsActivity.getTextSizePref(context) + 2;
		
		source.setTextSize(bodyTextSize);
		date.setTextSize(bodyTextSize);
		if (Integer.valueOf(SettingsActivity.getFontPref(context)) == 0) {
			bodyTextSize += 2;
		}
		title.setTextSize(bodyTextSize);
		
		if (tn.isRead()) {
			title.setTextColor(context.getResources().getColor(R.color.grey));
		} else {
			title.setTextColor(context.getResources().getColor(R.color.white));
		}
		
		String picUrl = tn.getProfilePicUrl();
		// The same params object is resized in each branch and applied again, so a recycled view
		// gets this item's size.
		ViewGroup.LayoutParams params = image.getLayoutParams();
		if (TextUtils.isEmpty(picUrl)) {
			try {
				String folder = new URL(tn.getSource()).getHost();
				picUrl = "https://www.google.com/s2/favicons?domain=" + folder;
				int newDimension = context.getResources().getDimensionPixelSize(R.dimen.large_padding);
				params.width = newDimension;
				params.height = newDimension;
				image.setLayoutParams(params);
			} catch (MalformedURLException e) {
				try {
					String folder = new URL(tn.getUrl()).getHost();
					picUrl = "https://www.google.com/s2/favicons?domain=" + folder;
					int newDimension = context.getResources().getDimensionPixelSize(R.dimen.large_padding);
					params.width = newDimension;
					params.height = newDimension;
					image.setLayoutParams(params);
				} catch (Exception e1) {
				}
			}
		} else {
			int newDimension = context.getResources().getDimensionPixelSize(R.dimen.profile_pic_size);
			params.width = newDimension;
			params.height = newDimension;
			image.setLayoutParams(params);
		}
		
		// Passing 0 as the placeholder resource selects no placeholder drawable.
		ImageLoader.getInstance(context).loadBitmapFromURL(image, picUrl, 0, 0, 0, false, null);

		title.setText(tn.getTweet());
		source.setText(Html.fromHtml(tn.getSourceRealName()));
		date.setText(TimeUtils.timeElapsedText(tn.getPubdate()));
		
		headerPic.setVisibility(View.GONE);

		return view;
	}
	
}
