/*
 * Binds a list of Information records to rows that each show a name and the first image of the
 * record. Rows are recycled through a ViewHolder kept in the row's tag. Each bind resets the image
 * to a placeholder, then either reads the picture from a file cache on external storage or
 * downloads it on a new thread. A finished download is decoded on that thread and posted to the UI
 * thread, where the ImageView's tag decides whether the row still wants that picture. The download
 * path casts the context to Activity, so the adapter needs an Activity whenever a picture is not
 * cached yet.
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

import com.lorredor.model.Information;
import com.lorredor.nongxun.R;
import com.lorredor.util.BitmapManager;
import com.lorredor.util.DownloadWatcher;
import com.lorredor.util.FileManager;
import com.lorredor.util.HttpDownloader;
import com.lorredor.util.Config;

import java.util.ArrayList;

public class InformationAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Starts empty, so the count is 0 until setData supplies a list; setData replaces this
	 * reference rather than copying the rows.
	 */
	private ArrayList<Information> datas;
	private BitmapManager mBitmapManager;
	private HttpDownloader mDownloader;

	public InformationAdapter(Context mContext) {
		super();
		this.mContext = mContext;
		datas = new ArrayList<Information>();
		mBitmapManager = BitmapManager.getInstance();
		mDownloader = new HttpDownloader();
	}

	/**
	 * A null argument is ignored, so the adapter keeps showing its previous rows.
	 */
	public void setData(ArrayList<Information> data) {
		if (data != null) {
			this.datas = data;
			this.notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow list order rather than the records
		// themselves.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_information, null);
			holder = new ViewHolder();

			holder.nameTxt = (TextView) convertView
					.findViewById(R.id.infomation_name_txt);
			holder.informationImg = (ImageView) convertView
					.findViewById(R.id.information_img);
		} else {
			// A reused row already carries the holder that the end of its first bind stored in the
			// tag.
			holder = (ViewHolder) convertView.getTag();
		}

		Information information = datas.get(position);

		holder.nameTxt.setText(information.name);
		// Reset to the placeholder first, because a recycled row would otherwise keep the previous
		// item's picture until the new one arrives. The tag names the picture the row waits for.
		holder.informationImg
				.setBackgroundResource(R.drawable.drawable_no_picture);
		holder.informationImg.setTag(null);
		// Only the first image is shown; an empty images list leaves the placeholder in place.
		if (information.images.size() != 0) {
			String image = information.images.get(0);
			// A relative path is joined onto the image server prefix, so "a/b.jpg" becomes
			// Config.IMAGE_SERVER + "a/b.jpg"; a value starting with "http" is used unchanged.
			if (!image.startsWith("http")) {
				image = Config.IMAGE_SERVER + image;
			}
			loadPicture(image, holder.informationImg);
		}
		convertView.setTag(holder);
		return convertView;
	}

	private class ViewHolder {
		public TextView nameTxt;
		public ImageView informationImg;
	}

	private void loadPicture(final String imageUrl, final ImageView imageView) {
		imageView.setTag(imageUrl);
		int id = imageUrl.lastIndexOf("/");
		// A URL with no slash loads nothing, but the tag is already set, so the row simply keeps
		// its placeholder.
		if (id == -1) {
			return;
		}
		// The name keeps its leading slash, so ".../img/42.jpg" gives "/42.jpg". The same string
		// plus "_big" is the memory cache key on both the disk and download paths.
		String fileName = imageUrl.substring(id, imageUrl.length());
		final String key = fileName;
		final String filePath = FileManager.getSDCardPath()
				+ "/com.lorredor.nongxun/cache/images/" + fileName;
		// When the file is on disk, it is decoded right here on the UI thread and shown at once.
		if (mBitmapManager.isDiskCacheExits(filePath)) {
			Bitmap bitmap = mBitmapManager.loadBitmapToMemory(key + "_big",
					filePath, false);
			imageView.setBackgroundDrawable(new BitmapDrawable(bitmap));
		} else {
			// onFailed does nothing, so a failed download leaves the placeholder.
			new Thread() {
				@Override
				public void run() {
					mDownloader.downFile(imageUrl, filePath,
							new DownloadWatcher() {

								@Override
								public void onGetLength(int length) {
								}

								@Override
								public void onGetBytes(int length) {
								}

								@Override
								public void onFailed() {
								}

								@Override
								public void onCompleted() {
									final Bitmap bitmap = mBitmapManager
											.loadBitmapToMemory(key + "_big",
													filePath, false);
									Activity activity = (Activity) mContext;
									activity.runOnUiThread(new Runnable() {

										@Override
										public void run() {
											// The row may have been rebound to another item during
											// the download. getView clears and resets the tag on
											// every bind, so a matching tag means this URL is
											// still the one wanted.
											if (imageUrl.equals(imageView.getTag())) {
												imageView
														.setBackgroundDrawable(new BitmapDrawable(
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
}
