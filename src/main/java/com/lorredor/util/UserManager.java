/*
 * Sends account requests (login, registration, password change, verification code) as asynchronous
 * form posts and turns each JSON reply into a call on one shared Callback. Callers get the object
 * through getInstance, call setCallback, then start a request. While no callback is set, login,
 * register and changePassword send nothing and return false. Every reply is read the same way: an
 * integer "code" of 0 means success, and any other value sends the reply's "msg" text to onFailed.
 * A network failure or an unparsable reply sends a localized error string instead. A successful
 * login replaces the cached UserData and stores the credentials through UserDataUtil.
 */
package com.lorredor.util;

import android.content.Context;

import com.galhttprequest.GalHttpRequest;
import com.lorredor.model.UserData;
import com.lorredor.nongxun.R;

import org.json.JSONException;
import org.json.JSONObject;

public class UserManager {
	private static final String TAG = "UserManager";
	private static final String KEY_PHONE = "phone";
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_VERIFY_CODE = "verifyCode";
	private static final String KEY_TOKEN = "token";

	private static UserManager mUserManager = null;
	private String token = "";
	private UserData mUserData;
	private Context mContext = null;
	private UserDataUtil mDataUtil = null;
	/**
	 * The one listener for all requests; setCallback replaces it, so a reply to a request started
	 * earlier goes to whichever callback is current when the reply arrives.
	 */
	private Callback mCallback = null;

	public static interface Callback {
		void onLoginSuccess();

		void onRegisterSuccess();

		void onChangePWSuccess();

		void onFailed(String error);

		void onGetVerifyCode(String code, String delayTime);
	}

	private UserManager(Context context) {
		mContext = context;
		mDataUtil = new UserDataUtil(context);
	}

	/**
	 * Never returns null: before any successful login this lazily creates and keeps an empty
	 * UserData.
	 */
	public UserData getUserData() {
		if (mUserData == null) {
			mUserData = new UserData();
		}
		return mUserData;
	}

	public void setUserData(UserData mUserData) {
		this.mUserData = mUserData;
	}

	/**
	 * The first call creates the instance with its Context; later calls return that instance
	 * unchanged and ignore their argument.
	 */
	public static UserManager getInstance(Context context) {
		if (mUserManager == null) {
			mUserManager = new UserManager(context);
		}
		return mUserManager;
	}

	public void setCallback(Callback callback) {
		this.mCallback = callback;
	}

	/**
	 * Returns true as soon as the request is queued, not when login succeeds; the outcome comes
	 * later through onLoginSuccess or onFailed.
	 */
	public boolean login(final String phone, final String password) {
		boolean ret = true;
		if (this.mCallback == null) {
			LogUtility.LOGE(TAG, "login failed,please call setCallback to set a Callbck");
			ret = false;
		} else {
			GalHttpRequest request = GalHttpRequest.requestWithURL(mContext,
					Config.LOGIN_URL);
			request.setPostValueForKey(KEY_PHONE, phone);
			request.setPostValueForKey(KEY_PASSWORD, password);
			request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {

				@Override
				public void textLoaded(String string) {
					try {
						JSONObject jsonObject = new JSONObject(string);
						int retCode = jsonObject.getInt("code");
						if (retCode != 0) {
							String errorMsg = jsonObject.getString("msg");
							mCallback.onFailed(errorMsg);
							return;
						} else {
							// The token sits at the top level of the reply while the profile
							// fields come from the nested "info" object; the phone is taken from
							// the argument rather than from the reply.
							mUserData = new UserData();
							mUserData.token = jsonObject.getString("token");
							jsonObject = jsonObject.getJSONObject("info");
							mUserData.phone = phone;
							mUserData.figureImg = jsonObject.getString("figureImg");
							mUserData.province = jsonObject.getString("province");
							mUserData.city = jsonObject.getString("city");
							mUserData.job = jsonObject.getString("job");
							mUserData.name = jsonObject.getString("nickName");
							mUserData.level = jsonObject.getString("level");
							// Reached only after every field has parsed, so credentials are stored
							// just for a complete successful reply, and they are stored before the
							// success callback fires.
							mDataUtil.saveUser(phone, password);
							mCallback.onLoginSuccess();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// Covers a body that is not JSON as well as a missing "code", "msg",
						// "token" or profile key.
						mCallback.onFailed(mContext.getString(R.string.parse_JSON_error));
					}
				}

				@Override
				public void failed(String error) {
					mCallback.onFailed(mContext.getString(R.string.connect_error));
				}
			});
		}
		return ret;
	}

