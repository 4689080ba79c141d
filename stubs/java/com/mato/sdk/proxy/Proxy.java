// Stand-in for the Mato (ChinaNetCenter MAA) network-acceleration SDK's com.mato.sdk.proxy.Proxy.
package com.mato.sdk.proxy;

import android.content.Context;
import android.util.Log;

/**
 * Starts the network-acceleration proxy that the app's HTTP traffic would go through. No
 * acceleration service exists behind this stand-in, so traffic goes direct and start reports
 * that no proxy is running.
 */
public final class Proxy {

	private Proxy() {
	}

	/**
	 * Tries to start the proxy; returns whether it runs.
	 */
	public static boolean start(Context context) {
		Log.d("Proxy", "no acceleration service, connecting directly");
		return false;
	}
}
