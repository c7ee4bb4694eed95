/*
 * LruCache calls sizeOf to charge each bitmap in bytes, and entryRemoved on eviction, which puts
 * mutable bitmaps in the reuse set. The decoder asks getBitmapFromReusableSet for one that fits.
 * The set is guarded by its own lock, because evictions and lookups can happen on different
 * threads.
 */
package com.jv.flyne.util.image;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.LruCache;

import java.lang.ref.SoftReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Memory cache of decoded bitmaps, sized to an eighth of the app's memory class and measured in
 * bytes. Evicted mutable bitmaps are kept through soft references, so the decoder can reuse their
 * memory (BitmapFactory.Options.inBitmap) until the GC claims them.
 */
public class BitmapLRUCache extends LruCache<String, Bitmap> {

	private final Set<SoftReference<Bitmap>> reusableBitmaps = new HashSet<SoftReference<Bitmap>>();

	public BitmapLRUCache(Context ctx) {
		super(getCacheSize(ctx));
	}

	private static int getCacheSize(Context ctx) {
		int memoryClass = ((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		// For example a memory class of 64 MB gives an 8 MB cache.
		return 1024 * 1024 * memoryClass / 8;
	}

	@Override
	protected int sizeOf(String key, Bitmap bitmap) {
		// The unit must match the constructor's maximum, bytes here; counting in other units would
		// let the cache hold far more or far fewer images.
		return bitmap.getByteCount();
	}

	@Override
	protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
		// Only evictions feed the set: a bitmap replaced by put or removed on purpose is not kept,
		// and immutable bitmaps cannot be decoded into.
		if (evicted && oldValue.isMutable()) {
			synchronized (reusableBitmaps) {
				reusableBitmaps.add(new SoftReference<Bitmap>(oldValue));
			}
		}
	}

	/**
	 * A kept bitmap large enough to decode into with these options (their bounds and inSampleSize
	 * must already be set), or null. A bitmap that is returned leaves the set.
	 */
	public Bitmap getBitmapFromReusableSet(BitmapFactory.Options options) {
		synchronized (reusableBitmaps) {
			Iterator<SoftReference<Bitmap>> iterator = reusableBitmaps.iterator();
			while (iterator.hasNext()) {
				Bitmap candidate = iterator.next().get();
				// Cleared and recycled entries are dropped during the scan, so dead references do
				// not pile up.
				if (candidate == null || !candidate.isMutable() || candidate.isRecycled()) {
					iterator.remove();
				} else if (canUseForInBitmap(candidate, options)) {
					iterator.remove();
					return candidate;
				}
			}
		}
		return null;
	}

	/**
	 * From KitKat on, any bitmap with enough bytes can be reused. Before, the size must match
	 * exactly and the image must not be sampled.
	 */
	private static boolean canUseForInBitmap(Bitmap candidate, BitmapFactory.Options options) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			int sampleSize = Math.max(1, options.inSampleSize);
			int width = options.outWidth / sampleSize;
			int height = options.outHeight / sampleSize;
			// For example a 400 × 300 image at inSampleSize 2 decodes to 200 × 150, which as
			// ARGB_8888 needs 120,000 bytes.
			int byteCount = width * height * getBytesPerPixel(candidate.getConfig());
			return byteCount <= candidate.getAllocationByteCount();
		}
		return candidate.getWidth() == options.outWidth
				&& candidate.getHeight() == options.outHeight
				&& options.inSampleSize == 1;
	}

	private static int getBytesPerPixel(Bitmap.Config config) {
		if (config == Bitmap.Config.RGB_565 || config == Bitmap.Config.ARGB_4444) {
			return 2;
		} else if (config == Bitmap.Config.ALPHA_8) {
			return 1;
		}
		// ARGB_8888 and any other config count as 4 bytes per pixel.
		return 4;
	}
}
