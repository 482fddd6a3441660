/*
 * Stand-in for the Baidu location SDK's client (a device service, not to be had here). start()
 * takes the platform's last known location (LocationManager) and its province (Geocoder's admin
 * area) and hands each listener one BDLocation on the main thread; while the platform knows no
 * location, it gives nothing. After stop() nothing more is handed on.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final Context context;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option;
	private volatile boolean started;

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		started = true;
		new Thread() {
			@Override
			public void run() {
				final BDLocation location = locate();
				if (location == null) {
					return;
				}
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						if (!started) {
							return;
						}
						for (BDLocationListener listener : listeners) {
							listener.onReceiveLocation(location);
						}
					}
				});
			}
		}.start();
	}

	public void stop() {
		started = false;
	}

	private BDLocation locate() {
		try {
			LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			for (String provider : manager.getAllProviders()) {
				Location last = manager.getLastKnownLocation(provider);
				if (last == null) {
					continue;
				}
				String province = "";
				List<Address> addresses = new Geocoder(context).getFromLocation(last.getLatitude(),
						last.getLongitude(), 1);
				if (addresses != null && !addresses.isEmpty() && addresses.get(0).getAdminArea() != null) {
					province = addresses.get(0).getAdminArea();
				}
				return new BDLocation(province, last.getLatitude(), last.getLongitude());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
