// Stand-in for the WeChat SDK's response base type: the outcome code, its text and the response kind.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {

	public static class ErrCode {
		public static final int ERR_OK = 0;
		public static final int ERR_USER_CANCEL = -2;
		public static final int ERR_AUTH_DENIED = -4;
	}

	public int errCode;
	public String errStr;

	/** Which kind of request this answers (5 = a payment). */
	public abstract int getType();
}
