// Stand-in for the Tencent MTA statistics SDK's StatConfig: settings are kept, but no statistics service is rebuilt to use them.
package com.tencent.stat;

public class StatConfig {

	private static boolean debugEnable;
	private static boolean autoExceptionCaught;
	private static StatReportStrategy sendStrategy;

	private StatConfig() {
	}

	public static void setDebugEnable(boolean enable) {
		debugEnable = enable;
	}

	public static void setAutoExceptionCaught(boolean caught) {
		autoExceptionCaught = caught;
	}

	public static void setStatSendStrategy(StatReportStrategy strategy) {
		sendStrategy = strategy;
	}
}
