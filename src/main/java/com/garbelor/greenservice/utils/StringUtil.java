/*
 * Each check is a full match against a precompiled pattern; an empty string fails both checks and
 * null throws.
 */
package com.garbelor.greenservice.utils;

import java.util.regex.Pattern;

/**
 * Checks on the owner name and phone number typed in the boot-password form.
 */
public class StringUtil {

	/** 只含汉字或字母 */
	private static final Pattern NAME_PATTERN = Pattern.compile("^[\\u4e00-\\u9fa5a-zA-Z]+$");
	/** 手机号码，或带区号、分机号的固定电话 */
	private static final Pattern PHONE_PATTERN = Pattern.compile(
			"^(1[3-9]\\d{9}|(0\\d{2,3}-?)?[1-9]\\d{6,7}(-\\d{1,6})?)$");

	/**
	 * True when the name holds only Chinese characters or letters.
	 */
	public static boolean isNameLegal(String sName) {
		return NAME_PATTERN.matcher(sName).matches();
	}

	/**
	 * True for an 11-digit mobile number or a landline such as 0756-8888888.
	 */
	public static boolean isPhone(String sPhone) {
		// A mobile number is 1, then a digit from 3 to 9, then nine more digits, e.g. 13812345678.
		// The number part of a landline needs 7 or 8 digits and must not start with 0.
		return PHONE_PATTERN.matcher(sPhone).matches();
	}
}
