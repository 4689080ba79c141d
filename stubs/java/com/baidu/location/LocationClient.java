// Stand-in for the Baidu location SDK's com.baidu.location.LocationClient.
package com.baidu.location;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Locates the device and hands each fix to the registered listeners on the main thread, once
 * after {@link #start()} and then every scan span while started. There is no positioning
 * service behind this stand-in: the fix it delivers is the one set with
 * {@link #setLocation(BDLocation)}; while none is set, no fix arrives.
 */
public class LocationClient {

	private static BDLocation sLocation;

	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final Runnable fix = new Runnable() {
		@Override
		public void run() {
			BDLocation location = sLocation;
			if (location != null) {
				// A listener may stop the client or unregister itself while being told.
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
					listener.onReceiveLocation(location);
				}
			}
			if (started && option.scanSpan >= 1000) {
				handler.postDelayed(this, option.scanSpan);
			}
		}
	};

	public LocationClient(Context context) {
	}

	/**
	 * Sets the position the device is at; later fixes report it.
	 */
	public static void setLocation(BDLocation location) {
		sLocation = location;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	/**
	 * Starts locating; the first fix follows on the main thread.
	 */
	public void start() {
		if (started) {
			return;
		}
		started = true;
		handler.post(fix);
	}

	/**
	 * Stops locating; does nothing when not started.
	 */
	public void stop() {
		started = false;
		handler.removeCallbacks(fix);
	}
}
