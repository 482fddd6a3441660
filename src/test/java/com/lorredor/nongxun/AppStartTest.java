package com.lorredor.nongxun;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void welcomeOpensMainAndBottomBarSwitchesTabs() {
		WelcomeScreen welcome = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		ViewFlipper content = main.findViewById(R.id.content);
		int[][] tabs = { { R.id.bbs_btn, R.id.bbs_img, R.drawable.ic_bbs_checked, 1 },
				{ R.id.goods_btn, R.id.goods_img, R.drawable.ic_mall_checked, 2 },
				{ R.id.chat_room_btn, R.id.chat_room_img, R.drawable.ic_chat_checked, 3 },
				{ R.id.user_center_btn, R.id.usercenter_img, R.drawable.ic_user_checked, 4 },
				{ R.id.nongzi_btn, R.id.nongzi_img, R.drawable.ic_nongzi_checked, 0 } };
		for (int[] tab : tabs) {
			main.findViewById(tab[0]).performClick();
			assertEquals(tab[3], content.getDisplayedChild());
			ImageView icon = main.findViewById(tab[1]);
			assertEquals(tab[2], shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
		assertEquals(R.drawable.ic_bbs, shadowOf(((ImageView) main.findViewById(R.id.bbs_img)).getDrawable()).getCreatedFromResId());
	}
}
