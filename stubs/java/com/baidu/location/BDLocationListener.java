// Stand-in for the Baidu location SDK's com.baidu.location.BDLocationListener.
package com.baidu.location;

/**
 * Receives the fixes of a {@link LocationClient}.
 */
public interface BDLocationListener {

	/**
	 * Called on the main thread with each new fix.
	 */
	void onReceiveLocation(BDLocation location);
}
