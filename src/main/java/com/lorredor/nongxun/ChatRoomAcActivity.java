/*
 * Lists the topics of one chat room page by page and opens a topic's detail screen when a row is
 * tapped. pageId holds the last page loaded and pageNum holds the page total reported by the
 * server. getData() requests the next page only while the two differ, and the response callback
 * updates both. Pull-to-refresh resets the pair so that page 1 is fetched and replaces the list,
 * while load-more appends the following page. The post button sends users without a token to
 * LoginActivity and everyone else to PostHDActivity with the room name.
 */
package com.lorredor.nongxun;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.galhttprequest.GalHttpRequest;
import com.lorredor.model.Huodong;
import com.lorredor.ui.HuodongAdapter;
import com.lorredor.util.TextUtil;
import com.lorredor.view.OnRefreshListener;
import com.lorredor.view.RefreshListView;
import com.lorredor.util.Config;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatRoomAcActivity extends BaseActivity {
	private RefreshListView huodongList;
	private HuodongAdapter mAdapter;
	private String chatRoomName;
	
	/****** constant value *****/
	private static final String HUODONG_URL = Config.SERVER_NAME + "chatTopic/queryChatTopicList";
	
	/**
	 * These start at 0 and 1 so that the first getData() call requests page 1.
	 */
	private int pageId = 0;
	private int pageNum = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chatroom_huodong);
		chatRoomName = getIntent().getStringExtra("chat_name");
		init();
	}

	@Override
	protected void init() {
		initBack();
		TextView nameTxt = (TextView)findViewById(R.id.name_txt);
		nameTxt.setText(chatRoomName);
		
		huodongList = (RefreshListView)findViewById(R.id.hd_list);
		mAdapter = new HuodongAdapter(this);
		huodongList.setAdapter(mAdapter);
		huodongList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Position 0 is ignored and the adapter index is position - 1, so list row 1 opens
				// adapter item 0.
				if (position == 0)
					return;
				Huodong huodong = (Huodong)mAdapter.getItem(position - 1);
				Intent intent = new Intent();
				intent.setClass(ChatRoomAcActivity.this, ChatHDDetailActivity.class);
				intent.putExtra(ChatHDDetailActivity.KEY_CONTENT, huodong.content);
				intent.putExtra(ChatHDDetailActivity.KEY_ID, huodong.id);
				startActivity(intent);
			}
		});
		
		huodongList.setOnRefreshListener(new OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// Returning to the start values makes the next request ask for page 1, which
				// clears the adapter before adding.
				pageId = 0;
				pageNum = 1;
				getData();
			}

			@Override
			public void onLoadMoring() {
				getData();
			}
		});
		
		TextView postBtn = (TextView)findViewById(R.id.post_hd_btn);
		postBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (TextUtil.isEmpty(mUserManager.getUserData().token))
				{
					Intent intent = new Intent();
					intent.setClass(ChatRoomAcActivity.this, LoginActivity.class);
					startActivity(intent);
					Toast.makeText(getApplicationContext(), "您未登录请先登录", Toast.LENGTH_LONG)
					.show();
				} else {
					Intent intent = new Intent();
					intent.setClass(ChatRoomAcActivity.this, PostHDActivity.class);
					intent.putExtra("chat_name", chatRoomName);
					startActivity(intent);
				}
			}
		});
		
		getData();
	}
	
	private void getData()
	{
		// When the last loaded page equals the total, nothing is left to load: the refresh state
		// ends and no request is made. With pageTotal 3, pages 1, 2 and 3 are fetched, and the
		// next load-more after page 3 stops here.
		if (pageId == pageNum) {
			huodongList.onRefreshFinish();
			return;
		}
		getData(pageId+1);
	}
	
	private void getData(final int pageId)
	{
		GalHttpRequest request = GalHttpRequest.requestWithURL(this, HUODONG_URL);
		request.setPostValueForKey("chatName", chatRoomName);
		request.setPostValueForKey("pageNumber", pageId+"");
		// Only page 1 shows the progress dialog; later pages only end the list's refresh state
		// when they return.
		if (pageId == 1)
			showProgress();
		
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
			
			@Override
			public void textLoaded(String result) {
				if (pageId == 1)
					dismissProgress();
				huodongList.onRefreshFinish();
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
					
					// The parameter shadows the field, so the field is set explicitly. This runs
					// only after code 0, so a page that was not accepted is requested again on the
					// next load-more.
					ChatRoomAcActivity.this.pageId = pageId;
					pageNum = dataJson.getInt("pageTotal");
					JSONArray dataArr = dataJson.getJSONArray("list");
					ArrayList<Huodong> datas = new ArrayList<Huodong>();
					int size = dataArr.length();
					for (int i = 0; i < size; i++)
					{
						JSONObject item = dataArr.getJSONObject(i);
						Huodong huodong = new Huodong();
						huodong.content = item.getString("topiccontent");
						huodong.id = item.getString("topicid");
						datas.add(huodong);
					}
					
					// Page 1 replaces the list contents; any later page is appended.
					if (pageId == 1)
						mAdapter.clear();
					mAdapter.addData(datas);
					return;
					
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), R.string.parse_JSON_error, Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			public void failed(String error) {
				dismissProgress();
				huodongList.onRefreshFinish();
				Toast.makeText(getApplicationContext(), "获取列表失败", Toast.LENGTH_SHORT)
				.show();
			}
		});
	}
}
