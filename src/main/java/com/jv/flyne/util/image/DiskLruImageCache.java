/*
 * Keeps downloaded bitmaps on disk with DiskLruCache, one entry per URL, keyed by the 32-character
 * MD5 hex of the URL. The constructor opens the cache under the app cache folder, sized from the
 * disk size setting. If opening fails, diskCache stays null and every method does nothing,
 * returning false or null. put compresses a bitmap into the entry's single stream and commits it.
 * containsKey and getSnapShot read entries back, and clearCache deletes the whole cache and
 * reopens it empty.
 */
package com.jv.flyne.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.jakewharton.disklrucache.DiskLruCache;
import com.jv.flyne.SettingsActivity;
import com.jv.flyne.util.Constants;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Disk cache of downloaded images, one compressed bitmap per URL, in the app's cache folder. Its
 * size is the disk size setting in MB. URLs are hashed to keys of [0-9a-f] as DiskLruCache
 * requires.
 */
public class DiskLruImageCache {

	private static final String CACHE_DIR = "images";
	/**
	 * DiskLruCache records this number in its journal and discards a cache whose stored version
	 * differs, so raising it empties the existing cache.
	 */
	private static final int APP_VERSION = 1;
	/**
	 * Each entry holds exactly one stream, index 0, which put writes and getSnapShot callers read.
	 */
	private static final int VALUE_COUNT = 1;
	/**
	 * JPEG quality on the 0 to 100 scale, used only for bitmaps without alpha.
	 */
	private static final int JPEG_QUALITY = 85;

	/**
	 * Null when open failed, which is why every method checks it first.
	 */
	private DiskLruCache diskCache;

	public DiskLruImageCache(Context ctx) {
		try {
			open(ctx);
		} catch (IOException e) {
			// Without a cache every image is downloaded each time.
			Log.e(Constants.TAG, "Can't open the image disk cache", e);
		}
	}

	private void open(Context ctx) throws IOException {
		File dir = new File(ctx.getCacheDir(), CACHE_DIR);
		// The 1024L factors make the product long, so large settings don't overflow int. For
		// example, 50 MB gives 52428800 bytes.
		long maxSize = SettingsActivity.getDiskSizePref(ctx) * 1024L * 1024L;
		diskCache = DiskLruCache.open(dir, APP_VERSION, VALUE_COUNT, maxSize);
	}

	public boolean containsKey(String key) {
		if (diskCache == null) {
			return false;
		}
		// A snapshot holds the entry's files open, so it is closed in finally even though only its
		// existence is needed.
		DiskLruCache.Snapshot snapshot = null;
		try {
			snapshot = diskCache.get(hashKey(key));
			return snapshot != null;
		} catch (IOException e) {
			// A read error counts as not cached.
			return false;
		} finally {
			if (snapshot != null) {
				snapshot.close();
			}
		}
	}

	/**
	 * Stores the bitmap as PNG when it has transparency, else as JPEG. A key being written by
	 * another thread is skipped.
	 */
	public void put(String key, Bitmap bitmap) {
		if (diskCache == null) {
			return;
		}
		DiskLruCache.Editor editor = null;
		try {
			// DiskLruCache returns null while another editor is open for the same key.
			editor = diskCache.edit(hashKey(key));
			if (editor == null) {
				return;
			}
			OutputStream out = editor.newOutputStream(0);
			boolean written;
			try {
				written = bitmap.hasAlpha()
						? bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
						: bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
			} finally {
				// Closed whether or not compress succeeded, and before commit or abort decide the
				// entry's fate.
				out.close();
			}
			if (written) {
				editor.commit();
				// Flushing writes the journal now, so the committed entry is recorded even if the
				// process dies soon after.
				diskCache.flush();
				if (Constants._debug) {
					Log.v(Constants.TAG, "Image saved to disk cache: " + key);
				}
			} else {
				// compress reported failure, so the partial file is dropped and any earlier entry
				// for the key stays.
				editor.abort();
			}
		} catch (IOException e) {
			Log.e(Constants.TAG, "Can't write image to disk cache: " + key, e);
			if (editor != null) {
				// If the IOException came after commit, for example from flush, the committed
				// entry is kept.
				editor.abortUnlessCommitted();
			}
		}
	}

	/**
	 * A new snapshot of the entry on each call, or null when it is not cached. The caller closes
	 * it; value 0 holds the image bytes.
	 */
	public DiskLruCache.Snapshot getSnapShot(String key) throws IOException {
		if (diskCache == null) {
			return null;
		}
		// Unlike containsKey, read errors reach the caller here.
		return diskCache.get(hashKey(key));
	}

	/**
	 * Deletes every cached image and opens an empty cache, sized from the current setting.
	 */
	public void clearCache(Context ctx) throws IOException {
		if (diskCache != null) {
			// delete removes the cache directory and closes the cache. open then builds a new one
			// with the current size setting, and also retries when the first open had failed.
			diskCache.delete();
		}
		open(ctx);
	}

	private static String hashKey(String url) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] digest = md5.digest(url.getBytes(Charset.forName("UTF-8")));
			// BigInteger(1, ...) reads the 16 bytes as a positive number. %032x pads leading
			// zeros, so a digest starting with byte 0x0a gives "0a..." and every key is 32 hex
			// characters.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			// MD5 is always present on Android
			throw new IllegalStateException(e);
		}
	}
}
