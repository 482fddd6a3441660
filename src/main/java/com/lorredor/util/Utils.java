package com.lorredor.util;

import android.content.Context;
import android.provider.Settings;

public class Utils {

	/**
	 * 设备标识，游客以它作为聊天账号
	 */
	public static String getIMEI(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
