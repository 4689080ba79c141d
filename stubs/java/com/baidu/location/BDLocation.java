// Stand-in for the Baidu location SDK's com.baidu.location.BDLocation.
package com.baidu.location;

/**
 * One location fix: coordinates, how it was obtained, and the address found for it.
 */
public class BDLocation {

	/** Fix type: from GPS. */
	public static final int TypeGpsLocation = 61;
	/** Fix type: from the network (Wi-Fi or cell). */
	public static final int TypeNetWorkLocation = 161;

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

	public void setAddrStr(String addrStr) {
		this.addrStr = addrStr;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	/**
	 * How the fix was obtained, e.g. {@link #TypeGpsLocation} or {@link #TypeNetWorkLocation}.
	 */
	public int getLocType() {
		return locType;
	}

	public void setLocType(int locType) {
		this.locType = locType;
	}

	/**
	 * For a network fix, its source: "wf" for Wi-Fi, "cl" for cell.
	 */
	public String getNetworkLocationType() {
		return networkLocationType;
	}

	public void setNetworkLocationType(String networkLocationType) {
		this.networkLocationType = networkLocationType;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}
}
