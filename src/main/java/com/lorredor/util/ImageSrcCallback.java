/*
 * Runs once GalHttpRequest has loaded an image. It stores the bitmap in BitmapManager's disk cache
 * under the key's last path segment and in its memory cache under the full key, then shows it in
 * the bound ImageView.
 */
package com.lorredor.util;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.galhttprequest.GalHttpRequest;

/**
 * 网络请求后调用
 * 
 */
public class ImageSrcCallback implements GalHttpRequest.GalHttpLoadImageCallBack {

	private ImageView bindedImg;
	private String key;
	private BitmapManager mBitmapManager;

	public ImageSrcCallback(ImageView bindedImg, String key) {
		this.bindedImg = bindedImg;
		this.key = key;
		mBitmapManager = BitmapManager.getInstance();
	}

	@Override
	public void imageLoaded(Bitmap image) {
		// For example, the key "upimg/a.png" gives the disk file name "a.png".
		int lastIndex = key.lastIndexOf('/');
		if (lastIndex == -1)
			lastIndex = 0;
		String fileName = key.substring(lastIndex + 1, key.length());
		// 存入磁盘缓存中
		mBitmapManager.saveDiskCache(fileName, image);

		// 存入内存中
		mBitmapManager.loadToMemoryCache(key, image);

		// 用此image显示到imageview中
		bindedImg.setImageBitmap(image);

	}

}
