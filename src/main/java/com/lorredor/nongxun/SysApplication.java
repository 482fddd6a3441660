package com.lorredor.nongxun;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;

/**
 * 记录打开的界面，以便一次全部关闭
 */
public class SysApplication extends Application {
	private static SysApplication instance;
	private ArrayList<Activity> activities = new ArrayList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static SysApplication getInstance() {
		return instance;
	}

	public void addActivity(Activity activity) {
		if (!activities.contains(activity)) {
			activities.add(activity);
		}
	}

	public void closeAll() {
		for (Activity activity : activities) {
			activity.finish();
		}
		activities.clear();
	}
}
