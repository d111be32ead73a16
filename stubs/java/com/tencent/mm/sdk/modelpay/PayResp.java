// Stand-in for the WeChat SDK's payment result: carried in the intent that opens the app's wxapi.WXPayEntryActivity (no WeChat app is installed here).
package com.tencent.mm.sdk.modelpay;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseResp;

public class PayResp extends BaseResp {

	/** Response kind of a payment result, as WXPayEntryActivity checks it. */
	public static final int TYPE = 5;

	private static final String EXTRA_ERR_CODE = "com.tencent.mm.sdk.pay.errCode";
	private static final String EXTRA_ERR_STR = "com.tencent.mm.sdk.pay.errStr";

	@Override
	public int getType() {
		return TYPE;
	}

	/** Writes this result into an intent for the app's pay-result screen. */
	public void toIntent(Intent intent) {
		intent.putExtra(EXTRA_ERR_CODE, errCode);
		intent.putExtra(EXTRA_ERR_STR, errStr);
	}

	/** The payment result an intent carries, or null when it carries none. */
	public static PayResp fromIntent(Intent intent) {
		if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
			return null;
		}
		PayResp resp = new PayResp();
		resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, ErrCode.ERR_USER_CANCEL);
		resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
		return resp;
	}
}
