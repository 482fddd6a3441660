/*
 * Shows up to nine chosen picture files in a grid, with an add-button cell at the end while fewer
 * than nine are held. If a GridView was passed to bindView, each data change also measures every
 * cell and sets the grid's height to fit all its rows; otherwise sizing is skipped. File cells
 * reuse a ViewHolder kept in the view's tag, while the add cell is inflated fresh each time and
 * carries no tag.
 */
package com.lorredor.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.lorredor.model.CheckedFile;
import com.lorredor.nongxun.R;
import com.lorredor.util.BitmapManager;

import java.util.ArrayList;

public class PictureFileAdapter extends BaseAdapter {
	public class ViewHolder {
		public ImageView fileImg;
	}

	private Context context;
	private ArrayList<CheckedFile> data;
	private BitmapManager bitmapManager;
	/**
	 * Stays null until bindView is called, and computeListSize does nothing until then.
	 */
	private GridView bindedGrid;

	/**
	 * 构造函数
	 * 
	 * @param context
	 */
	public PictureFileAdapter(Context context) {
		this.context = context;

		this.bitmapManager = BitmapManager.getInstance();

		this.data = new ArrayList<CheckedFile>();
	}

	/**
	 * 置数据
	 * 
	 * @param data
	 */
	public void setData(ArrayList<CheckedFile> data) {
		// Takes the given list as the data, then resizes the bound grid before notifying.
		this.data = data;

		computeListSize();
		notifyDataSetChanged();
	}

	/**
	 * 添置数据
	 * 
	 * @param data
	 */
	public void addData(ArrayList<CheckedFile> data) {
		if (data != null) {
			for (int index = 0; index < data.size(); index++) {
				// Copying stops once nine files are held; with 7 held and 4 offered, only the
				// first 2 are added.
				if (this.data.size() == 9) {
					break;
				}

				this.data.add(data.get(index));
			}

			computeListSize();
			notifyDataSetChanged();
		}
	}

	/**
	 * 添置数据
	 * 
	 * @param data
	 */
	public void addData(CheckedFile data) {
		if (data != null) {
			// Appends the file without checking the nine-file count that the list overload checks.
			this.data.add(data);

			computeListSize();
			notifyDataSetChanged();
		}
	}

	/**
	 * 绑定视图
	 * 
	 * @param view
	 */
	public void bindView(GridView view) {
		bindedGrid = view;
	}

	public int getDataSize() {
		return data.size();
	}

	/**
	 * 计算并设置绑定网格的高度
	 */
	public void computeListSize() {
		// 该View不为空
		if (bindedGrid != null) {
			int height = 0;
			int tmpHeight = 0;
			View listItem;

			// 依次读取每项，记录最高一个并累加
			for (int i = 0; i < getCount(); i++) {
				listItem = getView(i, null, bindedGrid);
				listItem.measure(0, 0);
				if (tmpHeight < listItem.getMeasuredHeight()) {
					tmpHeight = listItem.getMeasuredHeight();
				}
				// With 5 files there are 6 cells, so one height is summed for cells 0-3 and one
				// for cells 4-5, and then 30 is added.
				if ((i + 1) % 4 == 0 || i == getCount() - 1) {
					height += tmpHeight;
					tmpHeight = 0;
				}
			}

			height += 30;

			ViewGroup.LayoutParams params = bindedGrid.getLayoutParams();
			params.height = height;
			bindedGrid.setLayoutParams(params);
		}
	}

	/**
	 * 得到数据量的总数
	 * 
	 * @see android.widget.Adapter#getCount()
	 */
	public int getCount() {
		int result = 0;

		if (data == null) {
			result = 0;
		}
		else {
			// Nine files give nine cells; fewer give one extra cell for the add button, so 3 files
			// give 4.
			result = data.size() == 9 ? data.size() : data.size() + 1;
		}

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
		int size = data.size();

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The add-button cell is rebuilt every time, even when a recycled view is offered.
		if (convertView == null || (size != 9 && position == size)) {
			// 未满9张时最后一项为添加按钮
			if (size != 9 && position == size) {
				View addImageBtn = inflater
						.inflate(R.layout.add_img_panel, null);
				return addImageBtn;
			}
			else {
				convertView = inflater.inflate(R.layout.item_picture, null);
				holder = new ViewHolder();
				holder.fileImg = (ImageView) convertView
						.findViewById(R.id.picture_img);
			}
		}
		else {
			holder = (ViewHolder) convertView.getTag();
			// A recycled view without a holder came from the add-button layout, so a file cell is
			// inflated in its place.
			if (holder == null) {
				convertView = inflater.inflate(R.layout.item_picture, null);
				holder = new ViewHolder();
				holder.fileImg = (ImageView) convertView
						.findViewById(R.id.picture_img);
			}
		}

		CheckedFile file = data.get(position);
		int height = 240;
		int width = 240;
		String thumb = file.getFilePath();
		// The file path is both the cache key and the source, decoded at 240 by 240.
		Bitmap bitmap = bitmapManager.loadBitmapToMemory(thumb, thumb, width,
				height, true);
		if (bitmap != null) {
			holder.fileImg.setImageBitmap(bitmap);
		}

		// Storing the holder lets the next reuse of this view skip the findViewById lookups.
		convertView.setTag(holder);
		return convertView;
	}
}
