/*
 * Loads one product's detail from the server by the id in the launching intent, then shows its
 * name, its description, a self-advancing image pager and two grids of reference entries. init
 * wires the views and adapters, sets up the pager, then calls getDetail. Its callback fills the
 * text, passes image URLs to setImages, and splits the references into pest and general grids.
 * setImages creates the Timer and schedules the first one-shot task; each task slides the pager,
 * and the page change that follows schedules the next task, so the chain runs only once images
 * exist.
 */
package com.lorredor.nongxun;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.galhttprequest.GalHttpRequest;
import com.lorredor.model.Advertisement;
import com.lorredor.model.Information;
import com.lorredor.model.Reference;
import com.lorredor.ui.AdsAdapter;
import com.lorredor.ui.ReferenceAdapter;
import com.lorredor.util.TextUtil;
import com.lorredor.view.DotView;
import com.lorredor.view.MyViewPager;
import com.lorredor.util.Config;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class InformationDetailActivity extends BaseActivity implements View.OnClickListener {
	public static final String KEY_INFORMATION_ID = "key_id";
	private static final String DETAIL_URL = Config.SERVER_NAME + "information/queryProductsInfo";
	private String id = "";
	private Information information = new Information();

	private LinearLayout referencePanel;
	private TextView nameTxt;
	private TextView descriptionTxt;
	private TextView minBtn;
	private TextView middleBtn;
	private TextView maxBtn;
	private GridView referenceList;
	private GridView pestList;
	private ScrollView infoPanel;

	private ReferenceAdapter mAdapter;
	private ReferenceAdapter pestAdapter;
	// 广告栏
	private MyViewPager adsContent;
	private AdsAdapter adsAdapter;
	private DotView adsDot;
	/**
	 * Created only in setImages, so it stays null when the response has no images; onDestroy
	 * checks for that.
	 */
	private Timer adsTimer;
	/**
	 * The most recently scheduled one-shot task; a user swipe cancels it before a new one is
	 * scheduled.
	 */
	private AdsTimerTask mTimerTask;
	private int currentAdsId = 0;
	private int adsNum = 0;
	/**
	 * Set by the timer just before it moves the pager, so onPageSelected can tell an automatic
	 * slide from a user swipe.
	 */
	private boolean isAutoShow = false;
	/**
	 * Every URL passed to setImages; a tap on any page sends this whole list to the picture
	 * viewer, not the tapped position.
	 */
	private ArrayList<String> images = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_information_detail);
		id = getIntent().getStringExtra(KEY_INFORMATION_ID);
		init();
	}

	@Override
	protected void init() {
		initBack();
		LinearLayout referenceBtn = (LinearLayout) findViewById(R.id.reference_btn);
		LinearLayout pestBtn = (LinearLayout) findViewById(R.id.pest_reference_btn);
		referenceBtn.setOnClickListener(this);
		pestBtn.setOnClickListener(this);
		referencePanel = (LinearLayout) findViewById(R.id.reference_panel);
		nameTxt = (TextView) findViewById(R.id.name_txt);
		descriptionTxt = (TextView) findViewById(R.id.desription_txt);
		minBtn = (TextView) findViewById(R.id.min_btn);
		middleBtn = (TextView) findViewById(R.id.middle_btn);
		maxBtn = (TextView) findViewById(R.id.max_btn);
		minBtn.setOnClickListener(this);
		maxBtn.setOnClickListener(this);
		middleBtn.setOnClickListener(this);
		referenceList = (GridView) findViewById(R.id.reference_list);
		pestList = (GridView) findViewById(R.id.pest_list);
		infoPanel = (ScrollView) findViewById(R.id.info_panel);

		mAdapter = new ReferenceAdapter(this);
		pestAdapter = new ReferenceAdapter(this);

		referenceList.setAdapter(mAdapter);
		pestList.setAdapter(pestAdapter);
		// Both grids open ReferenceDetailActivity with only the tapped entry's name under the
		// reference extra.
		referenceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Reference reference = (Reference) mAdapter.getItem(position);
				Intent intent = new Intent();
				intent.putExtra("reference", reference.name);
				intent.setClass(InformationDetailActivity.this, ReferenceDetailActivity.class);
				startActivity(intent);
			}
		});
		pestList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Reference reference = (Reference) pestAdapter.getItem(position);
				Intent intent = new Intent();
				intent.putExtra("reference", reference.name);
				intent.setClass(InformationDetailActivity.this, ReferenceDetailActivity.class);
				startActivity(intent);
			}
		});
		// initAds must come before getDetail, because the response handler's setImages uses
		// adsAdapter and adsDot.
		initAds();
		getDetail();
	}

	private void initAds() {
		adsContent = (MyViewPager) findViewById(R.id.img_content);
		adsAdapter = new AdsAdapter(this);
		adsContent.setAdapter(adsAdapter);
		adsAdapter.setData(null);
		adsContent.setOnChildClickListener(new MyViewPager.OnChildClickListener() {

			@Override
			public void onChildClick(int position) {
				Intent intent = new Intent();
				intent.setClass(InformationDetailActivity.this, ViewPictureActivity.class);
				intent.putExtra("images", images);
				startActivity(intent);
			}
		});
		adsDot = (DotView) findViewById(R.id.img_dot);
		adsContent.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				adsDot.setCurrentId(position);
				currentAdsId = position;
				// An automatic slide only clears the flag; a user swipe cancels the pending task,
				// so the next automatic slide waits a full two seconds after the swipe.
				if (isAutoShow) {
					isAutoShow = false;
				} else {
					try {
						mTimerTask.cancel();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				autoShowAds();
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		adsContent.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A drag asks the parent chain not to intercept, so a horizontal swipe stays with
				// the pager; up or cancel gives interception back. Returning false lets the pager
				// still handle every event.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					break;
				case MotionEvent.ACTION_MOVE:
					v.getParent().requestDisallowInterceptTouchEvent(true);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					v.getParent().requestDisallowInterceptTouchEvent(false);
					break;
				}
				return false;
			}
		});
	}

	/**
	 * Schedules one task 2000 ms ahead; adsTimer must already exist, which setImages ensures
	 * before its first call here.
	 */
	private void autoShowAds() {
		mTimerTask = new AdsTimerTask();
		adsTimer.schedule(mTimerTask, 2000);
	}

	private void getDetail() {
		// Asynchronous POST; the progress shown here is dismissed in both textLoaded and failed.
		GalHttpRequest request = GalHttpRequest.requestWithURL(this, DETAIL_URL);
		request.setPostValueForKey("productID", id);
		showProgress();
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {

			@Override
			public void textLoaded(String result) {
				dismissProgress();
				try {
					// A body that is not JSON or lacks a key throws JSONException, which is only
					// printed, so the screen keeps whatever was set before the failing key.
					JSONObject dataJson = new JSONObject(result);
					int retCode = dataJson.getInt("code");
					if (retCode == 0) {
						// productImgs is a semicolon-separated URL list, so two URLs joined by a
						// semicolon become two pages; an empty value skips setImages and so never
						// starts the timer.
						String infomationImgs = dataJson.getString("productImgs");
						if (!TextUtil.isEmpty(infomationImgs)) {
							String[] images = infomationImgs.split(";");
							if (images != null) {
								setImages(images);
							}
						}
						information.name = dataJson.getString("productName");
						information.detail = dataJson.getString("productDetail");
						nameTxt.setText(information.name);
						descriptionTxt.setText(information.detail);

						// reference holds semicolon-separated entries of the form name or
						// name:thumb; entries containing the pest keyword fill the pest grid, all
						// others the general grid.
						String reference = dataJson.getString("reference");
						String[] data = reference.split(";");
						ArrayList<Reference> pestReferences = new ArrayList<Reference>();
						ArrayList<Reference> references = new ArrayList<Reference>();
						for (String name : data) {
							if (name.contains("虫害")) {
								Reference ref = new Reference();
								// The limit of 2 splits only at the first colon, so the thumbnail
								// keeps any colons of its own: "n:a:b" gives name "n" and thumbImg
								// "a:b", and "n" alone gives a name with no thumbnail.
								String[] pattern = name.split(":", 2);
								if (pattern.length == 1) {
									ref.name = pattern[0];
									pestReferences.add(ref);
								} else if (pattern.length == 2) {
									ref.name = pattern[0];
									ref.thumbImg = pattern[1];
									pestReferences.add(ref);
								} else if (pattern.length == 4) {
									ref.name = pattern[0];
									ref.thumbImg = pattern[1] + ":" + pattern[2] + ":" + pattern[3];
									pestReferences.add(ref);
								}
							} else {
								Reference ref = new Reference();
								String[] pattern = name.split(":", 2);
								if (pattern.length == 1) {
									ref.name = pattern[0];
									references.add(ref);
								} else if (pattern.length == 2) {
									ref.name = pattern[0];
									ref.thumbImg = pattern[1];
									references.add(ref);
								} else if (pattern.length == 4) {
									ref.name = pattern[0];
									ref.thumbImg = pattern[1] + ":" + pattern[2] + ":" + pattern[3];
									references.add(ref);
								}
							}
						}
						mAdapter.setData(references);
						pestAdapter.setData(pestReferences);
					} else {
						// Any nonzero code shows the server's msg text as a short toast and leaves
						// the screen unfilled.
						String msg = dataJson.getString("msg");
						Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void failed(String error) {
				dismissProgress();
			}
		});
	}

	/**
	 * Sizes the dots, hides them for a single image, resets to page 0 and starts the timer chain.
	 * With one image the timer computes (0 + 1) % 1 = 0 and keeps selecting that same page.
	 */
	private void setImages(String[] images) {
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
		if (adsNum == 1) {
			adsDot.setVisibility(View.GONE);
		}
		currentAdsId = 0;
		// A new Timer on each call; this is the first point at which adsTimer is non-null.
		adsTimer = new Timer();
		autoShowAds();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.min_btn:
			clear();
			descriptionTxt.setTextSize(15);
			minBtn.setBackgroundResource(R.drawable.text_choosed);
			break;
		case R.id.middle_btn:
			clear();
			descriptionTxt.setTextSize(20);
			middleBtn.setBackgroundResource(R.drawable.text_choosed);
			break;
		case R.id.max_btn:
			clear();
			descriptionTxt.setTextSize(25);
			maxBtn.setBackgroundResource(R.drawable.text_choosed);
			break;
		case R.id.reference_btn:
			referenceList.setVisibility(View.VISIBLE);
			pestList.setVisibility(View.GONE);
			infoPanel.setVisibility(View.GONE);
			referencePanel.setVisibility(View.GONE);
			break;
		case R.id.pest_reference_btn:
			referenceList.setVisibility(View.GONE);
			pestList.setVisibility(View.VISIBLE);
			infoPanel.setVisibility(View.GONE);
			referencePanel.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// adsNum 0 turns a slide already posted by the timer into nothing
		adsNum = 0;
		if (adsTimer != null) {
			adsTimer.cancel();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open grid and restores both detail panels; only when no grid is
		// shown does it leave the screen.
		if (referenceList.getVisibility() == View.VISIBLE || pestList.getVisibility() == View.VISIBLE) {
			referenceList.setVisibility(View.GONE);
			infoPanel.setVisibility(View.VISIBLE);
			pestList.setVisibility(View.GONE);
			referencePanel.setVisibility(View.VISIBLE);
		} else {
			super.onBackPressed();
		}
	}

	private void clear() {
		minBtn.setBackgroundResource(R.drawable.text_unchoosed);
		middleBtn.setBackgroundResource(R.drawable.text_unchoosed);
		maxBtn.setBackgroundResource(R.drawable.text_unchoosed);
	}

	/**
	 * Runs on the Timer's own thread, so the slide is posted to the UI thread. Example: with 3
	 * images and currentAdsId 2, index is 3 % 3 = 0, wrapping to the first page.
	 */
	private class AdsTimerTask extends TimerTask {

		@Override
		public void run() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Set before setCurrentItem so the page-change listener treats the slide as
					// automatic.
					isAutoShow = true;
					if (adsNum != 0) {
						int index = currentAdsId + 1;
						index = index % adsNum;
						adsContent.setCurrentItem(index);
					}
				}
			});
		}
	}

}
