/*
 * Observes SMS content changes. In verify-code mode it reads the first inbox message from one
 * sender, cuts out the code that follows a separator character, and posts it to the Handler as
 * msg.obj. setVerifyCodeArg must be called before messages arrive, because the query filters on
 * phoneNo. The same Handler dispatches the observer callbacks and receives the result.
 */
package com.lorredor.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

public class SmsWatcher extends ContentObserver {
	private static final String TAG = "SmsWatcher";

	public static final int WATCHER_MODE_VERIFY_CODE = 1;
	public static final int MSG_SMS_GET = 1;

	private Handler mHandler;
	private int mMode = WATCHER_MODE_VERIFY_CODE;

	private Context mContext;

	private String phoneNo;
	private char splitChar;

	/**
	 * Holds the code length passed to setVerifyCodeArg, not a code.
	 */
	private int verifyCode;

	public SmsWatcher(Handler handler, Context context) {
		super(handler);
		mContext = context;
		mHandler = handler;
	}

	public void setMode(int mode) {
		mMode = mode;
	}

	/**
	 * 
	 * 设置获取验证码的参数
	 * 
	 * @param phoneNo
	 *            发送方的手机号码
	 * @param splitChar
	 *            目标字符
	 * @param checkCodeLength
	 *            需要获取的验证码的长度
	 */
	public void setVerifyCodeArg(String phoneNo,
			char splitChar, int checkCodeLength) {
		this.phoneNo = phoneNo;
		this.splitChar = splitChar;
		this.verifyCode = checkCodeLength;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		// Only WATCHER_MODE_VERIFY_CODE does anything; in any other mode, changes are ignored.
		switch (mMode) {
		case WATCHER_MODE_VERIFY_CODE:
			// Errors such as finding no matching message are printed, so the observer keeps
			// running.
			try {
				getVerifyCode();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		}
	}

	/**
	 * 获得验证码
	 */
	private void getVerifyCode() {

		Uri mSmsUri = Uri.parse("content://sms/inbox");// 收信箱
		String[] projection = new String[] { "body" };

		// 查询某一个号码的短信内容
		String selection = " address=? ";
		String[] selectionArgs = new String[] { phoneNo };

		ContentResolver resolver = mContext.getContentResolver();
		Cursor cursor = resolver.query(mSmsUri, projection, selection,
				selectionArgs, null);

		String context;
		try {
			cursor.moveToFirst();
			context = cursor.getString(cursor.getColumnIndex("body"));
		} finally {
			cursor.close();
		}
		LogUtility.LOGI(TAG, context);

		int index = context.indexOf(splitChar);
		// For example, the body "code:482913" with splitChar ':' and length 6 gives index 4, and
		// substring(5, 11) yields "482913".
		String code = context.substring(index + 1, index + 1 + verifyCode);

		// The what value 1 is the same as MSG_SMS_GET.
		Message msg = mHandler.obtainMessage(1);
		msg.obj = code;
		mHandler.sendMessage(msg);

	}

}
