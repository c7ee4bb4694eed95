/*
 * Loads bitmaps into ImageViews from HTTP(S) URLs, local files and app resources, through one
 * process-wide instance that holds a memory LRU cache and a disk LRU cache. A URL load checks
 * memory on the caller's thread. On a miss, a BitmapDownloaderTask on a four-thread pool tries the
 * disk cache, then downloads, stores to disk and then to memory, and shows the result only if the
 * view's tag still equals the URL. While FlingHelper.isLoadingPaused is set, new tasks wait in
 * taskQueue until dispatchQueuedTasks starts those whose views still match. URLs that fail the
 * size filter or the download go into a static blackList and are refused from then on.
 */
package com.jv.flyne.util.image;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.jakewharton.disklrucache.DiskLruCache;
import com.jv.flyne.util.Constants;
import com.jv.flyne.util.FlingHelper;
import com.squareup.okhttp.OkHttpClient;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

/**
 * Process-wide loader created only through getInstance. All loads tag the target view with their
 * key first, so a late result can tell whether the view was reused for another image.
 */
@SuppressLint("NewApi")
public class ImageLoader {
	final private static String TAG = "ImageLoader";
	/**
	 * Set lazily by getInstance and never reset, so every caller shares the same caches, pools and
	 * pending queue.
	 */
	private static ImageLoader imgLoaderInstance = null;

	/**
	 * Also supplies reusable bitmaps to addInBitmapOptions, so decodes on both the disk and
	 * download paths can write into memory that an older bitmap already owns.
	 */
	private BitmapLRUCache mMemoryCache;
	private DiskLruImageCache diskCache;

	/**
	 * Static and shared by every task and pool thread for the whole process, so it is
	 * synchronized.
	 */
	private static List<String> blackList = Collections.synchronizedList(new ArrayList<String>());
	private Context mContext;
	/**
	 * Static because the static isTooSmallOrTooBig reads it; written once per constructor run from
	 * the display metrics.
	 */
	private static int screenWidth;
	private static int screenHeight;
	private final ExecutorService executor;
	/**
	 * A separate pool, so disk prefetches from loadBitmapIntoDiskCache never take threads from
	 * loads that are waiting to be shown.
	 */
	private final ExecutorService preCacheExecutor;
	private static OkHttpClient client;
	/**
	 * Plain HashMap touched from the caller's thread. TaskInfoHolder keeps identity equality, so
	 * queuing the same URL and view twice adds two entries.
	 */
	private Map<TaskInfoHolder, AsyncTask<String, Integer, Bitmap>> taskQueue = new HashMap<TaskInfoHolder, AsyncTask<String, Integer, Bitmap>>();

	/**
	 * Called on the main thread from onPostExecute, or directly from the load call on a memory
	 * hit. Pre-cache tasks pass a null view to onLoadCompleted.
	 */
	public interface OnLoadCompleteListener {
		void onLoadCompleted(ImageView imageView, Bitmap bmp);
		void onLoadFailed();
	}

	/**
	 * Order matters: the caches and screen size must be ready before any task can run, and the
	 * pools are the last thing built.
	 */
	private ImageLoader(Context context) {
		mContext = context.getApplicationContext();
		initCaches(context);
		screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		screenHeight = context.getResources().getDisplayMetrics().heightPixels;

		client = new OkHttpClient();
		SSLContext sslContext;
		try {
			sslContext = SSLContext.getInstance("TLS");
			// Null arguments make the context use the default key managers, trust managers and
			// random source.
			sslContext.init(null, null, null);
		} catch (GeneralSecurityException e) {
			// Any failure to create a default TLS context aborts construction, and no loader is
			// created.
			throw new AssertionError();
		}
		client.setSslSocketFactory(sslContext.getSocketFactory());

		// Fixed at four threads, so at most four display loads download or decode at once and the
		// rest wait in the pool's queue.
		executor = Executors.newFixedThreadPool(4);
		preCacheExecutor = Executors.newFixedThreadPool(4);
	}

