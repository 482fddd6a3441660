package com.lorredor.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片的内存缓存和磁盘缓存
 */
public class BitmapManager {
	private static final String TAG = "BitmapManager";
	public static final String CACHE_PATH = "/com.lorredor.nongxun/cache/images/";

	public static float SCREEN_DENSITY = 1.0f;
	public static int screenWidth = 480;

	private static BitmapManager mManager;
	private LruCache<String, Bitmap> memoryCache;

	private BitmapManager() {
		int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		memoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	public static BitmapManager getInstance() {
		if (mManager == null) {
			mManager = new BitmapManager();
		}
		return mManager;
	}

	/**
	 * 把图片缩放到width×height
	 */
	public static Bitmap getBitmap(int width, int height, Bitmap bitmap) {
		if (bitmap == null || width <= 0 || height <= 0) {
			return bitmap;
		}
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	public void saveDiskCache(String name, Bitmap bitmap) {
		if (bitmap == null || TextUtil.isEmpty(name)) {
			return;
		}
		File file = new File(FileManager.getSDCardPath() + CACHE_PATH + name);
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			LogUtility.LOGE(TAG, e.toString());
		}
	}

	public void loadToMemoryCache(String key, Bitmap bitmap) {
		if (bitmap != null && key != null) {
			memoryCache.put(key, bitmap);
		}
	}

	public boolean isDiskCacheExits(String path) {
		return new File(path).exists();
	}

	/**
	 * 读入图片并放进内存缓存，宽度不超过屏幕
	 */
	public Bitmap loadBitmapToMemory(String key, String path, boolean isThumbnail) {
		return loadBitmapToMemory(key, path, screenWidth, 0, isThumbnail);
	}

	public Bitmap loadBitmapToMemory(String key, String path, int width, int height) {
		return loadBitmapToMemory(key, path, width, height, false);
	}

	/**
	 * 按width×height的大小采样读入图片，isThumbnail时再缩放为正好width×height
	 */
	public Bitmap loadBitmapToMemory(String key, String path, int width, int height, boolean isThumbnail) {
		Bitmap bitmap = memoryCache.get(key);
		if (bitmap != null) {
			return bitmap;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		while ((width > 0 && options.outWidth / (sample * 2) >= width)
				&& (height <= 0 || options.outHeight / (sample * 2) >= height)) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap != null && isThumbnail) {
			bitmap = getBitmap(width, height, bitmap);
		}
		loadToMemoryCache(key, bitmap);
		return bitmap;
	}
}
