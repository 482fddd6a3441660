/*
 * Shows and posts comments for one goods item in a pull-to-refresh list. getView inflates the
 * layout once; init hides the send panel when the user has no token and binds a ReplyAdapter.
 * initReply loads the list only until one load has succeeded, and both refresh gestures reload it
 * through getReply. Sending validates the text and posts it with the user's token and phone. On
 * success a locally built Reply is added to the adapter instead of reloading the list.
 */
package com.lorredor.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galhttprequest.GalHttpRequest;
import com.lorredor.model.Reply;
import com.lorredor.nongxun.BaseActivity;
import com.lorredor.nongxun.R;
import com.lorredor.util.TextUtil;
import com.lorredor.util.UserManager;
import com.lorredor.view.OnRefreshListener;
import com.lorredor.view.RefreshListView;
import com.lorredor.util.Config;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentTab implements View.OnClickListener {
	private static final String REPLY_LIST_URL = Config.SERVER_NAME + "goodsDiscuss/queryGoodsDiscussList";
	private static final String REPLY_URL = Config.SERVER_NAME + "goodsDiscuss/addGoodsDiscuss";
	
	
	private LinearLayout buttonPanel;
	private EditText commentEdt;
	
	private String goodsId;
	
	private RefreshListView commentList;
	private View content;
	private BaseActivity mActivity;
	private ReplyAdapter mAdapter;
	
	private UserManager mUserManager;
	
	/**
	 * getReply compares these to decide whether to request. pageId is only ever set to 0 in the
	 * shown code, so with pageNum 1 every getReply call requests page 1.
	 */
	private int pageId = 0;
	private int pageNum = 1;
	
	/**
	 * Set after the first successful list load so that initReply does not load again.
	 */
	private boolean isReplyGetted = false;
	
	public CommentTab(BaseActivity activity, String goodsId) {
		mActivity = activity;
		this.goodsId = goodsId;
		mUserManager = UserManager.getInstance(mActivity);
	}
	
    public View getView() {
        if (null == content) {
            content = LayoutInflater.from(mActivity).inflate(R.layout.tab_goods_comment, null);
            init();
        }
        return content;
    }
    
    private void init() {
    	TextView sendBtn = (TextView) content.findViewById(R.id.send_btn);
    	buttonPanel = (LinearLayout) content.findViewById(R.id.button_panel);
    	// Without a token the user cannot post, so the send panel is hidden; the list still loads.
    	if (TextUtil.isEmpty(mUserManager.getUserData().token)) {
    		buttonPanel.setVisibility(View.GONE);
    	}
    	commentList = (RefreshListView) content.findViewById(R.id.comment_list);
    	commentList.setOnRefreshListener(new OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				getReply();
			}
			
			@Override
			public void onLoadMoring() {
				// Resets to the first page before loading, so the next request is for page 1 and
				// replaces the rows.
				pageId = 0;
				pageNum = 1;
				getReply();
			}
		});
    	mAdapter = new ReplyAdapter(mActivity, null);
    	commentList.setAdapter(mAdapter);
    	commentEdt = (EditText) content.findViewById(R.id.comment_edt);
    	sendBtn.setOnClickListener(this);
    
    }
    
    public void initReply() {
    	if (!isReplyGetted) {
    		getReply();
    	}
    }
    
    /**
     * Example: pageId 0 and pageNum 1 differ, so getReply(1) runs. Only when pageId equals pageNum
     * would this just stop the refresh indicator.
     */
    private void getReply() {
    	if (pageId == pageNum) {
    		commentList.onRefreshFinish();
    	}
    	else {
    		getReply(pageId + 1);
    	}
    }
    
    @Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.send_btn:
			final String reply = commentEdt.getText().toString();
			// Rejects empty and whitespace-only text before any request is made.
			if (TextUtil.isEmpty(reply) || reply.trim().equals("")) {
				Toast.makeText(mActivity, "请输入回复内容", Toast.LENGTH_SHORT).show();
				return;
			}
			postReply(reply);
			break;
		default:
			break;
		}
	}

	private void postReply(final String reply) {
		GalHttpRequest request = GalHttpRequest.requestWithURL(mActivity, REPLY_URL);
    	request.setPostValueForKey("token", mUserManager.getUserData().token);
    	request.setPostValueForKey("phone", mUserManager.getUserData().phone);
    	request.setPostValueForKey("content", reply);
    	request.setPostValueForKey("goodsid", goodsId);
    	mActivity.showProgress();
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
            @Override
            public void textLoaded(String result) {
            	mActivity.dismissProgress();
                try {
                	JSONObject dataJson = new JSONObject(result);
                	int retCode = dataJson.getInt("code");
                	// A non-zero code shows the server's msg and leaves both the list and the edit
                	// text unchanged.
                	if (retCode != 0) {
                		String msg = dataJson.getString("msg");
                		Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
                		return;
                	}
                	else {
                		// The new comment is built from the local user data and the current time,
                		// not fetched back, so it appears without a reload.
                		Reply replyItem = new Reply();
                		replyItem.content = reply;
                		replyItem.userName = mUserManager.getUserData().name;
                		replyItem.userAvatar = mUserManager.getUserData().figureImg;
                		SimpleDateFormat formatter   =   new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");       
                		replyItem.time = formatter.format(new Date());
                		commentList.setSelection(0);;
                		mAdapter.addData(replyItem);
                		Toast.makeText(mActivity, "评价成功", Toast.LENGTH_SHORT).show();
                	}
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failed(String error) {
            	mActivity.dismissProgress();
            	Toast.makeText(mActivity, "评价失败", Toast.LENGTH_SHORT).show();
            }
        });
	}

	/**
	 * The page number is not sent to the server. It only decides whether existing rows are
	 * cleared: page 1 replaces the list and any other page appends to it.
	 */
	private void getReply(final int pageId) {
		GalHttpRequest request = GalHttpRequest.requestWithURL(mActivity, REPLY_LIST_URL);
    	request.setPostValueForKey("token", mUserManager.getUserData().token);
    	request.setPostValueForKey("phone", mUserManager.getUserData().phone);
    	request.setPostValueForKey("goodsid", goodsId);
    	mActivity.showProgress();
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
            @Override
            public void textLoaded(String result) {
            	// Both indicators are stopped before parsing, so they end even when the reply is
            	// malformed.
            	commentList.onRefreshFinish();
            	mActivity.dismissProgress();
                try {
                	JSONObject dataJson = new JSONObject(result);
                	int retCode = dataJson.getInt("code");
                	if (retCode == 0) {
                		isReplyGetted = true;
                		JSONArray replyArr = dataJson.getJSONArray("list");
                		ArrayList<Reply> replyItems = new ArrayList<Reply>();
                		int size = replyArr.length();
                		for (int index = 0; index < size; index++) {
                			JSONObject replyJson = replyArr.getJSONObject(index);
                			Reply replyItem = new Reply();
                			replyItem.userName = replyJson.getString("man");
                			replyItem.content = replyJson.getString("content");
                			replyItem.time = replyJson.getString("submittime");
                			replyItem.userAvatar = replyJson.getString("imgurl");
                			replyItems.add(replyItem);
                		}
                		if (pageId == 1) {
                			mAdapter.clear();
                		}
                		
                		mAdapter.addData(replyItems);
                	}
                	else {
                		String msg = dataJson.getString("msg");
                		Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
                	}
                } catch (JSONException e) {
                    // A malformed reply keeps the old rows and leaves isReplyGetted unchanged, so
                    // initReply will try again.
                    e.printStackTrace();
                    Toast.makeText(mActivity, R.string.parse_JSON_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void failed(String error) {
            	// A failed request only stops the indicators. No message is shown and
            	// isReplyGetted stays as it was.
            	commentList.onRefreshFinish();
            	mActivity.dismissProgress();
            }
        });
	}
}
