// Stand-in for the Baidu location SDK's com.baidu.location.LocationClientOption.
package com.baidu.location;

/**
 * How a {@link LocationClient} locates: GPS use, coordinate type, interval, address lookup,
 * product name and accuracy mode.
 */
public class LocationClientOption {

	/**
	 * Accuracy modes (the SDK's own spelling).
	 */
	public enum LocationMode {
		Hight_Accuracy, Battery_Saving, Device_Sensors
	}

	boolean openGps;
	String coorType;
	/** Milliseconds between fixes; below 1000 the client locates once. */
	int scanSpan;
	boolean needAddress;
	String prodName;
	LocationMode locationMode;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setIsNeedAddress(boolean needAddress) {
		this.needAddress = needAddress;
	}

	public void setProdName(String prodName) {
		this.prodName = prodName;
	}

	public void setLocationMode(LocationMode locationMode) {
		this.locationMode = locationMode;
	}
}
