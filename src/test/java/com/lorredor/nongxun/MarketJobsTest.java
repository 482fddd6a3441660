/*
 * Exercises the market screens. Goods are seeded through the back end by addGoods, then the
 * filter, post, detail and my-goods screens are checked against what the back end stores. Rows are
 * counted with ForumJobsTest.rows. Position 0 of the main goods list is a header, so item 1 is the
 * first goods.
 */
package com.lorredor.nongxun;

import static com.lorredor.nongxun.ForumJobsTest.rows;
import static com.lorredor.nongxun.TestSupport.call;
import static com.lorredor.nongxun.TestSupport.click;
import static com.lorredor.nongxun.TestSupport.type;
import static com.lorredor.nongxun.TestSupport.waitFor;
import static com.lorredor.nongxun.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lorredor.model.Goods;
import com.lorredor.util.Config;
import com.lorredor.util.FileManager;
import com.lorredor.util.UserManager;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MarketJobsTest {

	/**
	 * Every goods gets the same type, contact, price and zero coordinates; only the name, address,
	 * flags and pictures vary. The id is read back by a name search with supply and demand both
	 * set to 1, so the first hit of that search is taken.
	 */
	static String addGoods(UserManager manager, String name, String address, String supply, String demand, String pictures) throws Exception {
		call("goods/addGoods", "phone", manager.getUserData().phone, "token", manager.getUserData().token, "goodsName", name,
				"goodsImg", pictures, "type", "种子", "contact", "老李", "contactPhone", "13900000000", "address", address, "price", "12.5",
				"goodsDetail", name + "的介绍", "longitude", "0", "latitude", "0", "supply", supply, "demand", demand);
		return call("goods/queryGoodsAll", "pageNumber", "1", "city", "", "goodsParam", name, "type", "", "supply", "1", "demand", "1")
				.getJSONArray("list").getJSONObject(0).getString("id");
	}

	@Test
	public void goodsAreFilteredByCityAndSupplyOrDemand() throws Exception {
		UserManager manager = TestSupport.loggedIn("13800000301", "abc123");
		// Goods A is supply in the target city, B is in another province, and C is demand-only in
		// A's city. Only A should pass the filter.
		addGoods(manager, "城市货甲", "河南省郑州市金水区", "1", "0", "");
		addGoods(manager, "城市货乙", "山东省济南市历下区", "1", "0", "");
		addGoods(manager, "城市货丙", "河南省郑州市中原区", "0", "1", "");
		MainActivity main = TestSupport.open(MainActivity.class, new Intent());
		click(main, R.id.goods_btn);
		((ViewFlipper) main.findViewById(R.id.content)).getCurrentView().findViewById(R.id.filter_btn).performClick();
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		FilterGoodsActivity filter = TestSupport.open(FilterGoodsActivity.class, request.intent);
		type(filter, R.id.keyword_edt, "城市货");
		click(filter, R.id.province_txt);
		// The province and city picked here must be those of goods A and C for the single result
		// below to hold.
		TestSupport.pickFromDialog(15);
		click(filter, R.id.city_txt);
		TestSupport.pickFromDialog(0);
		((CheckBox) filter.findViewById(R.id.demand_check)).setChecked(false);
		click(filter, R.id.confirm_btn);
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
		ListView list = main.findViewById(R.id.goods_list);
		// The count is checked only once A heads the list, so a list still showing unfiltered rows
		// cannot pass early.
		waitFor(() -> rows(list) > 0 && ((Goods) list.getAdapter().getItem(1)).name.equals("城市货甲"));
		waitFor(() -> rows(list) == 1);
		assertEquals("城市货甲", ((Goods) list.getAdapter().getItem(1)).name);
	}

	@Test
	public void postedGoodsCarryTheirPictureAndFlags() throws Exception {
		TestSupport.loggedIn("13800000302", "abc123");
		PostGoodsActivity post = TestSupport.open(PostGoodsActivity.class, new Intent());
		type(post, R.id.name_edt, "新麦种");
		type(post, R.id.content_edt, "颗粒饱满");
		type(post, R.id.price_edt, "3.5");
		type(post, R.id.contact_edt, "老张");
		type(post, R.id.phone_edt, "13900000001");
		type(post, R.id.address_edt, "河南省洛阳市西工区");
		click(post, R.id.category_txt);
		TestSupport.pickFromDialog(0);
		((CheckBox) post.findViewById(R.id.supply_check)).setChecked(true);
		((CheckBox) post.findViewById(R.id.demand_check)).setChecked(false);
		File picture = TestSupport.addPicture(post, "seed.png", 30);
		click(post, R.id.post_btn);
		waitFor(post::isFinishing);
		// The query's city must match the city in the typed address, and its type must match
		// category index 0.
		JSONObject goods = call("goods/queryGoodsAll", "pageNumber", "1", "city", "洛阳市", "goodsParam", "新麦种", "type", "种子", "supply", "1", "demand", "0")
				.getJSONArray("list").getJSONObject(0);
		assertEquals("1", goods.getString("supply"));
		assertEquals("0", goods.getString("demand"));
		assertEquals(3.5, goods.getDouble("price"), 0);
		// The image URL lies under the image server and serves as many bytes as the local picture.
		assertEquals(picture.length(), new java.net.URL(goods.getString("imgurl")).openConnection().getContentLengthLong());
		assertEquals(Config.IMAGE_SERVER, goods.getString("imgurl").substring(0, Config.IMAGE_SERVER.length()));
	}

	@Test
	public void goodsDetailTakesALikeACommentAndSetOnTop() throws Exception {
		UserManager manager = TestSupport.loggedIn("13800000303", "abc123");
		String id = addGoods(manager, "详情货", "北京市海淀区", "1", "1", "");
		GoodsDetailActivity detail = TestSupport.open(GoodsDetailActivity.class, new Intent().putExtra("goods_id", id));
		waitFor(() -> "详情货".equals(((TextView) detail.findViewById(R.id.name_txt)).getText().toString()));
		click(detail, R.id.like_img);
		waitFor(() -> "1".equals(((TextView) detail.findViewById(R.id.like_num_txt)).getText().toString()));
		// On goods the liked state shows ic_love, not the forum's ic_liked.
		assertEquals(R.drawable.ic_love, shadowOf(((ImageView) detail.findViewById(R.id.like_img)).getDrawable()).getCreatedFromResId());
		click(detail, R.id.comment_btn);
		type(detail, R.id.comment_edt, "价格实惠");
		click(detail, R.id.send_btn);
		waitForToast("评价成功");
		click(detail, R.id.set_top_btn);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast("置顶成功");
		// A reopened screen must show the stored like and one comment row.
		GoodsDetailActivity again = TestSupport.open(GoodsDetailActivity.class, new Intent().putExtra("goods_id", id));
		waitFor(() -> "1".equals(((TextView) again.findViewById(R.id.like_num_txt)).getText().toString()));
		click(again, R.id.comment_btn);
		ListView comments = again.findViewById(R.id.comment_list);
		waitFor(() -> rows(comments) == 1);
		assertEquals(View.VISIBLE, comments.getVisibility());
		// Once set on top, the goods comes first in an unfiltered query.
		assertEquals(id, call("goods/queryGoodsAll", "pageNumber", "1", "city", "", "goodsParam", "", "type", "", "supply", "1", "demand", "1")
				.getJSONArray("list").getJSONObject(0).getString("id"));
	}

	@Test
	public void goodsPicturesStopSlidingWhenTheDetailCloses() throws Exception {
		UserManager manager = TestSupport.loggedIn("13800000305", "abc123");
		// Two pictures give the slides something to move between.
		String id = addGoods(manager, "两张图的货", "北京市海淀区", "1", "0", "wheat1.png;wheat2.png");
		TestSupport.assertSlidesStopWhenClosed(GoodsDetailActivity.class, new Intent().putExtra("goods_id", id));
	}

	@Test
	public void myGoodsListOnlyMineWithTheirFlags() throws Exception {
		UserManager manager = TestSupport.loggedIn("13800000304", "abc123");
		addGoods(manager, "带图的货", "广东省广州市", "1", "0", "wheat2.png");
		addGoods(manager, "我的货", "广东省广州市", "0", "1", "");
		MyGoodsActivity mine = TestSupport.open(MyGoodsActivity.class, new Intent());
		ListView list = mine.findViewById(R.id.goods_list);
		// This list has no header and lists newest first, so row 0 is the demand-only goods
		// without a picture.
		waitFor(() -> list.getAdapter().getCount() == 2);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.demand_txt).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.supply_txt).getVisibility());
		ImageView picture = row.findViewById(R.id.picture_img);
		// Whatever drawable the view held before must be replaced by the no-picture drawable when
		// the row is bound again.
		picture.setBackgroundResource(R.drawable.ic_nongzi);
		list.getAdapter().getView(0, row, list);
		assertEquals(R.drawable.drawable_no_picture, shadowOf(picture.getBackground()).getCreatedFromResId());
		// The pictured goods, shown by the list itself, fills this cache file.
		File cached = new File(FileManager.getSDCardPath() + "/com.lorredor.nongxun/cache/images/wheat2.png");
		waitFor(cached::exists);
		// Deleting the file forces a new download the next time position 1 is bound.
		cached.delete();
		// The same row view is bound to the pictured goods and straight away back to position 0,
		// as a scrolling list reuses rows.
		list.getAdapter().getView(1, row, list);
		list.getAdapter().getView(0, row, list);
		waitFor(cached::exists);
		long later = System.currentTimeMillis() + 500;
		// Half a second after the download lands, the reused row must still show the no-picture
		// drawable. The late image for position 1 must not land on a row now showing position 0.
		waitFor(() -> System.currentTimeMillis() > later);
		assertEquals(R.drawable.drawable_no_picture, shadowOf(picture.getBackground()).getCreatedFromResId());
	}
}