	/**
	 * Does nothing while loading is paused or nothing is queued. Each queued entry is removed
	 * whether or not it runs. Tasks are started through a main-looper Handler, because AsyncTask
	 * must be executed from the main thread.
	 */
	public void dispatchQueuedTasks() {
		final Handler handler = new Handler(Looper.getMainLooper());
		if (this.taskQueue.size() > 0 && !FlingHelper.isLoadingPaused) {
			// Iterates a snapshot of the keys so that removing entries from taskQueue inside the
			// loop leaves the iteration unaffected.
			List<TaskInfoHolder> keyList = new CopyOnWriteArrayList<ImageLoader.TaskInfoHolder>(this.taskQueue.keySet());
			for (final TaskInfoHolder infoHolder : keyList) {
				// A soft-cleared view, or a view whose tag now names another image, means the load
				// is stale, so its task is dropped without running.
				if (infoHolder.getView() != null && infoHolder.getView().getTag().equals(infoHolder.getUrl())) {
					final AsyncTask<String, Integer, Bitmap> taskToExecute = this.taskQueue.get(infoHolder);
					final String url = infoHolder.getUrl();
					this.taskQueue.remove(infoHolder);
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (taskToExecute != null) {
								taskToExecute.executeOnExecutor(executor, url);
							}
						}
					});
				}
				else {
					this.taskQueue.remove(infoHolder);
				}
			}
		}
	}

	/**
	 * Only the first call's context is used. Later calls return the existing instance and ignore
	 * their argument.
	 */
	public static ImageLoader getInstance(Context context) {
		if (imgLoaderInstance == null) {
			imgLoaderInstance = new ImageLoader(context.getApplicationContext());
		}
		return imgLoaderInstance;
	}

	private void initCaches(Context context) {
		if (mMemoryCache == null) {
			mMemoryCache = new BitmapLRUCache(context);
		}
		if (diskCache == null) {
			diskCache = new DiskLruImageCache(context);
		}
	}

	/**
	 * Tries memory, then disk with a 0x0 request. calculateInSampleSize then returns 1, so a disk
	 * hit is decoded at full size. Such a hit is not copied into the memory cache. With
	 * filterSmallPics set, a disk image outside the size limits is blacklisted here as well.
	 */
	public Bitmap getBitmapFromCache(String url, boolean filterSmallPics) {
		Bitmap b = getBitmapFromMemCache(url);
		if (b == null) {
			b = getBitmapFromDiskCache(url, 0, 0, filterSmallPics);
		}
		return b;
	}

	@SuppressWarnings("unused")
	private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		// Locked on the cache because pool threads add results concurrently. The first bitmap
		// stored for a key is kept, and later ones are ignored.
		synchronized (mMemoryCache) {
			if (getBitmapFromMemCache(key) == null) {
				mMemoryCache.put(key, bitmap);
			}
		}
	}

	@SuppressWarnings("unused")
	private Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}

	private void addBitmapToDiskCache(String key, Bitmap bitmap) {
		// Same first-writer-wins rule as the memory cache: an existing disk entry for the key is
		// never overwritten.
		synchronized (diskCache) {
			if (!diskCache.containsKey(key)) {
				diskCache.put(key, bitmap);
			}
		}
	}

	/**
	 * Decodes in two passes over the entry's value 0. A bounds-only pass reads the size, the
	 * filter may reject it, and then the snapshot is reopened for the real decode because the
	 * first pass has consumed the stream. Returns null on a missing entry, on a filtered image
	 * (after blacklisting the key) and on any exception or OutOfMemoryError.
	 */
	private Bitmap getBitmapFromDiskCache(String key, int reqWidth, int reqHeight, boolean filterSmallPics) {
		Bitmap bitmap = null;
		DiskLruCache.Snapshot snapshot = null;

		try {
			snapshot = diskCache.getSnapShot(key);
			if (snapshot == null) {
				return null;
			}

			final InputStream in = snapshot.getInputStream(0);

			if (in != null) {
				BufferedInputStream buffIn = new BufferedInputStream(in, 8192);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(buffIn, null, options);

				// With filtering off, every size is accepted and only sampling applies.
				if (!filterSmallPics || !isTooSmallOrTooBig(options)) {
					options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
					addInBitmapOptions(options, mMemoryCache);
					options.inJustDecodeBounds = false;
					snapshot.close();
					// A fresh snapshot is needed because the bounds pass has already read through
					// the first stream.
					snapshot = diskCache.getSnapShot(key);
					bitmap = BitmapFactory.decodeStream(new BufferedInputStream(snapshot.getInputStream(0), 8192), null, options);
				}
				else {
					blackList.add(key);
					if (Constants._debug) {
						Log.w(Constants.TAG, "BlackListing file : " + key);
					}
					snapshot.close();
					return null;
				}
			}

		}
		catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError err) {
			err.printStackTrace();
		}
		finally {
			if (snapshot != null) {
				snapshot.close();
			}
		}

		if (Constants._debug) {
			Log.d("cache_test_DISK_", bitmap == null ? "" : "image read from disk " + key);
		}

		return bitmap;
	}

	/**
	 * Checks the disk cache only; the prefetch task uses it to skip URLs already stored.
	 */
	private boolean isCached(String key) {
		return diskCache.containsKey(key);
	}

	@SuppressWarnings("unused")
	private void removeFromMemCache(String key) {
		try {
			mMemoryCache.remove(key);
		}
		catch(Exception e) {e.printStackTrace();}
	}

	@SuppressWarnings("unused")
	private void clearMemCache() {
		try {
			mMemoryCache.evictAll();
		}
		catch(Exception e) {e.printStackTrace();}
	}

	/**
	 * Silently does nothing before a context is set; any error during clearing is only printed.
	 */
	public void clearDiskCache() {
		try{
			if (mContext != null) {
				diskCache.clearCache(mContext);
			}
		}
		catch(Exception e) {e.printStackTrace();}
	}

	/**
	 * Accepts only keys starting with "http" that are not blacklisted; anything else calls
	 * onLoadFailed and leaves the view untouched. A memory hit is shown at once on the caller's
	 * thread. On a miss, a width or height of 0 falls back to the screen width or half the screen
	 * height: on a 1080x1920 screen the request becomes 1080x960. A negative value passes through,
	 * and the task then uses the view's own size.
	 */
	public void loadBitmapFromURL(ImageView imageView, String url, int width, int height, int defaultResId, boolean filterSmallPics, OnLoadCompleteListener listener) {
		int maxWidth;
		int maxHeight;

		if (url != null && url.startsWith("http")  && !blackList.contains(url)) {
			// Tagging before any async work is what lets onPostExecute and dispatchQueuedTasks
			// reject results for a view that has since been rebound.
			imageView.setTag(url);
			Bitmap b = getBitmapFromMemCache(url);

			if (b != null) {
				imageView.setImageDrawable(null);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setImageBitmap(b);
				if (listener != null) {
					listener.onLoadCompleted(imageView, b);
				}
			}
			else {
				if (defaultResId > 0) {
					imageView.setImageResource(defaultResId);
				}
				if (width == 0) {
					maxWidth = screenWidth;
				}
				else {
					maxWidth = width;
				}
				if (height == 0) {
					maxHeight = screenHeight / 2;
				}
				else {
					maxHeight = height;
				}
				BitmapDownloaderTask task = new BitmapDownloaderTask(imageView, maxWidth, maxHeight, defaultResId, filterSmallPics, listener);
				// During a pause the task is only parked; it runs when dispatchQueuedTasks is
				// called after the pause ends, and is dropped if the view changes first.
				if (FlingHelper.isLoadingPaused) {
					taskQueue.put(new TaskInfoHolder(url, imageView), task);
				}
				else {
					try	{
						// A failure to start is only logged, and the listener is not told.
						task.executeOnExecutor(executor, url);
					}
					catch (Exception e) {
						Log.e(Constants.TAG, "error ImageLoader", e);
					}
				}
			}
		}
		else if (listener != null) {
			listener.onLoadFailed();
		}
	}

	/**
	 * Downloads at screen width by half screen height into the disk cache only. No listener is
	 * given, and nothing is skipped if the URL is already blacklisted or already cached in memory.
	 */
	public void loadBitmapIntoDiskCache(String url, boolean filterSmallImages) {
		BitmapToCacheTask task = new BitmapToCacheTask(screenWidth, screenHeight / 2, filterSmallImages,  null);
		try {
			task.executeOnExecutor(preCacheExecutor, url);
		}
		catch (Exception e) {
			Log.e(Constants.TAG, "error ImageLoader", e);
		}
	}


	public Executor getPreCacheExecutor() {
		return preCacheExecutor;
	}

	/**
	 * Same flow as loadBitmapFromURL, but keyed by file name with no blacklist or "http" check.
	 * Width and height pass straight to the task, where values of 0 or less fall back to the
	 * view's size.
	 */
	public void loadBitmapFromFileCache(final ImageView imageView, String fileName, int width, int height, int defaultResId, final OnLoadCompleteListener listener) {
		imageView.setTag(fileName);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		Bitmap b = getBitmapFromMemCache(fileName);

		if (b != null) {
			imageView.setImageBitmap(b);
			if (listener != null) {
				listener.onLoadCompleted(imageView, b);
			}
		}
		else {
			if (defaultResId > 0) {
				imageView.setImageResource(defaultResId);
			}
			BitmapFromFileWorkerTask task = new BitmapFromFileWorkerTask(imageView, width, height, defaultResId, listener);

			if (FlingHelper.isLoadingPaused) {
				taskQueue.put(new TaskInfoHolder(fileName, imageView), task);
			}
			else {
				try {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						task.executeOnExecutor(executor, fileName);
					}
					else {
						task.execute(fileName);
					}
				}
				catch (Exception e) {
					Log.e(Constants.TAG, "error ImageLoader", e);
				}
			}
		}
	}

	/**
	 * Skips the memory lookup and the pause queue and always decodes from the file, but the task
	 * still stores its result in the memory cache.
	 */
	public void loadBitmapFromFileNoMemoryCache(final ImageView imageView, String fileName, int width, int height, int defaultResId, final OnLoadCompleteListener listener) {
		imageView.setTag(fileName);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

		if (defaultResId > 0) {
			imageView.setImageResource(defaultResId);
		}
		BitmapFromFileWorkerTask task = new BitmapFromFileWorkerTask(imageView, width, height, defaultResId, listener);
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(executor, fileName);
			}
			else {
				task.execute(fileName);
			}
		}
		catch (Exception e) {
			Log.e(Constants.TAG, "error ImageLoader", e);
		}

	}

	/**
	 * Tags the view with the boxed resource id, which the task compares with equals. No cache,
	 * placeholder or pause queue is used. A size of 0 on an axis leaves that axis out of the
	 * sampling decision.
	 */
	public void loadBitmapResource(final ImageView imageView, int resId, int width, int height) {
		imageView.setTag(resId);

		BitmapFromResourceWorkerTask task = new BitmapFromResourceWorkerTask(imageView, width, height);
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(executor, resId);
			}
			else {
				task.execute(resId);
			}
		}
		catch (Exception e) {
			Log.e(Constants.TAG, "error ImageLoader", e);
		}
	}

	/**
	 * Fetches the URL twice: the first response is read only for its bounds, and the second is
	 * decoded with the chosen sample size. A filtered image is blacklisted and returns null. Any
	 * exception or OutOfMemoryError also blacklists the URL, and nothing in this class ever
	 * removes an entry from blackList.
	 */
	private Bitmap downloadBitmap(String url, int maxWidth, int maxHeight, boolean filterSmallPics) {
		Bitmap bitmap = null;

		InputStream is = null;
		BufferedInputStream bis = null;

		try {
			URL urlObj = new URL(url);
			HttpURLConnection connection = client.open(urlObj);
			is = connection.getInputStream();
			bis = new BufferedInputStream(is);
			BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
			bmpFactoryOptions.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, this returns no pixels and only fills outWidth and
			// outHeight.
			bitmap = BitmapFactory.decodeStream(bis, null, bmpFactoryOptions);
			if (Constants._debug) {
				Log.w(Constants.TAG, "Decoded : " + url + " - "  + bmpFactoryOptions.outWidth + "*" + bmpFactoryOptions.outHeight);
			}
			if (filterSmallPics && isTooSmallOrTooBig(bmpFactoryOptions)) {
				blackList.add(url);
				if (Constants._debug) {
					Log.w(Constants.TAG, "BlackListing URl : " + url);
				}
				is.close();
				bis.close();
				return null;
			}

			bmpFactoryOptions.inSampleSize = calculateInSampleSize(bmpFactoryOptions, maxWidth, maxHeight);
			if (Constants._debug) {
				Log.w(Constants.TAG, "Sampled : " + url + " - inSampleSize : "  + bmpFactoryOptions.inSampleSize);
			}
			addInBitmapOptions(bmpFactoryOptions, mMemoryCache);
			is.close();
			bis.close();

			is = client.open(urlObj).getInputStream();
			bis = new BufferedInputStream(is);
			bmpFactoryOptions.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeStream(bis, null, bmpFactoryOptions);
			if (Constants._debug) {
				Log.w(Constants.TAG, "Downloaded : " + url + " - final size : "  + bitmap.getWidth() + "*" + bitmap.getHeight());
			}
			is.close();
			bis.close();
			return bitmap;
		}
		catch(Exception e) {
			if (Constants._debug) {
				Log.e(Constants.TAG, "Error downloading Bitmap : ", e);
			}
		}
		catch (OutOfMemoryError outOfMem) {
			if (Constants._debug) {
				Log.e(Constants.TAG, "Error downloading Bitmap : ", outOfMem);
			}
			// Only a hint to the runtime after an allocation failure; the method still falls
			// through to blacklisting.
			System.gc();
		}
		finally {
			// Closing the connection's stream again after a normal close does nothing.
			try {
				if (is != null) {
					is.close();
				}
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Reached only after an exception or OutOfMemoryError, since the success and filter paths
		// both return earlier.
		blackList.add(url);
		if (Constants._debug) {
			Log.w(Constants.TAG, "BlackListing URl because of error : " + url );
		}

		return null;
	}

	/**
	 * Rejects widths under a quarter of the screen width, heights under 100, or either side over
	 * 2000. On a 1080-wide screen, 1200x90 and 260x400 are rejected and 800x600 passes. A failed
	 * bounds decode leaves outWidth at -1, which counts as too small.
	 */
	private static boolean isTooSmallOrTooBig(BitmapFactory.Options bmpFactoryOptions) {
		boolean isTooSmallOrTooBig;
		final int imgWidth = bmpFactoryOptions.outWidth;
		final int imgHeight = bmpFactoryOptions.outHeight;

		isTooSmallOrTooBig = imgWidth < screenWidth / 4 || imgHeight < 100 || imgWidth > 2000 || imgHeight > 2000;

		if (isTooSmallOrTooBig) {
			if (Constants._debug) {
				Log.e(Constants.TAG, "Bitmap is too small !! " + bmpFactoryOptions.outWidth + "*" + bmpFactoryOptions.outHeight);
			}
		}
		return isTooSmallOrTooBig;
	}

	/**
	 * Resources can be opened again for each decode, so the bounds pass and the full pass each
	 * read the resource from its start. Errors and OutOfMemoryError return null.
	 */
	private Bitmap decodeSampledBitmapFromResource(int resId,
			int reqWidth, int reqHeight) {
		Bitmap bitmap = null;
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(mContext.getResources(), resId, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		options.inJustDecodeBounds = false;
		try {
			bitmap = BitmapFactory.decodeResource(mContext.getResources(), resId, options);
		}
		catch (Exception e) {
			if (Constants._debug) {
			Log.e(TAG, "decodeSampledBitmapFromResource#Exception :: " + resId	);
			}
		}
		catch (OutOfMemoryError e) {
			if (Constants._debug) {
			Log.e(TAG, "OutOfMemoryError :: " + resId);
			}
			System.gc();
		}

		return bitmap;
	}

	/**
	 * The caller's stream is used only for the bounds pass. The pixel decode reopens the file by
	 * name, so filename must name the same file as fis. Every failure is logged and null is
	 * returned.
	 */
	public static Bitmap decodeSampledBitmapFromFile(FileInputStream fis, String filename, int reqWidth, int reqHeight) {
		Bitmap bitmap = null;

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();

		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(fis, null, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		try {
			// Replacing fis means the finally block closes this reopened stream rather than the
			// caller's one.
			fis = new FileInputStream(new File(filename));
			bitmap = BitmapFactory.decodeStream(fis, null, options);
			fis.close();
		}

		catch (FileNotFoundException e) {
			Log.e(TAG, "FileNotFoundException :: " + filename);
		}
		catch (OutOfMemoryError e) {
			Log.e(TAG, "OutOfMemoryError :: " + filename);
			System.gc();
		}
		catch (IOException e) {
			Log.e(TAG, "IOException :: " + e);
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// Closes the reopened stream, or the caller's already used one when reopening failed.
			try {
				fis.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		return bitmap;
	}

	@SuppressWarnings("unused")
	private Bitmap rotate(Bitmap bitmap, int degree) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();

		Matrix mtx = new Matrix();
		mtx.postRotate(degree);

		return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
	}

	// Class for binding ImageView and TaskInfo
	private static class TaskInfoHolder {
		/**
		 * The key that the view's tag must still equal when dispatchQueuedTasks runs.
		 */
		private final String url;
		/**
		 * Soft, so a parked entry does not keep the view alive; once cleared, getView returns null
		 * and the entry is dropped.
		 */
		private final SoftReference<View> viewReference;

		public TaskInfoHolder(String url, View iv) {
			this.url = url;
			this.viewReference = new SoftReference<View>(iv);
		}

		public String getUrl() {
			return url;
		}

		public View getView() {
			return viewReference.get();
		}
	}

	/**
	 * Prefetch-only task: stores a download in the disk cache but not in memory. It returns null
	 * when the URL is already on disk, so a listener, if given, would see onLoadFailed for a URL
	 * that is already cached.
	 */
	private class BitmapToCacheTask extends AsyncTask<String, Integer, Bitmap> {

		private String url;
		private OnLoadCompleteListener mListener = null;
		private int width;
		private int height;
		private boolean filterSmallPics;

		public BitmapToCacheTask(int imgWidth, int imgHeight, boolean filterSmallPics, OnLoadCompleteListener listener) {
			mListener = listener;
			// A size of 0 or less leaves the field at 0, which removes that axis from sampling.
			if (imgWidth > 0) {
				width = imgWidth;
			}
			if (imgHeight > 0) {
				height = imgHeight;
			}
			this.filterSmallPics = filterSmallPics;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

			url = params[0];
			Bitmap bmp = null;
			if (!ImageLoader.this.isCached(url)) {

				if (Constants._debug) {
					Log.v(Constants.TAG, "-- No Cache img, downloading " + url);
				}

				bmp = downloadBitmap(url, width, height, filterSmallPics);
				if (bmp != null) {
					ImageLoader.this.addBitmapToDiskCache(url, bmp);
				}
			}

			return bmp;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (!isCancelled()) {
				if (bitmap == null) {
					if (mListener != null) {
						mListener.onLoadFailed();
					}

				}
				else if (mListener != null) {
					mListener.onLoadCompleted(null, bitmap);
				}
			}
		}
	}

	/**
	 * Display task for URLs: disk cache first, then network, then both caches, then the view. The
	 * view is held weakly, so a pending load does not keep a destroyed screen alive.
	 */
	private class BitmapDownloaderTask extends AsyncTask<String, Integer, Bitmap> {
		private String url;
		private int defaultResId = 0;
		private OnLoadCompleteListener mListener = null;
		private final WeakReference<ImageView> imageViewReference;
		private Context mContext;
		private int width;
		private int height;
		private ImageView.ScaleType mScaleType;
		private boolean filterSmallPics;

		public BitmapDownloaderTask(ImageView imageView, int imgWidth, int imgHeight, int defaultRes, boolean filterSmallPics, OnLoadCompleteListener listener) {
			mListener = listener;
			mContext = imageView.getContext();
			if (defaultRes > 0) {
				defaultResId = defaultRes;
			}
			if (imgWidth > 0) {
				width = imgWidth;
			} else {
				// The view's size is 0 before layout, and sampling then ignores that axis.
				width = imageView.getWidth();
			}
			if (imgHeight > 0) {
				height = imgHeight;
			} else {
				height = imageView.getHeight();
			}
			this.filterSmallPics = filterSmallPics;
			this.imageViewReference = new WeakReference<ImageView>(imageView);
			this.mScaleType = ImageView.ScaleType.CENTER_CROP;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

			Bitmap bmp = null;
			url = params[0];
			bmp = getBitmapFromDiskCache(url, width, height, filterSmallPics);

			// Skips the network if the disk lookup just blacklisted this URL for its size, or if
			// it was blacklisted earlier.
			if (bmp == null && !blackList.contains(url)) {
				if (Constants._debug) {
					Log.v(Constants.TAG, "-- No Cache img, downloading " + url);
				}

				bmp = downloadBitmap(url, width, height, filterSmallPics);
				if (bmp != null) {
					if (Constants._debug) {
						Log.w(Constants.TAG, "Adding : " + url + " to disk cache");
					}
					ImageLoader.this.addBitmapToDiskCache(url, bmp);
				}
			}
			else {
				if (Constants._debug) {
					Log.v(Constants.TAG, "-- Got File img Cache HIT");
				}
			}

			if (bmp != null) {
				if (Constants._debug) {
					Log.w(Constants.TAG, "Adding : " + url + " to memory cache");
				}
				// Stored after the disk write, so the next loadBitmapFromURL for this URL is
				// answered on the caller's thread.
				ImageLoader.this.addBitmapToMemoryCache(url, bmp);
			}
			return bmp;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (isCancelled()) {
				bitmap = null;
				if (mListener != null) {
					mListener.onLoadFailed();
				}
			}
			else if (bitmap == null && mListener != null) {
				mListener.onLoadFailed();
				return;
			}

			if (imageViewReference != null && bitmap != null) {
				ImageView imageView = imageViewReference.get();

				if (imageView != null && imageView.getTag().equals(url)) {
					try {
						imageView.setImageBitmap(bitmap);
						imageView.setScaleType(mScaleType);

						if (mListener != null) {
							mListener.onLoadCompleted(imageView, bitmap);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			else if (mListener != null) {
				mListener.onLoadFailed();
			}
		}
	}

	/**
	 * Display task for local files. A file that exists but cannot be decoded is deleted, so it is
	 * not decoded again.
	 */
	private class BitmapFromFileWorkerTask extends AsyncTask<String, Integer, Bitmap> {
		private String fileName;
		private OnLoadCompleteListener mListener;
		private int mDefaultResId;
		private int mWidth;
		private int mHeight;
		private final WeakReference<ImageView> imageViewReference;
		private Context mContext;

		public BitmapFromFileWorkerTask(ImageView imageView, int width, int height, int defaultResId,  OnLoadCompleteListener listener) {
			mListener = listener;
			if (defaultResId > 0) {
				mDefaultResId = defaultResId;
			}
			if (width > 0) {
				mWidth = width;
			} else {
				mWidth = imageView.getWidth();
			}
			if (height > 0) {
				mHeight = height;
			} else {
				mHeight = imageView.getHeight();
			}
			this.imageViewReference = new WeakReference<ImageView>(imageView);
			mContext = imageView.getContext();
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			Bitmap b = null;

			fileName = params[0];
			try {
				File imgFile = new File(fileName);
				// A missing file simply yields null; nothing is deleted.
				if (imgFile.exists()) {
					FileInputStream fis = new FileInputStream(imgFile);
					b = ImageLoader.decodeSampledBitmapFromFile(fis, fileName, mWidth, mHeight);
					fis.close();
					if (b == null) {
						if (Constants._debug) {
							Log.e(Constants.TAG, "## Image corrupted, deleting " + fileName);
						}
						// A null decode also results from OutOfMemoryError inside
						// decodeSampledBitmapFromFile, and that deletes the file as well.
						imgFile.delete();
					}
				}

				if (b != null) {
					ImageLoader.this.addBitmapToMemoryCache(fileName, b);
				}
				return b;
			}
			catch (Exception e) {
				Log.e(TAG, "Error creating bitmap from cached file", e);
			} catch (OutOfMemoryError e) {
				Log.e(TAG, "OOM while creating bitmap from file");
				System.gc();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Bitmap b) {
			// On failure, the placeholder is set again only if the view still belongs to this
			// file, so a reused view keeps its newer image.
			if (isCancelled()) {
				b = null;
			}
			else if (b == null) {
				if (mDefaultResId > 0) {
					if (imageViewReference != null) {
						ImageView imageView = imageViewReference.get();
						if (imageView != null) {
							if (imageView.getTag().equals(fileName)) {
								imageView.setImageResource(mDefaultResId);
								imageView.setVisibility(View.VISIBLE);
							}
						}
					}
				}
				if (mListener != null) {
					mListener.onLoadFailed();
					return;
				}
			}

			if (imageViewReference != null && b != null) {
				ImageView imageView = imageViewReference.get();
				if (imageView != null) {
					if (imageView.getTag().equals(fileName)) {
						imageView.setImageBitmap(b);
						imageView.setVisibility(View.VISIBLE);
						if (mListener != null) {
							mListener.onLoadCompleted(imageView, b);
						}
					}
				}
			}
		}
	}

	/**
	 * Decodes a resource sampled to the given size, with no caching; the result is shown only if
	 * the view's tag still equals the resource id.
	 */
	private class BitmapFromResourceWorkerTask extends
	AsyncTask<Integer, Integer, Bitmap> {
		private int resId;
		private final WeakReference<ImageView> imageViewReference;
		private Context mContext;
		private int mWidth;
		private int mHeight;

		public BitmapFromResourceWorkerTask(ImageView imageView, int width, int height) {
			this.imageViewReference = new WeakReference<ImageView>(imageView);
			mContext = imageView.getContext();
			mWidth = width;
			mHeight = height;
		}

		@Override
		protected Bitmap doInBackground(Integer... params) {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			resId = params[0];

			Log.v(Constants.TAG, "# BitmapFromResourceWorkerTask : doInBackground");
			try {
				return decodeSampledBitmapFromResource(resId, mWidth, mHeight);
			}
			catch (Exception e) {
				Log.e(TAG, "Error creating bitmap from cached file", e);
			} catch (OutOfMemoryError e) {
				Log.e(TAG, "OOM while creating bitmap from file");
				System.gc();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			Log.v(Constants.TAG,"# BitmapFromResourceWorkerTask : onPostExecute");
			if (imageViewReference != null && bitmap != null) {
				ImageView imageView = imageViewReference.get();
				// Only if the view still carries this resource as its tag, as the other tasks check.
				if (imageView != null && imageView.getTag().equals(resId)) {
					imageView.setImageBitmap(bitmap);
					imageView.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Sizes from the shorter side of the image and rounds the result. For example, a 2000x1000
	 * image with a 1080x540 request gives round(1000/540) = round(1.85) = 2. A request of 0 on one
	 * axis leaves that axis out of the trigger test, and the ratio is then taken on the other axis.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// Sampling starts only when the image exceeds the request on an axis that was requested;
		// otherwise the size stays 1.
		if ((reqHeight > 0 && height > reqHeight) || (reqWidth > 0 && width > reqWidth)) {

			// Ratio taken from the shorter side of the image, or from the only requested axis
			if ((width > height && reqHeight > 0) || reqWidth == 0) {
				inSampleSize = Math.round((float)height / (float)reqHeight);
			}
			else {
				inSampleSize = Math.round((float)width / (float)reqWidth);
			}
		}

		// Rounding can reach 0 when the chosen side is under half the request. A 400x2000 image
		// with a 1080x540 request triggers on height, takes 400/1080 = 0.37 from the width and
		// rounds it to 0, which becomes 1.
		if (inSampleSize == 0) {
			inSampleSize = 1;
		}

		return inSampleSize;
	}

	/**
	 * Shared by the disk and download paths. When the cache has no suitable bitmap, inBitmap stays
	 * unset and the decoder allocates a new one.
	 */
	public static void addInBitmapOptions(BitmapFactory.Options options, BitmapLRUCache cache) {
		// inBitmap only works with mutable bitmaps so force the decoder to
		// return mutable bitmaps.
		options.inMutable = true;

		if (cache != null) {
			// Try and find a bitmap to use for inBitmap
			Bitmap inBitmap = cache.getBitmapFromReusableSet(options);

			if (inBitmap != null) {
				options.inBitmap = inBitmap;
				if (Constants._debug) {
					Log.w(Constants.TAG, "Found Reusable BITMAP !");
				}
			}
		}
	}

	/**
	 * Returns null for a null source. The output is targetWidth by targetHeight, clipped to a
	 * centred circle whose radius is half the shorter side. The source is scaled to the target
	 * width keeping its aspect ratio and then stretched into the full target: a 200x100 source
	 * with a 100x100 target is scaled to 100x50, then drawn over 100x100 inside a circle of radius
	 * 50.
	 */
	public Bitmap getRoundedBitmap(Context context, Bitmap scaleBitmapImage, int targetWidth, int targetHeight) {
		Bitmap targetBitmap = null;
		if (scaleBitmapImage != null) {
			targetBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(targetBitmap);
			Path path = new Path();
			path.addCircle(((float)targetWidth + 1)/2, ((float)targetHeight + 1)/2, (Math.min(((float)targetWidth), ((float)targetHeight)))/2, Path.Direction.CCW);

			canvas.clipPath(path);
			Bitmap sourceBitmap = Bitmap.createScaledBitmap(scaleBitmapImage, targetWidth, scaleBitmapImage.getHeight() * targetWidth / scaleBitmapImage.getWidth(), true);
			canvas.drawBitmap(sourceBitmap, new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight()), new Rect(0, 0, targetWidth, targetHeight), null);
		}
		return targetBitmap;
	}
}
