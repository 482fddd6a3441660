/*
 * Builds a goods detail tab that fetches one goods item from the server, shows its fields and
 * pictures, and lets the user like it once. getView inflates the layout on first call and init
 * then wires the views, sets up the picture slider and starts the detail request. When the
 * response lists images, setImages fills the slider and starts a Timer that advances one page
 * every two seconds. The page-change listener and AdsTimerTask share currentAdsId, adsNum and
 * isAutoShow to tell timer moves from manual swipes, and onDestroy must be called to stop the
 * timer.
 */
package com.lorredor.ui;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galhttprequest.GalHttpRequest;
import com.lorredor.model.Advertisement;
import com.lorredor.nongxun.BaseActivity;
import com.lorredor.nongxun.R;
import com.lorredor.nongxun.ViewPictureActivity;
import com.lorredor.util.TextUtil;
import com.lorredor.util.UserManager;
import com.lorredor.view.DotView;
import com.lorredor.view.MyViewPager;
import com.lorredor.util.Config;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class GoodsDetailTab implements View.OnClickListener{
	private static final String GOODS_DETAIL_URL = Config.SERVER_NAME + "goods/queryGoodsInfo";
	
	private static final String LIKE_URL = Config.SERVER_NAME + "praise/goodsPraise";
	
	private static final String SET_TOP_URL = Config.SERVER_NAME + "goods/goodsTop";

	private BaseActivity mActivity;
	
	private View content;

	private TextView nameTxt;
	
	private TextView priceTxt;
	
	private TextView timeTxt;
	
	private TextView contentTxt;
	
	private TextView phoneTxt;
	
	private TextView contactTxt;
	
	private TextView addressTxt;
	
	private TextView likeNumTxt;
	
	private ImageView likeImg;
	
	private UserManager mUserManager;
	
	/**
	 * Sent with both the detail request and the like request.
	 */
	private String goodsId = "";
	
	/**
	 * True while a like request is in flight, so repeated taps send only one request.
	 */
	private boolean isPostingLike = false;
	
	/**
	 * Whether the current user has already liked these goods; set from the detail response and set
	 * true after a successful like.
	 */
	private boolean isPraise = false;
	
	private int praiseCount = 0;
	
	private MyViewPager adsContent;
	
	private AdsAdapter adsAdapter;
	
	private DotView adsDot;
	
	private Timer adsTimer;
	
	private AdsTimerTask mTimerTask;
	
	/**
	 * Full list of picture URLs handed to the picture viewer; setImages appends to it.
	 */
	private ArrayList<String> images = new ArrayList<String>();
	
	/**
	 * Index of the page now shown, kept by the page listener and read by the timer task to pick
	 * the next page.
	 */
	private int currentAdsId = 0;
	
	/**
	 * Number of slides; 0 means no slide should move, which is both the state before setImages and
	 * the state after onDestroy.
	 */
	private int adsNum = 0;
	
	/**
	 * Set by the timer task just before it moves the page, so the page listener can tell an
	 * automatic move from a swipe.
	 */
	private boolean isAutoShow = false;
	
	public GoodsDetailTab(BaseActivity activity, String id) {
		this.mActivity = activity;
		goodsId = id;
		mUserManager = UserManager.getInstance(mActivity);
	}
	
	/**
	 * Inflates and initializes only on the first call and returns the same view afterwards, so the
	 * detail request is sent once per tab object.
	 */
	public View getView() {
		if (content == null) {
			content = LayoutInflater.from(mActivity).inflate(R.layout.tab_goods_detail, null);
			init();
		}
		return content;
	}
	
	private void init() {
		nameTxt = (TextView) content.findViewById(R.id.name_txt);
		priceTxt = (TextView) content.findViewById(R.id.price_txt);
		timeTxt = (TextView) content.findViewById(R.id.time_txt);
		contentTxt = (TextView) content.findViewById(R.id.content_txt);
		phoneTxt = (TextView) content.findViewById(R.id.phone_txt);
		contactTxt = (TextView) content.findViewById(R.id.contact_name_txt);
		addressTxt = (TextView) content.findViewById(R.id.address_txt);
		likeNumTxt = (TextView) content.findViewById(R.id.like_num_txt);
		

		likeImg = (ImageView) content.findViewById(R.id.like_img);
		likeImg.setOnClickListener(this);
		
		initAds();
		
		getData();
	}
	
	
	private void initAds() {
		adsContent = (MyViewPager) content.findViewById(R.id.img_content);
		adsAdapter = new AdsAdapter(mActivity);
		adsContent.setAdapter(adsAdapter);
		// Any picture tap opens the viewer with the whole list; the tapped index is not passed on.
		adsContent.setOnChildClickListener(new MyViewPager.OnChildClickListener() {
			
			@Override
			public void onChildClick(int id) {
				Intent intent = new Intent();
				intent.setClass(mActivity, ViewPictureActivity.class);
				
				intent.putExtra("images", images);
				
				mActivity.startActivity(intent);
			}
		});
		// The slider starts with no data until setImages supplies the pictures from the detail
		// response.
		adsAdapter.setData(null);
		
		adsDot = (DotView) content.findViewById(R.id.img_dot);
		
		adsContent.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				
				adsDot.setCurrentId(position);
				currentAdsId = position;
				
				// A manual swipe restarts the auto-scroll timer
				if (isAutoShow) {
					isAutoShow = false;
				} else {
					try{
						mTimerTask.cancel();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					
				}
				autoShowAds();
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {	
			}
		});
		
		// While the finger moves the parent is asked not to take the touch, so horizontal swipes
		// stay with the slider; on up or cancel the parent may intercept again. Returning false
		// lets the slider still handle every event.
		adsContent.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					v.getParent().requestDisallowInterceptTouchEvent(false);break;
				case MotionEvent.ACTION_MOVE:
					v.getParent().requestDisallowInterceptTouchEvent(true);break;
				}
				return false;
			}
		});
	}
	
	/**
	 * Each URL becomes one slide and one dot; with three URLs there are three dots and the first
	 * automatic move, two seconds later, goes to page 1.
	 */
	private void setImages (String[] images) {
		ArrayList<Advertisement> datas = new ArrayList<Advertisement>();	
		
		for (String url : images) {
			Advertisement ads = new Advertisement();
			
			this.images.add(url);

			ads.adsImg = url;
			datas.add(ads);

		}
		adsAdapter.setData(datas);
		
		adsDot.setDotNum(datas.size());

		adsNum = datas.size();
		
		// A single picture needs no page indicator, so its dot row is hidden.
		if (adsNum == 1) {
			adsDot.setVisibility(View.GONE);
		}
		
		currentAdsId = 0;
		// The timer is created here, and autoShowAds schedules on it, so the slider only
		// auto-advances once pictures have arrived.
		adsTimer = new Timer();
		autoShowAds();
	}
	
	/**
	 * Stops the slides when the screen is destroyed. adsNum 0 turns a slide already posted by the
	 * timer into nothing.
	 */
	public void onDestroy() {
		adsNum = 0;
		if (adsTimer != null) {
			adsTimer.cancel();
		}
	}

	/**
	 * Schedules a single run, not a repeating one; the next run is scheduled by the page listener
	 * when the page changes.
	 */
	private void autoShowAds() {
		mTimerTask = new AdsTimerTask();
		adsTimer.schedule(mTimerTask, 2000L);
	}
	
	private void getData() {
		// The request posts the user's token and phone with the goods id; the progress indicator
		// is dismissed in both callbacks.
		GalHttpRequest request = GalHttpRequest.requestWithURL(mActivity, GOODS_DETAIL_URL);

		request.setPostValueForKey("token", mUserManager.getUserData().token);
		request.setPostValueForKey("phone", mUserManager.getUserData().phone);
		request.setPostValueForKey("goodsId", goodsId);
		
		mActivity.showProgress();
		
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
			
			@Override
			public void textLoaded(String result) {
				mActivity.dismissProgress();
				try {
					JSONObject dataJson = new JSONObject(result);
					int retCode = dataJson.getInt("code");
					// A non-zero code shows the server's message and leaves the fields empty.
					if(retCode != 0) {
						String msg = dataJson.getString("msg");
						Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
					} else {
						// getString and getInt throw when a key is missing, and the catch below
						// then leaves the remaining fields unfilled.
						String price = dataJson.getString("price");
						String name = dataJson.getString("goodsName");
						String time = dataJson.getString("time");
						String content = dataJson.getString("goodsDetail");
						String contact = dataJson.getString("contact");
						String contactPhone = dataJson.getString("contactPhone");
						String address = dataJson.getString("address");
						String goodImgs = dataJson.getString("goodsImg");

						if (!TextUtil.isEmpty(goodImgs)) {
							// Pictures come as one string separated by semicolons, e.g.
							// "a.jpg;b.jpg" gives two slides.
							String[] images = goodImgs.split(";");
							if (images != null) {
								setImages(images);
							}
						}
						
						praiseCount = dataJson.getInt("praiseCount");
						isPraise = dataJson.getBoolean("ispraise");
						
						nameTxt.setText(name);
						timeTxt.setText(time);
						contactTxt.setText(contact);
						phoneTxt.setText(contactPhone);
						addressTxt.setText(address);
						contentTxt.setText(content);
						priceTxt.setText("￥" + price);
						likeNumTxt.setText(praiseCount + "");
						
						// The icon reflects whether this user has already liked the goods.
						if (isPraise) {
							likeImg.setImageResource(R.drawable.ic_love);
						} else {
							likeImg.setImageResource(R.drawable.ic_unlike);

						}
						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void failed(String error) {
				mActivity.dismissProgress();
				Toast.makeText(mActivity, "获取商品信息失败", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	private void like() {
		// Does nothing once the goods are liked or while a like is being posted.
		if (!isPraise && !isPostingLike) {
			UserManager mUserManager = UserManager.getInstance(mActivity);
			GalHttpRequest request = GalHttpRequest.requestWithURL(mActivity, LIKE_URL);
			request.setPostValueForKey("token", mUserManager.getUserData().token);
			request.setPostValueForKey("phone", mUserManager.getUserData().phone);
			request.setPostValueForKey("goodsid", goodsId);
			
			isPostingLike = true;
			request.startAsynRequestString( new GalHttpRequest.GalHttpLoadTextCallBack() {
				
				@Override
				public void textLoaded(String result) {
					isPostingLike = false;
					try {
						int retCode = new JSONObject(result).getInt("code");
						// On success the count is raised locally instead of being fetched again,
						// e.g. 5 becomes 6. Any other code leaves count and icon unchanged.
						if (retCode == 0) {
							praiseCount += 1;
							isPraise = true;
							likeNumTxt.setText(praiseCount + "");
							likeImg.setImageResource(R.drawable.ic_love);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				@Override
				public void failed(String error) {
					// Clearing the flag lets the user try again after a failed request.
					isPostingLike = false;
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.like_img:
			like();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Runs on the Timer's thread, so the page change is posted to the UI thread.
	 */
	private class AdsTimerTask extends TimerTask {
		
		@Override
		public void run() {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					isAutoShow = true;
					
					if (adsNum == 0) {
						return;
					}
					
					// Wraps around at the end: with adsNum 3 and currentAdsId 2 the index is 3 % 3
					// = 0, the first picture.
					int index = currentAdsId + 1;
					index = index % adsNum;
					adsContent.setCurrentItem(index);
					
				}
			});
			
		}
	}
}
