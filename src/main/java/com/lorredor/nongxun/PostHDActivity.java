/*
 * Posts a text activity to a chat room whose name comes from the launching intent's chat_name
 * extra. Tapping post checks the content for emptiness, trims it and sends it with the user's
 * token and phone. A progress indicator covers the request; a response code of 0 closes the
 * screen, and any other code shows the server's msg.
 */
package com.lorredor.nongxun;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galhttprequest.GalHttpRequest;
import com.galhttprequest.GalHttpRequest.GalHttpLoadTextCallBack;
import com.lorredor.util.TextUtil;
import com.lorredor.util.Config;

import org.json.JSONException;
import org.json.JSONObject;

public class PostHDActivity extends BaseActivity {
	private static final String POST_URL = Config.SERVER_NAME + "chatTopic/addChatTopic";

	private EditText contentEdt;
	/**
	 * Overwritten in onCreate by getStringExtra, which returns null if the extra is absent.
	 */
	private String chatRoomName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_chat_hd);

		Intent intent = this.getIntent();
		chatRoomName = intent.getStringExtra("chat_name");
		init();
	}

	@Override
	protected void init() {
		initBack();
		contentEdt = (EditText) findViewById(R.id.content_edt);
		TextView postBtn = (TextView) findViewById(R.id.post_btn);
		postBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String content = contentEdt.getText().toString();
				
				// The emptiness check uses the untrimmed text; trimming happens only just before
				// sending.
				if(TextUtil.isEmpty(content)){
					Toast.makeText(getApplicationContext(), "请输入活动内容", Toast.LENGTH_SHORT).show();
				}else {
					content = content.trim();
					post(content);
				}
			}
		});
	}

	private void post(String content) {
		GalHttpRequest request = GalHttpRequest.requestWithURL(this, POST_URL);
		request.setPostValueForKey("token", mUserManager.getUserData().token);
		request.setPostValueForKey("phone", mUserManager.getUserData().phone);
		request.setPostValueForKey("content", content);
		request.setPostValueForKey("chatName", chatRoomName);
		showProgress();
		request.startAsynRequestString(new GalHttpLoadTextCallBack() {

			@Override
			public void textLoaded(String result) {
				dismissProgress();
				try {
					JSONObject dataJson = new JSONObject(result);
					int retCode = dataJson.getInt("code");
					// Same response contract as the goods post: a nonzero code carries a msg for
					// the user.
					if(retCode != 0){
						String msg = dataJson.getString("msg");
						Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
					}else {
						Toast.makeText(getApplicationContext(), "发表活动成功", Toast.LENGTH_SHORT).show();
						finish();
					}				
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), R.string.parse_JSON_error, Toast.LENGTH_SHORT).show();
				}				
			}

			@Override
			public void failed(String strErrorMessage) {
				dismissProgress();
				Toast.makeText(getApplicationContext(), "发表活动失败", Toast.LENGTH_SHORT)
						.show();
			}
		});
	}
}
