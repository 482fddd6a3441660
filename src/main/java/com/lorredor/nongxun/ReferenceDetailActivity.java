/*
 * Shows one reference entry, named by the string passed in under REFERENCE_KEY, by fetching its
 * description and image list from the server. The images fill a paging carousel that moves forward
 * on its own. Each Timer task fires once after two seconds, and each page change schedules the
 * next one, so the timer and the pager take turns. The isAutoShow flag tells a timer-driven page
 * change apart from a swipe, and a swipe cancels the pending task so the delay starts over. Three
 * buttons set the description's text size and mark which size is active.
 */
package com.lorredor.nongxun;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.galhttprequest.GalHttpRequest;
import com.lorredor.model.Advertisement;
import com.lorredor.ui.AdsAdapter;
import com.lorredor.util.TextUtil;
import com.lorredor.view.DotView;
import com.lorredor.view.MyViewPager;
import com.lorredor.util.Config;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 常用参考资料详情页面
 */
public class ReferenceDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * 常用参考资料的名字
     */
    public static final String REFERENCE_KEY = "reference";

    /**
     * 常用参考资料的名字
     */
    private String reference = "";

    /**
     * 详细信息的url
     */
    private static final String DETAIL_URL = Config.SERVER_NAME + "information/queryReferenceInfo";

    /**
     * 常用参考资料的名字
     */
    private TextView nameTxt;

    /**
     * 描述
     */
    private TextView descriptionTxt;

    /**
     * ViewPager内容
     */
    private MyViewPager adsContent;

    /**
     * viewpager的点
     */
    private DotView adsDot;

    /**
     * 广告的适配器
     */
    private AdsAdapter adsAdapter;

    /**
     * 定时器
     */
    private Timer adsTimer;

    /**
     * 当前显示的广告id
     */
    private int currentAdsId = 0;

    /**
     * 广告总数
     */
    private int adsNum = 0;

    /**
     * Holds the most recently scheduled one-shot task, so that a manual swipe can cancel it.
     */
    private AdsTimerTask mTimerTask;

    /**
     * The three size buttons act as a single choice: clear() resets all of them before the pressed
     * one is marked.
     */
    private TextView minBtn;
    private TextView middleBtn;

    private TextView maxBtn;

    /** {@inheritDoc}. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reference_detail);

        // The name is both shown as the title and sent as the lookup key in getDetail.
        reference = getIntent().getStringExtra(REFERENCE_KEY);

        init();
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

    /** {@inheritDoc}. */
    @Override
    protected void init() {
        initBack();

        nameTxt = (TextView) findViewById(R.id.name_txt);
        descriptionTxt = (TextView) findViewById(R.id.desription_txt);
        minBtn = (TextView) findViewById(R.id.min_btn);
        middleBtn = (TextView) findViewById(R.id.middle_btn);
        maxBtn = (TextView) findViewById(R.id.max_btn);
        minBtn.setOnClickListener(this);
        maxBtn.setOnClickListener(this);
        middleBtn.setOnClickListener(this);

        nameTxt.setText(reference);

        initAds();

        getDetail();
    }

    /**
     * 初始化广告
     */
    private void initAds() {
        // A tap on any page opens the full picture viewer with the whole images list, not just the
        // tapped picture.
        adsContent = (MyViewPager) findViewById(R.id.img_content);
        adsAdapter = new AdsAdapter(this);
        adsContent.setAdapter(adsAdapter);
        adsContent.setOnChildClickListener(new MyViewPager.OnChildClickListener() {

            @Override
            public void onChildClick(int position) {
                Intent intent = new Intent();
                intent.setClass(ReferenceDetailActivity.this, ViewPictureActivity.class);
                intent.putExtra("images", images);
                startActivity(intent);
            }
        });
        adsAdapter.setData(null);

        adsDot = (DotView) findViewById(R.id.img_dot);

        adsContent.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int index) {
                // The dots and currentAdsId are updated on every page change, so the next timer
                // step counts from the page actually shown.
                adsDot.setCurrentId(index);
                currentAdsId = index;

                // When the timer made this change, its task has already run, so only the flag is
                // cleared. When the user swiped, the pending task is cancelled so the new one
                // below starts a full two-second wait.
                if (isAutoShow) {
                    isAutoShow = false;
                } else {
                    try {
                        mTimerTask.cancel();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Each page change schedules the next step, which keeps the carousel moving; the
                // timer itself never repeats.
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
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        // While a finger moves, the parent is asked not to take over the gesture
                        // so the swipe stays with the pager. Up or cancel gives it back, and
                        // returning false lets the pager still handle the event.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    /**
     * 设置广告图片
     * 
     * @param images
     */
    private void setImages(String[] images) {
        ArrayList<Advertisement> datas = new ArrayList<Advertisement>();
        Advertisement ads;
        // Each address goes both into the adapter's data and into the images field that the
        // picture viewer receives. The field is appended to, not replaced.
        for (String image : images) {
            ads = new Advertisement();
            this.images.add(image);
            ads.adsImg = image;
            datas.add(ads);
        }
        adsAdapter.setData(datas);
        adsDot.setDotNum(datas.size());
        adsNum = datas.size();
        // With a single image, the dot row is hidden.
        if (adsNum == 1) {
            adsDot.setVisibility(View.GONE);
        }
        currentAdsId = 0;

        // The timer is created only once images exist, so before this point adsTimer is null.
        adsTimer = new Timer();
        autoShowAds();
    }

    /**
     * 开始广告定时器
     */
    private void autoShowAds() {
        mTimerTask = new AdsTimerTask();
        // The task runs once after two seconds and is not repeated; the next one comes from
        // onPageSelected.
        adsTimer.schedule(mTimerTask, 2000);
    }

    /**
     * 广告定时任务
     */
    private class AdsTimerTask extends TimerTask {

        @Override
        public void run() {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // The flag is set before the page is changed, so onPageSelected sees this
                    // change as automatic.
                    isAutoShow = true;
                    int index;
                    if (adsNum != 0) {
                        // The next page wraps around. With 3 images on index 2, (2+1)%3 gives 0.
                        index = (currentAdsId + 1);
                        index = index % adsNum;
                        adsContent.setCurrentItem(index);
                    }
                }
            });
        }
    }

    /**
     * Set only by the timer step and cleared by onPageSelected, so it is true only between an
     * automatic page change and its callback.
     */
    private boolean isAutoShow = false;

    /**
     * 图片地址列表
     */
    private ArrayList<String> images = new ArrayList<String>();

    /**
     * 获得参考资料的详情
     */
    private void getDetail() {
        GalHttpRequest request = GalHttpRequest.requestWithURL(this, DETAIL_URL);
        // The key is sent spelled exactly "refenceName", with the name passed in through the
        // Intent.
        request.setPostValueForKey("refenceName", reference);
        showProgress();
        request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {

            @Override
            public void textLoaded(String result) {
                dismissProgress();

                try {
                    JSONObject dataJson = new JSONObject(result);
                    int retCode = dataJson.getInt("code");
                    if (retCode != 0) {
                        String msg = dataJson.getString("msg");
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        String infomationImgs = dataJson.getString("referenceImgs");
                        if (!TextUtil.isEmpty(infomationImgs)) {
                            // The server's image field is split on ';' into one address per
                            // carousel page.
                            String[] images = infomationImgs.split(";");
                            if (images != null) {
                                setImages(images);
                            }
                        }

                        // The description is filled in even when there are no images, but it is
                        // skipped if a JSON error is thrown earlier in this block.
                        descriptionTxt.setText(dataJson.getString("referenceDetail"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), R.string.parse_JSON_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void failed(String error) {
                // A transport failure only hides the progress indicator, leaving the name and an
                // empty carousel on screen.
                dismissProgress();
            }
        });
    }

    /** {@inheritDoc}. */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.min_btn:
                clear();
                // setTextSize with a float alone uses sp units, so the three buttons give 15, 20
                // and 25 sp.
                descriptionTxt.setTextSize(15F);
                minBtn.setBackgroundResource(R.drawable.text_choosed);
                break;
            case R.id.middle_btn:
                clear();
                descriptionTxt.setTextSize(20F);
                middleBtn.setBackgroundResource(R.drawable.text_choosed);
                break;
            case R.id.max_btn:
                clear();
                descriptionTxt.setTextSize(25F);
                maxBtn.setBackgroundResource(R.drawable.text_choosed);
                break;
            default:
                break;
        }
    }

    /**
     * Resets all three buttons to the unchosen background so that only the button marked after it
     * shows as chosen.
     */
    private void clear() {
        minBtn.setBackgroundResource(R.drawable.text_unchoosed);
        middleBtn.setBackgroundResource(R.drawable.text_unchoosed);
        maxBtn.setBackgroundResource(R.drawable.text_unchoosed);
    }

}
