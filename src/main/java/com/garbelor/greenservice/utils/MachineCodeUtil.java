/*
 * Holds the activity and reads two identifiers through it. getIMEICode falls back to
 * getMachineCode, so a caller gets the Android id whenever no IMEI is given.
 */
package com.garbelor.greenservice.utils;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * Device identifiers sent with the login: the Android id as machine code and the IMEI.
 */
public class MachineCodeUtil {

	private Activity mActivity;

	public MachineCodeUtil(Activity activity) {
		mActivity = activity;
	}

	/**
	 * The device's Android id.
	 */
	public String getMachineCode() {
		return Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * The IMEI; when the system does not give it out (no phone, or no permission), the machine
	 * code is sent instead.
	 */
	public String getIMEICode() {
		String sImei = null;
		try {
			TelephonyManager tm = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
			// getDeviceId needs phone-state permission and a telephony service; any runtime
			// refusal is caught below and leaves sImei null.
			sImei = tm.getDeviceId();
		} catch (RuntimeException e) {
			// Newer systems refuse with SecurityException, devices without telephony with
			// UnsupportedOperationException.
			e.printStackTrace();
		}
		// A blank IMEI is treated like a missing one.
		if (sImei == null || sImei.trim().length() == 0) {
			sImei = getMachineCode();
		}
		return sImei;
	}
}
