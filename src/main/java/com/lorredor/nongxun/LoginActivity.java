/*
 * Logs a user in. init fills the fields from saved credentials; the login button checks that both
 * fields are non-empty and hands the trimmed values to the UserManager instance. The result comes
 * back through userCallback, which is reattached in every onResume. Each handler dismisses the
 * progress on the UI thread, then either opens MainActivity and finishes or toasts the error.
 */
package com.lorredor.nongxun;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorredor.util.TextUtil;
import com.lorredor.util.UserDataUtil;
import com.lorredor.util.UserManager;

/**
 * 登录界面
 */

public class LoginActivity extends BaseActivity implements View.OnClickListener {
	private EditText userNameEdt;
	private EditText passwordEdt;

	private UserManager mUserManager;

	/**
	 * Only login success and failure do anything; the other events are empty here. Both handlers
	 * use runOnUiThread before touching views.
	 */
	public UserManager.Callback userCallback = new UserManager.Callback() {

		@Override
		public void onRegisterSuccess() {
		}

		@Override
		public void onLoginSuccess() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					dismissProgress();
					Intent intent = new Intent();
					intent.setClass(LoginActivity.this, MainActivity.class);
					startActivity(intent);
					// Finishing removes this screen from the back stack, so back from MainActivity
					// does not return to login.
					finish();
				}
			});
		}

		@Override
		public void onFailed(final String error) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					dismissProgress();
					Toast.makeText(LoginActivity.this, error, Toast.LENGTH_SHORT).show();
				}
			});
		}

		@Override
		public void onGetVerifyCode(String randomCode, String receivePhone) {
		}

		@Override
		public void onChangePWSuccess() {
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		init();
		mApplication.addActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Relies on init having created mUserManager in onCreate; the callback is set again on
		// every return to the foreground.
		mUserManager.setCallback(userCallback);
	}

	@Override
	protected void init() {
		initBack();
		mUserManager = UserManager.getInstance(this);
		TextView registerBtn = (TextView) findViewById(R.id.register_btn);
		TextView loginBtn = (TextView) findViewById(R.id.login_btn);
		TextView forgetPwTxt = (TextView) findViewById(R.id.forget_pw_txt);
		userNameEdt = (EditText) findViewById(R.id.username_edt);
		passwordEdt = (EditText) findViewById(R.id.password_edt);
		registerBtn.setOnClickListener(this);
		loginBtn.setOnClickListener(this);
		forgetPwTxt.setOnClickListener(this);
		UserDataUtil userDataUtil = new UserDataUtil(this);
		// Both fields are prefilled, trimmed, only when a saved user name exists.
		if (userDataUtil.getUserName() != null) {
			userNameEdt.setText(userDataUtil.getUserName().trim());
			passwordEdt.setText(userDataUtil.getPassword().trim());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.forget_pw_txt:
			Intent pwIntent = new Intent();
			pwIntent.setClass(this, ForgetPasswordActivity.class);
			startActivity(pwIntent);
			break;
		case R.id.login_btn:
			if (validateData()) {
				// The progress stays up until one of the callbacks dismisses it.
				showProgress();
				String userName = userNameEdt.getText().toString().trim();
				String password = passwordEdt.getText().toString().trim();
				mUserManager.login(userName, password);
			}
			break;
		case R.id.register_btn:
			Intent intent = new Intent();
			intent.setClass(this, RegisterActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * True only when both fields are non-empty; only the first empty one gets a toast, so with
	 * both empty just the username error shows.
	 */
	private boolean validateData() {
		boolean valid = false;
		String username = userNameEdt.getText().toString();
		String pw = passwordEdt.getText().toString();
		if (username == null || TextUtil.isEmpty(username)) {
			Toast.makeText(this, R.string.username_error, Toast.LENGTH_SHORT).show();
		} else if (pw == null || TextUtil.isEmpty(pw)) {
			Toast.makeText(this, R.string.password_error, Toast.LENGTH_SHORT).show();
		} else {
			valid = true;
		}
		return valid;
	}
}
