/*
 * Lets a signed-in user change their password. Tapping the confirm button runs validateData, and
 * only if it passes does submit post the old and new passwords, with the stored token and phone,
 * to CHANGE_PW_URL. The asynchronous reply is parsed as JSON: a nonzero code shows the server's
 * msg, while code 0 calls mApplication.closeAll() and opens LoginActivity.
 */
package com.lorredor.nongxun;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.galhttprequest.GalHttpRequest;
import com.lorredor.util.TextUtil;
import com.lorredor.util.Config;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePWActivity extends BaseActivity implements View.OnClickListener {

	private EditText oldPwEdt;
	private EditText newPwEdt;
	private EditText confirmPwEdt;
	
	/******** constant value *********/
	private static final String CHANGE_PW_URL = Config.SERVER_NAME + "phuser/updateUserPwd";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_pw);
		init();
	}

	@Override
	protected void init() {
		initBack();
		oldPwEdt = (EditText)findViewById(R.id.old_pw_edt);
		newPwEdt = (EditText)findViewById(R.id.new_pw_edt);
		confirmPwEdt = (EditText)findViewById(R.id.pw_confirm_edt);
		Button confirmBtn = (Button)findViewById(R.id.confirm_btn);
		confirmBtn.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.confirm_btn:
			if (validateData()){
				submit();
			}
			break;
		}
	}

	private void submit()
	{
		// Values are trimmed the same way validateData trimmed them, so the password sent is
		// exactly the one that was checked; the confirmation field is not sent because it only
		// serves the equality check.
		String oldPw = oldPwEdt.getText().toString().trim();
		String newPw = newPwEdt.getText().toString().trim();
		
		GalHttpRequest request = GalHttpRequest.requestWithURL(this, CHANGE_PW_URL);
		request.setPostValueForKey("oldPw", oldPw);
		request.setPostValueForKey("newPw", newPw);
		request.setPostValueForKey("token", mUserManager.getUserData().token);
		request.setPostValueForKey("phone", mUserManager.getUserData().phone);
		
		// The progress dialog shown here is dismissed in both textLoaded and failed, so either
		// outcome clears it.
		showProgress();
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
			
			@Override
			public void textLoaded(String result) {
				dismissProgress();
				try {
					JSONObject dataJson = new JSONObject(result);
					int retCode = dataJson.getInt("code");
					// Any code other than 0 means the server rejected the change; its msg is shown
					// and the user stays on this screen to try again.
					if (retCode != 0)
					{
						String msg = dataJson.getString("msg");
						Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT)
						.show();
						return;
					}
					
					Toast.makeText(getApplicationContext(), "更改密码成功", Toast.LENGTH_SHORT).show();
					// On success mApplication.closeAll() is called first, and then LoginActivity
					// is started from this activity's context.
					mApplication.closeAll();
					Intent intent = new Intent();
					intent.setClass(ChangePWActivity.this, LoginActivity.class);
					startActivity(intent);
					return;
					
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), R.string.parse_JSON_error, Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			public void failed(String error) {
				dismissProgress();
				Toast.makeText(getApplicationContext(), "更改密码失败", Toast.LENGTH_SHORT)
				.show();
			}
		});
	}
	
	private boolean validateData()
	{
		// Checks run in order and stop at the first failure, showing one prompt: empty old
		// password, empty new password, empty confirmation, then mismatch. Inputs are trimmed
		// first, so a new password "abc" and a confirmation "abc " compare equal and pass.
		boolean result = false;
		String oldPw = oldPwEdt.getText().toString().trim();
		String newPw = newPwEdt.getText().toString().trim();
		String confirmPw = confirmPwEdt.getText().toString().trim();
		
		if (TextUtil.isEmpty(oldPw)){
			Toast.makeText(this, "请输入旧密码", Toast.LENGTH_SHORT).show();
		}else if (TextUtil.isEmpty(newPw)){
			Toast.makeText(this, "请输入新密码", Toast.LENGTH_SHORT).show();
		}else if (TextUtil.isEmpty(confirmPw)){
			Toast.makeText(this, "请确认密码", Toast.LENGTH_SHORT).show();
		}else if (!newPw.equals(confirmPw)){
			Toast.makeText(this, "前后密码输入不一致", Toast.LENGTH_SHORT).show();
		}else {
			result = true;
		}
		
		return result;
	}
}
