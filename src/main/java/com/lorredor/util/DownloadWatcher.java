package com.lorredor.util;

/**
 * 下载进度的回调
 */
public interface DownloadWatcher {
	void onGetLength(int length);

	void onGetBytes(int length);

	void onFailed();

	void onCompleted();
}
