/*
 * Hosts five pages in one ViewFlipper, switched by index through the show methods, next to a
 * BottomBarController built on this activity. init also starts a repeating location client; its
 * listener uses only the first non-null fix. That fix goes into static coordinate fields, and its
 * province goes to chatView. Filter screens return through onActivityResult, routed by request
 * code to bbsView or mallView, and back needs two presses within two seconds to exit.
 */
package com.lorredor.nongxun;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.lorredor.ui.BBSView;
import com.lorredor.ui.ChatView;
import com.lorredor.ui.MallView;
import com.lorredor.ui.NongziView;
import com.lorredor.ui.UserView;

public class MainActivity extends BaseActivity {
	/**
	 * onActivityResult routes returned filter data by these codes.
	 */
	public static final int REQUEST_CODE_FILTER_TOPIC = 0X10;
	public static final int REQUEST_CODE_FILTER_GOODS = 0X11;

	/**
	 * Child indexes matching the order of the addView calls in init; reordering those calls means
	 * changing these.
	 */
	private static final int ID_NONGZI = 0;
	private static final int ID_BBS = 1;
	private static final int ID_MALL = 2;
	private static final int ID_CHAT = 3;
	private static final int ID_USER = 4;

	/**
	 * Stay 0.0 until the first fix arrives and are not updated by later ones.
	 */
	public static double latitude = 0.0;
	public static double longitude = 0.0;

	private ViewFlipper content;
	private NongziView nongziView;
	private BBSView bbsView;
	private MallView mallView;
	private ChatView chatView;
	private UserView userView;
	private BottomBarController mController;

	private LocationClient mLocClient;
	private MyLocationListenner myListenner = new MyLocationListenner();

	private String myCity = "";
	private boolean isReported = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		init();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the user page each time this screen returns to the foreground.
		userView.update();
	}

	@Override
	protected void init() {
		content = (ViewFlipper) findViewById(R.id.content);
		userView = new UserView(this);
		nongziView = new NongziView(this);
		bbsView = new BBSView(this);
		mallView = new MallView(this);
		chatView = new ChatView(this);
		content.addView(nongziView.getView());
		content.addView(bbsView.getView());
		content.addView(mallView.getView());
		content.addView(chatView.getView());
		content.addView(userView.getView());
		mController = new BottomBarController(this);
		mLocClient = new LocationClient(getApplicationContext());
		mLocClient.registerLocationListener(myListenner);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		// Asks for a fix every 1000 ms with address data; the client keeps running until onDestroy
		// stops it.
		option.setScanSpan(1000);
		option.setIsNeedAddress(true);
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		mLocClient.setLocOption(option);
		mLocClient.start();
	}

	@Override
	protected void onDestroy() {
		mLocClient.stop();
		super.onDestroy();
	}

	public void showNongzi() {
		content.setDisplayedChild(ID_NONGZI);
	}

	public void showBBS() {
		content.setDisplayedChild(ID_BBS);
	}
	
	public void showUser() {
		content.setDisplayedChild(ID_USER);
	}

	public void showMall() {
		content.setDisplayedChild(ID_MALL);
	}

	public void showChatRoom() {
		content.setDisplayedChild(ID_CHAT);
	}

	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// isReported makes every callback after the first non-null fix return at once, even
			// though the client keeps reporting every second.
			if (location == null || isReported) {
				return;
			} else {
				isReported = true;
			}

			// myCity holds the province, not the city, and that is what chatView receives.
			myCity = location.getProvince();
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			chatView.setCity(myCity);
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	private long lastBackTime = 0;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK, including a cancel, is ignored.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_FILTER_TOPIC:
				String keywords = data.getStringExtra("keywords");
				String category = data.getStringExtra("category");
				bbsView.filter(keywords, category);
				break;
			case REQUEST_CODE_FILTER_GOODS:
				String gKeywords = data.getStringExtra("keywords");
				String city = data.getStringExtra("city");
				String gCategory = data.getStringExtra("category");
				// Both flags default to true when the extras are absent; they and the filter terms
				// are set before filter runs.
				boolean isDemand = data.getBooleanExtra("is_need", true);
				boolean isSupply = data.getBooleanExtra("is_supply", true);
				mallView.setDemand(isDemand, isSupply);
				mallView.setFilter(gKeywords, city, gCategory);
				mallView.filter();
				break;
			default:
				break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		// lastBackTime starts at 0, so the first press always toasts; two presses 1500 ms apart
		// exit, while 2500 ms apart only restart the window and toast again.
		long currentTime = System.currentTimeMillis();
		if (currentTime - lastBackTime < 2000) {
			super.onBackPressed();
		} else {
			lastBackTime = currentTime;
			Toast.makeText(this, "再次点击退出", Toast.LENGTH_SHORT).show();
		}
	}
}
