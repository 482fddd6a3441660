/*
 * Draws custom views into bitmaps and checks chosen pixels, and runs ClientUpdater against a local
 * HTTP server. render gives a view an exact size, lays it out at the origin and draws it onto a
 * new ARGB bitmap. assertColor then checks one pixel of that bitmap channel by channel. Each test
 * builds a LoginActivity only to have a context for the views.
 */
package com.lorredor.nongxun;

import static com.lorredor.nongxun.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.lorredor.model.Advertisement;
import com.lorredor.ui.AdsAdapter;
import com.lorredor.util.ClientUpdater;
import com.lorredor.view.DotView;
import com.lorredor.view.GraphView;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Drawn in native graphics, so in a sandbox of its own: it needs no back end. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryPartsTest {

	/**
	 * Both specs are EXACTLY, so the view takes the given size whatever size it would prefer.
	 */
	static Bitmap render(View view, int width, int height) {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** The pixel has the colour, give or take the rounding of anti-aliased edges. */
	static void assertColor(int expected, Bitmap bitmap, int x, int y) {
		int actual = bitmap.getPixel(x, y);
		// Shifts 0, 8, 16 and 24 pick blue, green, red and alpha. Each channel may be off by 2, so
		// 0xff86d3ef matches 0xff85d4ef.
		for (int shift = 0; shift < 32; shift += 8) {
			assertEquals(String.format("%08x at %d,%d", actual, x, y), (expected >>> shift) & 0xff, (actual >>> shift) & 0xff, 2);
		}
	}

	@Test
	public void dotViewMarksTheCurrentDot() {
		Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		DotView dots = new DotView(activity);
		// Two dots on a 100 by 60 view: the first dot at x 35 is grey and the current one at 65
		// takes the highlight colour. The gap at 50 and the edge at 80 stay transparent.
		dots.setDotNum(2);
		dots.setCurrentId(1);
		Bitmap bitmap = render(dots, 100, 60);
		assertColor(Color.GRAY, bitmap, 35, 30);
		assertColor(Color.parseColor("#86d3ef"), bitmap, 65, 30);
		assertColor(Color.TRANSPARENT, bitmap, 50, 30);
		assertColor(Color.TRANSPARENT, bitmap, 80, 30);
	}

	@Test
	public void graphViewDrawsItsAxesAndDataPoints() {
		Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		GraphView graph = new GraphView(activity);
		// The range 50 to 150 spans the 300 pixel square. The lowest value lands at y 268, the
		// middle one at 150 and the highest at 32, with points 59 pixels apart starting from x 32.
		// Grey at 250,268 lies on the axis line, away from the data.
		graph.setValue(50, 150);
		graph.setValues(new int[] { 50, 100, 150, 100, 50 });
		Bitmap bitmap = render(graph, 300, 300);
		int data = Color.parseColor("#86d3ef");
		assertColor(data, bitmap, 32, 268);
		assertColor(data, bitmap, 91, 150);
		assertColor(data, bitmap, 150, 32);
		assertColor(Color.GRAY, bitmap, 250, 268);
	}

	@Test
	public void adsPagerHoldsOnlyTheLatestAds() {
		Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		ViewPager pager = new ViewPager(activity);
		activity.setContentView(pager);
		AdsAdapter ads = new AdsAdapter(activity);
		pager.setAdapter(ads);
		ArrayList<Advertisement> two = new ArrayList<>();
		two.add(new Advertisement());
		two.add(new Advertisement());
		ads.setData(two);
		render(pager, 100, 60);
		// After two ads are replaced by one and the pager is drawn again, the second page's view
		// must be gone as well as the count.
		ads.setData(new ArrayList<>(two.subList(0, 1)));
		render(pager, 100, 60);
		assertEquals(1, ads.getCount());
		assertEquals(1, pager.getChildCount());
	}

	@Test
	public void clientUpdaterReadsTheVersionAndDownloadsTheNewBuild() throws Exception {
		// Bytes run 0 to 255 and repeat, so a shifted or dropped block changes the saved file.
		byte[] build = new byte[10000];
		for (int i = 0; i < build.length; i++) {
			build[i] = (byte) i;
		}
		// A one-element array lets the handler read a body that the test changes between checks.
		String[] answer = { "" };
		// Port 0 takes any free port, and the base URL is built from the port the server was
		// given.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/version", exchange -> {
			byte[] body = answer[0].getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.createContext("/app.apk", exchange -> {
			exchange.sendResponseHeaders(200, build.length);
			exchange.getResponseBody().write(build);
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		List<String> events = new ArrayList<>();
		Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		ClientUpdater updater = new ClientUpdater(activity, base + "version");
		updater.setCallback(new ClientUpdater.Callback() {
			public void onDownloading(int progress) {
				events.add("progress " + progress);
			}

			public void onDownloadCompleted(String fileName) {
				events.add("saved " + fileName);
			}

			public void onFailed(String reason) {
				events.add("failed");
			}

			public void onGetVersion(String thisVersionName, ClientUpdater.Version version, boolean needUpdate) {
				events.add(thisVersionName + " -> " + version.versionName + " " + needUpdate + " " + version.downloadUrl);
			}
		});
		// The installed version reads as 1.1.0, so 1.2.0 means an update is needed.
		answer[0] = "{\"code\":0,\"versionName\":\"1.2.0\",\"downloadUrl\":\"" + base + "app.apk\"}";
		updater.checkVersion();
		waitFor(() -> events.size() == 1);
		assertEquals("1.1.0 -> 1.2.0 true " + base + "app.apk", events.get(0));
		answer[0] = "{\"code\":0,\"versionName\":\"1.1.0\",\"downloadUrl\":\"\"}";
		updater.checkVersion();
		waitFor(() -> events.size() == 2);
		assertEquals("1.1.0 -> 1.1.0 false ", events.get(1));
		// A non-zero code is reported through onFailed instead of onGetVersion.
		answer[0] = "{\"code\":1,\"msg\":\"busy\"}";
		updater.checkVersion();
		waitFor(() -> events.size() == 3);
		assertEquals("failed", events.get(2));

		events.clear();
		File saved = new File(activity.getCacheDir(), "update.apk");
		updater.downLoadVersion(base + "app.apk", saved.getPath());
		waitFor(() -> events.contains("saved " + saved.getPath()));
		// The progress event just before the saved event reports 100.
		assertEquals("progress 100", events.get(events.size() - 2));
		assertArrayEquals(build, Files.readAllBytes(saved.toPath()));
		server.stop(0);
	}
}
