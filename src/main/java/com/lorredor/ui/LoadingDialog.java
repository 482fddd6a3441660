package com.lorredor.ui;

import android.app.Dialog;
import android.content.Context;

import com.lorredor.nongxun.R;

/**
 * 网络请求时显示的等待框
 */
public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context) {
		super(context, R.style.dialog);
		setContentView(R.layout.dialog_loading);
		setCancelable(false);
	}

	public void showProgress() {
		show();
	}

	public void hideProgress() {
		dismiss();
	}
}
