// Stand-in for the AMap (Gaode) location SDK 1.x's com.amap.api.location.AMapLocationListener.
package com.amap.api.location;

import android.location.LocationListener;

/**
 * Receives the fixes requested from a {@link LocationManagerProxy}; as in the SDK it is also a
 * platform {@link LocationListener}.
 */
public interface AMapLocationListener extends LocationListener {

	/**
	 * Called on the main thread with each new fix.
	 */
	void onLocationChanged(AMapLocation location);
}
