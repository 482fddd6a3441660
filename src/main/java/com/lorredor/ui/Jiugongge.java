/*
 * Drives a grid of up to nine picture slots inside an existing view. The visibility rules treat
 * slots 1–3, 4–6 and 7–9 as three rows. It keeps two lists, remote picture paths and local file
 * paths, and each is read back as one string joined with ";". Remote pictures are fetched
 * asynchronously into a slot through GalHttpRequest, while local files are decoded from disk
 * straight into a slot. Showing a slot also reveals the rows leading up to it. A tap on any slot
 * reaches the registered callback as a slot number from 1 to 9.
 */
package com.lorredor.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galhttprequest.GalHttpRequest;
import com.lorredor.nongxun.R;
import com.lorredor.util.BitmapManager;
import com.lorredor.util.LogUtility;
import com.lorredor.util.MyImageCallBack;
import com.lorredor.util.TextUtil;
import com.lorredor.util.Config;

import java.util.ArrayList;

public class Jiugongge {
	private LinearLayout row1;
	private LinearLayout row2;
	private LinearLayout row3;

	private ImageView picture1Img;
	private ImageView picture2Img;
	private ImageView picture3Img;
	private ImageView picture4Img;
	private ImageView picture5Img;
	private ImageView picture6Img;
	private ImageView picture7Img;
	private ImageView picture8Img;
	private ImageView picture9Img;

	/**
	 * Remote paths in the order they were added; getPictures joins them with ";" and
	 * getPictureCount counts them.
	 */
	private ArrayList<String> picturePaths;
	/**
	 * Local file paths filled by addPicture or restore and read back by getNativePath.
	 */
	private ArrayList<String> nativePaths;

	private BitmapManager mBitmapManager;
	private Activity mActivity;
	private View mView;

	private ClickCallback mCallback;

	/**
	 * init looks up the three rows and nine slots in the given view, so it must be the layout that
	 * holds those ids.
	 */
	public Jiugongge(Activity activity, View view) {
		picturePaths = new ArrayList<String>();
		nativePaths = new ArrayList<String>();
		mActivity = activity;
		mBitmapManager = BitmapManager.getInstance();
		mView = view;
		init();
	}

	public void setCallback(ClickCallback callback) {
		mCallback = callback;
	}

	/**
	 * Splits on ";" and numbers the pieces from 1, so "a.jpg;b.jpg" fills slot 1 with a.jpg and
	 * slot 2 with b.jpg. The paths are appended to any already kept, so the slot numbers restart
	 * at 1 while the list keeps growing. When TextUtil.isEmpty reports the input empty, nothing
	 * happens.
	 */
	public void loadPictures(String pictures) {
		if (!TextUtil.isEmpty(pictures)) {
			String[] picturePaths = pictures.split(";");
			if (picturePaths != null) {
				int size = picturePaths.length;
				for (int index = 0; index < size; index++) {
					String picturePath = picturePaths[index];
					this.picturePaths.add(picturePath);
					loadPicture(index + 1, picturePath);
				}
			}
		}
	}

	public ArrayList<String> getPictureList() {
		return picturePaths;
	}

	/**
	 * index picks slot 1 to 9; any other value still changes row visibility but loads nothing. For
	 * example, index 5 shows row1 and row2, and index 8 shows all three rows.
	 */
	public void loadPicture(int index, String remotePath) {
		if (index > 0) {
			row1.setVisibility(View.VISIBLE);
		}
		picture1Img.setVisibility(View.VISIBLE);
		picture2Img.setVisibility(View.VISIBLE);
		picture3Img.setVisibility(View.VISIBLE);
		if (index == 2) {
			picture2Img.setVisibility(View.VISIBLE);
		}
		if (index == 3) {
			picture3Img.setVisibility(View.VISIBLE);
		}
		if (index > 3) {
			row2.setVisibility(View.VISIBLE);
		}
		if (index > 6) {
			row3.setVisibility(View.VISIBLE);
		}
		ImageView pictureImg = null;
		switch (index) {
		case 1:
			pictureImg = picture1Img;
			break;
		case 2:
			pictureImg = picture2Img;
			break;
		case 3:
			pictureImg = picture3Img;
			break;
		case 4:
			pictureImg = picture4Img;
			break;
		case 5:
			pictureImg = picture5Img;
			break;
		case 6:
			pictureImg = picture6Img;
			break;
		case 7:
			pictureImg = picture7Img;
			break;
		case 8:
			pictureImg = picture8Img;
			break;
		case 9:
			pictureImg = picture9Img;
			break;
		}
		if (pictureImg != null) {
			// A path that contains "http" nowhere is treated as relative and gets the image server
			// prefix.
			if (!remotePath.contains("http")) {
				remotePath = Config.IMAGE_SERVER + remotePath;
			}
			GalHttpRequest request = GalHttpRequest.requestWithURL(mActivity,
					remotePath);
			// The request runs asynchronously, so the slot fills later through the callback. The
			// callback receives the slot and the URL as formatted by TextUtil.formatUrl.
			request.startAsynRequestBitmap(new MyImageCallBack(pictureImg,
					TextUtil.formatUrl(remotePath)));
		}
	}

	/**
	 * Unlike loadPictures, this appends to both lists together and shows nothing.
	 */
	public void addPicture(String path, String nativePath) {
		picturePaths.add(path);
		nativePaths.add(nativePath);
	}

