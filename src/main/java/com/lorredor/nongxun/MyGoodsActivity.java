/*
 * Fetches the signed-in user's own goods from the server and shows them in a list; tapping a row
 * opens the goods detail screen. init attaches the click handler and the adapter before getData
 * starts, so replies and clicks always find mAdapter set. getData posts the user's phone and token
 * and turns a successful JSON reply into Goods objects for the adapter; anything else ends in a
 * toast.
 */
package com.lorredor.nongxun;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.galhttprequest.GalHttpRequest;
import com.lorredor.model.Goods;
import com.lorredor.ui.GoodsAdapter;
import com.lorredor.util.TextUtil;
import com.lorredor.util.UserManager;
import com.lorredor.util.Config;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的商品
 */
public class MyGoodsActivity extends BaseActivity {
    private GoodsAdapter mAdapter;
	private static final String GOODS_LIST_URL = Config.SERVER_NAME + "goods/queryMyGoods";
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_goods);
		
		init();
	}
	
	@Override
	protected void init() {
		initBack();
		ListView goodsList = (ListView) findViewById(R.id.goods_list);
		
		goodsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// The tapped position indexes straight into the adapter, so the cast assumes the
				// adapter holds only Goods.
				Goods goods = (Goods)mAdapter.getItem(position);
				Intent intent = new Intent();
				intent.setClass(MyGoodsActivity.this, GoodsDetailActivity.class);
				// Only the id travels to the detail screen, under the "goods_id" key, not the
				// whole object.
				intent.putExtra("goods_id", goods.id);
				startActivity(intent);
			}
			
		});
		
		mAdapter = new GoodsAdapter(this);
		mAdapter.hideComment();
		mAdapter.hideAddress();
		goodsList.setAdapter(mAdapter);
		
		getData();
	}
	
	private void getData() {
		UserManager userManager = UserManager.getInstance(this);
		GalHttpRequest request = GalHttpRequest.requestWithURL(this, GOODS_LIST_URL);
		request.setPostValueForKey("phone", userManager.getUserData().phone);
		request.setPostValueForKey("token", userManager.getUserData().token);
		// Both callback paths below call dismissProgress, so the indicator closes on success,
		// server error, parse error and network failure alike.
		showProgress();
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack(){

			@Override
			public void textLoaded(String result) {
				dismissProgress();
				JSONObject dataJson;
				try {
					dataJson = new JSONObject(result);
					
					int retCode = dataJson.getInt("code");
					// Only code 0 means success; any other code carries a "msg" from the server
					// that is shown as a toast.
					if(retCode == 0) {
						JSONArray goodsArr = dataJson.getJSONArray("list");
						
						ArrayList<Goods> goodsItems = new ArrayList<Goods>();
						int size = goodsArr.length();
						for(int index = 0; index < size; index++) {
							JSONObject goods = (JSONObject) goodsArr.getJSONObject(index);
							Goods goodsItem = new Goods();
							// A missing key makes getString throw, which drops the whole list and
							// shows the parse error toast, so no partial list reaches the adapter.
							goodsItem.name = goods.getString("goodsname");
							goodsItem.id = goods.getString("id");
							goodsItem.demand = goods.getString("demand");
							goodsItem.supply = goods.getString("supply");
							String imageUrl = goods.getString("imgurl");
							if(!TextUtil.isEmpty(imageUrl)) {
								// Only the first of the semicolon separated URLs is kept, e.g.
								// "a.jpg;b.jpg" gives "a.jpg"; an empty value leaves imageUrl
								// unset.
								String[] imgs = imageUrl.split(";");
								if(imgs != null && imgs.length != 0) {
									goodsItem.imageUrl = imgs[0];
								}
							}
							
							// Only the exact string "1" marks the item as pinned; any other value,
							// such as "0", clears the flag.
							if (goods.getString("istop").equals("1")) {
								goodsItem.isUp = true;
							} else {
								goodsItem.isUp = false;
							}
							
							goodsItem.price = goods.getDouble("price");
							
							goodsItems.add(goodsItem);
						}
						mAdapter.addData(goodsItems);
						
						return;
					} else {
						String msg = dataJson.getString("msg");
						Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), R.string.parse_JSON_error, Toast.LENGTH_SHORT).show();
				}
				
			}

			@Override
			public void failed(String error) {
				dismissProgress();
				Toast.makeText(getApplicationContext(), "获取商品列表失败", Toast.LENGTH_SHORT).show();
			}
			
		});
	}
}
