/*
 * Shows one goods item, picked by the id in the launching Intent, as two switchable pages, details
 * and comments, held in a ViewFlipper. It also offers a pin-to-top action for users with a stored
 * token. init builds both tab objects with the goods id and adds their views in a fixed order that
 * onClick's child indexes depend on. The top button opens a confirmation dialog. Its positive
 * button posts phone, token and goods id to the set-top URL and reports the server's reply as a
 * toast.
 */
package com.lorredor.nongxun;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.galhttprequest.GalHttpRequest;
import com.galhttprequest.GalHttpRequest.GalHttpLoadTextCallBack;
import com.lorredor.ui.CommentTab;
import com.lorredor.ui.GoodsDetailTab;
import com.lorredor.util.TextUtil;
import com.lorredor.util.Config;

import org.json.JSONException;
import org.json.JSONObject;

public class GoodsDetailActivity extends BaseActivity implements
		OnClickListener {
	/**
	 * Intent extra key the launcher must set; if it is missing, getStringExtra gives null and both
	 * tabs receive that null id.
	 */
	public static final String GOODS_ID_KEY = "goods_id";

	private static final int ID_DETAIL = 0;
	private static final int ID_COMMENT = 1;
	private TextView detailBtn;
	private TextView commentBtn;
	private GoodsDetailTab detailTab;
	private CommentTab commentTab;
	private ViewFlipper content;
	private String goodsId = "";
	private TextView setTopBtn;
	/**
	 * All endpoints are built by appending a path to Config.SERVER_NAME.
	 */
	private static final String GOODS_DETAIL_URL = Config.SERVER_NAME + "goods/queryGoodsInfo";
	private static final String SET_TOP_URL = Config.SERVER_NAME + "goods/goodsTop";
	private static final String LIKE_URL = Config.SERVER_NAME + "praise/goodsPraise";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goods_detail);
		goodsId = getIntent().getStringExtra(GOODS_ID_KEY);
		init();
	}

	@Override
	protected void onDestroy() {
		// Passes destruction on to the detail tab before the activity's own teardown.
		detailTab.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void init() {
		initBack();
		setTopBtn = (TextView) findViewById(R.id.set_top_btn);
		setTopBtn.setOnClickListener(this);
		// Hides the top action when the stored token is empty, since setTop sends that token with
		// the request.
		if (TextUtil.isEmpty(mUserManager.getUserData().token)) {
			setTopBtn.setVisibility(View.GONE);
		}
		content = (ViewFlipper) findViewById(R.id.content);
		detailBtn = (TextView) findViewById(R.id.goods_detail_btn);
		commentBtn = (TextView) findViewById(R.id.comment_btn);
		detailTab = new GoodsDetailTab(this, goodsId);
		commentTab = new CommentTab(this, goodsId);

		// The order matters: details becomes child 0 and comments child 1, matching
		// setDisplayedChild(0) and (1) in onClick.
		content.addView(detailTab.getView());
		content.addView(commentTab.getView());
		detailBtn.setOnClickListener(this);
		commentBtn.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.set_top_btn:
			showWarningDialog();
			break;
		case R.id.goods_detail_btn:
			content.setDisplayedChild(0);
			// The two buttons swap backgrounds so that only the visible page's button shows
			// item_selected.
			detailBtn.setBackgroundResource(R.drawable.item_selected);
			commentBtn.setBackgroundResource(R.drawable.item_unselected);
			break;
		case R.id.comment_btn:
			content.setDisplayedChild(1);
			// initReply is called on every switch to the comments page, not just the first.
			commentTab.initReply();
			commentBtn.setBackgroundResource(R.drawable.item_selected);
			detailBtn.setBackgroundResource(R.drawable.item_unselected);
			break;
		default:
			break;
		}
	}

	private void showWarningDialog() {
		Builder builder = new AlertDialog.Builder(GoodsDetailActivity.this);
		builder.setMessage("您确定要置顶此商品吗？");
		builder.setPositiveButton("确定",
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						setTop();
					}
				});
		builder.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});

		builder.show();
	}

	private void setTop() {
		GalHttpRequest request = GalHttpRequest.requestWithURL(
				GoodsDetailActivity.this, SET_TOP_URL);
		request.setPostValueForKey("phone", mUserManager.getUserData().phone);
		request.setPostValueForKey("token", mUserManager.getUserData().token);
		request.setPostValueForKey("goodsId", goodsId);
		// The progress indicator is dismissed in both textLoaded and failed, so it closes whether
		// or not the request succeeds.
		showProgress();
		request.startAsynRequestString(new GalHttpLoadTextCallBack() {

			@Override
			public void textLoaded(String result) {
				dismissProgress();
				try {
					// Expects a JSON object with an integer code, where 0 means success. For
					// example, {"code":1,"msg":"x"} shows x as a toast, and a reply that cannot be
					// parsed shows the generic parse-error toast.
					JSONObject dataJson = new JSONObject(result);
					int retCode = dataJson.getInt("code");
					if (retCode != 0) {
						String msg = dataJson.getString("msg");
						Toast.makeText(getApplicationContext(), msg,
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getApplicationContext(), "置顶成功",
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), R.string.parse_JSON_error, Toast.LENGTH_SHORT).show();
				}

			}

			@Override
			public void failed(String arg0) {
				dismissProgress();
				Toast.makeText(getApplicationContext(), "置顶失败", Toast.LENGTH_SHORT)
						.show();
			}
		});
	}

}
