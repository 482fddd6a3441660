/*
 * Stand-in for the Easemob IM SDK's callback (the IM service can't be had here).
 */
package com.easemob;

public interface EMCallBack {
	void onSuccess();

	void onError(int code, String message);

	void onProgress(int progress, String status);
}
