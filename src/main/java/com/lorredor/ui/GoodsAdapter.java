/*
 * Shows a list of goods as rows with name, price, counts, optional tags and a picture, and loads
 * each picture in the background. getView fills a recycled or newly inflated row through a
 * ViewHolder kept in the row's tag, then hands the picture URL to loadPicture. The picture comes
 * from a file cache when present and otherwise from a download on a new thread, which posts the
 * result back to the UI thread. Each ImageView's tag holds the URL it waits for, so a late
 * download never paints a row that has since moved on to other goods.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorredor.model.Goods;
import com.lorredor.nongxun.R;
import com.lorredor.util.BitmapManager;
import com.lorredor.util.DownloadWatcher;
import com.lorredor.util.FileManager;
import com.lorredor.util.HttpDownloader;
import com.lorredor.util.TextUtil;
import com.lorredor.util.Config;

import java.util.ArrayList;

public class GoodsAdapter extends BaseAdapter{
	
	private Context mContext;
	
	/**
	 * Shared singleton used both to check the disk cache and to decode cached files into bitmaps.
	 */
	private BitmapManager mBitmapManager;
	
	/**
	 * One downloader for the adapter, called from every download thread that loadPicture starts.
	 */
	private HttpDownloader mDownloader;
	
	public GoodsAdapter(Context context) {
		mContext = context;
		
		mBitmapManager = BitmapManager.getInstance();
		
		mDownloader = new HttpDownloader();
	}
	
	/**
	 * Both flags are read when a row is inflated, so rows inflated before hideComment or
	 * hideAddress is called keep their panels; call them before the list first draws.
	 */
	private boolean isHideComment = false;
	private boolean isHideAddress = false;
	
	public void hideComment() {
		isHideComment = true;
	}
	
	public void hideAddress() {
		isHideAddress = true;
	}
	
	private ArrayList<Goods> goodsList = new ArrayList<Goods>();
	
	/**
	 * Appends to the end and refreshes the list; a null list is ignored and nothing is redrawn.
	 */
	public void addData(ArrayList<Goods> data) {
		if (data != null) {
			goodsList.addAll(data);
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Empties the list without a refresh of its own; a later addData with non-null data calls
	 * notifyDataSetChanged.
	 */
	public void clear() {
		goodsList.clear();
	}
	
	@Override
	public int getCount() {
		return goodsList.size();
	}

	@Override
	public Object getItem(int position) {
		return goodsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the row position, so it changes whenever rows are added in front or the list
		// is cleared.
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = null;
		// Only a fresh view needs its children looked up; the holder is stored in the view's tag
		// at the end, so a recycled view gets it back in the else branch.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			holder = new ViewHolder();
			
			convertView = inflater.inflate(R.layout.item_goods, null);
			
			holder.nameTxt = (TextView) convertView.findViewById(R.id.name_txt);
			holder.priceTxt = (TextView) convertView.findViewById(R.id.price_txt);
			holder.pictureImg = (ImageView) convertView.findViewById(R.id.picture_img);
			holder.upTxt = (TextView) convertView.findViewById(R.id.up_txt);
			holder.commentTxt = (TextView) convertView.findViewById(R.id.comment_txt);
			holder.likeTxt = (TextView) convertView.findViewById(R.id.like_num_txt);
			holder.commentPanel = (LinearLayout) convertView.findViewById(R.id.comment_panel);
			holder.addressPanel = (LinearLayout) convertView.findViewById(R.id.address_panel);
			holder.addressTxt = (TextView) convertView.findViewById(R.id.address_txt);
			holder.sellerPanel = (LinearLayout) convertView.findViewById(R.id.seller_panel);
			holder.sellerTxt = (TextView) convertView.findViewById(R.id.seller_txt);
			holder.detailsTxt = (TextView) convertView.findViewById(R.id.details_txt);
			holder.demandTxt = (TextView) convertView.findViewById(R.id.demand_txt);
			holder.supplyTxt = (TextView) convertView.findViewById(R.id.supply_txt);
			
			// Panels are hidden once at inflate time, and because the flags never return to false
			// a recycled row never needs them shown again.
			if (isHideComment) {
				holder.commentPanel.setVisibility(View.GONE);
			}
			
			if (isHideAddress) {
				holder.addressPanel.setVisibility(View.GONE);
				holder.sellerPanel.setVisibility(View.GONE);
			}
			
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		Goods goods = goodsList.get(position);
		
		// Numbers are turned into plain strings, e.g. likeNum 12 shows "12".
		holder.likeTxt.setText(goods.likeNum + "");
		holder.commentTxt.setText(goods.replyNum + "");
		holder.nameTxt.setText(goods.name);
		holder.priceTxt.setText("￥" + goods.price);
		holder.detailsTxt.setText(goods.details);
		
		// Visibility is set in both branches because a recycled row still carries the visibility
		// left by the goods it showed before.
		if (goods.isUp) {
			holder.upTxt.setVisibility(View.VISIBLE);
		} else {
			holder.upTxt.setVisibility(View.GONE);
		}
		
		// With the address hidden its text is not filled at all, as the panels stay gone.
		if (!isHideAddress) {
			holder.addressTxt.setText(goods.address);
			holder.sellerTxt.setText(goods.seller);
		}
		
		// Only the exact string "1" shows the tag and any other value hides it; demand and supply
		// must be non-null, since equals is called on them.
		if (goods.demand.equals("1")) {
			holder.demandTxt.setVisibility(View.VISIBLE);
		} else {
			holder.demandTxt.setVisibility(View.GONE);
		}
		
		if (goods.supply.equals("1")) {
			holder.supplyTxt.setVisibility(View.VISIBLE);

		} else {
			holder.supplyTxt.setVisibility(View.GONE);

		}
		
		// Reset to the placeholder first, so a recycled row does not keep showing the previous
		// goods' picture while the new one loads. The tag names the picture the row waits for.
		holder.pictureImg.setBackgroundResource(R.drawable.drawable_no_picture);
		holder.pictureImg.setTag(null);
		
		// With no image URL the row keeps the placeholder and a null tag, so a download still
		// running for this view's old goods finds the tag changed and does not paint.
		if (!TextUtil.isEmpty(goods.imageUrl)) {
			String url = goods.imageUrl;
			
			// Relative image names live under the server's upload folder
			if (!url.startsWith("http")) {
				url = Config.IMAGE_SERVER + url;
			}
			
			loadPicture(url, holder.pictureImg);
		}

		// Stored on both paths, so the next reuse of this view finds its holder.
		convertView.setTag(holder);
		return convertView;
	}

	public class ViewHolder {
		public LinearLayout commentPanel;
		public LinearLayout addressPanel;
		public LinearLayout sellerPanel;
		public TextView nameTxt;
		public TextView priceTxt;
		public TextView likeTxt;
		public TextView commentTxt;
		public TextView addressTxt;
		public TextView sellerTxt;
		public TextView demandTxt;
		public TextView supplyTxt;
		public TextView detailsTxt;
		public ImageView pictureImg;
		public TextView upTxt;
	}
	
	/**
	 * Tags the view with the URL first, so the check in the download callback can tell whether the
	 * view still wants this picture. A URL without "/" gets no picture and keeps the placeholder.
	 */
	private void loadPicture(final String imageUrl, final ImageView imageView) {
		imageView.setTag(imageUrl);
		int id = imageUrl.lastIndexOf("/");
		if (id != -1) {
			// The name keeps its leading slash: for ".../img/a.jpg", fileName is "/a.jpg" and the
			// memory key becomes "/a.jpg_big".
			String fileName = imageUrl.substring(id, imageUrl.length());
			final String key = fileName;
			final String filePath = FileManager.getSDCardPath() + "/com.lorredor.nongxun/cache/images/" + fileName;

			// Use the cached file if present, otherwise download it first
			if (mBitmapManager.isDiskCacheExits(filePath)) {
				Bitmap bitmap = mBitmapManager.loadBitmapToMemory(key + "_big", filePath, false);
				imageView.setBackgroundDrawable(new BitmapDrawable(bitmap));
			} else {
				// Each uncached picture starts its own thread, so scrolling quickly through many
				// new pictures starts as many downloads.
				Thread thread = new Thread() {
					@Override
					public void run() {
						// Only completion does anything; on failure the view keeps the
						// placeholder, and the next time the row is bound the picture is looked up
						// again.
						mDownloader.downFile(imageUrl, filePath, new DownloadWatcher() {
							@Override
							public void onFailed() {
							}

							@Override
							public void onGetBytes(int length) {
							}

							@Override
							public void onGetLength(int length) {
							}

							@Override
							public void onCompleted() {
								// Decoding runs on the download thread; only setting the drawable
								// is posted, and that needs mContext to be an Activity, or the
								// cast fails.
								final Bitmap bitmap = mBitmapManager.loadBitmapToMemory(key + "_big", filePath, false);
								Activity activity = (Activity) mContext;
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// Compares against the view's current tag, so a row
										// recycled to other goods, or reset to a null tag, ignores
										// this bitmap.
										if (imageUrl.equals(imageView.getTag())) {
											imageView.setBackgroundDrawable(new BitmapDrawable(bitmap));
										}
									}
								});
							}
						});
					};
				};
				thread.start();
			}
		}
	}
}
