/*
 * Turns a list of tweet-based news items into list rows and adds one extra footer row that asks a
 * listener for older items. Each article row shows a header image, a text snippet or neither. When
 * the item has an image URL, that image is loaded and its palette tints the source line. Otherwise
 * the article body is downloaded if missing, stored in the background, and the row is bound again.
 * Rows are recycled while loads finish later, so each async callback compares the item's tweet id
 * with the id kept in the snippet's tag before touching views. The footer is always the position
 * equal to the data size.
 */
package com.jv.flyne.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v7.graphics.Palette;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jv.flyne.R;
import com.jv.flyne.SettingsActivity;
import com.jv.flyne.common.ViewHolder;
import com.jv.flyne.data.ArticleDownloader;
import com.jv.flyne.data.TwitterHelper;
import com.jv.flyne.data.model.TwitterNews;
import com.jv.flyne.util.Constants;
import com.jv.flyne.util.TimeUtils;
import com.jv.flyne.util.TypeFaces;
import com.jv.flyne.util.Utils;
import com.jv.flyne.util.image.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.List;

public class ArticleMainAdapter extends AbstractBaseAdapter<TwitterNews> {

	public interface LoadMoreListener {
		public void loadMore(long lastPubDate);
	}
	
	private ImageLoader imageLoader;
	/**
	 * Replaced on every loadArticleContent call, so it refers only to the most recent download.
	 */
	private ArticleDownloader downloader;
	private LoadMoreListener listener;
	/**
	 * Height passed to the image loader for header pictures; the constructor picks the compact or
	 * normal dimension.
	 */
	private int imageHeight;
	private boolean compactMode;
	
	private static final int VIEW_TYPE_ARTICLE = 0;
	private static final int VIEW_TYPE_LOADER = 1;
	private static final int VIEW_TYPE_COUNT = 2;
	
	
	
