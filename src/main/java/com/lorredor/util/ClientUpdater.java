/*
 * Checks a remote version endpoint and downloads an update file, reporting every outcome through a
 * caller-supplied Callback. checkVersion fetches JSON asynchronously through GalHttpRequest,
 * compares the server's versionName with the built-in client version and calls onGetVersion.
 * downLoadVersion runs HttpDownloader on a new thread, and its DownloadWatcher posts progress,
 * failure and completion back onto the UI thread. setCallback must be called first, because both
 * entry points return early when no callback is set. The context must be an Activity, since the
 * watcher casts it to reach runOnUiThread.
 */
package com.lorredor.util;

import android.app.Activity;
import android.content.Context;

import com.galhttprequest.GalHttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientUpdater {

	/**
	 * Receives every result. Download events arrive on the UI thread through the watcher, while
	 * version-check events come straight from the GalHttpRequest callbacks.
	 */
	public interface Callback {
		public void onDownloading(int progress);

		public void onDownloadCompleted(String fileName);

		public void onFailed(String rsn);

		public void onGetVersion(String thisVersionName, Version version, boolean needUpdate);
	}

	/**
	 * Filled from the check response; its downloadUrl is what a caller can pass to
	 * downLoadVersion.
	 */
	public class Version {

		public String versionName;// 版本
		public String downloadUrl;// 下载地址
	}

	private static final String TAG = "ClientUpdater";
	/**
	 * Compared with the server's versionName by exact string equality, so any difference at all
	 * counts as needing an update, even an older server version.
	 */
	private static final String CLIENT_VERSION = "1.1.0";
	private static final String KEY_VERSION_NAME = "versionName";
	private static final String KEY_DOWNLOAD_URL = "downloadUrl";

	private String checkVersionUrl;

	private Context mContext;

	private Callback mCallback;
	/**
	 * Set by downLoadVersion and reported back in onDownloadCompleted. Starting a second download
	 * before the first completes would overwrite it.
	 */
	private String savedPath;
	/**
	 * One watcher is shared by all downloads. Its counters are reset by onGetLength at the start
	 * of each file.
	 */
	private DownloadWatcher mWathcer = new DownloadWatcher() {
		private int currentLength = 0;
		private int mlength;

		@Override
		public void onGetBytes(int length) {
			// The running total grows on the download thread; the percentage is computed later on
			// the UI thread from whatever total is current by then.
			currentLength += length;
			Activity activity = ((Activity) mContext);

			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						// Multiplying as a long before dividing keeps large files from overflowing
						// int. For example, 512000 of 1024000 bytes gives 51200000 / 1024000 = 50.
						int progress = (int) (currentLength * 100L / mlength);
						if (mCallback != null)
							mCallback.onDownloading(progress);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

		}

		@Override
		public void onGetLength(int length) {
			// downFile calls this before any bytes are written, so each download starts with a
			// fresh total and a zero counter.
			mlength = length;
			currentLength = 0;
		}

		@Override
		public void onFailed() {
			Activity activity = ((Activity) mContext);
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						if (mCallback != null)
							mCallback.onFailed("download fail");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

		}

		@Override
		public void onCompleted() {
			Activity activity = ((Activity) mContext);
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						if (mCallback != null)
							mCallback.onDownloadCompleted(savedPath);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	};

	public ClientUpdater(Context context, String checkVersionUrl) {
		this.mContext = context;
		this.checkVersionUrl = checkVersionUrl;
	}

	public void setCallback(Callback callback) {
		this.mCallback = callback;
	}

	/**
	 * 检查是否需要升级
	 * 
	 */
	public void checkVersion() {
		if (mCallback == null) {// 回调函数必须设置
			LogUtility
					.LOGE(TAG,
							"Checking version fails!mCallback is null,you should call setCallback(Callback) before you call this method.");
			return;
		}
		if (mCallback == null) {// 回调函数必须设置
			LogUtility
					.LOGI(TAG,
							"Checking version fails!mCallback is null,you should call setCallback(Callback) before you call this method.");
			return;
		}

		GalHttpRequest request = GalHttpRequest.requestWithURL(mContext,
				checkVersionUrl);

		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
			@Override
			public void textLoaded(String key) {
				try {
					if (mCallback != null) {
						// The response must be a JSON object with an integer code field. Malformed
						// text or a missing field lands in the JSONException handler and is
						// reported as a parse failure.
						JSONObject versionMsg = new JSONObject(key);
						int retCode = versionMsg.getInt(Constant.KEY_RET_CODE);

						if (retCode != Constant.RET_CODE_SUCCESS) {
							//服务器返回错误 
							mCallback
									.onFailed("Checking version failed!Returns a negative value.");
							return;
						}
						// 服务器返回成功
						Version version = new Version();
						version.versionName = versionMsg
								.getString(KEY_VERSION_NAME);// 版本
						version.downloadUrl = versionMsg
								.getString(KEY_DOWNLOAD_URL);// 下载地址

						// For example, a server version of "1.2.0" against "1.1.0" gives
						// needUpdate true, while "1.1.0" gives false.
						boolean needUpdate = !version.versionName
								.equals(CLIENT_VERSION);// 是否需要升级,如果版本号不同就升级
						mCallback.onGetVersion(CLIENT_VERSION, version,
								needUpdate);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if (mCallback != null) {
						mCallback.onFailed("Parsing json string failed!");
					}
				}
			}

			@Override
			public void failed(String key) {
				// A null reason becomes an empty string, so the message never ends in "null".
				if (key == null)
					key = "";
				if (mCallback != null) {
					mCallback.onFailed("Checking version failed!" + key);
				}
			}
		});
	}

	/**
	 * 下载最新版本
	 * 
	 * @param url
	 *            最新版本下载的地址
	 * @param savedPath
	 *            保存的路径
	 */
	public void downLoadVersion(final String url, final String savedPath) {
		if (mCallback == null) {
			LogUtility
					.LOGI(TAG,
							"Checking version fails!mCallback is null,you should call setCallback(Callback) before you call this method.");
			return;
		}
		// A new downloader is made on each call, so its fileLength is never shared between
		// downloads.
		final HttpDownloader downloader = new HttpDownloader();
		this.savedPath = savedPath;
		// The blocking connection runs off the calling thread. Exceptions from downFile are only
		// printed here; failures it detects itself reach the callback through the watcher.
		new Thread() {
			public void run() {
				try {
					downloader.downFile(url, savedPath, mWathcer);
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.start();
	}

}
