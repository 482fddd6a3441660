package com.lorredor.nongxun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorredor.model.CheckedFile;
import com.lorredor.util.Config;
import com.lorredor.util.UserInfo;
import com.lorredor.util.UserManager;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import backend.BackEnd;

/** Helpers for the tests: the back end on Config.SERVER_NAME, waiting for answers, typing. */
final class TestSupport {
	static BackEnd server;

	static BackEnd server() {
		if (server == null) {
			try {
				server = BackEnd.start(new URL(Config.SERVER_NAME).getPort(), "stubs/server/seed.txt");
			} catch (Exception e) {
				throw new IllegalStateException("can't start the back end on " + Config.SERVER_NAME, e);
			}
		}
		return server;
	}

	/** Runs the main looper, its clock a frame on each turn, until the condition holds, for at most ten seconds. */
	static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		ShadowLooper.idleMainLooper();
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Waits until the loading dialog of the screen's first request is gone. */
	static void waitForLoaded() {
		waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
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
		server();
		return Robolectric.buildActivity(type, new Intent(intent).setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
	}

	/**
	 * On a post screen: taps the picture grid's add cell, then the gallery button, and answers the
	 * picture chooser with one new picture file, which it returns.
	 */
	static File addPicture(Activity post, String name, int width) throws Exception {
		shadowOf((GridView) post.findViewById(R.id.picture_grid)).performItemClick(0);
		assertEquals(View.VISIBLE, post.findViewById(R.id.image_panel).getVisibility());
		click(post, R.id.gallery_btn);
		ShadowActivity.IntentForResult gallery = shadowOf(post).getNextStartedActivityForResult();
		assertEquals(FileImportActivity.class.getName(), gallery.intent.getComponent().getClassName());
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(width, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		CheckedFile file = new CheckedFile();
		file.setFilePath(picture.getPath());
		ArrayList<CheckedFile> files = new ArrayList<>();
		files.add(file);
		shadowOf(post).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("file_path_key", files));
		return picture;
	}

	/** Opens a detail screen and closes it once its two pictures are in: they must not slide on. */
	static void assertSlidesStopWhenClosed(Class<? extends Activity> type, Intent intent) {
		server();
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, new Intent(intent).setClass(RuntimeEnvironment.getApplication(), type)).setup();
		ViewPager pager = controller.get().findViewById(R.id.img_content);
		waitFor(() -> pager.getAdapter().getCount() == 2);
		controller.pause().stop().destroy();
		long later = System.currentTimeMillis() + 2500;
		waitFor(() -> System.currentTimeMillis() > later);
		assertEquals(0, pager.getCurrentItem());
	}

	/** Drags a finger over the view, from one height to another. */
	static void drag(View view, int fromY, int toY) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, fromY, 0));
		for (int step = 1; step <= 10; step++) {
			view.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 20, MotionEvent.ACTION_MOVE, 50, fromY + (toY - fromY) * step / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 220, MotionEvent.ACTION_UP, 50, toY, 0));
	}

	/** Calls the back end directly, as the app's screens do, to set up what a test starts from. */
	static JSONObject call(String path, String... keyValues) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < keyValues.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(Config.SERVER_NAME + path).openConnection();
		connection.setDoOutput(true);
		connection.getOutputStream().write(form.toString().getBytes("UTF-8"));
		return new JSONObject(new String(connection.getInputStream().readAllBytes(), "UTF-8"));
	}

	/** Taps the row at this position in the list of the dialog shown last (ItemDialog, ChatRoomDialog). */
	static void pickFromDialog(int position) {
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.item_list);
		shadowOf(list).performItemClick(position);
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
		waitFor(() -> server().codeSentTo(phone) != null);
		UserInfo info = new UserInfo();
		info.phone = phone;
		info.password = password;
		info.verifyCode = server().codeSentTo(phone);
		manager.register(info, Config.REGISTER_URL);
		waitFor(() -> done[0]);
		return manager;
	}
}
