/*
 * Shows picture entries that are either single files or folders, each with a thumbnail as tall as
 * a third of the screen width. A file shows its own image, plus a check mark when fileCheckStates
 * marks its path as checked. A folder shows the image of its first child and no check mark. Check
 * states are kept apart from the data, keyed by file path, so they outlast setData calls; a change
 * made by setCheckState shows only when the grid next binds that cell.
 */
package com.lorredor.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorredor.model.PictureDescriptor;
import com.lorredor.nongxun.R;
import com.lorredor.util.BitmapManager;
import com.lorredor.util.LogUtility;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 图片文件夹适配器，负责展示文件夹
 */
public class PictureGridAdapter extends BaseAdapter {
	public class ViewHolder {
		public ImageView fileImg;
		public ImageView fileCheckImg;
		public PictureDescriptor descriptor;
		public boolean isChecked = false;
		public TextView countTxt;
	}

	private Context context;

	private ArrayList<PictureDescriptor> data;
	private BitmapManager bitmapManager;
	/**
	 * Maps a file path to its checked flag; a path that was never set has no entry and counts as
	 * unchecked.
	 */
	private HashMap<String, Boolean> fileCheckStates;

	/**
	 * 构造函数
	 * 
	 * @param context
	 */
	public PictureGridAdapter(Context context) {
		this.context = context;
		this.bitmapManager = BitmapManager.getInstance();
		fileCheckStates = new HashMap<String, Boolean>();
	}

	/**
	 * 置数据
	 * 
	 * @param data
	 */
	public void setData(ArrayList<PictureDescriptor> data) {
		this.data = data;

		notifyDataSetChanged();
	}

	/**
	 * 设置选择状态
	 * 
	 * @param key
	 * @param isChecked
	 */
	public void setCheckState(String key, boolean isChecked) {
		this.fileCheckStates.put(key, isChecked);
	}

	/**
	 * 得到选择状态
	 * 
	 * @param key
	 * @return
	 */
	public Boolean getCheckState(String key) {
		// Returns null rather than false for a path that was never set.
		return this.fileCheckStates.get(key);
	}

	/**
	 * 得到数据量的总数
	 * 
	 * @see android.widget.Adapter#getCount()
	 */
	public int getCount() {
		int result = 0;

		// A null list, before any setData call, gives an empty grid.
		result = data == null ? 0 : data.size();

		return result;
	}

	/**
	 * 得到项
	 * 
	 * @see android.widget.Adapter#getItem(int)
	 */
	public Object getItem(int position) {
		return null;
	}

	/**
	 * 得到项ID
	 * 
	 * @see android.widget.Adapter#getItemId(int)
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 得到视图
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater
					.inflate(R.layout.picture_descriptor, null);
			holder = new ViewHolder();
			holder.fileImg = (ImageView) convertView.findViewById(R.id.file_img);
			RelativeLayout.LayoutParams imgParams = (RelativeLayout.LayoutParams) holder.fileImg.getLayoutParams();
			// The image height is a third of BitmapManager.screenWidth, so a width of 1080 pixels
			// gives thumbnails 360 pixels tall.
			imgParams.height = BitmapManager.screenWidth / 3;
			holder.fileImg.setLayoutParams(imgParams);
			holder.countTxt = (TextView) convertView.findViewById(R.id.child_count_txt);
			holder.fileCheckImg = (ImageView) convertView
					.findViewById(R.id.file_check_img);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.descriptor = data.get(position);
		String thumb = "";
		int height = 240;
		int width = 240;

		if (holder.descriptor.isFile()) {
			LogUtility.LOGI("imgdebug", "it is a file");
			thumb = holder.descriptor.getFilePath();
			holder.countTxt.setVisibility(View.GONE);
			
			holder.fileCheckImg.setVisibility(View.VISIBLE);

			// The null check comes first because unboxing a missing entry would throw.
			if (getCheckState(thumb) != null && getCheckState(thumb)) {
				holder.fileCheckImg.setVisibility(View.VISIBLE);
			}
			else {
				holder.fileCheckImg.setVisibility(View.GONE);
			}
		}
		else {
			// A folder's thumbnail comes from its first child, so a folder must hold at least one
			// child or this get throws.
			thumb = ((PictureDescriptor) holder.descriptor.getChilds().get(0))
					.getFilePath();
			LogUtility.LOGI("imgdebug", "it is a directory");
			holder.countTxt.setText(Integer.toString(holder.descriptor
					.getChildCount()));
			
			holder.fileCheckImg.setVisibility(View.GONE);
			holder.countTxt.setVisibility(View.GONE);
		}
		
		// Decoded at 240 by 240, with the path as both the cache key and the source.
		Bitmap bitmap = bitmapManager.loadBitmapToMemory(thumb, thumb, width,
				height);
		if (bitmap != null) {
			holder.fileImg
					.setBackgroundDrawable(new BitmapDrawable(bitmap));
		} else {
			// When no bitmap is returned, the placeholder shows.
			holder.fileImg.setBackgroundResource(R.drawable.drawable_no_picture);
		}

		// The tag is set on every bind so that a recycled view yields its holder.
		convertView.setTag(holder);
		return convertView;
	}
}
