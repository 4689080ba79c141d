// Stand-in for the Baidu location SDK's com.baidu.location.LocationClientOption.
package com.baidu.location;

/**
 * How a {@link LocationClient} locates: GPS use, coordinate type, interval, address lookup,
 * product name and accuracy mode. The stand-in client has no positioning service to pass them to.
 */
public class LocationClientOption {

	/**
	 * Accuracy modes (the SDK's own spelling).
	 */
	public enum LocationMode {
		Hight_Accuracy, Battery_Saving, Device_Sensors
	}

	/**
	 * Setters here drop their argument; the Baidu SDK keeps each option.
	 */
	public void setOpenGps(boolean openGps) {
	}

	public void setCoorType(String coorType) {
	}

	public void setScanSpan(int scanSpan) {
	}

	public void setIsNeedAddress(boolean needAddress) {
	}

	public void setProdName(String prodName) {
	}

	public void setLocationMode(LocationMode locationMode) {
	}
}
