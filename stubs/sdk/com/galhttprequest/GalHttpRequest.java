/*
 * Stand-in for the GalHttpRequest HTTP library, which no registry serves. Only the members the app
 * calls: a request to one URL with optional form fields, run off the main thread with
 * HttpURLConnection (POST when fields are set, else GET); the callbacks run on the main thread.
 */
package com.galhttprequest;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class GalHttpRequest {

	public interface GalHttpLoadTextCallBack {
		void textLoaded(String text);

		void failed(String error);
	}

	public interface GalHttpLoadImageCallBack {
		void imageLoaded(Bitmap bitmap);
	}

	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	private final String url;
	private final Map<String, String> postValues = new LinkedHashMap<String, String>();

	private GalHttpRequest(String url) {
		this.url = url;
	}

	public static GalHttpRequest requestWithURL(Context context, String url) {
		return new GalHttpRequest(url);
	}

	public void setPostValueForKey(String key, String value) {
		postValues.put(key, value == null ? "" : value);
	}

	public void startAsynRequestString(final GalHttpLoadTextCallBack callback) {
		new Thread() {
			@Override
			public void run() {
				try {
					final String text = new String(load(), "UTF-8");
					MAIN.post(new Runnable() {
						public void run() {
							callback.textLoaded(text);
						}
					});
				} catch (final Exception e) {
					MAIN.post(new Runnable() {
						public void run() {
							callback.failed(e.toString());
						}
					});
				}
			}
		}.start();
	}

	/** An image that cannot be fetched or decoded gives no callback. */
	public void startAsynRequestBitmap(final GalHttpLoadImageCallBack callback) {
		if (url == null || url.isEmpty()) {
			return;
		}
		new Thread() {
			@Override
			public void run() {
				try {
					byte[] data = load();
					final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					if (bitmap != null) {
						MAIN.post(new Runnable() {
							public void run() {
								callback.imageLoaded(bitmap);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	private byte[] load() throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(20000);
		if (!postValues.isEmpty()) {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> entry : postValues.entrySet()) {
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
		}
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int length;
		while ((length = in.read(buffer)) != -1) {
			result.write(buffer, 0, length);
		}
		in.close();
		return result.toByteArray();
	}
}