	public ArticleMainAdapter(Context context, List<TwitterNews> data,
			LoadMoreListener listener, boolean compactMode) {
		super(context, data);
		imageLoader = ImageLoader.getInstance(context);
		imageHeight = compactMode ? context.getResources().getDimensionPixelSize(R.dimen.list_item_compact_height_img) : context.getResources().getDimensionPixelSize(R.dimen.list_item_height);
		this.listener = listener;
		this.compactMode = compactMode;
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	@Override
	public long getItemId(int position) {
		// The footer gets -1; an article's id is the hash of its tweet id string, so two ids with
		// equal hashes share an item id.
		return position == getData().size() ? -1L : getItem(position).getTweetId().hashCode();
	}
	
	@Override
	public TwitterNews getItem(int position) {
		boolean isFooter = position == getData().size();
		// Returns null for the footer position; getView never sends that position to bindView.
		return isFooter ? null : super.getItem(position);
	}
	
	@Override
	public int getItemViewType(int position) {
		boolean isFooter = position == getData().size();
		return isFooter ? VIEW_TYPE_LOADER : VIEW_TYPE_ARTICLE;
	}

	@Override
	public int getCount() {
		// One more than the data size for the footer; a null list gives 0 rows and no footer.
		return getData() == null ? 0 : getData().size() + 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		switch (getItemViewType(position)) {
		case VIEW_TYPE_ARTICLE:
			view = bindView(position, convertView, parent);
			break;
		case VIEW_TYPE_LOADER:
			view = bindLoaderView(position, convertView, parent);
			break;
		default:
			// Unreachable while getItemViewType returns only the two declared types.
			throw new IllegalStateException("Wrong view type in ArticleAdapter");
		}
		
		return view;
	}

	private View bindLoaderView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_footer_load_more, parent, false);
		}
		
		final TextView loadMoreTitle = ViewHolder.get(convertView, R.id.loadMoreText);
		final ProgressBar loadMoreProgress = ViewHolder.get(convertView, R.id.loadMoreProgress);
		View loadMoreContainer = ViewHolder.get(convertView, R.id.loadMoreContainer);
		
		// Text and progress are reset on every bind because a recycled footer may still show the
		// loading state from an earlier click.
		loadMoreTitle.setText(R.string.load_more);
		loadMoreProgress.setVisibility(View.GONE);
		TypeFaces.setLight(loadMoreTitle);
		
		if (SettingsActivity.getNightModePref(getContext())) {
			loadMoreContainer.setBackgroundResource(R.drawable.flyne_bg_item_dark);
		} else {
			loadMoreContainer.setBackgroundResource(R.drawable.flyne_bg_item_light);
		}
		
		// Set again on each bind so the click updates the title and progress views of this bind.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no listener, a click neither shows the loading state nor requests data.
				if (listener != null) {
					loadMoreTitle.setText(R.string.loading);
					loadMoreProgress.setVisibility(View.VISIBLE);
					// Passes the pubdate of the last article so the listener can fetch items older
					// than it, or 0, which sets no bound, when there is no article.
					listener.loadMore(getData().isEmpty() ? 0 : getItem(getData().size() - 1).getPubdate());
				}
			}
			
		});
		
		return convertView;
	}

	private View bindView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			int layoutId = compactMode ? R.layout.list_item_compact : R.layout.list_item;
			view = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
		}
		
		final TwitterNews tn = getItem(position);

		final TextView title = ViewHolder.get(view, R.id.title);
		final TextView source = ViewHolder.get(view, R.id.source);
		final TextView date = ViewHolder.get(view, R.id.date);
		final ImageView image = ViewHolder.get(view, R.id.picture);
		final ImageView headerPic = ViewHolder.get(view, R.id.headerPic);
		final TextView snippet = ViewHolder.get(view, R.id.snippet);

		int bodyTextSize = SettingsActivity.getTextSizePref(getContext());
		
		// Sizes follow the text size preference; for a preference of 14, source and date get 12 in
		// compact mode or 13 otherwise, the snippet 12, and the title 15 or 18.
		source.setTextSize((compactMode ? -2 : -1) + bodyTextSize);
		date.setTextSize((compactMode ? -2 : -1) + bodyTextSize);
		snippet.setTextSize(bodyTextSize - 2);
		title.setTextSize((compactMode ? 1 : 4) + bodyTextSize);
		
		TypeFaces.setBold(title, 3);
		TypeFaces.setLight(source, 1);
		TypeFaces.setLight(date, 1);
		TypeFaces.setLight(snippet, 1);
		
		// Read items are drawn in dark grey, unread in black.
		title.setTextColor(getContext().getResources().getColor(tn.isRead() ? R.color.darkgrey : R.color.black));
		snippet.setTextColor(getContext().getResources().getColor(tn.isRead() ? R.color.darkgrey : R.color.black));
		
		title.setText(Html.fromHtml(tn.getTweet()));
		source.setText(Html.fromHtml(tn.getSourceRealName()));
		date.setText(TimeUtils.timeElapsedText(tn.getPubdate()));
		
		imageLoader.loadBitmapFromURL(image, Utils.getProfilePicUrl(tn), 0, 0, R.drawable.ic_flyne, false, null);
		
		// the tag lets async callbacks check the view still shows this item
		snippet.setTag(tn.getTweetId());
		bindHeaderOrSnippet(headerPic, source, snippet, tn);

		return view;
	}

	private void bindHeaderOrSnippet(final ImageView headerPic,
			final TextView source, final TextView snippet, final TwitterNews tn) {
		// Hidden first so a recycled row does not keep the previous item's snippet while async
		// work is pending.
		snippet.setVisibility(View.GONE);
		if (!TextUtils.isEmpty(tn.getImgUrl())) {
			headerPic.setVisibility(View.VISIBLE);
			
			// Requests the header at imageHeight; success tints the source text, and failure falls
			// back to the snippet only while the row still shows this item.
			imageLoader.loadBitmapFromURL(headerPic, tn.getImgUrl(), 0, imageHeight, R.drawable.generic_placeholder, true, new ImageLoader.OnLoadCompleteListener() {

				@Override
				public void onLoadCompleted(final ImageView imageView,
						final Bitmap bitmap) {
					setMainColor(bitmap, source, snippet, tn);
				}

				@Override
				public void onLoadFailed() {
					if (tn.getTweetId().equals(snippet.getTag())) {
						headerPic.setVisibility(View.GONE);
						loadArticleText(snippet, headerPic, tn);
					}
				}
				
			});
		} else {
			// INVISIBLE keeps the picture's space in the normal layout, while compact mode
			// collapses it.
			headerPic.setVisibility(compactMode? View.GONE : View.INVISIBLE);
			if (TextUtils.isEmpty(tn.getArticle())) {
				// With no article body, the body is downloaded first; otherwise the snippet is
				// shown from the stored short text.
				loadArticleContent(headerPic, source, snippet, tn);
			} else {
				loadArticleText(snippet, headerPic, tn);
			}
		}
	}

	private void setMainColor(final Bitmap bitmap, final TextView source, final TextView snippet, final TwitterNews tn) {
		// The palette is built asynchronously; the dark vibrant colour is used, with red as the
		// fallback when none is found.
		Palette.generateAsync(bitmap, new Palette.PaletteAsyncListener() {

			@Override
			public void onGenerated(Palette palette) {
				// Only while the row still shows this item, as the snippet tag tells.
				if (source != null && tn.getTweetId().equals(snippet.getTag())) {
					source.setTextColor(palette.getDarkVibrantColor(getContext().getResources().getColor(R.color.red)));
				}
			}
		});
	}

	private void loadArticleContent(final ImageView headerPic, final TextView source, final TextView snippet, final TwitterNews twitterNews) {
		// Weak reference so the pending download does not keep the header view alive.
		final WeakReference<ImageView> imageViewWeakReference = new WeakReference<ImageView>(headerPic);
		
		downloader = new ArticleDownloader(getContext(), new ArticleDownloader.ArticleLoadedListener() {

			@Override
			public void onArticleLoaded(final TwitterNews news) {

				if (!TextUtils.isEmpty(news.getArticle())) {
					// The stored row is updated on the thread pool so the write stays off the UI
					// thread.
					AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

						@Override
						protected Void doInBackground(Void... params) {
							TwitterHelper.updateRow(getContext(), news);
							return null;
						}

					};
					try {
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} catch (Exception e) {
					}
				}
				// The rebind passes the item captured at bind time, and only if the snippet tag
				// still holds the loaded tweet's id.
				if (news.getTweetId().equals(snippet.getTag())) {
					bindHeaderOrSnippet(imageViewWeakReference.get(), source,
							snippet, twitterNews);
				}
			}

			@Override
			public void onError() {
			}
		});

		// The download starts only when the item has no article body.
		if (TextUtils.isEmpty(twitterNews.getArticle())) {
			if (Constants._debug) {
				Log.i(Constants.TAG, "Loading article : "
						+ twitterNews.getTweet());
			}
			downloader.getSnacktoryArticle(twitterNews);
		}
	}

	private void loadArticleText(final TextView snippet,
			final ImageView headerPic, final TwitterNews twitterNews) {
		// The snippet is shown only in normal mode with non-empty short text; in every other case
		// both snippet and header stay hidden.
		if (!TextUtils.isEmpty(twitterNews.getShortText()) && !compactMode) {
			snippet.setVisibility(View.VISIBLE);
			headerPic.setVisibility(View.GONE);
			snippet.setText(twitterNews.getShortText());
		} else {
			snippet.setVisibility(View.GONE);
			headerPic.setVisibility(View.GONE);
		}
	}

}
