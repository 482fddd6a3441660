/*
 * Wraps one private SharedPreferences file holding the saved login, the phone and key, and a flag
 * for whether the login screen has been reached. Writes use commit, so they finish synchronously
 * before the getters read them. The getters return "" or false when nothing is saved. Every
 * instance opens the same file, so all instances see the same data.
 */
package com.lorredor.util;

import android.content.Context;
import android.content.SharedPreferences;

public class UserDataUtil {

	private static final String KEY_PHONE = "phone";
	private static final String KEY_KEY = "key";
	private static final String KEY_USER_NAME = "username";
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_IS_NAVIGATED = "is_navigated";

	private static final String USER_PERFENCE_NAME = "user_peference";

	private Context mContext;
	private SharedPreferences mSharedPreferences;

	public UserDataUtil(Context context) {
		mContext = context;
		mSharedPreferences = mContext.getSharedPreferences(USER_PERFENCE_NAME,
				Context.MODE_PRIVATE);
	}

	public void saveUser(String username, String password) {
		// Both values are written in one commit, so they are saved together.
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString(KEY_USER_NAME, username);
		editor.putString(KEY_PASSWORD, password);
		editor.commit();
	}

	/**
	 * 保存key和手机号
	 * 
	 * @param phone
	 * @param key
	 */
	public void savePhoneAndKey(String phone, String key) {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString(KEY_KEY, key);
		editor.putString(KEY_PHONE, phone);
		editor.commit();
	}

	/**
	 * 设置已进入登陆界面
	 */
	public void setNavigated() {
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putBoolean(KEY_IS_NAVIGATED, true);
		editor.commit();
	}

	/**
	 * 判断是否已导航进入登陆界面
	 */
	public boolean isNavigated() {
		// This stays false until setNavigated is called, and no method here clears it.
		return mSharedPreferences.getBoolean(KEY_IS_NAVIGATED, false);
	}

	public String getPhone() {
		return mSharedPreferences.getString(KEY_PHONE, "");
	}

	public String getKey() {
		return mSharedPreferences.getString(KEY_KEY, "");
	}

	public String getPassword() {
		return mSharedPreferences.getString(KEY_PASSWORD, "");
	}

	public String getUserName() {
		return mSharedPreferences.getString(KEY_USER_NAME, "");
	}
}
