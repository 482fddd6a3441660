/*
 * Runs the sign-up screen: it checks the phone number, asks UserManager to send a verification
 * code, and then submits phone, password and code as a registration request. A 30-second countdown
 * thread shares currentTimeForSms with onClick, and while it is nonzero further code requests are
 * blocked. A content observer registered in onCreate and removed in onDestroy watches the SMS
 * provider and fills the code field. Results come back through userCallback. On success it creates
 * a chat account on a background thread and closes the screen.
 */
package com.lorredor.nongxun;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.easemob.exceptions.EaseMobException;
import com.lorredor.util.LogUtility;
import com.lorredor.util.SmsWatcher;
import com.lorredor.util.TextUtil;
import com.lorredor.util.UserInfo;
import com.lorredor.util.UserManager;
import com.lorredor.util.Config;
import com.lorredor.util.Constant;

public class RegisterActivity extends BaseActivity implements View.OnClickListener{
	private EditText phoneEdt;
	private EditText checkCodeEdt;
	private EditText passwordEdt;
	private EditText confirmPwEdt;
	private Button getCodeBtn;
	private UserManager mUserManager;
	/**
	 * Format string from resources that takes the remaining seconds and becomes the get-code
	 * button label during the countdown.
	 */
	private String smsSent;
	/**
	 * Seconds left before another code may be requested, where 0 means a request is allowed;
	 * onClick ignores the get-code button while this is nonzero.
	 */
	private int currentTimeForSms = 0;
	private SmsWatcher smsWatcher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		// Runs before init, but the handler touches checkCodeEdt only when a message arrives,
		// which happens after init has assigned it.
		registerSmsWatcher();
		init();
		mApplication.addActivity(this);
	}
	
	private void registerSmsWatcher() {
		// SmsWatcher reports a verification code read from incoming SMS with what == 1
		Handler handler = new Handler(){
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					checkCodeEdt.setText((String) msg.obj);
					break;

				default:
					break;
				}
			};
		};
		smsWatcher = new SmsWatcher(handler, this);
		// Passing true for notifyForDescendants means changes under any URI below the sms root
		// also reach the watcher.
		getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true, smsWatcher);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the observer so it and its handler stop receiving SMS changes once the activity
		// is gone.
		getContentResolver().unregisterContentObserver(smsWatcher);
	}

	@Override
	protected void init() {
		super.init();
		initBack();
		mUserManager = UserManager.getInstance(this);
		// Results of getVerifyCode and register arrive only through userCallback, so it must be
		// set before either call.
		mUserManager.setCallback(userCallback);
		phoneEdt = (EditText) findViewById(R.id.phone_edt);
		checkCodeEdt = (EditText) findViewById(R.id.check_code_edt);
		passwordEdt = (EditText) findViewById(R.id.set_pw_edt);
		confirmPwEdt = (EditText) findViewById(R.id.pw_confirm_edt);
		getCodeBtn = (Button) findViewById(R.id.get_code_btn);
		smsSent = getString(R.string.sms_sent);
		getCodeBtn.setOnClickListener(this);
		
		Button regiterBtn = (Button) findViewById(R.id.zhuce_ok);
		regiterBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.get_code_btn:
			if(currentTimeForSms != 0){
				return;
			}
			if(!validatePhone()){
				return;
			}
			mUserManager.getVerifyCode(phoneEdt.getText().toString().trim());
			// The countdown starts as soon as the request is issued, whatever the server answers,
			// because onGetVerifyCode does nothing.
			startCountTime();
			break;
		case R.id.zhuce_ok:
			if(!validateData()){
				return;
			}
			register();
			break;
		default:
			break;
		}
	}
	
	private void register() {
		String phone = phoneEdt.getText().toString().trim();
		// Values are trimmed before sending, whereas validateData compared the untrimmed password
		// and confirmation.
		String pw = passwordEdt.getText().toString().trim();
		String checkCode = checkCodeEdt.getText().toString().trim();
		UserInfo userInfo = new UserInfo();
		userInfo.password = pw;
		userInfo.phone = phone;
		userInfo.verifyCode = checkCode;
		// The progress indicator stays up until onRegisterSuccess or onFailed dismisses it.
		showProgress();
		mUserManager.register(userInfo, Config.REGISTER_URL);
	} 
	
	/**
	 * createAccountOnServer is a blocking network call, so it runs on its own thread. An exception
	 * is only logged, and the app registration still counts as done.
	 */
	private void registerIm(final String username, final String pwd){  
        new Thread(new Runnable() {  
            public void run() {    
                try {  
                    // call method in SDK 
                	EMChatManager.getInstance().createAccountOnServer(username, pwd);
                } catch (final EaseMobException e) {  
                	LogUtility.LOGE("easemob", e.toString());
                }  
            }  
        }).start();  
    } 
	
	private UserManager.Callback userCallback = new UserManager.Callback() {
		
		@Override
		public void onRegisterSuccess() {
			// UserManager may call back off the main thread, so every view and Toast access is
			// posted with runOnUiThread.
			RegisterActivity.this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					dismissProgress();
					Toast.makeText(getApplicationContext(), R.string.register_success, Toast.LENGTH_SHORT).show();
					
					// The chat account uses the phone number as username and
					// Constant.DEFAULT_IM_PW, not the password the user typed. finish() runs at
					// once and the account thread keeps going on its own.
					registerIm(phoneEdt.getText().toString().trim(), Constant.DEFAULT_IM_PW);
					finish();
				}
			});
			
		}
		
		@Override
		public void onLoginSuccess() {
			
		}
		
		@Override
		public void onGetVerifyCode(String randomCode, String receivePhone) {
			
		}

		@Override
		public void onFailed(final String error) {
			RegisterActivity.this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					dismissProgress();
					Toast.makeText(RegisterActivity.this, error, Toast.LENGTH_SHORT).show();
				}
			});
		}

		@Override
		public void onChangePWSuccess() {
			
		}
	};
	
	private boolean validatePhone(){
		boolean result = false;
		String phone = phoneEdt.getText().toString();
		if(phone == null || phone.trim().equals("")){
			Toast.makeText(this, R.string.phone_error, Toast.LENGTH_SHORT).show();
		} else if(!TextUtil.isPhone(phone)){
			Toast.makeText(this, R.string.phone_isphone, Toast.LENGTH_SHORT).show();
		} else {
			result = true;
		}
		return result;
	}
	
	private boolean validateData(){
		boolean result = false;
		String phone = phoneEdt.getText().toString();
		String checkCode = checkCodeEdt.getText().toString();
		String pw = passwordEdt.getText().toString();
		String confirmPw = confirmPwEdt.getText().toString();
		// Swaps an empty confirmation for "" so the later pw.equals(confirmPw) has a non-null
		// argument.
		if(TextUtil.isEmpty(confirmPw)){
			confirmPw = "";
		}
		// The checks run in order and only the first failure shows its toast; result becomes true
		// only when every check passes.
		if(phone == null || phone.trim().equals("")){
			Toast.makeText(this, R.string.phone_error, Toast.LENGTH_SHORT).show();
		} else if(!TextUtil.isPhone(phone)){
			Toast.makeText(this, R.string.phone_isphone, Toast.LENGTH_SHORT).show();
		} else if(checkCode == null || checkCode.trim().equals("")){
			Toast.makeText(this, R.string.verifycode_error, Toast.LENGTH_SHORT).show();
		} else if(pw == null || pw.trim().equals("")){
			Toast.makeText(this, R.string.password_error, Toast.LENGTH_SHORT).show();
		} else if(!TextUtil.isPWEasy(pw)){
			Toast.makeText(this, R.string.pw_is_easy, Toast.LENGTH_SHORT).show();
		} else if(!pw.equals(confirmPw)){
			Toast.makeText(this, R.string.pw_not_equal, Toast.LENGTH_SHORT).show();
		} else {
			result = true;
		}
		return result;
	}
	
	private void startCountTime(){

		// The button is disabled for the whole countdown, in addition to the currentTimeForSms
		// guard in onClick.
		getCodeBtn.setEnabled(false);
		currentTimeForSms = 30;
		Thread thread  = new Thread(){
			public void run() {
				// Each pass posts the current value as the label, sleeps 1000 ms and then
				// decrements. Starting at 30, the labels shown are 30 down to 1, and the loop ends
				// about 30 seconds later when the value reaches 0.
				while(currentTimeForSms != 0){
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							String timerStr = String.format(smsSent, currentTimeForSms);
							getCodeBtn.setText(timerStr);
						}
					});
					try {
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					currentTimeForSms --;
				}
				// By now currentTimeForSms is 0, so restoring the label and enabling the button
				// lets onClick accept a new code request.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						getCodeBtn.setText(R.string.get_code);
						getCodeBtn.setEnabled(true);
					}
				});
			};
		};
		thread.start();
	}
	
}
