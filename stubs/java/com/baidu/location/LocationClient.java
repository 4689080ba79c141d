// Stand-in for the Baidu location SDK's com.baidu.location.LocationClient.
package com.baidu.location;

import android.content.Context;

/**
 * Locates the device and hands each fix to the registered listeners. There is no positioning
 * service behind this stand-in, so no fix arrives (the app never starts this client anyway).
 */
public class LocationClient {

	public LocationClient(Context context) {
	}

	/**
	 * No listener is kept; the Baidu SDK stores it for later fixes.
	 */
	public void registerLocationListener(BDLocationListener listener) {
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
	}

	public void setLocOption(LocationClientOption option) {
	}

	/**
	 * Starts locating.
	 */
	public void start() {
	}

	/**
	 * Stops locating; does nothing when not started.
	 */
	public void stop() {
	}
}
