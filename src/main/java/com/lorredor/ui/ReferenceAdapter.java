/*
 * Lists references by name and thumbnail, one row for each entry of the list given to setData.
 * Each bind calls loadPicture, which shows a placeholder and then uses the disk-cached image if it
 * exists and decodes. Otherwise it downloads the image on a new thread and sets it on the UI
 * thread. Because rows are recycled, the image view's tag records the picture it is waiting for,
 * and a finished download is applied only while the tag still matches.
 */
package com.lorredor.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorredor.model.Reference;
import com.lorredor.nongxun.R;
import com.lorredor.util.BitmapManager;
import com.lorredor.util.DownloadWatcher;
import com.lorredor.util.FileManager;
import com.lorredor.util.HttpDownloader;
import com.lorredor.util.LogUtility;
import com.lorredor.util.Config;

import java.util.ArrayList;

public class ReferenceAdapter extends BaseAdapter {

	private static final String DETAIL_URL = Config.SERVER_NAME + "information/queryReferenceInfo";

	private Context context;
	private ArrayList<Reference> references;

	private BitmapManager mBitmapManager;
	private HttpDownloader mDownloader;

	public ReferenceAdapter(Context context) {
		this.context = context;
		this.references = new ArrayList<Reference>();
		this.mBitmapManager = BitmapManager.getInstance();
		this.mDownloader = new HttpDownloader();
	}

	/**
	 * A null list is ignored, so the current rows stay in place.
	 */
	public void setData(ArrayList<Reference> data) {
		if (data != null) {
			this.references = data;

			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return references == null ? 0 : references.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the Reference itself at that position.
		return references.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();

			convertView = LayoutInflater.from(this.context).inflate(
					R.layout.item_information, null);

			holder.nameTxt = (TextView) convertView
					.findViewById(R.id.infomation_name_txt);
			holder.infomationImg = (ImageView) convertView
					.findViewById(R.id.information_img);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.nameTxt.setText(references.get(position).name);
		// The picture is reloaded on every bind, because a recycled row may still show another
		// reference's image.
		loadPicture(references.get(position).thumbImg, holder.infomationImg);

		convertView.setTag(holder);
		return convertView;
	}
	
	public void loadPicture(String url, final ImageView image) {
		// The placeholder is set first, so it stays if the URL is null or the download fails. The
		// tag names the picture the view waits for.
		image.setBackgroundResource(R.drawable.drawable_no_picture);
		// Clearing the tag first means a pending download for this view's earlier picture no
		// longer matches when its result arrives; for a null URL the tag stays null.
		image.setTag(null);

		String tmpPicture = url;
		if (tmpPicture != null) {
			if (!tmpPicture.startsWith("http")) {
				tmpPicture = Config.IMAGE_SERVER + tmpPicture;
			}

			final String picture = tmpPicture;
			image.setTag(picture);
			int id = picture.lastIndexOf("/");
			// "img/a.jpg" gives "/a.jpg", which both ends the cache file path and keys the memory
			// cache.
			String fileName = picture.substring(id, picture.length());
			final String key = fileName;
			final String filePath = FileManager.getSDCardPath()
					+ "/com.lorredor.nongxun/cache/images" + fileName;

			// 优先使用磁盘缓存，否则下载
			if (mBitmapManager.isDiskCacheExits(filePath)) {
				LogUtility.LOGI("imgdebug", filePath);

				// If the cached file exists but does not decode, control falls through to a new
				// download.
				final Bitmap bitmap = mBitmapManager.loadBitmapToMemory(key,
						filePath, false);
				if (bitmap != null) {
					image.setBackgroundDrawable(new BitmapDrawable(bitmap));
					return;
				}
			}

			new Thread() {

				@Override
				public void run() {

					mDownloader.downFile(picture, filePath,
							new DownloadWatcher() {

								@Override
								public void onGetLength(int length) {

								}

								@Override
								public void onGetBytes(int byteLength) {

								}

								// A failed download changes nothing, so the placeholder stays.
								@Override
								public void onFailed() {
								}

								@Override
								public void onCompleted() {
									// Decoding happens on the download thread; only the view
									// update runs on the UI thread, which requires the context to
									// be an Activity.
									final Bitmap bitmap = mBitmapManager
											.loadBitmapToMemory(key, filePath,
													false);
									Activity activity = (Activity) context;
									activity.runOnUiThread(new Runnable() {

										@Override
										public void run() {
											// The tag is read when the result arrives, so a row
											// that was rebound to another reference keeps its own
											// picture.
											if (picture.equals(image.getTag())) {
												image.setBackgroundDrawable(new BitmapDrawable(
														bitmap));
											}
										}

									});
								}

							});
				}

			}.start();
		}
	}

	private class PictureItem {
		private boolean isPictureLoad = false;
		private boolean isLoading = false;

		private String picturePath = "";
		private String savePath;
	}

	/**
	 * Kept in each row's tag so that rebinding skips the findViewById lookups.
	 */
	private class ViewHolder {
		public TextView nameTxt;
		public ImageView infomationImg;
	}

}
