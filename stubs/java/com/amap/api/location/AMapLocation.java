// Stand-in for the AMap (Gaode) location SDK 1.x's com.amap.api.location.AMapLocation.
package com.amap.api.location;

import android.location.Location;

/**
 * A location fix together with the address found for it.
 */
public class AMapLocation extends Location {

	private String address;
	private String province;
	private String city;
	private String district;
	private String street;

	public AMapLocation(String provider) {
		super(provider);
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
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
