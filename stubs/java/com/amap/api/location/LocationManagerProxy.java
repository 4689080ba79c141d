// Stand-in for the AMap (Gaode) location SDK 1.x's com.amap.api.location.LocationManagerProxy.
package com.amap.api.location;

import java.util.HashMap;
import java.util.Map;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Requests periodic location fixes and hands them to listeners on the main thread: the first
 * right after the request, then one every requested interval until the listener is removed.
 * As in the SDK there is one proxy until it is destroyed, so a second request of a listener
 * replaces its first. There is no positioning service behind this stand-in: the fix it delivers
 * is the one set with {@link #setLocation(AMapLocation)}; while none is set, no fix arrives.
 */
public class LocationManagerProxy {

	private static AMapLocation sLocation;
	private static LocationManagerProxy sInstance;

	private final Handler handler = new Handler(Looper.getMainLooper());
	/** The running request of each listener. */
	private final Map<AMapLocationListener, Runnable> requests = new HashMap<AMapLocationListener, Runnable>();

	private LocationManagerProxy() {
	}

	public static synchronized LocationManagerProxy getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new LocationManagerProxy();
		}
		return sInstance;
	}

	/**
	 * Sets the position the device is at; later fixes report it.
	 */
	public static void setLocation(AMapLocation location) {
		sLocation = location;
	}

	/**
	 * Whether GPS may be used besides the network; the stand-in has neither.
	 */
	public void setGpsEnable(boolean enable) {
	}

	/**
	 * Starts fixes from the given provider for the listener, one every minTime milliseconds,
	 * replacing an earlier request of the same listener.
	 */
	public void requestLocationData(String provider, final long minTime, float minDistance,
			final AMapLocationListener listener) {
		// The provider and minDistance are ignored here; the AMap SDK uses them to choose the
		// location source and to skip fixes that moved less than minDistance metres.
		removeUpdates(listener);
		Runnable fix = new Runnable() {
			@Override
			public void run() {
				// The listener may remove itself while being told, which ends the repeats.
				handler.postDelayed(this, minTime);
				AMapLocation location = sLocation;
				if (location != null) {
					listener.onLocationChanged(location);
				}
			}
		};
		requests.put(listener, fix);
		handler.post(fix);
	}

	/**
	 * Stops the listener's fixes; does nothing when it has none.
	 */
	public void removeUpdates(AMapLocationListener listener) {
		Runnable fix = requests.remove(listener);
		if (fix != null) {
			handler.removeCallbacks(fix);
		}
	}

	/**
	 * Stops all fixes of this proxy, and the next getInstance gives a new one; safe to call again.
	 */
	public void destroy() {
		for (Runnable fix : requests.values()) {
			handler.removeCallbacks(fix);
		}
		requests.clear();
		synchronized (LocationManagerProxy.class) {
			if (sInstance == this) {
				sInstance = null;
			}
		}
	}
}
