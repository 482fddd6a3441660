/*
 * Drives a five-tab bottom bar for MainActivity: the constructor looks up each tab's container,
 * icon and label and registers itself as the click listener of every container. A click first
 * resets all tabs to their plain icon and black label, then asks MainActivity to show the chosen
 * section and marks that tab with its checked icon and the theme color. Choosing the bbs or goods
 * tab also hides that tab's red-dot view. Because every lookup goes through the activity's
 * findViewById, the controller must be created after MainActivity has set its content view.
 */
package com.lorredor.nongxun;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BottomBarController implements View.OnClickListener {
	private MainActivity mActivity;
	private LinearLayout nongziBtn;
	private LinearLayout bbsBtn;
	private LinearLayout mallBtn;
	private LinearLayout chatRoomBtn;
	private LinearLayout userCenterBtn;
	
	private ImageView nongziImg;
	private ImageView bbsImg;
	private ImageView chatRoomImg;
	private ImageView userCenterImg;
	private ImageView mallImg;
	
	private TextView nongziTxt;
	private TextView bbsTxt;
	private TextView chatRoomTxt;
	private TextView userCenterTxt;
	private TextView mallTxt;
	
	private TextView bbsRedDot;
	private TextView goodsRedDot;
	
	/**
	 * Binds views immediately, so every id looked up in init must exist in the activity's layout,
	 * or later calls on the null view throw.
	 */
	public BottomBarController(MainActivity activity) {
		mActivity = activity;
		init();
	}
	
	private void init() {
		nongziBtn = (LinearLayout) mActivity.findViewById(R.id.nongzi_btn);
		nongziImg = (ImageView) mActivity.findViewById(R.id.nongzi_img);
		nongziTxt = (TextView) mActivity.findViewById(R.id.nongzi_txt);
		bbsBtn = (LinearLayout) mActivity.findViewById(R.id.bbs_btn);
		bbsImg = (ImageView) mActivity.findViewById(R.id.bbs_img);
		bbsTxt = (TextView) mActivity.findViewById(R.id.bbs_txt);
		mallBtn = (LinearLayout) mActivity.findViewById(R.id.goods_btn);
		mallImg = (ImageView) mActivity.findViewById(R.id.goods_img);
		mallTxt = (TextView) mActivity.findViewById(R.id.goods_txt);
		chatRoomBtn = (LinearLayout) mActivity.findViewById(R.id.chat_room_btn);
		chatRoomImg = (ImageView) mActivity.findViewById(R.id.chat_room_img);
		chatRoomTxt = (TextView) mActivity.findViewById(R.id.chat_room_txt);
		userCenterBtn = (LinearLayout) mActivity.findViewById(R.id.user_center_btn);
		userCenterImg = (ImageView) mActivity.findViewById(R.id.usercenter_img);
		userCenterTxt = (TextView) mActivity.findViewById(R.id.user_center_txt);
		bbsRedDot = (TextView) mActivity.findViewById(R.id.bbs_red_dot);
	    goodsRedDot = (TextView) mActivity.findViewById(R.id.goods_red_dot);
		
		nongziBtn.setOnClickListener(this);
		bbsBtn.setOnClickListener(this);
		mallBtn.setOnClickListener(this);
		chatRoomBtn.setOnClickListener(this);
		userCenterBtn.setOnClickListener(this);
	}
	
	/**
	 * Restores all five tabs to the unselected look; onClick depends on this so that at most one
	 * tab stays highlighted after each click.
	 */
	private void clear() {
		nongziImg.setImageResource(R.drawable.ic_nongzi);
		nongziTxt.setTextColor(Color.BLACK);
		bbsImg.setImageResource(R.drawable.ic_bbs);
		bbsTxt.setTextColor(Color.BLACK);
		userCenterImg.setImageResource(R.drawable.ic_user_center);
		userCenterTxt.setTextColor(Color.BLACK);
		mallImg.setImageResource(R.drawable.ic_mall);
		mallTxt.setTextColor(Color.BLACK);
		chatRoomImg.setImageResource(R.drawable.ic_chat);
		chatRoomTxt.setTextColor(Color.BLACK);
	}

	@Override
	public void onClick(View v) {
		// The reset runs before the switch, so even a click on the already selected tab clears its
		// highlight first and then applies it again.
		clear();
		switch(v.getId()) {
		case R.id.nongzi_btn:
			mActivity.showNongzi();
			nongziImg.setImageResource(R.drawable.ic_nongzi_checked);
			nongziTxt.setTextColor(mActivity.getResources().getColor(R.color.theme_color));
			break;
		case R.id.bbs_btn:
			mActivity.showBBS();
			// The red dot is only ever hidden in this class; nothing here makes it visible again.
			bbsRedDot.setVisibility(View.GONE);
			bbsImg.setImageResource(R.drawable.ic_bbs_checked);
			bbsTxt.setTextColor(mActivity.getResources().getColor(R.color.theme_color));
			break;
		case R.id.goods_btn:
			mActivity.showMall();
			goodsRedDot.setVisibility(View.GONE);
			mallImg.setImageResource(R.drawable.ic_mall_checked);
			mallTxt.setTextColor(mActivity.getResources().getColor(R.color.theme_color));
			break;
		case R.id.chat_room_btn:
			mActivity.showChatRoom();
			chatRoomImg.setImageResource(R.drawable.ic_chat_checked);
			chatRoomTxt.setTextColor(mActivity.getResources().getColor(R.color.theme_color));
			break;
		case R.id.user_center_btn:
			mActivity.showUser();
			userCenterImg.setImageResource(R.drawable.ic_user_checked);
			userCenterTxt.setTextColor(mActivity.getResources().getColor(R.color.theme_color));
			break;
		}
	}
	
}
