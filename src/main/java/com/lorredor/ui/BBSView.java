/*
 * Forum tab in MainActivity that shows a paged topic list with pull-to-refresh and load-more.
 * getView inflates the layout once and calls init, which wires the buttons, row clicks and refresh
 * listener and then loads the first page. pageId and pageNum hold the paging state shared by
 * refresh, load-more and filter. getTopics asks for page pageId+1 unless every page has been
 * loaded. Each response is parsed into Topic objects; the adapter is cleared when page 1 arrives
 * and the topics are appended.
 */
package com.lorredor.ui;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.galhttprequest.GalHttpRequest;
import com.lorredor.model.Topic;
import com.lorredor.nongxun.FilterTopicActivity;
import com.lorredor.nongxun.LoginActivity;
import com.lorredor.nongxun.MainActivity;
import com.lorredor.nongxun.PostTopicActivity;
import com.lorredor.nongxun.R;
import com.lorredor.nongxun.TopicDetailActivity;
import com.lorredor.util.TextUtil;
import com.lorredor.view.OnRefreshListener;
import com.lorredor.view.RefreshListView;
import com.lorredor.util.Config;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BBSView extends BaseUi implements View.OnClickListener {
	private static final String TOPIC_URL = Config.SERVER_NAME + "topic/queryTopicList";
	private RefreshListView topicList;
	private TopicAdapter mAdapter;
	/**
	 * pageId is the last page loaded (0 means none), and pageNum is the server's page total; it
	 * starts at 1 so the first request goes out.
	 */
	private int pageId = 0;
	private int pageNum = 1;
	/**
	 * Sent with every request; both are empty by default and change only through filter.
	 */
	private String keyword = "";
	private String category = "";

	public BBSView(MainActivity activity) {
		super(activity);
	}

	@Override
	public View getView() {
		// content is non-null after the first call, so init and its first load run only once.
		if (content == null) {
			content = LayoutInflater.from(mActivity)
					.inflate(R.layout.view_bbs, null);
			init();
		}
		return content;
	}

	/**
	 * Resetting paging means the next response is page 1, which replaces the list rather than
	 * adding to it.
	 */
	public void filter(String keyword, String category) {
		this.keyword = keyword;
		this.category = category;
		pageId = 0;
		pageNum = 1;
		getTopics();
	}

	@Override
	protected void init() {
		TextView postBtn = (TextView) content.findViewById(R.id.post_btn);
		
		TextView filterBtn = (TextView) content.findViewById(R.id.filter_btn);
		
		postBtn.setOnClickListener(this);
		filterBtn.setOnClickListener(this);
		
		topicList = (RefreshListView) content.findViewById(R.id.topic_list);
		mAdapter = new TopicAdapter(mActivity);
		topicList.setAdapter(mAdapter);
		topicList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long id) {
				// The list's first row is the refresh header
				if (position >= 1){
					// Subtracting one maps the list row to the adapter index; for example, row 1
					// is topic 0.
					Topic topic = (Topic) mAdapter.getItem(position -1);
					Intent intent = new Intent();
					intent.setClass(mActivity, TopicDetailActivity.class);
					intent.putExtra("topic_id", topic.id);
					mActivity.startActivity(intent);
				}
			}
		});

		topicList.setOnRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Starting over from page 0 makes the next request page 1, and its response clears
				// the old topics.
				pageId = 0;
				pageNum = 1;
				getTopics();
			}

			@Override
			public void onLoadMoring() {
				// Load-more continues from the current pageId; once all pages are loaded it only
				// ends the loading indicator.
				getTopics();
			}
		});
		getTopics();
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.post_btn:
			// An empty token is treated as a guest user, who is sent to LoginActivity instead of
			// the post screen.
			if (TextUtil.isEmpty(mUserManager.getUserData().token)) {
				Toast.makeText(mActivity, "您当前身份为游客，请先登录",
						Toast.LENGTH_LONG).show();
				intent.setClass(mActivity, LoginActivity.class);
				mActivity.startActivity(intent);
			} else {
				intent.setClass(mActivity, PostTopicActivity.class);
				mActivity.startActivity(intent);
			}
			break;
		case R.id.filter_btn:
			intent.setClass(mActivity, FilterTopicActivity.class);
			// The picked filter comes back to MainActivity's onActivityResult under request code
			// 16.
			mActivity.startActivityForResult(intent, 16);
			break;
		}
	}

	private void getTopics() {
		// Example: after page 3 of 3, pageId and pageNum are both 3, so no request is sent; after
		// page 1 of 3, page 2 is requested.
		if (pageId == pageNum) {
			topicList.onRefreshFinish();
		} else {
			getTopics(pageId + 1);
		}
	}

	/**
	 * The parameter shadows the field: inside the callback, pageId is the page requested here, and
	 * BBSView.this.pageId is the stored state.
	 */
	private void  getTopics(final int pageId) {
		GalHttpRequest request = GalHttpRequest
				.requestWithURL(mActivity, TOPIC_URL);
		request.setPostValueForKey("token", mUserManager.getUserData().token);
		request.setPostValueForKey("phone", mUserManager.getUserData().phone);
		request.setPostValueForKey("pageNumber", "" + pageId);
		request.setPostValueForKey("topicParam", keyword);
		request.setPostValueForKey("category", category);
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {

			@Override
			public void textLoaded(String result) {
				// The progress dialog and refresh indicator are cleared before parsing, so they
				// also end when the response is an error.
				mActivity.dismissProgress();
				topicList.onRefreshFinish();
				try {
					JSONObject jsonObject = new JSONObject(result);
					int retCode = jsonObject.getInt("code");
					if (retCode == 0) {
						// Paging state changes only on code 0, taken from the server's pageNumber
						// and pageTotal.
						BBSView.this.pageId = jsonObject.getInt("pageNumber");
						pageNum = jsonObject.getInt("pageTotal");
						JSONArray dataArr =  jsonObject.getJSONArray("list");
						ArrayList<Topic> topics = new ArrayList<Topic>();
						Topic topic;
						String[] pictures;
						int size = dataArr.length();
						for(int index = 0;index < size;index++){
							topic = new Topic();
							JSONObject item = dataArr.getJSONObject(index);
							topic.id = item.getString("topicid");
							topic.title = item.getString("topictitle");
							topic.content = item.getString("topiccontent");
							topic.submitor = item.getString("submitor");
							topic.submitTime = item.getString("submittime");
							topic.likeNum = item.getInt("praisecount");
							topic.replyNum = item.getInt("discusscount");
							// The value is semicolon-separated and only the first entry is kept as
							// the thumbnail; "a.jpg;b.jpg" gives "a.jpg", and an empty string
							// gives "".
							String pictureUrl = item.getString("pictures");
							if(pictureUrl != null){
								pictures = pictureUrl.split(";");
								if(pictures != null){
									if(pictures.length != 0){
										topic.pictureUrl = pictures[0];
									}
								}
							}
							// Only the value "1" marks a topic as pinned; any other value leaves
							// isUp at its default.
							String isTop = item.getString("istop");
							if(isTop!= null){
								if(isTop.equals("1")){
									topic.isUp = true;
								}
							}
							topics.add(topic);
						}
						// The requested page decides this, so page 1 replaces the list and later
						// pages append to it.
						if (pageId == 1) {
							mAdapter.clear();
						}
						mAdapter.addData(topics);
					} else {
						// A non-zero code shows the server's msg text and leaves the list as it
						// was.
						String msg = jsonObject.getString("msg");
						Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT)
								.show();
					}

				} catch (JSONException e) {
					// Topics are added only after the whole array parses, so a parse error leaves
					// the adapter unchanged.
					e.printStackTrace();
				}
			}

			@Override
			public void failed(String arg0) {
				mActivity.dismissProgress();
				topicList.onRefreshFinish();
			}
		});
	}
}
