/*
 * Base for the tab modules hosted in MainActivity. Subclasses build their view lazily in getView
 * and set it up in init, sharing the activity and the UserManager singleton.
 */
package com.lorredor.ui;

import android.view.View;

import com.lorredor.nongxun.MainActivity;
import com.lorredor.util.UserManager;

/**
 * 各个模块UI的基类，对UI的基本操作进行规范
 */

public abstract class BaseUi {
	//模块的层
	protected View content;
	//主Activity的实例
	protected MainActivity mActivity;
	//用户信息管理
	protected UserManager mUserManager;

	public BaseUi(MainActivity activity) {
		super();
		this.mActivity = activity;
		this.mUserManager = UserManager.getInstance(activity);
	}
	
	/**
	 * 获取该模块显示层
	 * @return
	 */
	public abstract View getView();
	
	/**
	 * 各个模块初始化
	 */
	protected abstract void init();
}
