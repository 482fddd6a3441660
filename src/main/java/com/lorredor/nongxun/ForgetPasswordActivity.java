/*
 * Resets a password using a phone number and an SMS verification code. The get-code button asks
 * UserManager for a code and starts a 60-second countdown, and further requests are blocked while
 * it runs. The confirm button checks all four fields in order, then sends the phone, new password
 * and code to the change-password URL. UserManager reports back through userCallback, whose
 * handlers post to the UI thread to show a toast and, on success, close the screen.
 * currentTimeForSms is shared between the click handler and the countdown thread, and it acts as
 * the resend gate.
 */
package com.lorredor.nongxun;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.lorredor.util.UserInfo;
import com.lorredor.util.UserManager;
import com.lorredor.util.Config;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ForgetPasswordActivity extends Activity implements OnClickListener {

	private EditText mTextForCode,mTextForPhone,mTextNewPassword, mTextVerifyPassword;
	protected SysApplication mApplication;
	private Button mBtnGetCode, mBtnCommit;
	/**
	 * This is the shared instance, and init sets its callback to userCallback, so results reach
	 * this screen only once init has run.
	 */
	private UserManager mUserManager;	
	/**
	 * Seconds left before another code may be requested; 0 means a request is allowed.
	 */
	private int currentTimeForSms = 0;
	/**
	 * Format string for the countdown label, filled with the remaining seconds; it is read once in
	 * init and then used by the background loop.
	 */
	private String smsSent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_password);
		init();
	}

	private void init() {
		mTextForCode = (EditText) findViewById(R.id.check_code_edt);
		mTextForPhone = (EditText) findViewById(R.id.phone_edt);
		mTextNewPassword = (EditText) findViewById(R.id.set_pw_edt);
        mTextVerifyPassword = (EditText) findViewById(R.id.pw_confirm_edt);
		mBtnGetCode = (Button) findViewById(R.id.get_code_btn);
		mBtnCommit = (Button) findViewById(R.id.confirm_btn);
		mBtnGetCode.setOnClickListener(this);
		mBtnCommit.setOnClickListener(this);
		mUserManager = UserManager.getInstance(this);
		mUserManager.setCallback(userCallback);
		smsSent = getString(R.string.sms_sent);
		initBack();

	}
	
	private void initBack() {
		ImageView imgBack = (ImageView) findViewById(R.id.image_back);
		imgBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}



	/**
	 * Only the password-change success and failure events matter here, so the login, register and
	 * code callbacks are left empty.
	 */
	private UserManager.Callback userCallback = new UserManager.Callback() {

		@Override
		public void onChangePWSuccess() {
			// Posts to the UI thread so the toast and finish() run there, whichever thread
			// UserManager calls back on.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(ForgetPasswordActivity.this, R.string.change_pw_success,
							Toast.LENGTH_SHORT).show();
					ForgetPasswordActivity.this.finish();
				}
			});
		}

		@Override
		public void onFailed(final String error) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(ForgetPasswordActivity.this, error,
							Toast.LENGTH_SHORT).show();
				}
			});
		}

		@Override
		public void onLoginSuccess() {
		}

		@Override
		public void onRegisterSuccess() {
		}

		@Override
		public void onGetVerifyCode(String randomCode, String receivePhone) {
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.confirm_btn:
			if (validateData()) {
				commit();
			}
			break;
		case R.id.get_code_btn:
			// The counter check ignores taps during the countdown. This step requires only a
			// non-empty phone; the format regex is checked only on confirm.
			if (currentTimeForSms == 0 && validatePhone()) {
				mUserManager.getVerifyCode(mTextForPhone.getText().toString()
						.trim());
				startCountTime();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Sends the raw field text without trimming, whereas the code request trims the phone number.
	 */
	private void commit() {
		UserInfo userInfo = new UserInfo();
		String phone = mTextForPhone.getText().toString();
		String pw = mTextNewPassword.getText().toString();
		String checkCode = mTextForCode.getText().toString();
		userInfo.password = pw;
		userInfo.phone = phone;
		userInfo.verifyCode = checkCode;

		mUserManager.changePassword(userInfo, Config.CHANGE_PASSWORD_URL);
	}

	/**
	 * Checks the fields in a fixed order and shows a toast for the first problem only, returning
	 * true only when every check passes.
	 */
	private boolean validateData() {
		boolean isVaild = false;
		String phone = mTextForPhone.getText().toString();
		String checkCode = mTextForCode.getText().toString();
		String pw = mTextNewPassword.getText().toString();
		String confirmPw = mTextVerifyPassword.getText().toString();
		if (phone == null || phone.equals("")) {
			Toast.makeText(this, R.string.phone_error, Toast.LENGTH_SHORT)
					.show();
		} else {
			// Accepts exactly 11 digits: a 1, then 3, 5 or 8, then nine more. So 13812345678
			// matches, while 12812345678 and 1381234567 do not.
			String phoneRegex = "^[1][358]\\d{9}$";
			Pattern pattern = Pattern.compile(phoneRegex);
			Matcher matcher = pattern.matcher(phone);
			if(!matcher.matches()){
				Toast.makeText(this, R.string.phone_isphone, Toast.LENGTH_LONG)
				.show();	
			}else {
				if (checkCode == null || checkCode.equals("")) {
					Toast.makeText(this, R.string.verifycode_error, Toast.LENGTH_SHORT)
							.show();
				} else {
					if (pw == null || pw.equals("")) {
						Toast.makeText(this, R.string.password_error,
								Toast.LENGTH_SHORT).show();
					} else {
						// The whole password must be 6 to 20 ASCII letters or digits: abc123
						// passes, while abc12 (five characters) and abc_123 fail.
						String arr1 = "[\\da-zA-Z]{6,20}";
						Pattern pat = Pattern.compile(arr1);
						Matcher mat = pat.matcher(pw);
						if(!mat.matches()){
							Toast.makeText(this, R.string.pw_is_empty, Toast.LENGTH_LONG)
							.show();	
						} else if (confirmPw == null || confirmPw.equals("")) {
							Toast.makeText(this, R.string.confirm_pw_error,
									Toast.LENGTH_SHORT).show();
						} else {
							if(!pw.equals(confirmPw)){
								Toast.makeText(this, R.string.pw_not_equal,
										Toast.LENGTH_LONG).show();
							}else{
								isVaild = true;
							}
						}
					}
				}
			}
		}
		
		return isVaild;
	}

	private boolean validatePhone() {
		boolean isVaild = false;
		String phone = mTextForPhone.getText().toString();
		if (phone == null || phone.equals("")) {
			Toast.makeText(this, R.string.phone_error, Toast.LENGTH_SHORT)
					.show();
		} else {
			isVaild = true;
		}
		return isVaild;
	}

	// Counts down the resend delay once per second on the code button
	private void startCountTime() {
		// Setting the counter before the thread starts closes the resend gate at once, so a second
		// tap before the first tick is ignored.
		currentTimeForSms = 60;
		Thread t = new Thread() {

			@Override
			public void run() {
				// Each pass shows the current value, sleeps one second, then decrements. The label
				// therefore reads 60 down to 1, the loop ends after about 60 seconds, and the
				// final post restores the button's original text.
				while (currentTimeForSms != 0) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							String timerStr = String.format(smsSent, currentTimeForSms);
							mBtnGetCode.setText(timerStr);
						}
					});
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					currentTimeForSms--;
				}
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mBtnGetCode.setText(R.string.get_code);
					}
				});
			}
		};
		t.start();
	}
}
