/*
 * Opens every screen of the app in turn, each with the extras that the screens starting it put in
 * its intent, and fails if a window is not shown. Then each custom dialog is shown over a login
 * screen.
 */
package com.lorredor.nongxun;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.lorredor.ui.ChatRoomDialog;
import com.lorredor.ui.ItemDialog;
import com.lorredor.ui.LoadingDialog;
import com.lorredor.util.Constant;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Test
	public void everyScreenOpensWithItsCallersExtrasAndEveryDialogShows() throws Exception {
		// Screens keyed by an id get "1". The chat screen also gets chat type 3 and a user id, and
		// the image viewer gets a one-name image list.
		Object[][] screens = { { WelcomeScreen.class, new Intent() }, { MainActivity.class, new Intent() },
				{ LoginActivity.class, new Intent() }, { RegisterActivity.class, new Intent() },
				{ ForgetPasswordActivity.class, new Intent() }, { ChangePWActivity.class, new Intent() },
				{ ChangeInfoActivity.class, new Intent() }, { FigureActivity.class, new Intent() },
				{ LevelDescriptionActivity.class, new Intent() }, { MyTopicActivity.class, new Intent() },
				{ MyGoodsActivity.class, new Intent() }, { FilterTopicActivity.class, new Intent() },
				{ FilterGoodsActivity.class, new Intent() }, { PostTopicActivity.class, new Intent() },
				{ PostGoodsActivity.class, new Intent() }, { FileImportActivity.class, new Intent().putExtra("size_key", 0) },
				{ InformationDetailActivity.class, new Intent().putExtra("key_id", "1") },
				{ ReferenceDetailActivity.class, new Intent().putExtra("reference", "多菌灵") },
				{ ViewPictureActivity.class, new Intent().putExtra("images", new ArrayList<>(Arrays.asList("wheat1.png"))) },
				{ TopicDetailActivity.class, new Intent().putExtra("topic_id", "1") },
				{ GoodsDetailActivity.class, new Intent().putExtra("goods_id", "1") },
				{ ChatActivity.class, new Intent().putExtra("chatType", 3).putExtra("userId", "1001").putExtra(Constant.CHAT_NAME_KEY, "公共聊天室") },
				{ ChatRoomAcActivity.class, new Intent().putExtra(Constant.CHAT_NAME_KEY, "公共聊天室") },
				{ PostHDActivity.class, new Intent().putExtra(Constant.CHAT_NAME_KEY, "公共聊天室") },
				{ ChatHDDetailActivity.class, new Intent().putExtra(ChatHDDetailActivity.KEY_ID, "1").putExtra(ChatHDDetailActivity.KEY_CONTENT, "活动") } };
		for (Object[] screen : screens) {
			// The class from the table is narrowed to an Activity subclass so that it can be
			// passed to open.
			Activity activity = TestSupport.open(((Class<?>) screen[0]).asSubclass(Activity.class), (Intent) screen[1]);
			assertTrue(screen[0] + " shows", activity.getWindow().getDecorView().isShown());
		}
		Activity host = TestSupport.open(LoginActivity.class, new Intent());
		// Each dialog must be the latest one shown and also report that it is showing, so a dialog
		// that fails to appear fails the check.
		for (Dialog dialog : new Dialog[] { new ItemDialog(host), new ChatRoomDialog(host), new LoadingDialog(host) }) {
			dialog.show();
			assertTrue(dialog.getClass() + " shows", ShadowDialog.getLatestDialog() == dialog && dialog.isShowing());
		}
	}
}
