/*
 * Gives Unix time in whole seconds and the start of a day number, checks Android connectivity, and
 * makes MD5 or SHA-1 hex digests. Both digests go through one private helper that turns any
 * failure into an empty string.
 */
package com.elravo.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.security.MessageDigest;

public class CommonHelper {

	static final long SEC_PER_DAY = 86400;

	public static long getCurrentUnixTime() {
		// Integer division drops the milliseconds, so 1700000000999 ms gives 1700000000.
		return System.currentTimeMillis() / 1000;
	}

	/**
	 * The start of a day number, e.g. day 2 is 172800.
	 */
	public static long unixTimeDayToUnixTime(long day) {
		return day * SEC_PER_DAY;
	}

	public static boolean checkInternetConnection(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager and having no active network both end in false.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static String getMD5(String text) {
		return digest("MD5", text);
	}

	public static String getSha1(String text) {
		return digest("SHA-1", text);
	}

	/**
	 * Lowercase hex of the digest of the text's UTF-8 bytes; "" when hashing fails.
	 */
	private static String digest(String algorithm, String text) {
		try {
			StringBuilder hex = new StringBuilder();
			// A null text throws inside the try, so it also yields "", as does an unknown
			// algorithm name.
			for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"))) {
				// Masking gives a value from 0 to 255 and %02x pads it, so every byte prints as
				// exactly two hex digits, for example -1 as ff and 10 as 0a.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			return "";
		}
	}
}