	/**
	 * Joins with ";" and adds no trailing separator, so ["x", "y"] gives "x;y" and an empty list
	 * gives "".
	 */
	public String getNativePath() {
		String pictures = "";
		if (nativePaths.size() == 0) {
			pictures = "";
		} else {
			for (int index = 0; index < nativePaths.size(); index++) {
				if (index == 0) {
					pictures += nativePaths.get(index);
				} else {
					pictures += ";" + nativePaths.get(index);
				}
			}
		}
		return pictures;
	}

	/**
	 * Clears both lists first. Each local path is decoded into slots numbered from 1, and the
	 * remote string is split and stored without loading anything. Splitting an empty string on ";"
	 * yields one empty entry, so even "" adds one path to each list.
	 */
	public void restore(String natives, String pictures) {
		String paths[] = natives.split(";");
		nativePaths.clear();
		picturePaths.clear();
		for (int index = 0; index < paths.length; index++) {
			String path = paths[index];
			nativePaths.add(path);
			LogUtility.LOGI("test", path);
			showPicture(index + 1, path);
		}
		paths = pictures.split(";");
		for (String path : paths) {
			picturePaths.add(path);
		}
	}

	public String getPictures() {
		String pictures = "";
		if (picturePaths.size() == 0) {
			pictures = "";
		} else {
			for (int index = 0; index < picturePaths.size(); index++) {
				if (index == 0) {
					pictures += picturePaths.get(index);
				} else {
					pictures += ";" + picturePaths.get(index);
				}
			}
		}
		return pictures;
	}

	/**
	 * Counts remote paths only, whether they came from loadPictures, addPicture or restore.
	 */
	public int getPictureCount() {
		return picturePaths.size();
	}

	/**
	 * Unlike loadPicture, only the slot matching index 2 or 3 is made visible in the first row.
	 * The file is decoded synchronously, with 200 and 150 passed to loadBitmapToMemory and the
	 * path itself used as the memory key.
	 */
	public void showPicture(int index, String nativePath) {
		if (index > 0) {
			row1.setVisibility(View.VISIBLE);
		}
		if (index == 2) {
			picture2Img.setVisibility(View.VISIBLE);
		}
		if (index == 3) {
			picture3Img.setVisibility(View.VISIBLE);
		}
		if (index > 3) {
			row2.setVisibility(View.VISIBLE);
		}
		if (index > 6) {
			row3.setVisibility(View.VISIBLE);
		}
		ImageView pictureImg = null;
		switch (index) {
		case 1:
			pictureImg = picture1Img;
			break;
		case 2:
			pictureImg = picture2Img;
			break;
		case 3:
			pictureImg = picture3Img;
			break;
		case 4:
			pictureImg = picture4Img;
			break;
		case 5:
			pictureImg = picture5Img;
			break;
		case 6:
			pictureImg = picture6Img;
			break;
		case 7:
			pictureImg = picture7Img;
			break;
		case 8:
			pictureImg = picture8Img;
			break;
		case 9:
			pictureImg = picture9Img;
			break;
		}
		if (pictureImg != null) {
			Bitmap bitmap = mBitmapManager.loadBitmapToMemory(nativePath,
					nativePath, 200, 150);
			pictureImg.setBackgroundDrawable(new BitmapDrawable(bitmap));
		}
	}

	private void init() {
		row1 = (LinearLayout) mView.findViewById(R.id.picture_row_1);
		row2 = (LinearLayout) mView.findViewById(R.id.row_2);
		row3 = (LinearLayout) mView.findViewById(R.id.row_3);
		picture1Img = (ImageView) mView.findViewById(R.id.picture_1_img);
		picture2Img = (ImageView) mView.findViewById(R.id.picture_2_img);
		picture3Img = (ImageView) mView.findViewById(R.id.picture_3_img);
		picture4Img = (ImageView) mView.findViewById(R.id.picture_4_img);
		picture5Img = (ImageView) mView.findViewById(R.id.picture_5_img);
		picture6Img = (ImageView) mView.findViewById(R.id.picture_6_img);
		picture7Img = (ImageView) mView.findViewById(R.id.picture_7_img);
		picture8Img = (ImageView) mView.findViewById(R.id.picture_8_img);
		picture9Img = (ImageView) mView.findViewById(R.id.picture_9_img);
		picture1Img.setOnClickListener(mClickListener);
		picture2Img.setOnClickListener(mClickListener);
		picture3Img.setOnClickListener(mClickListener);
		picture4Img.setOnClickListener(mClickListener);
		picture5Img.setOnClickListener(mClickListener);
		picture6Img.setOnClickListener(mClickListener);
		picture7Img.setOnClickListener(mClickListener);
		picture8Img.setOnClickListener(mClickListener);
		picture9Img.setOnClickListener(mClickListener);
	}

	/**
	 * Maps each slot's view id back to its number from 1 to 9; taps are ignored while no callback
	 * is set.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mCallback != null) {
				switch (v.getId()) {
				case R.id.picture_1_img:
					mCallback.onClick(1);
					break;
				case R.id.picture_2_img:
					mCallback.onClick(2);
					break;
				case R.id.picture_3_img:
					mCallback.onClick(3);
					break;
				case R.id.picture_4_img:
					mCallback.onClick(4);
					break;
				case R.id.picture_5_img:
					mCallback.onClick(5);
					break;
				case R.id.picture_6_img:
					mCallback.onClick(6);
					break;
				case R.id.picture_7_img:
					mCallback.onClick(7);
					break;
				case R.id.picture_8_img:
					mCallback.onClick(8);
					break;
				case R.id.picture_9_img:
					mCallback.onClick(9);
					break;
				}
			}
		}
	};

	public interface ClickCallback {
		public void onClick(int index);
	}
}
