/*
 * Shows one chat topic with its replies and lets the user add a reply. The topic id and text
 * arrive as intent extras under KEY_ID and KEY_CONTENT. The text goes into an inflated view handed
 * to the HDReplyList adapter, and getData loads the replies for that id. Pull-to-refresh reloads
 * the whole list, and the add button reveals the reply panel. The reply button posts the panel's
 * text through postReply, which on success appends a locally built Reply instead of reloading.
 */
package com.lorredor.nongxun;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galhttprequest.GalHttpRequest;
import com.lorredor.model.Reply;
import com.lorredor.ui.HDReplyList;
import com.lorredor.util.TextUtil;
import com.lorredor.view.OnRefreshListener;
import com.lorredor.view.RefreshListView;
import com.lorredor.util.Config;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatHDDetailActivity extends BaseActivity implements View.OnClickListener {

	private RefreshListView replyList;
	private HDReplyList mAdapter;
	private LinearLayout replyPanel;
	private EditText contentEdt;
	/**
	 * Topic id from the intent; it is sent as topicid in both the query request and the add
	 * request.
	 */
	private String id;
	/**
	 * Topic text from the intent, shown in the view passed to the adapter; the local variable
	 * content in onClick shadows it.
	 */
	private String content;
	
	/******* KEY ********/
	public static final String KEY_ID = "id";
	public static final String KEY_CONTENT = "content";
	
	/******* constant value *************/
	private static final String QUERY_URL = Config.SERVER_NAME + "chatTopicDiscuss/queryChatTopicDiscussList";
	private static final String ADD_URL = Config.SERVER_NAME + "chatTopicDiscuss/addChatTopicDiscuss";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_hd_detail);
		id = getIntent().getStringExtra(KEY_ID);
		content = getIntent().getStringExtra(KEY_CONTENT);
		init();
	}

	@Override
	protected void init() {
		initBack();
		// The topic text is placed in its own inflated view and given to the adapter constructor,
		// rather than being added as a Reply.
		View contentView = LayoutInflater.from(this).inflate(R.layout.huodong_view, null);
		TextView contentTxt = (TextView)contentView.findViewById(R.id.content_txt);
		contentTxt.setText(content);
		
		replyList = (RefreshListView)findViewById(R.id.reply_list);
		mAdapter = new HDReplyList(this, contentView);
		replyList.setAdapter(mAdapter);
		
		replyPanel = (LinearLayout)findViewById(R.id.reply_panel);
		contentEdt = (EditText)findViewById(R.id.content_edt);
		
		replyList.setOnRefreshListener(new OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				getData();
			}
			
			// Replies are not paged, so a load-more gesture only calls onRefreshFinish and sends
			// no request.
			@Override
			public void onLoadMoring() {
				replyList.onRefreshFinish();
			}
		});
		
		TextView replyBtn = (TextView)findViewById(R.id.reply_btn);
		TextView addBtn = (TextView)findViewById(R.id.add_btn);
		replyBtn.setOnClickListener(this);
		addBtn.setOnClickListener(this);
		
		getData();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.add_btn:
			replyPanel.setVisibility(View.VISIBLE);
			break;
		
		case R.id.reply_btn:
			// Emptiness is checked on the raw text, and the trimmed text is what postReply sends.
			String content = contentEdt.getText().toString();
			if (TextUtil.isEmpty(content)){
				Toast.makeText(getApplicationContext(), "请输入回复内容", Toast.LENGTH_SHORT).show();
				return;
			}
			content = content.trim();
			postReply(content);
			break;
		}
	}

	private void getData()
	{
		GalHttpRequest request = GalHttpRequest.requestWithURL(this, QUERY_URL);
		request.setPostValueForKey("topicid", id);
		request.setPostValueForKey("token", mUserManager.getUserData().token);
		request.setPostValueForKey("phone", mUserManager.getUserData().phone);
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
			
			@Override
			public void textLoaded(String result) {
				// Both callbacks end the progress dialog and the list's refresh state, so the
				// first load and every pull-to-refresh finish either way. This method never calls
				// showProgress itself.
				dismissProgress();
				replyList.onRefreshFinish();
				try {
					JSONObject dataJson = new JSONObject(result);
					int retCode = dataJson.getInt("code");
					if (retCode != 0)
					{
						String msg = dataJson.getString("msg");
						Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT)
						.show();
						return;
					}
					
					// Only content and submittime are read from each entry. A missing key throws
					// JSONException, which drops the whole batch and shows the parse-error toast.
					JSONArray dataArr = dataJson.getJSONArray("list");
					ArrayList<Reply> replys = new ArrayList<Reply>();
					int size = dataArr.length();
					for (int i = 0; i < size; i++)
					{
						Reply reply = new Reply();
						JSONObject item = dataArr.getJSONObject(i);
						reply.content = item.getString("content");
						reply.time = item.getString("submittime");
						replys.add(reply);
					}
					
					// The adapter is cleared before adding, so every successful fetch replaces all
					// replies rather than appending to them.
					mAdapter.clear();
					mAdapter.addData(replys);
					
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), R.string.parse_JSON_error, Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			public void failed(String error) {
				dismissProgress();
				replyList.onRefreshFinish();
				Toast.makeText(getApplicationContext(), "获取回复失败", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * content is final because the callback reuses it to build the Reply that is shown after the
	 * server accepts it.
	 */
	private void postReply(final String content)
	{
		GalHttpRequest request = GalHttpRequest.requestWithURL(this, ADD_URL);
		request.setPostValueForKey("token", mUserManager.getUserData().token);
		request.setPostValueForKey("phone", mUserManager.getUserData().phone);
		request.setPostValueForKey("content", content);
		request.setPostValueForKey("topicid", id);
		
		showProgress();
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
			
			@Override
			public void textLoaded(String result) {
				dismissProgress();
				try {
					JSONObject dataJson = new JSONObject(result);
					int retCode = dataJson.getInt("code");
					if (retCode != 0)
					{
						String msg = dataJson.getString("msg");
						Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT)
						.show();
						return;
					}
					
					// The new reply is built on the device from the posted text, the current
					// user's figureImg and name, and the local clock formatted as yyyy-MM-dd
					// HH:mm:ss. This lets it appear without another query.
					Reply reply = new Reply();
					SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					reply.content = content;
					reply.userAvatar = mUserManager.getUserData().figureImg;
					reply.time =   format.format(new Date());
					reply.userName = mUserManager.getUserData().name;
					mAdapter.addData(reply);
					Toast.makeText(getApplicationContext(), "添加回复成功", Toast.LENGTH_SHORT)
					.show();
					// The panel is hidden only after success, so when the request fails the typed
					// text stays in place for another attempt.
					replyPanel.setVisibility(View.GONE);
					
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), R.string.parse_JSON_error, Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			public void failed(String error) {
				dismissProgress();
				Toast.makeText(getApplicationContext(), "添加回复失败", Toast.LENGTH_SHORT).show();
			}
		});
	}
}
