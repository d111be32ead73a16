// Stand-in for the app's WeChat Pay class: WeChat Pay is not rebuilt, so the recharge is recorded on the server and the result (unpaid) is handed to the app's wxapi.WXPayEntryActivity.
package alipay.sdk.pay;

import android.app.Activity;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayResp;
import com.valretor.android.Common;
import com.valretor.android.MoneyActivity;

public class WeiXinPay {

	private final Activity activity;
	private final String money;
	private final MoneyActivity.PayFinishInterface payFinishInterface;
	private final Common common;

	public WeiXinPay(Activity activity, String money,
			MoneyActivity.PayFinishInterface payFinishInterface, Common common) {
		this.activity = activity;
		this.money = money;
		this.payFinishInterface = payFinishInterface;
		this.common = common;
	}

	/**
	 * Records the recharge (payFinish once it exists, payEorr if it cannot be created), then opens
	 * the app's pay-result screen with the outcome, as WeChat would.
	 */
	public void startPay() {
		Recharge.start(common.getAppToken(), money, new Recharge.Listener() {
			@Override
			public void orderCreated(int id) {
				payFinishInterface.payFinish();
			}

			@Override
			public void orderFailed() {
				payFinishInterface.payEorr();
			}

			@Override
			public void finished(boolean success) {
				PayResp resp = new PayResp();
				if (success) {
					resp.errCode = BaseResp.ErrCode.ERR_OK;
				} else {
					resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
					resp.errStr = "未支付";
				}
				Intent intent = new Intent();
				intent.setClassName(activity, activity.getPackageName() + ".wxapi.WXPayEntryActivity");
				resp.toIntent(intent);
				activity.startActivity(intent);
			}
		});
	}
}