	/**
	 * Posts the phone, the verification code under "checkCode" and the password from userInfo,
	 * plus a fixed role value, to the URL the caller supplies; returns false without sending when
	 * no callback is set.
	 */
	public boolean register(final UserInfo userInfo, String registerUrl) {
		boolean ret = true;
		if (this.mCallback == null) {
			LogUtility.LOGE(TAG, "login failed,please call setCallback to set a Callbck");
			ret = false;
		} else {
			GalHttpRequest request = GalHttpRequest.requestWithURL(mContext, registerUrl);
			request.setPostValueForKey(KEY_PHONE, userInfo.phone);
			request.setPostValueForKey("checkCode", userInfo.verifyCode);
			request.setPostValueForKey(KEY_PASSWORD, userInfo.password);
			request.setPostValueForKey("role", "1");
			request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {

				@Override
				public void textLoaded(String string) {
					try {
						JSONObject jsonObject = new JSONObject(string);
						int retCode = jsonObject.getInt("code");
						if (retCode != 0) {
							String errorMsg = jsonObject.getString("msg");
							mCallback.onFailed(errorMsg);
						} else {
							mCallback.onRegisterSuccess();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// Unlike the other handlers, this failure text carries the exception
						// message instead of the localized parse error.
						mCallback.onFailed("register failed!Parse json fail " + e.toString());
					}
				}

				@Override
				public void failed(String error) {
					mCallback.onFailed(mContext.getString(R.string.connect_error));
				}
			});
		}
		return ret;
	}

	/**
	 * Follows the same flow as register but sends the verification code under "verifyCode" and
	 * reports success through onChangePWSuccess; no local user data is changed.
	 */
	public boolean changePassword(UserInfo userInfo, String changePwUrl) {
		boolean ret = true;
		if (this.mCallback == null) {
			LogUtility.LOGE(TAG, "changePassword failed,please call setCallback to set a Callbck");
			ret = false;
		} else {
			GalHttpRequest request = GalHttpRequest.requestWithURL(mContext, changePwUrl);
			request.setPostValueForKey(KEY_PASSWORD, userInfo.password);
			request.setPostValueForKey(KEY_VERIFY_CODE, userInfo.verifyCode);
			request.setPostValueForKey(KEY_PHONE, userInfo.phone);
			request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {

				@Override
				public void textLoaded(String string) {
					try {
						JSONObject jsonObject = new JSONObject(string);
						int retCode = jsonObject.getInt("code");
						if (retCode != 0) {
							String errorMsg = jsonObject.getString("msg");
							mCallback.onFailed(errorMsg);
						} else {
							mCallback.onChangePWSuccess();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						mCallback.onFailed(mContext.getString(R.string.parse_JSON_error));
					}
				}

				@Override
				public void failed(String error) {
					mCallback.onFailed(mContext.getString(R.string.connect_error));
				}
			});
		}
		return ret;
	}

	/**
	 * Has no return value; the reply reaches the caller only through the current callback.
	 */
	public void getVerifyCode(String phone) {
		GalHttpRequest request = GalHttpRequest.requestWithURL(mContext, Config.GET_VERIFYCODE_URL);
		request.setPostValueForKey(KEY_PHONE, phone);
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {

			@Override
			public void textLoaded(String string) {
				try {
					JSONObject jsonObject = new JSONObject(string);
					int retCode = jsonObject.getInt("code");
					if (retCode != 0) {
						String errorMsg = jsonObject.getString("msg");
						mCallback.onFailed(errorMsg);
					} else {
						// Only the reply's "code" is read, so success always reports empty strings
						// for both the code and the delay.
						mCallback.onGetVerifyCode("", "");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mCallback.onFailed(mContext.getString(R.string.parse_JSON_error));
				}
			}

			@Override
			public void failed(String error) {
				LogUtility.LOGI(TAG, "error is " + error);
				mCallback.onFailed(mContext.getString(R.string.connect_error));
			}
		});
	}
}
