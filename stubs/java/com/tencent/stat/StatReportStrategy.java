// Stand-in for the Tencent MTA statistics SDK's report strategy: only the strategy the app names.
package com.tencent.stat;

public enum StatReportStrategy {
	APP_LAUNCH
}
