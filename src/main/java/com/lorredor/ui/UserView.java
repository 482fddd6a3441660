/*
 * Renders the profile tab of MainActivity from the UserData held by UserManager and routes taps to
 * the matching account screens. getView inflates view_user once and init wires every panel to this
 * listener; update must run after that to fill the texts. A missing token means logged out: update
 * then sets only the name and the login label. In that state every tap, whatever its target, shows
 * a short toast and opens LoginActivity. With a token, the same button reads as exit, and taps
 * open the screen for the tapped panel.
 */
package com.lorredor.ui;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galhttprequest.GalHttpRequest;
import com.lorredor.model.UserData;
import com.lorredor.nongxun.ChangeInfoActivity;
import com.lorredor.nongxun.ChangePWActivity;
import com.lorredor.nongxun.FigureActivity;
import com.lorredor.nongxun.LevelDescriptionActivity;
import com.lorredor.nongxun.LoginActivity;
import com.lorredor.nongxun.MainActivity;
import com.lorredor.nongxun.MyGoodsActivity;
import com.lorredor.nongxun.MyTopicActivity;
import com.lorredor.nongxun.R;
import com.lorredor.util.MyImageCallBack;
import com.lorredor.util.TextUtil;
import com.lorredor.util.UserManager;

public class UserView extends BaseUi implements View.OnClickListener {

	private Button loginBtn;
	private LinearLayout myGoodsPanel;
	private TextView nameTxt;
	private TextView cityTxt;
	private TextView jobTxt;
	private TextView levelTxt;
	
	private ImageView avatarImg;
	
	public UserView(MainActivity activity) {
		super(activity);
	}

	@Override
	public View getView() {
		// content is shared with BaseUi. Inflating only while it is null keeps the widget fields
		// bound to one view.
		if(content == null){
			content = LayoutInflater.from(mActivity).inflate(R.layout.view_user, null);
			init();
		}
		
		return content;
	}

	@Override
	protected void init() {
		loginBtn = (Button) content.findViewById(R.id.login_btn);
		loginBtn.setOnClickListener(this);
		
		myGoodsPanel = (LinearLayout) content.findViewById(R.id.my_goods_panel);
		nameTxt = (TextView) content.findViewById(R.id.name_txt);
		cityTxt = (TextView) content.findViewById(R.id.city_txt);
		jobTxt = (TextView) content.findViewById(R.id.job_txt);
		avatarImg = (ImageView) content.findViewById(R.id.avatar_img);
		levelTxt = (TextView) content.findViewById(R.id.level_txt);
		
		LinearLayout changePwPanel = (LinearLayout) content.findViewById(R.id.change_pw_panel);
		LinearLayout userNamePanel = (LinearLayout) content.findViewById(R.id.user_name_panel);
		LinearLayout provincePanel = (LinearLayout) content.findViewById(R.id.province_panel);
		LinearLayout levelPanel = (LinearLayout) content.findViewById(R.id.user_level_panel);
		LinearLayout levelDescriptionPanel = (LinearLayout) content.findViewById(R.id.level_detail_panel);
		LinearLayout myTopicPanel = (LinearLayout) content.findViewById(R.id.my_topic_panel);
		
		myGoodsPanel.setOnClickListener(this);
		
		changePwPanel.setOnClickListener(this);
		userNamePanel.setOnClickListener(this);
		provincePanel.setOnClickListener(this);
		myTopicPanel.setOnClickListener(this);
		levelPanel.setOnClickListener(this);
		levelDescriptionPanel.setOnClickListener(this);
		avatarImg.setOnClickListener(this);
	}
	
	public void update() {
		UserManager userManager = UserManager.getInstance(mActivity);
		UserData userData = userManager.getUserData();
		
		// When logged out, only the name and button text change; city, job, level and avatar keep
		// whatever they last showed.
		if(TextUtil.isEmpty(userData.token)) {
			nameTxt.setText("未登录");
			loginBtn.setText("登录");
		} else {
			loginBtn.setText("退出");
			
			// Empty profile fields fall back to the default label. An empty province gives the
			// default pair for both parts; otherwise province and city are joined with a middle
			// dot, even when city is empty.
			if(TextUtil.isEmpty(userData.name))
				nameTxt.setText("默认");
			else
				nameTxt.setText(userData.name);
			
			if(TextUtil.isEmpty(userData.province))
				cityTxt.setText("默认·默认");
			else 
				cityTxt.setText(userData.province+"·" + userData.city);
			
			jobTxt.setText(userData.job);
			// level must not be null, since setLevel calls equals on it.
			setLevel(userData.level);
			
			GalHttpRequest request = GalHttpRequest.requestWithURL(mActivity, userData.figureImg);
			request.startAsynRequestBitmap(new MyImageCallBack(avatarImg,TextUtil.formatUrl(userData.figureImg))); //设置个人头像
		}
	}
	
	private void setLevel(String level) {
		// Values other than 1 to 5 leave levelTxt unchanged. Level 1 hides the goods panel, and no
		// branch here shows it again.
		if(level.equals("1")) {
			levelTxt.setText("一级用户");
			myGoodsPanel.setVisibility(View.GONE);
		} else if(level.equals("2")) {
			levelTxt.setText("二级用户");
		} else if (level.equals("3")) {
			levelTxt.setText("三级用户");
		} else if (level.equals("4")) {
			levelTxt.setText("四级用户");
		} else if (level.equals("5")) {
			levelTxt.setText("五级用户");
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		
		// The login check runs first, so when logged out even the login button goes to
		// LoginActivity through this branch.
		if(TextUtil.isEmpty(mUserManager.getUserData().token)) {
			intent.setClass(mActivity, LoginActivity.class);
			Toast.makeText(mActivity, "您还未登录", Toast.LENGTH_SHORT).show();
			mActivity.startActivity(intent);
		} else {
			
			switch (v.getId()) {
			// When logged in, this button carries the exit label: it opens LoginActivity and
			// finishes MainActivity.
			case R.id.login_btn:
				intent.setClass(mActivity, LoginActivity.class);
				mActivity.startActivity(intent);
				mActivity.finish();
				break;
			case R.id.avatar_img:
				intent.setClass(mActivity, FigureActivity.class);
				mActivity.startActivity(intent);
				break;
			case R.id.user_name_panel:
			// Both the name and province panels lead to the same edit screen.
			case R.id.province_panel:
				intent.setClass(mActivity, ChangeInfoActivity.class);
				mActivity.startActivity(intent);
				
				break;
			case R.id.change_pw_panel:
				intent.setClass(mActivity, ChangePWActivity.class);
				mActivity.startActivity(intent);
				break;
			case R.id.level_detail_panel:
				intent.setClass(mActivity, LevelDescriptionActivity.class);
				mActivity.startActivity(intent);
				break;
			// This panel is hidden only for level 1 users, so other levels reach MyGoodsActivity
			// here.
			case R.id.my_goods_panel:
				intent.setClass(mActivity, MyGoodsActivity.class);
				mActivity.startActivity(intent);
				break;
			case R.id.my_topic_panel:
				intent.setClass(mActivity, MyTopicActivity.class);
				mActivity.startActivity(intent);
				break;
			// user_level_panel is wired to this listener but has no case of its own, so its taps
			// land here and do nothing.
			default:
				break;
			}
		}
	}
}
