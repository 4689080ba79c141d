// Stand-in for the Baidu location SDK's com.baidu.location.BDLocation.
package com.baidu.location;

/**
 * One location fix: coordinates, how it was obtained, and the address found for it, as the SDK fills it.
 */
public class BDLocation {

	/** Fix type: from GPS. */
	public static final int TypeGpsLocation = 61;
	/** Fix type: from the network (Wi-Fi or cell). */
	public static final int TypeNetWorkLocation = 161;

	/**
	 * Nothing here sets these fields, so the getters give 0 or null and hasAddr is false; the
	 * Baidu SDK fills them for each fix.
	 */
	private double latitude;
	private double longitude;
	private int locType;
	private String networkLocationType;
	private String addrStr;
	private String province;
	private String city;
	private String district;
	private String street;

	/**
	 * Whether an address was found for this fix.
	 */
	public boolean hasAddr() {
		return addrStr != null;
	}

	public String getAddrStr() {
		return addrStr;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/**
	 * How the fix was obtained, e.g. {@link #TypeGpsLocation} or {@link #TypeNetWorkLocation}.
	 */
	public int getLocType() {
		return locType;
	}

	/**
	 * For a network fix, its source: "wf" for Wi-Fi, "cl" for cell.
	 */
	public String getNetworkLocationType() {
		return networkLocationType;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public String getStreet() {
		return street;
	}
}
