package com.lorredor.nongxun;

import static com.lorredor.nongxun.TestSupport.call;
import static com.lorredor.nongxun.TestSupport.click;
import static com.lorredor.nongxun.TestSupport.type;
import static com.lorredor.nongxun.TestSupport.waitFor;
import static com.lorredor.nongxun.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorredor.model.Huodong;
import com.lorredor.model.UserData;
import com.lorredor.util.Constant;
import com.lorredor.util.UserManager;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

	static Intent nextStarted(android.app.Activity activity) {
		Intent next = shadowOf(activity).getNextStartedActivity();
		return next == null ? shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() : next;
	}

	static String roomsShown(MainActivity main) {
		click(main, R.id.province_txt);
		ListView rooms = ShadowDialog.getLatestDialog().findViewById(R.id.item_list);
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < rooms.getAdapter().getCount(); i++) {
			View row = rooms.getAdapter().getView(i, null, rooms);
			shown.append(((TextView) row.findViewById(R.id.item_txt)).getText()).append(((TextView) row.findViewById(R.id.num_txt)).getText()).append(' ');
		}
		ShadowDialog.getLatestDialog().dismiss();
		return shown.toString();
	}

	@Test
	public void guestJoinsThePublicRoomAndItsMessageShowsAndCounts() throws Exception {
		UserManager.getInstance(RuntimeEnvironment.getApplication()).setUserData(new UserData());
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "guest-device-1");
		MainActivity main = TestSupport.open(MainActivity.class, new Intent());
		click(main, R.id.chat_room_btn);
		waitFor(() -> roomsShown(main).contains("公共聊天室"));
		click(main, R.id.join_nation_btn);
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent join = nextStarted(main);
		assertEquals(3, join.getIntExtra("chatType", 0));
		assertEquals("公共聊天室", join.getStringExtra(Constant.CHAT_NAME_KEY));
		ChatActivity chat = TestSupport.open(ChatActivity.class, join);
		assertEquals("公共聊天室", ((TextView) chat.findViewById(R.id.name_txt)).getText().toString());
		click(chat, R.id.btn_send);
		waitForToast("请输入消息内容");
		type(chat, R.id.et_sendmessage, "大家好");
		click(chat, R.id.btn_send);
		ListView messages = chat.findViewById(R.id.list);
		assertEquals(1, messages.getAdapter().getCount());
		View row = messages.getAdapter().getView(0, null, messages);
		assertEquals("大家好", ((TextView) row.findViewById(R.id.tv_chatcontent)).getText().toString());
		MainActivity later = TestSupport.open(MainActivity.class, new Intent());
		waitFor(() -> roomsShown(later).contains("公共聊天室1人"));
	}

	@Test
	public void roomActivitiesLoadMoreUntilTheLastPage() throws Exception {
		UserManager manager = TestSupport.loggedIn("13800000404", "abc123");
		for (int i = 1; i <= 11; i++) {
			call("chatTopic/addChatTopic", "phone", "13800000404", "token", manager.getUserData().token, "chatName", "山西省聊天室", "content", "活动" + i);
		}
		ChatRoomAcActivity room = TestSupport.open(ChatRoomAcActivity.class, new Intent().putExtra("chat_name", "山西省聊天室"));
		ListView list = room.findViewById(R.id.hd_list);
		waitFor(() -> ForumJobsTest.rows(list) == 10);
		for (int i = 0; i < 10 && ForumJobsTest.rows(list) < 11; i++) {
			TestSupport.drag(list, 300, 20);
			waitFor(() -> true);
		}
		assertEquals("活动1", ((Huodong) list.getAdapter().getItem(11)).content);
		TestSupport.drag(list, 300, 20);
		assertEquals(View.GONE, ((View) list.findViewById(R.id.pb_listview_footer_progress).getParent()).getVisibility());
	}

	@Test
	public void joiningTheLocatedProvinceBeforeALocationAsksForARoom() throws Exception {
		TestSupport.loggedIn("13800000403", "abc123");
		MainActivity main = TestSupport.open(MainActivity.class, new Intent());
		click(main, R.id.chat_room_btn);
		waitFor(() -> roomsShown(main).contains("公共聊天室"));
		click(main, R.id.join_btn);
		waitForToast("请选择聊天室");
		assertEquals(null, shadowOf(main).peekNextStartedActivity());
	}

	/** The platform's geocoder, which knows where the test's location lies. */
	@Implements(Geocoder.class)
	public static class HenanGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.CHINA);
			address.setAdminArea(latitude == 34.75 && longitude == 113.62 ? "河南省" : "");
			return Collections.singletonList(address);
		}
	}

	@Test
	@Config(shadows = HenanGeocoder.class)
	public void locatedProvinceShowsAndItsRoomOpensAndPostedGoodsCarryThePlace() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(34.75);
		here.setLongitude(113.62);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		UserManager manager = TestSupport.loggedIn("13800000401", "abc123");
		MainActivity main = TestSupport.open(MainActivity.class, new Intent());
		TextView province = main.findViewById(R.id.my_city_txt);
		waitFor(() -> "河南省".equals(province.getText().toString()));
		waitFor(() -> roomsShown(main).contains("河南省聊天室"));
		click(main, R.id.join_btn);
		Intent join = nextStarted(main);
		assertEquals("1003", join.getStringExtra("userId"));
		assertEquals("河南省聊天室", join.getStringExtra(Constant.CHAT_NAME_KEY));

		PostGoodsActivity post = TestSupport.open(PostGoodsActivity.class, new Intent());
		type(post, R.id.name_edt, "定位的货");
		type(post, R.id.content_edt, "本地新鲜");
		type(post, R.id.price_edt, "2");
		type(post, R.id.contact_edt, "老赵");
		type(post, R.id.phone_edt, "13900000002");
		type(post, R.id.address_edt, "郑州");
		click(post, R.id.post_btn);
		waitFor(post::isFinishing);
		JSONObject goods = call("goods/queryMyGoods", "phone", "13800000401", "token", manager.getUserData().token).getJSONArray("list").getJSONObject(0);
		assertEquals(34.75, goods.getDouble("latitude"), 1e-9);
		assertEquals(113.62, goods.getDouble("longitude"), 1e-9);
	}

	@Test
	public void roomActivityIsPostedOpenedAndReplied() throws Exception {
		TestSupport.loggedIn("13800000402", "abc123");
		ChatActivity chat = TestSupport.open(ChatActivity.class,
				new Intent().putExtra("chatType", 3).putExtra("userId", "1004").putExtra(Constant.CHAT_NAME_KEY, "山东省聊天室"));
		click(chat, R.id.huodong_btn);
		Intent activities = nextStarted(chat);
		ChatRoomAcActivity list = TestSupport.open(ChatRoomAcActivity.class, activities);
		assertEquals("山东省聊天室", ((TextView) list.findViewById(R.id.name_txt)).getText().toString());
		click(list, R.id.post_hd_btn);
		PostHDActivity post = TestSupport.open(PostHDActivity.class, nextStarted(list));
		type(post, R.id.content_edt, "周六一起赶集");
		click(post, R.id.post_btn);
		waitFor(post::isFinishing);
		ChatRoomAcActivity again = TestSupport.open(ChatRoomAcActivity.class, activities);
		ListView rows = again.findViewById(R.id.hd_list);
		waitFor(() -> ForumJobsTest.rows(rows) == 1);
		assertEquals("周六一起赶集", ((Huodong) rows.getAdapter().getItem(1)).content);
		shadowOf(rows).performItemClick(1);
		ChatHDDetailActivity detail = TestSupport.open(ChatHDDetailActivity.class, nextStarted(again));
		click(detail, R.id.add_btn);
		type(detail, R.id.content_edt, "我也去");
		click(detail, R.id.reply_btn);
		waitForToast("添加回复成功");
		ChatHDDetailActivity reopened = TestSupport.open(ChatHDDetailActivity.class, detail.getIntent());
		ListView replies = reopened.findViewById(R.id.reply_list);
		waitFor(() -> ForumJobsTest.rows(replies) == 2);
		TestSupport.drag(replies, 10, 330);
		assertEquals(View.VISIBLE, replies.findViewById(R.id.pb_listview_header_progress).getVisibility());
		waitFor(() -> replies.findViewById(R.id.pb_listview_header_progress).getVisibility() == View.GONE);
		View reply = replies.getAdapter().getView(2, null, replies);
		assertEquals("我也去", ((TextView) reply.findViewById(R.id.comment_txt)).getText().toString());
	}
}
