package com.calnonix.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

/**
 * Dialling prefix of the phone's country, for the registration screen.
 */
public class CountryCode {

	/**
	 * The country calling code of the phone's country as digits without "+", e.g. "34" for Spain.
	 * The country is the SIM's, else the mobile network's, else the one of the phone's locale.
	 * Returns an empty string when the country or its code is unknown.
	 */
	public static String getPhone(Context context) {
		String region = getRegion(context);
		if (TextUtils.isEmpty(region)) {
			return "";
		}

		int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(region.toUpperCase(Locale.US));
		return code > 0 ? String.valueOf(code) : "";
	}

	/**
	 * Two-letter country code (ISO 3166-1) of the phone, or null.
	 */
	private static String getRegion(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			String region = telephonyManager.getSimCountryIso();
			if (!TextUtils.isEmpty(region)) {
				return region;
			}
			region = telephonyManager.getNetworkCountryIso();
			if (!TextUtils.isEmpty(region)) {
				return region;
			}
		}

		Locale locale = context.getResources().getConfiguration().locale;
		return locale != null ? locale.getCountry() : null;
	}
}
