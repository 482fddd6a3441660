package com.lorredor.nongxun;

import static com.lorredor.nongxun.TestSupport.click;
import static com.lorredor.nongxun.TestSupport.type;
import static com.lorredor.nongxun.TestSupport.waitFor;
import static com.lorredor.nongxun.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.EMCallBack;
import com.lorredor.util.Constant;
import com.lorredor.util.UserManager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserJobsTest {

	@Test
	public void logInShowsTheServersMessageOnAWrongPasswordAndOpensMainOnTheRightOne() throws Exception {
		TestSupport.loggedIn("13800000101", "abc123");
		LoginActivity login = TestSupport.open(LoginActivity.class, new Intent());
		type(login, R.id.username_edt, "13800000101");
		type(login, R.id.password_edt, "wrong1");
		click(login, R.id.login_btn);
		waitForToast("手机号或密码错误");
		type(login, R.id.password_edt, "abc123");
		click(login, R.id.login_btn);
		waitFor(login::isFinishing);
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void registerTakesTheSmsCodeAndRefusesAnEmptyField() throws Exception {
		RegisterActivity register = TestSupport.open(RegisterActivity.class, new Intent());
		click(register, R.id.zhuce_ok);
		assertEquals(register.getString(R.string.phone_error), ShadowToast.getTextOfLatestToast());
		type(register, R.id.phone_edt, "13800000102");
		click(register, R.id.get_code_btn);
		waitFor(() -> TestSupport.server().codeSentTo("13800000102") != null);
		assertFalse(register.findViewById(R.id.get_code_btn).isEnabled());
		type(register, R.id.check_code_edt, TestSupport.server().codeSentTo("13800000102"));
		type(register, R.id.set_pw_edt, "abc123");
		type(register, R.id.pw_confirm_edt, "abc123");
		click(register, R.id.zhuce_ok);
		waitFor(register::isFinishing);
		assertEquals(register.getString(R.string.register_success), ShadowToast.getTextOfLatestToast());
		// the IM account is made for the phone that was typed
		boolean[] imLoggedIn = new boolean[1];
		waitFor(() -> {
			EMChatManager.getInstance().login("13800000102", Constant.DEFAULT_IM_PW, new EMCallBack() {
				public void onSuccess() {
					imLoggedIn[0] = true;
				}

				public void onError(int code, String message) {
				}

				public void onProgress(int progress, String status) {
				}
			});
			return imLoggedIn[0];
		});
	}

	@Test
	public void forgottenPasswordIsResetWithTheSmsCode() throws Exception {
		TestSupport.loggedIn("13800000103", "abc123");
		ForgetPasswordActivity forget = TestSupport.open(ForgetPasswordActivity.class, new Intent());
		type(forget, R.id.phone_edt, "13800000103");
		click(forget, R.id.get_code_btn);
		waitFor(() -> TestSupport.server().codeSentTo("13800000103") != null);
		type(forget, R.id.check_code_edt, "000000".equals(TestSupport.server().codeSentTo("13800000103")) ? "111111" : "000000");
		type(forget, R.id.set_pw_edt, "xyz789");
		type(forget, R.id.pw_confirm_edt, "xyz789");
		click(forget, R.id.confirm_btn);
		waitForToast("验证码错误");
		type(forget, R.id.check_code_edt, TestSupport.server().codeSentTo("13800000103"));
		click(forget, R.id.confirm_btn);
		waitFor(forget::isFinishing);
		assertEquals(forget.getString(R.string.change_pw_success), ShadowToast.getTextOfLatestToast());
		LoginActivity login = TestSupport.open(LoginActivity.class, new Intent());
		type(login, R.id.username_edt, "13800000103");
		type(login, R.id.password_edt, "xyz789");
		click(login, R.id.login_btn);
		waitFor(login::isFinishing);
	}

	@Test
	public void changedPasswordClosesEveryScreenAndOpensLogIn() throws Exception {
		TestSupport.loggedIn("13800000104", "abc123");
		MainActivity main = TestSupport.open(MainActivity.class, new Intent());
		ChangePWActivity change = TestSupport.open(ChangePWActivity.class, new Intent());
		type(change, R.id.old_pw_edt, "wrong1");
		type(change, R.id.new_pw_edt, "new456");
		type(change, R.id.pw_confirm_edt, "new456");
		click(change, R.id.confirm_btn);
		waitForToast("旧密码错误");
		assertFalse(main.isFinishing());
		type(change, R.id.old_pw_edt, "abc123");
		click(change, R.id.confirm_btn);
		waitFor(main::isFinishing);
		assertTrue(change.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(change).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void changedInfoIsStoredAndComesBackAtTheNextLogIn() throws Exception {
		UserManager manager = TestSupport.loggedIn("13800000105", "abc123");
		ChangeInfoActivity info = TestSupport.open(ChangeInfoActivity.class, new Intent());
		TestSupport.waitForLoaded();
		type(info, R.id.nickname_edt, "老王");
		type(info, R.id.job_edt, "果农");
		click(info, R.id.province_txt);
		TestSupport.pickFromDialog(15);
		click(info, R.id.city_txt);
		TestSupport.pickFromDialog(2);
		assertEquals("洛阳市", ((TextView) info.findViewById(R.id.city_txt)).getText().toString());
		click(info, R.id.confirm_btn);
		waitFor(info::isFinishing);
		manager.getUserData().name = "";
		manager.login("13800000105", "abc123");
		waitFor(() -> "老王".equals(manager.getUserData().name));
		assertEquals("河南省", manager.getUserData().province);
		assertEquals("洛阳市", manager.getUserData().city);
		assertEquals("果农", manager.getUserData().job);
	}

	@Test
	public void avatarFromTheGalleryIsUploadedAndSet() throws Exception {
		UserManager manager = TestSupport.loggedIn("13800000106", "abc123");
		FigureActivity figure = TestSupport.open(FigureActivity.class, new Intent());
		ShadowActivity shadow = shadowOf(figure);
		click(figure, R.id.gallery_btn);
		Intent gallery = shadow.getNextStartedActivityForResult().intent;
		shadow.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
		ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
		Uri output = crop.intent.getParcelableExtra("output");
		Bitmap cropped = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		new File(output.getPath()).getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(output.getPath())) {
			cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		waitFor(figure::isFinishing);
		String avatar = manager.getUserData().figureImg;
		assertTrue(avatar, avatar.startsWith(com.lorredor.util.Config.IMAGE_SERVER));
		manager.getUserData().figureImg = "";
		manager.login("13800000106", "abc123");
		waitFor(() -> avatar.equals(manager.getUserData().figureImg));
		// the avatar screen shows the current avatar when it opens again
		FigureActivity again = TestSupport.open(FigureActivity.class, new Intent());
		waitFor(() -> again.findViewById(R.id.figure_img).getBackground() instanceof android.graphics.drawable.BitmapDrawable
				&& ((android.graphics.drawable.BitmapDrawable) again.findViewById(R.id.figure_img).getBackground()).getBitmap().getWidth() == 200);
	}
}
