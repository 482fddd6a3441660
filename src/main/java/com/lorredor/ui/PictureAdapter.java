/*
 * Pages through a list of picture paths in a ViewPager, building every page up front and
 * downloading a page's picture only when loadPicture is called for its index. The constructor
 * fills two parallel lists, views and pictures, in index order, so a page's view and its
 * PictureItem share a position. instantiateItem and destroyItem only add and remove these cached
 * views. loadPicture downloads on its own thread, decodes the saved file and then sets the bitmap
 * on the UI thread, which requires the context to be an Activity.
 */
package com.lorredor.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorredor.nongxun.R;
import com.lorredor.util.BitmapManager;
import com.lorredor.util.DownloadWatcher;
import com.lorredor.util.FileManager;
import com.lorredor.util.HttpDownloader;
import com.lorredor.util.Config;

import java.util.ArrayList;

public class PictureAdapter extends PagerAdapter {

	private Context mContext;
	/**
	 * Picture paths, either full http URLs or paths relative to Config.IMAGE_SERVER.
	 */
	private ArrayList<String> datas;
	private ArrayList<PictureItem> pictures;
	private ArrayList<View> views;

	private BitmapManager mBitmapManager;
	private HttpDownloader mDownloader;

	/**
	 * 构造函数
	 * 
	 * @param context
	 * @param data
	 */
	public PictureAdapter(Context context, ArrayList<String> data) {
		this.mContext = context;
		this.datas = data;
		this.views = new ArrayList<View>();
		this.pictures = new ArrayList<PictureItem>();

		this.mBitmapManager = BitmapManager.getInstance();
		this.mDownloader = new HttpDownloader();

		initViews();
	}

	/**
	 * Init views cache
	 */
	private void initViews() {
		// Every page is built here, once; the pager never inflates a page later.
		for (int index = 0; index < datas.size(); index++) {
			views.add(getView(index));
		}
	}

	/**
	 * @see android.support.v4.view.PagerAdapter#isViewFromObject(android.view.
	 *      View, java.lang.Object)
	 */
	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself, so the key object and the view are the
		// same instance.
		return view == object;
	}

	/**
	 * @see android.support.v4.view.PagerAdapter#getCount()
	 */
	@Override
	public int getCount() {
		return datas == null ? 0 : datas.size();
	}

	/**
	 * @see android.support.v4.view.PagerAdapter#destroyItem(android.view.View
	 *      , int, java.lang.Object)
	 */
	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView(views.get(position));
	}

	/**
	 * @see android.support.v4.view.PagerAdapter#instantiateItem(android.view.View
	 *      , int)
	 */
	@Override
	public Object instantiateItem(View container, int position) {
		((ViewPager) container).addView(views.get(position));

		return views.get(position);
	}

	private View getView(int position) {
		View view = LayoutInflater.from(this.mContext).inflate(
				R.layout.item_image, null);

		ImageView pictureImg = (ImageView) view.findViewById(R.id.picture_img);

		final PictureItem item = new PictureItem();
		item.pictureImg = pictureImg;
		item.idTxt = (TextView) view.findViewById(R.id.id_txt);
		// The counter shows the one-based position over the total, so index 0 of 5 shows "1/5".
		item.idTxt.setText((position + 1) + "/" + this.datas.size());
		item.picturePath = datas.get(position);
		item.content = view;
		pictures.add(item);

		return item.content;
	}

	/**
	 * load pictures
	 * 
	 * @param index
	 */
	public void loadPicture(int index) {
		// ArrayList.get throws if the index is outside the pages built in the constructor.
		final PictureItem item = pictures.get(index);
		// These two flags make a repeat call for a page do nothing while its download runs or
		// after it has finished.
		if (item.isPictureLoad || item.isLoading) {
			return;
		}

		String tmpPicture = item.picturePath;
		// A path such as "img/a.jpg" becomes Config.IMAGE_SERVER + "img/a.jpg"; a path that
		// already starts with "http" is used as it is.
		if (!tmpPicture.startsWith("http")) {
			tmpPicture = Config.IMAGE_SERVER + tmpPicture;
		}

		final String picture = tmpPicture;
		item.isLoading = true;
		int id = picture.lastIndexOf("/");
		// The name keeps the last slash, so ".../img/a.jpg" gives "/a.jpg". That joins the cache
		// directory without another separator and is also the memory-cache key.
		String fileName = picture.substring(id, picture.length());
		final String key = fileName;
		final String filePath = FileManager.getSDCardPath()
				+ "/com.lorredor.xiaoneitong/cache/images/" + fileName;
		item.savePath = filePath;

		new Thread() {

			@Override
			public void run() {

				PictureAdapter.this.mDownloader.downFile(picture, filePath,
						new DownloadWatcher() {

							@Override
							public void onGetLength(int length) {

							}

							@Override
							public void onGetBytes(int byteLength) {

							}

							@Override
							public void onFailed() {
								// isLoading is cleared without setting isPictureLoad, so a later
								// loadPicture call tries again.
								item.isLoading = false;
							}

							@Override
							public void onCompleted() {
								item.isLoading = false;
								item.isPictureLoad = true;

								// The bitmap is decoded on the download thread; only setting it on
								// the ImageView is posted to the UI thread.
								final Bitmap bitmap = PictureAdapter.this.mBitmapManager
										.loadBitmapToMemory(key, item.savePath,
												false);
								Activity activity = (Activity) PictureAdapter.this.mContext;
								activity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										item.pictureImg.setImageBitmap(bitmap);
									}

								});
							}

						});
			}

		}.start();
	}

	/**
	 * Per-page state: the page's views, the source path, the cache file path and the two load
	 * flags that loadPicture checks.
	 */
	private class PictureItem {
		public View content;
		public ImageView pictureImg;
		public String picturePath;
		public String savePath;
		public TextView idTxt;
		public boolean isPictureLoad = false;
		public boolean isLoading = false;
	}
}
