/*
 * Builds the header shown above a topic's replies: title, body, a Jiugongge of pictures, and like
 * and reply counters with buttons. getView inflates the layout once and wires the widgets, so it
 * must run before update. update fills them from a Topic and keeps that Topic for later clicks.
 * Tapping a picture opens ViewPictureActivity, and the reply button calls
 * TopicDetailActivity.showReply. The like button posts the user's token, phone and topic id, and
 * on success updates the Topic and the counter in place.
 */
package com.lorredor.ui;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galhttprequest.GalHttpRequest;
import com.lorredor.model.Topic;
import com.lorredor.nongxun.R;
import com.lorredor.nongxun.TopicDetailActivity;
import com.lorredor.nongxun.ViewPictureActivity;
import com.lorredor.util.UserManager;
import com.lorredor.util.Config;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicInfoView implements View.OnClickListener{
	
	private static final String LIKE_URL = Config.SERVER_NAME + "praise/topicPraise";
	
	private View content;
	private TopicDetailActivity mActivity;
	
	private TextView titleTxt;
	private TextView contentTxt;
	private TextView likeNumTxt;
	private TextView replyNumTxt;
	
	private ImageView likeImg;
	private LinearLayout likeBtn;
	private LinearLayout replyBtn;
	
	private Topic mTopic;
	private Jiugongge jiugongge;
	
	private boolean isPostingLike = false;
	
	public TopicInfoView(TopicDetailActivity activity) {
		this.mActivity = activity;
	}
	
	/**
	 * Created lazily, so repeated calls, such as ReplyAdapter asking for row 0, return the same
	 * view.
	 */
	public View getView() {
		if(content == null) {
			content = LayoutInflater.from(mActivity).inflate(R.layout.view_topic_info, null);
			init();
		}
		return content;
	}
	
	private void init() {
		titleTxt = (TextView) content.findViewById(R.id.title_txt);
		contentTxt = (TextView) content.findViewById(R.id.content_txt);
		
		jiugongge = new Jiugongge(mActivity, content);
		jiugongge.setCallback(new Jiugongge.ClickCallback() {
			@Override
			public void onClick(int position) {
				// The tapped position is not used; the full list is sent under the images extra.
				ArrayList<String> images = jiugongge.getPictureList();
				Intent intent = new Intent();
				intent.putExtra("images", images);
				intent.setClass(mActivity, ViewPictureActivity.class);
				mActivity.startActivity(intent);
			}
		});
		
		likeNumTxt = (TextView) content.findViewById(R.id.like_num_txt);
		replyNumTxt = (TextView) content.findViewById(R.id.comment_num_txt);
		likeBtn = (LinearLayout) content.findViewById(R.id.like_btn);
		replyBtn = (LinearLayout) content.findViewById(R.id.comment_btn);
		likeImg = (ImageView) content.findViewById(R.id.like_img);
		
		likeBtn.setOnClickListener(this);
		replyBtn.setOnClickListener(this);
	}
	
	public void update(Topic topic) {
		mTopic = topic;
		titleTxt.setText(mTopic.title);
		contentTxt.setText(mTopic.content);
		
		jiugongge.loadPictures(mTopic.pictureUrl);
		likeNumTxt.setText(topic.likeNum+"");
		replyNumTxt.setText(topic.replyNum+"");
		
		// Both icons are set, so a reused header shows the right state when a different topic is
		// loaded.
		if(topic.isLiked)
			likeImg.setImageResource(R.drawable.ic_liked);
		else
			likeImg.setImageResource(R.drawable.ic_like);
	}
	
	public ArrayList<String> getImages() {
		return jiugongge.getPictureList();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.like_btn:
			like();
			break;
		case R.id.comment_btn:
			mActivity.showReply();
			break;
		default:
			break;
		}
		
	}
	
	private void like() {
		// An already liked topic or a request still in flight stops here, so repeated taps send at
		// most one post at a time.
		if(mTopic.isLiked || isPostingLike)
			return;
		
		UserManager mUserManager = UserManager.getInstance(mActivity);
		
		GalHttpRequest request = GalHttpRequest.requestWithURL(mActivity, LIKE_URL);
		request.setPostValueForKey("token", mUserManager.getUserData().token);
		request.setPostValueForKey("phone", mUserManager.getUserData().phone);
		request.setPostValueForKey("topicid", mTopic.id);
		
		// Set before the async call. Both callbacks clear it, so a failure or a bad reply lets the
		// user tap again.
		isPostingLike = true;
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
			@Override
			public void textLoaded(String result) {
				isPostingLike = false;
				
				try {
					JSONObject jsonObj = new JSONObject(result);
					int retCode = jsonObj.getInt("code");
					
					// Only code 0 counts as success. The local Topic is changed directly, so a
					// likeNum of 5 becomes 6 without refetching.
					if(retCode == 0){
						mTopic.isLiked = true;
						mTopic.likeNum++;
						likeNumTxt.setText(mTopic.likeNum+"");
						likeImg.setImageResource(R.drawable.ic_liked);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			
			@Override
			public void failed(String error) {
				isPostingLike = false;
			}
		});
	}
}
