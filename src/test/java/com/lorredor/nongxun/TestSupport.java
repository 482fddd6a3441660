package com.lorredor.nongxun;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lorredor.util.Config;
import com.lorredor.util.UserInfo;
import com.lorredor.util.UserManager;

import java.net.BindException;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import backend.BackEnd;

/** Helpers for the tests: the back end on Config.SERVER_NAME, waiting for answers, typing. */
final class TestSupport {
	static BackEnd server;

	static BackEnd server() throws Exception {
		if (server == null) {
			try {
				server = BackEnd.start(new URL(Config.SERVER_NAME).getPort(), "stubs/server/seed.txt");
			} catch (BindException e) {
				throw new IllegalStateException("port of " + Config.SERVER_NAME + " is taken", e);
			}
		}
		return server;
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		ShadowLooper.idleMainLooper();
		assertTrue("timed out", condition.getAsBoolean());
	}

	static void waitForToast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertTrue(view.performClick());
	}

	static <T extends Activity> T open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
	}

	/** A registered user, logged in through UserManager as LoginActivity does. */
	static UserManager loggedIn(String phone, String password) throws Exception {
		server();
		Context context = RuntimeEnvironment.getApplication();
		UserManager manager = UserManager.getInstance(context);
		boolean[] done = new boolean[1];
		manager.setCallback(new UserManager.Callback() {
			public void onLoginSuccess() {
				done[0] = true;
			}

			public void onRegisterSuccess() {
				manager.login(phone, password);
			}

			public void onChangePWSuccess() {
			}

			public void onFailed(String error) {
				throw new AssertionError(error);
			}

			public void onGetVerifyCode(String code, String delayTime) {
			}
		});
		manager.getVerifyCode(phone);
		waitFor(() -> server.codeSentTo(phone) != null);
		UserInfo info = new UserInfo();
		info.phone = phone;
		info.password = password;
		info.verifyCode = server.codeSentTo(phone);
		manager.register(info, Config.REGISTER_URL);
		waitFor(() -> done[0]);
		return manager;
	}
}
