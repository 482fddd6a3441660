/*
 * Shows a swipeable pager of pictures whose URLs come from the KEY_IMAGES intent extra. The list
 * is read in onCreate before init, so showPictures can build the PictureAdapter with it. Pictures
 * load one at a time through loadPicture, once for index 0 when the pager is first set up and then
 * for each newly selected page.
 */
package com.lorredor.nongxun;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import com.lorredor.ui.PictureAdapter;
import com.lorredor.view.MyViewPager;

import java.util.ArrayList;

public class ViewPictureActivity extends BaseActivity {
	public static final String KEY_IMAGES = "images";
	private MyViewPager tabContent;
	private ArrayList<String> images;
	private PictureAdapter mPictureAdapter;
	private LinearLayout picturePanel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_picture);
		images = getIntent().getStringArrayListExtra(KEY_IMAGES);
		init();
	}
	
	@Override
	protected void init() {
		initBack();
		initImage();
		showPictures();
	}
	
	private void initImage() {
		picturePanel = (LinearLayout) findViewById(R.id.picture_panel);
		tabContent = (MyViewPager) findViewById(R.id.tab_content);
		tabContent.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int index) {
				showPicture(index);
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
	}

	public void showPictures(){
		picturePanel.setVisibility(View.VISIBLE);
		// Builds and attaches the adapter only once, so repeated calls just show the panel again.
		if(mPictureAdapter == null){
			mPictureAdapter = new PictureAdapter(this, images);
			tabContent.setAdapter(mPictureAdapter);
			// Index 0 is loaded explicitly because ViewPager does not call onPageSelected for the
			// page it starts on.
			showPicture(0);
		}
	}
	
	private void showPicture(int index){
		mPictureAdapter.loadPicture(index);
	}
}
