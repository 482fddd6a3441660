/*
 * Shows one topic with its reply list, lets signed-in users post replies, and lets them ask the
 * server to pin the topic. init reads the topic id from the intent and hides the pin button and
 * reply panel when the stored token is empty. It then starts two independent asynchronous POSTs:
 * one fills the TopicInfoView embedded at the top of the list, and one loads the first page of
 * replies into ReplyAdapter. Every request sends the token and phone from mUserManager's user
 * data. The server marks success with JSON code 0 and otherwise gives a msg. A posted reply is
 * added to the adapter locally instead of reloading the list.
 */
package com.lorredor.nongxun;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galhttprequest.GalHttpRequest;
import com.lorredor.model.Reply;
import com.lorredor.model.Topic;
import com.lorredor.ui.ReplyAdapter;
import com.lorredor.ui.TopicInfoView;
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

public class TopicDetailActivity extends BaseActivity implements View.OnClickListener{
	private static final String REPLY_LIST_URL = Config.SERVER_NAME + "topicDiscuss/queryTopicDiscussList";
	private static final String REPLY_URL = Config.SERVER_NAME + "topicDiscuss/addTopicDiscuss";
	private static final String TOPIC_DETAIL_URL = Config.SERVER_NAME + "topic/queryTopicInfo";
	/**
	 * Intent extra key under which callers pass the topic id as a String.
	 */
	public static final String TOPIC_ID = "topic_id";
	private RefreshListView replyList;
	private TopicInfoView topicInfoView;
	private ReplyAdapter mAdapter;
	private String topicId;
	private LinearLayout replyPanel;
	private EditText contentEdt;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_topic_detail);
		init();
	}
	
	/**
	 * With these starting values getReply() requests page pageId + 1, which is page 1, unless
	 * pageId already equals pageNum.
	 */
	private int pageId = 0;
	private int pageNum = 1;
	private Topic topic = new Topic();
	private TextView setTopBtn;
	
	@Override
	protected void init() {
		initBack();
		topicId = getIntent().getStringExtra(TOPIC_ID);
		// The id is also stored on topic so the object handed to topicInfoView.update carries it.
		topic.id = getIntent().getStringExtra(TOPIC_ID);
		replyList = (RefreshListView) findViewById(R.id.reply_list);
		setTopBtn = (TextView) findViewById(R.id.set_top_btn);
		setTopBtn.setOnClickListener(this);
		// An empty token is treated as a guest session, which hides both the pin button and,
		// below, the reply panel.
		if(TextUtil.isEmpty(mUserManager.getUserData().token)){
			setTopBtn.setVisibility(View.GONE);
		}
		topicInfoView = new TopicInfoView(this);
		// The adapter receives topicInfoView so the topic details render as a row of the reply
		// list.
		mAdapter = new ReplyAdapter(this, topicInfoView);
		replyList.setAdapter(mAdapter);
		replyPanel = (LinearLayout) findViewById(R.id.reply_panel);
		if(TextUtil.isEmpty(mUserManager.getUserData().token)){
			replyPanel.setVisibility(View.GONE);
		}
		// Pull-to-refresh and load-more only end the list's refresh state and fetch nothing new.
		replyList.setOnRefreshListener(new OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				replyList.onRefreshFinish();
			}
			
			@Override
			public void onLoadMoring() {
				replyList.onRefreshFinish();
			}
		});
		replyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(TextUtil.isEmpty(mUserManager.getUserData().token) ){
					return;
				}
				// the first two rows are the list header and the topic info view
				if(position < 2){
					return;
				}
				// Subtracting the two leading rows turns a list position into an adapter index, so
				// position 2 is reply 0.
				Reply reply = (Reply) mAdapter.getItem(position - 2);
				// Overwrites any text already typed with a reply prefix followed by the chosen
				// reply's author, then opens the panel.
				contentEdt.setText("回复" + reply.userName + ":");
				replyPanel.setVisibility(View.VISIBLE);
			};
		});
		contentEdt = (EditText) findViewById(R.id.content_edt);
		TextView sendBtn = (TextView) findViewById(R.id.reply_btn);
		sendBtn.setOnClickListener(this);
		// Both requests go out back to back with no ordering between them; only getData shows the
		// progress indicator.
		getData();
		getReply();
	}
	
	private void getReply(){
		// Ends the refresh state instead of requesting another page once the last loaded page
		// matches pageNum.
		if(pageId == pageNum){
			replyList.onRefreshFinish();
			return;
		}
		getReply(pageId + 1);
	}
	
	/**
	 * Guests get a toast and are sent to LoginActivity; signed-in users simply see the reply
	 * panel.
	 */
	public void showReply(){
		if(TextUtil.isEmpty(mUserManager.getUserData().token)){
			Intent intent = new Intent();
			Toast.makeText(this, "您当前身份为游客，请先登录后再留言", Toast.LENGTH_LONG).show();
			intent.setClass(this, LoginActivity.class);
			this.startActivity(intent);
		} else {
			replyPanel.setVisibility(View.VISIBLE);
		}
		
	}
	
	private void getData() {
		GalHttpRequest request = GalHttpRequest.requestWithURL(this, TOPIC_DETAIL_URL);
		request.setPostValueForKey("token", mUserManager.getUserData().token);
		request.setPostValueForKey("phone", mUserManager.getUserData().phone);
		request.setPostValueForKey("topicID", topicId);
		super.showProgress();
		// The callback dismisses the progress indicator first, so it closes on both success and
		// failure.
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {

			@Override
			public void textLoaded(String result) {
				TopicDetailActivity.this.dismissProgress();
				try {
					JSONObject dataJson = new JSONObject(result);
					int code = dataJson.getInt("code");
					if(code != 0){
						String msg = dataJson.getString("msg");
						Toast.makeText(getApplicationContext(),msg, Toast.LENGTH_SHORT).show();
					} else {
						// A missing or mistyped key throws JSONException, which is only printed,
						// leaving topic partly filled and the view not updated.
						topic.title = dataJson.getString("title");
						topic.content = dataJson.getString("content");
						topic.pictureUrl = dataJson.getString("pictures");
						topic.replyNum = dataJson.getInt("topicCount");
						topic.likeNum = dataJson.getInt("praiseCount");
						topic.isLiked = dataJson.getBoolean("ispraise");
						topicInfoView.update(topic);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void failed(String error) {
				TopicDetailActivity.this.dismissProgress();
			}
		});
	}
	
	private void postReply(final String reply){
		GalHttpRequest request = GalHttpRequest.requestWithURL(this, REPLY_URL);
		request.setPostValueForKey("token", mUserManager.getUserData().token);
		request.setPostValueForKey("phone", mUserManager.getUserData().phone);
		request.setPostValueForKey("content", reply);
		request.setPostValueForKey("topicid", topicId);
		super.showProgress();
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
			
			@Override
			public void textLoaded(String result) {
				TopicDetailActivity.this.dismissProgress();
				try {
					JSONObject dataJson = new JSONObject(result);
					int retCode = dataJson.getInt("code");
					if(retCode != 0){
						String msg = dataJson.getString("msg");
						Toast.makeText(getApplicationContext(),msg, Toast.LENGTH_SHORT).show();
					} else {
						// The local Reply is built from the current user's name and avatar and the
						// device clock formatted as yyyy-MM-dd HH:mm:ss, so it appears without
						// fetching the list again.
						Reply replyItem = new Reply();
						replyItem.content = reply;
						replyItem.userName = mUserManager.getUserData().name;;
						replyItem.userAvatar = mUserManager.getUserData().figureImg;
						replyItem.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
						mAdapter.addData(replyItem);
						// Scrolls back to the first row after the new reply has been added.
						replyList.setSelection(0);
						Toast.makeText(getApplicationContext(),"评价成功", Toast.LENGTH_SHORT).show();
						replyPanel.setVisibility(View.GONE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void failed(String error) {
				TopicDetailActivity.this.dismissProgress();
				Toast.makeText(getApplicationContext(),"评价失败", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * The parameter shadows the pageId field. Page 1 clears the adapter before adding rows, so it
	 * replaces the list, while any other page number appends.
	 */
	private void getReply(final int pageId){
		GalHttpRequest request = GalHttpRequest.requestWithURL(this, REPLY_LIST_URL);
		request.setPostValueForKey("token", mUserManager.getUserData().token);
		request.setPostValueForKey("phone", mUserManager.getUserData().phone);
		request.setPostValueForKey("topicid", topicId);
		// String concatenation sends the page as decimal text, so page 1 becomes "1".
		request.setPostValueForKey("pageNumber", "" + pageId);
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
			
			@Override
			public void textLoaded(String result) {
				
				try {
					JSONObject dataJson = new JSONObject(result);
					int retCode = dataJson.getInt("code");
					if(retCode == 0){
						JSONArray replyArr = dataJson.getJSONArray("list");
						ArrayList<Reply> replyItems = new ArrayList<Reply>();
						// Rows are collected into a separate list first, so a JSONException on any
						// row drops the whole page and the adapter is left unchanged.
						for (int i = 0, size = replyArr.length(); i < size; i++) {
							JSONObject replyJson = replyArr.getJSONObject(i);
							Reply replyItem = new Reply();
							replyItem.userName = replyJson.getString("man");
							replyItem.content = replyJson.getString("content");
							replyItem.time = replyJson.getString("submittime");
							replyItem.userAvatar = replyJson.getString("imgurl");
							replyItems.add(replyItem);
						}
						if(pageId == 1){
							mAdapter.clear();
						}
						
						mAdapter.addData(replyItems);
					} else {
						Toast.makeText(getApplicationContext(), dataJson.getString("msg"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void failed(String error) {
				Toast.makeText(getApplicationContext(), "获取回复失败", Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reply_btn:
			String reply = contentEdt.getText().toString();
			if(TextUtil.isEmpty(reply)){
				Toast.makeText(this, "请输入回复内容", Toast.LENGTH_SHORT).show();
			} else {
				// Emptiness is checked on the raw text, and the trimmed text is what gets posted.
				postReply(reply.trim());
			}
			break;
		case R.id.set_top_btn:
			showWarningDialog();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Pinning only happens after the user confirms with the positive button; the negative button
	 * just closes the dialog.
	 */
	private void showWarningDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);			
		builder.setMessage("您确定要置顶此商品吗？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setTop();
			}


		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
        
	}
	
	private static final String SET_TOP_URL = Config.SERVER_NAME + "topic/topicTop";
	/**
	 * Sends the pin request and reports the result with a toast; nothing on screen changes
	 * afterwards.
	 */
	private void setTop(){
		GalHttpRequest request = GalHttpRequest.requestWithURL(this, SET_TOP_URL);
		request.setPostValueForKey("phone", mUserManager.getUserData().phone);
		request.setPostValueForKey("token", mUserManager.getUserData().token);
		request.setPostValueForKey("topicId", topicId);
		showProgress();
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
			
			@Override
			public void textLoaded(String result) {
				dismissProgress();
				try {
					JSONObject dataJson = new JSONObject(result);
					int retCode = dataJson.getInt("code");
					if(retCode != 0){
						String msg = dataJson.getString("msg");
						Toast.makeText(getApplicationContext(),msg, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getApplicationContext(),"置顶成功", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void failed(String error) {
				dismissProgress();
				Toast.makeText(getApplicationContext(), "置顶失败", Toast.LENGTH_SHORT).show();
			}
		});
	}
}
