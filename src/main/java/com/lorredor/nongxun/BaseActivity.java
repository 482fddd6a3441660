/*
 * Base Activity that registers each instance with the shared SysApplication and obtains the
 * UserManager in onCreate, so subclasses must call super.onCreate before using mApplication or
 * mUserManager. It also offers a lazily created loading dialog through showProgress and
 * dismissProgress, and initBack, which makes the layout's image_back view finish the activity.
 */
package com.lorredor.nongxun;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.lorredor.model.UserData;
import com.lorredor.ui.LoadingDialog;
import com.lorredor.util.UserManager;

public class BaseActivity extends Activity {

	protected UserManager mUserManager;
	protected SysApplication mApplication;

	private static final String ID_KEY = "id";
	private static final String TOKEN_KEY = "token";
	private LoadingDialog loadingProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApplication = SysApplication.getInstance();
		mApplication.addActivity(this);
		mUserManager = UserManager.getInstance(this);
		
		if (savedInstanceState != null) {
			resotre(savedInstanceState);
		}
	}

	protected void resotre(Bundle data) {
		UserData userData = new UserData();
		userData.token = data.getString(TOKEN_KEY);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		UserData userData = mUserManager.getUserData();
		if (outState.containsKey(TOKEN_KEY)) {
			outState.putString(TOKEN_KEY, userData.token);
		}
		super.onSaveInstanceState(outState);
	}

	protected void init() {

	}
	
	
	/**
	 * Creates the dialog on first use and reuses it afterwards; dismissProgress does nothing if
	 * showProgress was never called.
	 */
	public void showProgress() {
		if (loadingProgress == null) {
			loadingProgress = new LoadingDialog(this);
		}
		loadingProgress.showProgress();
	}

	public void dismissProgress() {
		if (loadingProgress != null) {
			loadingProgress.hideProgress();
		}
	}
	
	
	// 初始化返回按钮的点击事件处理
	protected void initBack(){
		// Requires the current layout to contain image_back, so call this only after
		// setContentView; otherwise findViewById returns null and setOnClickListener throws.
		ImageView imgBack = (ImageView) findViewById(R.id.image_back);
		imgBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	protected interface Callback {
		public void onClick();
	}
}
