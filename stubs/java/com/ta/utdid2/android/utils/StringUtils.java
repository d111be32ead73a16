// Stand-in for the utdid library's StringUtils: only the emptiness check the app calls.
package com.ta.utdid2.android.utils;

public class StringUtils {

	private StringUtils() {
	}

	/** True for null or "". */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}
}
