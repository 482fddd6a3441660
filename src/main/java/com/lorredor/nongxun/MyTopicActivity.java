/*
 * Fetches the signed-in user's own topics and lists them; tapping a row opens the topic detail
 * screen. init attaches the adapter and click handler before getTopics posts the token and phone,
 * so replies and clicks always find mAdapter set. A successful JSON reply becomes Topic objects
 * for the adapter, while server errors and unparsable replies show a toast.
 */
package com.lorredor.nongxun;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.galhttprequest.GalHttpRequest;
import com.lorredor.model.Topic;
import com.lorredor.ui.TopicAdapter;
import com.lorredor.util.Config;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的帖子
 */
public class MyTopicActivity extends BaseActivity {
	private static final String TOPIC_URL = Config.SERVER_NAME + "topic/queryMyTopicList";
	
	private TopicAdapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_topic);
        init();
	}
	
	@Override
	protected void init() {
		initBack();
		ListView topicList = (ListView) findViewById(R.id.topic_list);
		mAdapter = new TopicAdapter(this);
		mAdapter.hideComment();
		topicList.setAdapter(mAdapter);
		topicList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// The position indexes straight into the adapter, so the cast assumes it holds
				// only Topic items.
				Topic topic = (Topic)mAdapter.getItem(position);
				Intent intent = new Intent();
				intent.setClass(MyTopicActivity.this, TopicDetailActivity.class);
				intent.putExtra("topic_id", topic.id);
				startActivity(intent);
			}
		});
		
		getTopics();
	}
	
	private void getTopics() {
		GalHttpRequest request = GalHttpRequest.requestWithURL(this, TOPIC_URL);
		// mUserManager is inherited rather than declared here, unlike the goods screen, which
		// fetches its own UserManager instance.
		request.setPostValueForKey("token", mUserManager.getUserData().token);
		request.setPostValueForKey("phone", mUserManager.getUserData().phone);
		showProgress();
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack(){
			@Override
			public void textLoaded(String result) {
				dismissProgress();
				try {
					JSONObject jsonObject = new JSONObject(result);
					int retCode = jsonObject.getInt("code");
					// Only code 0 is success; any other code skips the list and shows the server's
					// "msg" below.
					if(retCode == 0) {
						JSONArray dataArr = jsonObject.getJSONArray("list");
						
						ArrayList<Topic> topics = new ArrayList<Topic>();
						int size = dataArr.length();
						for(int index = 0; index < size; index ++) {
							Topic topic = new Topic();
							JSONObject item = (JSONObject)dataArr.getJSONObject(index);
							// A missing key throws JSONException, dropping the whole list in
							// favour of the parse error toast.
							topic.id = item.getString("topicid");
							topic.title = item.getString("topictitle");
							topic.content = item.getString("topiccontent");
							topic.submitor = item.getString("submitor");
							topic.submitTime = item.getString("submittime");
							String pictureUrl = item.getString("pictures");
							if(pictureUrl != null) {
								// Only the first semicolon separated picture is kept, e.g.
								// "p1.png;p2.png" gives "p1.png".
								String[] pictures = pictureUrl.split(";");
								if(pictures != null && pictures.length != 0) {
									topic.pictureUrl = pictures[0];
								}
							}
							
							String isTop = item.getString("istop");
							// Only "1" sets isUp; other values leave the field as Topic starts it.
							if (isTop != null && isTop.equals("1"))
								topic.isUp = true;
							
							topics.add(topic);
						}
						
						mAdapter.addData(topics);
						// Returning here stops the success path from also showing the "msg" toast
						// below.
						return;
					}
					
					String msg = jsonObject.getString("msg");
					Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), R.string.parse_JSON_error, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void failed(String error) {
				// A network failure only closes the progress indicator; unlike the goods screen,
				// no message is shown.
				dismissProgress();
			}
		});
	}
}
