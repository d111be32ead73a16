// Stand-in for the WeChat SDK's WXAPIFactory: no WeChat app is installed here, so the API sends nothing and only reads payment results handed to the app.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelpay.PayResp;

public class WXAPIFactory {

	private WXAPIFactory() {
	}

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new NoWeChatApi(appId);
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new NoWeChatApi(appId);
	}

	private static final class NoWeChatApi implements IWXAPI {

		private String appId;

		NoWeChatApi(String appId) {
			this.appId = appId;
		}

		@Override
		public boolean isWXAppInstalled() {
			return false;
		}

		@Override
		public boolean isWXAppSupportAPI() {
			return false;
		}

		@Override
		public boolean registerApp(String appId) {
			this.appId = appId;
			// Registering needs the WeChat app.
			return false;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			// Nothing to hand the request to.
			return false;
		}

		/**
		 * Passes a payment result carried by the intent to the handler's onResp; any other
		 * intent carries nothing from WeChat.
		 */
		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			PayResp resp = PayResp.fromIntent(intent);
			if (resp == null || handler == null) {
				return false;
			}
			handler.onResp(resp);
			return true;
		}
	}
}
