// Stand-in for the app's Alipay payment class: Alipay is not rebuilt, so the recharge is recorded on the server and answered unpaid (toast 未支付).
package alipay.sdk.pay;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.widget.Toast;

import com.valretor.android.Common;

import org.json.JSONException;
import org.json.JSONObject;

public class Alipay {

	private final Activity activity;
	private final String appToken;
	private final int money;

	public Alipay(Activity activity, String appToken, int money) {
		this.activity = activity;
		this.appToken = appToken;
		this.money = money;
	}

	/** Records the recharge, then toasts the outcome; a paid one also raises the cached balance. */
	public void pay() {
		final Context context = activity.getApplicationContext();
		Recharge.start(appToken, String.valueOf(money), new Recharge.Listener() {
			@Override
			public void orderCreated(int id) {
			}

			@Override
			public void orderFailed() {
				Toast.makeText(context, "生成订单失败！", Toast.LENGTH_LONG).show();
			}

			@Override
			public void finished(boolean success) {
				if (success) {
					addToCachedMoney();
					Toast.makeText(context, "支付成功", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(context, "未支付", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	private void addToCachedMoney() {
		Application application = activity.getApplication();
		if (!(application instanceof Common)) {
			return;
		}
		Common common = (Common) application;
		JSONObject userData = common.getUserData();
		if (userData == null) {
			return;
		}
		try {
			userData.put("money", userData.getInt("money") + money);
			common.setRefreshUserData();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
