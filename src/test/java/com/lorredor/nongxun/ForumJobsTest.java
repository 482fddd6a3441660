/*
 * Drives the forum screens against the back end: topics are seeded through TestSupport.call, then
 * the list, filter, post and detail screens are checked against what was stored. The static
 * helpers are shared. login gives the phone and token pair, addTopic posts a topic and reads its
 * id back by a title search, and rows counts data rows only. MarketJobsTest imports rows as well.
 * Each test logs in with a phone number of its own.
 */
package com.lorredor.nongxun;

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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorredor.model.Topic;
import com.lorredor.util.Config;
import com.lorredor.util.UserManager;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ForumJobsTest {

	/**
	 * The phone and token come back as alternating key and value strings, the same form the call
	 * parameters take.
	 */
	static String[] login(UserManager manager) {
		return new String[] { "phone", manager.getUserData().phone, "token", manager.getUserData().token };
	}

	/**
	 * The content is the title plus a fixed suffix. The id comes from the first hit of a title
	 * search over all categories, so a title shared with an earlier topic can return that topic's
	 * id.
	 */
	static String addTopic(UserManager manager, String title, String category, String pictures) throws Exception {
		String phone = manager.getUserData().phone, token = manager.getUserData().token;
		call("topic/addTopic", "phone", phone, "token", token, "title", title, "content", title + "的内容", "category", category, "pictures", pictures);
		return call("topic/queryTopicList", "topicParam", title, "category", "", "pageNumber", "1").getJSONArray("list").getJSONObject(0).getString("topicid");
	}

	/**
	 * Header and footer views are not counted: an adapter of 12 items on a list with one header
	 * and one footer gives 10.
	 */
	static int rows(ListView list) {
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	@Test
	public void topicListIsFilteredAndLoadsMorePages() throws Exception {
		UserManager manager = TestSupport.loggedIn("13800000201", "abc123");
		// All thirteen topics share the keyword, so only the category filter can keep the
		// fruit-tree topic out of the 12 rows expected below.
		for (int i = 1; i <= 12; i++) {
			addTopic(manager, "分页话题" + i, "蔬菜", "");
		}
		addTopic(manager, "分页话题果树", "果树", "");
		MainActivity main = TestSupport.open(MainActivity.class, new Intent());
		click(main, R.id.bbs_btn);
		ListView list = main.findViewById(R.id.topic_list);
		// Ten rows before any filter is the page size that the later counts rely on.
		waitFor(() -> rows(list) == 10);
		click(main, R.id.filter_btn);
		// The filter screen is started for a result. The test opens it by hand with the same
		// intent and later hands its result intent back to the main screen.
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		FilterTopicActivity filter = TestSupport.open(FilterTopicActivity.class, request.intent);
		type(filter, R.id.keyword_edt, "分页话题");
		click(filter, R.id.category_btn);
		// The category at this dialog index must be the one that leaves out the fruit-tree topic,
		// or the count of 12 below fails.
		TestSupport.pickFromDialog(3);
		click(filter, R.id.confirm_btn);
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
		// Position 0 is the header, so item 1 is the newest match, topic 12.
		waitFor(() -> "分页话题12".equals(((Topic) list.getAdapter().getItem(1)).title));
		assertEquals(10, rows(list));
		// Drags up 280 pixels at most ten times and stops as soon as the last adapter position,
		// the footer, is on screen.
		for (int i = 0; i < 10 && list.getLastVisiblePosition() < list.getAdapter().getCount() - 1; i++) {
			TestSupport.drag(list, 300, 20);
			waitFor(() -> true);
		}
		// Loading more adds the two remaining matches to the first page's 10.
		waitFor(() -> rows(list) == 12);
		// Newest come first, so row 12 holds the oldest match.
		assertEquals("分页话题1", ((Topic) list.getAdapter().getItem(12)).title);
		// This topic is added after the list has loaded, so it can only appear after a refresh.
		addTopic(manager, "分页话题新", "蔬菜", "");
		list.setSelection(0);
		waitFor(() -> list.getFirstVisiblePosition() == 0);
		// A downward drag from the top, from y 10 to 330, reloads page one: the new topic heads
		// the list and the count falls back to 10.
		TestSupport.drag(list, 10, 330);
		waitFor(() -> "分页话题新".equals(((Topic) list.getAdapter().getItem(1)).title));
		assertEquals(10, rows(list));
	}

	@Test
	public void postedTopicCarriesItsUploadedPicture() throws Exception {
		UserManager manager = TestSupport.loggedIn("13800000202", "abc123");
		PostTopicActivity post = TestSupport.open(PostTopicActivity.class, new Intent());
		type(post, R.id.title_txt, "带图的帖子");
		type(post, R.id.content_txt, "今年的麦子长得好");
		click(post, R.id.post_btn);
		// Posting without a category is refused with a toast, and the screen stays open.
		waitForToast("请选择帖子分类");
		click(post, R.id.category_btn);
		TestSupport.pickFromDialog(0);
		File picture = TestSupport.addPicture(post, "wheat.png", 40);
		GridView grid = post.findViewById(R.id.picture_grid);
		// Measuring with spec 0 (unspecified) gives each cell its natural height. The grid must be
		// the tallest cell plus 30, so cells of 90 give 120.
		int rowHeight = 0;
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View cell = grid.getAdapter().getView(i, null, grid);
			cell.measure(0, 0);
			rowHeight = Math.max(rowHeight, cell.getMeasuredHeight());
		}
		assertEquals(rowHeight + 30, grid.getLayoutParams().height);
		click(post, R.id.post_btn);
		// The screen finishes only after a successful post.
		waitFor(post::isFinishing);
		JSONObject topic = call("topic/queryTopicList", "topicParam", "带图的帖子", "category", "粮食作物", "pageNumber", "1").getJSONArray("list").getJSONObject(0);
		String url = topic.getString("pictures");
		// Everything up to the last slash of the stored picture URL must be the image server. The
		// server must also report the same byte count as the local file.
		assertEquals(Config.IMAGE_SERVER, url.substring(0, url.lastIndexOf('/') + 1));
		assertEquals(picture.length(), new java.net.URL(url).openConnection().getContentLengthLong());
	}

	@Test
	public void pictureRefusedByTheUploadStopsThePost() throws Exception {
		TestSupport.loggedIn("13800000206", "abc123");
		// Logs the same phone in again through the back end after the app's own login. With that
		// done, the post below is expected to fail at the picture upload, show the toast and leave
		// the screen open.
		call("phuser/loginUser", "phone", "13800000206", "password", "abc123");
		PostTopicActivity post = TestSupport.open(PostTopicActivity.class, new Intent());
		type(post, R.id.title_txt, "旧登录的帖子");
		type(post, R.id.content_txt, "图片传不上去");
		click(post, R.id.category_btn);
		TestSupport.pickFromDialog(0);
		TestSupport.addPicture(post, "refused.png", 40);
		click(post, R.id.post_btn);
		waitForToast("发表帖子失败");
		assertEquals(false, post.isFinishing());
	}

	@Test
	public void topicDetailShowsPicturesAndTakesOneLikeARepliesAndSetOnTop() throws Exception {
		UserManager manager = TestSupport.loggedIn("13800000203", "abc123");
		// The two picture names are passed as one semicolon-separated string.
		String id = addTopic(manager, "详情话题", "果树", "wheat1.png;corn1.png");
		TopicDetailActivity detail = TestSupport.open(TopicDetailActivity.class, new Intent().putExtra("topic_id", id));
		TextView likes = detail.findViewById(R.id.like_num_txt);
		waitFor(() -> "详情话题".equals(((TextView) detail.findViewById(R.id.title_txt)).getText().toString()));
		// Two pictures fill the first picture row, and the second row stays hidden.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.picture_2_img).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.row_2).getVisibility());
		click(detail, R.id.like_btn);
		waitFor(() -> likes.getText().toString().equals("1"));
		assertEquals(R.drawable.ic_liked, shadowOf(((ImageView) detail.findViewById(R.id.like_img)).getDrawable()).getCreatedFromResId());
		// A second like through the back end is refused with its message, so one user counts only
		// once.
		assertEquals("您已经赞过了", call("praise/topicPraise", "topicid", id, "phone", "13800000203", "token", manager.getUserData().token).getString("msg"));
		type(detail, R.id.content_edt, "种得真好");
		click(detail, R.id.reply_btn);
		ListView replies = detail.findViewById(R.id.reply_list);
		waitFor(() -> rows(replies) == 2);
		click(detail, R.id.set_top_btn);
		// Setting on top asks for confirmation, and the positive button sends it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast("置顶成功");
		// A fresh detail screen shows the like and the reply came from storage, not only from the
		// first screen's state.
		TopicDetailActivity again = TestSupport.open(TopicDetailActivity.class, new Intent().putExtra("topic_id", id));
		waitFor(() -> ((TextView) again.findViewById(R.id.like_num_txt)).getText().toString().equals("1"));
		waitFor(() -> rows(again.findViewById(R.id.reply_list)) == 2);
		// With no keyword and no category, the topic that was set on top is listed first.
		JSONObject first = call("topic/queryTopicList", "topicParam", "", "category", "", "pageNumber", "1").getJSONArray("list").getJSONObject(0);
		assertEquals(id, first.getString("topicid"));
	}

	@Test
	public void myTopicsListOnlyMine() throws Exception {
		UserManager other = TestSupport.loggedIn("13800000204", "abc123");
		addTopic(other, "别人的帖子", "果树", "");
		UserManager manager = TestSupport.loggedIn("13800000205", "abc123");
		addTopic(manager, "我的帖子", "果树", "");
		MyTopicActivity mine = TestSupport.open(MyTopicActivity.class, new Intent());
		ListView list = mine.findViewById(R.id.topic_list);
		// This list has no header, so the single own topic sits at position 0.
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("我的帖子", ((Topic) list.getAdapter().getItem(0)).title);
		// A wrong token and a missing token are both turned away with the same message.
		assertEquals("请先登录", call("topic/queryMyTopicList", "phone", "13800000205", "token", "not-the-token").getString("msg"));
		assertEquals("请先登录", call("topic/addTopic", "phone", "13800000205", "title", "t", "content", "c").getString("msg"));
	}
}
