package com.lorredor.util;

import android.util.Log;

import com.lorredor.nongxun.BuildConfig;

/**
 * 日志工具，只在调试版本中输出
 */
public class LogUtility {

	public static void LOGI(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.i(tag, "" + msg);
		}
	}

	public static void LOGE(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.e(tag, "" + msg);
		}
	}
}
