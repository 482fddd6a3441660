/*
 * Shows a paged, pull-to-refresh list of goods from the server, filtered by keyword, city,
 * category and supply/demand flags. The view is inflated lazily on the first getView, which also
 * wires the list and loads the first page. Paging state is pageId, the last page loaded (0 for
 * none), and pageNum, the page total the server reported. getData asks for pageId + 1 until the
 * two are equal. A response for page 1 replaces the adapter's rows, and later pages append. The
 * buttons open the filter screen for a result, and open the post screen, or login when the user
 * has no token.
 */
package com.lorredor.ui;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.galhttprequest.GalHttpRequest;
import com.lorredor.model.Goods;
import com.lorredor.nongxun.FilterGoodsActivity;
import com.lorredor.nongxun.GoodsDetailActivity;
import com.lorredor.nongxun.LoginActivity;
import com.lorredor.nongxun.MainActivity;
import com.lorredor.nongxun.PostGoodsActivity;
import com.lorredor.nongxun.R;
import com.lorredor.util.TextUtil;
import com.lorredor.util.UserManager;
import com.lorredor.view.OnRefreshListener;
import com.lorredor.view.RefreshListView;
import com.lorredor.util.Config;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MallView extends BaseUi implements View.OnClickListener {
	/**
	 * Every page request, refresh or filter posts to this one endpoint.
	 */
	private static final String GOODS_LIST_URL = Config.SERVER_NAME + "goods/queryGoodsAll";

	private RefreshListView goodsList;
	/**
	 * Starting at 0 against a pageNum of 1 makes the first getData call request page 1.
	 */
	private int pageId = 0;
	private int pageNum = 1;
	private GoodsAdapter mAdapter;
	private String keyword = "";
	private String city = "";
	private boolean isDemand = true;
	private boolean isSupply = true;
	private String category = "";

	public MallView(MainActivity activity) {
		super(activity);
	}

	@Override
	public View getView() {
		// Inflates and wires the view once; later calls return the same view.
		if (content == null) {
			content = LayoutInflater.from(mActivity).inflate(
					R.layout.view_mall, null);
			init();
		}
		return content;
	}

	@Override
	protected void init() {
		TextView postBtn = (TextView) content.findViewById(R.id.post_btn);
		TextView filterBtn = (TextView) content.findViewById(R.id.filter_btn);
		postBtn.setOnClickListener(this);
		filterBtn.setOnClickListener(this);
		goodsList = (RefreshListView) content.findViewById(R.id.goods_list);
		mAdapter = new GoodsAdapter(mActivity);
		goodsList.setAdapter(mAdapter);
		goodsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position 0 is the list header
				if (position >= 1) {
					Goods goods = (Goods) mAdapter.getItem(position - 1);
					Intent intent = new Intent();
					intent.setClass(mActivity, GoodsDetailActivity.class);
					intent.putExtra("goods_id", goods.id);
					mActivity.startActivity(intent);
				}
			}
		});
		goodsList.setOnRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Resetting to 0 and 1 makes the next request fetch page 1, and that response
				// clears the old rows.
				pageId = 0;
				pageNum = 1;
				getData();
			}

			@Override
			public void onLoadMoring() {
				// Asks for the next page; once the last page is in, this only closes the
				// indicator.
				getData();
			}
		});
		getData();
	}

	/**
	 * Only stores the flags; call filter to reload with them.
	 */
	public void setDemand(boolean isDemand, boolean isSupply) {
		this.isDemand = isDemand;
		this.isSupply = isSupply;
	}

	public void setFilter(String keyword, String city, String category) {
		this.keyword = keyword;
		this.city = city;
		this.category = category;
	}

	/**
	 * Restarts paging from page 1 with whatever filter values were last set.
	 */
	public void filter() {
		pageId = 0;
		pageNum = 1;
		getData();
	}

	private void getData() {
		// For example, after page 3 of 3 arrives, pageId and pageNum are both 3, so no request is
		// sent and the refresh indicator is just closed.
		if (pageId == pageNum) {
			goodsList.onRefreshFinish();
		} else {
			getData(pageId + 1);
		}
	}

	/**
	 * The parameter hides the field. It is the page to request, and the field changes only when
	 * the response arrives.
	 */
	private void getData(final int pageId) {
		UserManager userManager = UserManager.getInstance(mActivity);
		GalHttpRequest request = GalHttpRequest.requestWithURL(mActivity,
				GOODS_LIST_URL);
		request.setPostValueForKey("phone", userManager.getUserData().phone);
		request.setPostValueForKey("token",
				userManager.getUserData().token);
		request.setPostValueForKey("pageNumber", pageId + "");
		request.setPostValueForKey("city", city);
		request.setPostValueForKey("goodsParam", keyword);
		request.setPostValueForKey("type", category);
		// Each flag is sent as "1" when set and "0" otherwise.
		String supply = "1";
		String demand = "1";
		if (!isSupply) {
			supply = "0";
		}
		if (!isDemand) {
			demand = "0";
		}
		request.setPostValueForKey("supply", supply);
		request.setPostValueForKey("demand", demand);
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {

			@Override
			public void textLoaded(String result) {
				// The indicator is closed before parsing, so it ends even when parsing throws.
				goodsList.onRefreshFinish();
				try {
					JSONObject dataJson = new JSONObject(result);
					int retCode = dataJson.getInt("code");
					if (retCode == 0) {
						// Paging state is taken from the server's reply, not from the page that
						// was requested.
						MallView.this.pageId = dataJson.getInt("pageNumber");
						MallView.this.pageNum = dataJson.getInt("pageTotal");
						JSONArray goodsArr = dataJson.getJSONArray("list");
						ArrayList<Goods> goodsItems = new ArrayList<Goods>();
						int size = goodsArr.length();
						for (int index = 0; index < size; index++) {
							JSONObject goods = goodsArr.getJSONObject(index);
							Goods goodsItem = new Goods();
							goodsItem.name = goods.getString("goodsname");
							goodsItem.id = goods.getString("id");
							goodsItem.likeNum = goods.getInt("praisecount");
							goodsItem.replyNum = goods.getInt("discusscount");
							goodsItem.address = goods.getString("businessads");
							goodsItem.seller = goods
									.getString("businessperson");
							goodsItem.details = goods.getString("details");
							goodsItem.demand = goods.getString("demand");
							goodsItem.supply = goods.getString("supply");
							String imageUrl = goods.getString("imgurl");
							// Only the first ";"-separated image is kept for the list row.
							if (!TextUtil.isEmpty(imageUrl)) {
								String[] imgs = imageUrl.split(";");
								if (imgs != null && imgs.length != 0) {
									goodsItem.imageUrl = imgs[0];
								}
							}
							// Any istop value other than "1" counts as not on top.
							if (goods.getString("istop").equals("1")) {
								goodsItem.isUp = true;
							} else {
								goodsItem.isUp = false;
							}
							goodsItem.price = goods.getDouble("price");
							goodsItems.add(goodsItem);
						}
						// Page 1 replaces the rows, so a refresh or a new filter starts fresh
						// instead of appending.
						if (MallView.this.pageId == 1) {
							mAdapter.clear();
						}
						mAdapter.addData(goodsItems);
					} else {
						String msg = dataJson.getString("msg");
						Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT)
								.show();
					}
				} catch (JSONException e) {
					// A missing or mistyped field anywhere aborts the whole page, so no rows from
					// it are added.
					e.printStackTrace();
					Toast.makeText(mActivity, R.string.parse_JSON_error, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void failed(String error) {
				goodsList.onRefreshFinish();
				Toast.makeText(mActivity, "获取商品列表失败", Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.post_btn: {
			// A user with no token gets a toast and is sent to login instead of the post screen.
			if (TextUtil.isEmpty(mUserManager.getUserData().token)) {
				Toast.makeText(mActivity, "您当前身份为游客，请先登录", Toast.LENGTH_LONG)
						.show();
				intent.setClass(mActivity, LoginActivity.class);
				mActivity.startActivity(intent);
			} else {
				intent.setClass(mActivity, PostGoodsActivity.class);
				mActivity.startActivity(intent);
			}
			break;
		}
		case R.id.filter_btn: {
			intent.setClass(mActivity, FilterGoodsActivity.class);
			// Request code 17 comes back with the result of this launch to the activity.
			mActivity.startActivityForResult(intent, 17);
			break;
		}
		}
	}
}
