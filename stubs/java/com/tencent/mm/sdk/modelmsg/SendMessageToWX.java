// Stand-in for the WeChat SDK's share request: no WeChat app is installed here.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class SendMessageToWX {

	private SendMessageToWX() {
	}

	public static class Req extends BaseReq {
		/** Chat session (share to a friend). */
		public static final int WXSceneSession = 0;
		/** Moments (share to the timeline). */
		public static final int WXSceneTimeline = 1;

		public WXMediaMessage message;
		public int scene;
	}
}
