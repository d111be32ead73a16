// Stand-in for the Tencent MTA statistics SDK's StatService: the statistics service is not rebuilt, so page visits are not reported.
package com.tencent.stat;

import android.content.Context;

public class StatService {

	private StatService() {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
