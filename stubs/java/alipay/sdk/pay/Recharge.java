// Stand-in for the billing providers (Alipay, WeChat Pay) behind Alipay and WeiXinPay: the billing services are not rebuilt, so a recharge is recorded on the server and answered unpaid.
package alipay.sdk.pay;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.valretor.android.Common;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

final class Recharge {

	private static final String TAG = "Recharge";

	/**
	 * Whether a recorded recharge counts as paid. It stays false: the billing services are not
	 * rebuilt. Only test code sets it (there is no setter, setting or intent for it); when true,
	 * the server is told as the provider's notice would (money-notify) and success is reported.
	 */
	static boolean paid = false;

	interface Listener {
		/** The recharge row exists on the server: the pay request has been handed over. */
		void orderCreated(int id);

		/** No recharge row could be created. */
		void orderFailed();

		/** The payment's outcome, after orderCreated. */
		void finished(boolean success);
	}

	private Recharge() {
	}

	/** Records a recharge of money for the user of appToken, then reports its outcome. */
	static void start(String appToken, String money, final Listener listener) {
		RequestParams params = new RequestParams();
		params.put("app_token", appToken);
		params.put("money", money);
		new AsyncHttpClient().post(Common.getApiUrl() + "money-recharge", params,
				new TextHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, String body) {
						Integer id = readResult(body);
						if (id == null) {
							Log.w(TAG, "money-recharge refused: " + body);
							listener.orderFailed();
							return;
						}
						listener.orderCreated(id);
						if (paid) {
							notifyPaid(id, listener);
						} else {
							listener.finished(false);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String body,
							Throwable error) {
						Log.w(TAG, "money-recharge failed: " + statusCode, error);
						listener.orderFailed();
					}
				});
	}

	/** Tells the server that recharge id was paid, as the provider's notice would. */
	private static void notifyPaid(int id, final Listener listener) {
		RequestParams params = new RequestParams();
		params.put("id", id);
		new AsyncHttpClient().post(Common.getApiUrl() + "money-notify", params,
				new TextHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, String body) {
						boolean accepted = isAccepted(body);
						if (!accepted) {
							Log.w(TAG, "money-notify refused: " + body);
						}
						listener.finished(accepted);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String body,
							Throwable error) {
						Log.w(TAG, "money-notify failed: " + statusCode, error);
						listener.finished(false);
					}
				});
	}

	/**
	 * The integer a reply carries: {"code":0,"result":n} or a bare n. Null for a refusal
	 * (another code) or anything else.
	 */
	private static Integer readResult(String body) {
		if (body == null) {
			return null;
		}
		String text = body.trim();
		try {
			if (text.startsWith("{")) {
				JSONObject reply = new JSONObject(text);
				if (reply.getInt("code") != 0) {
					return null;
				}
				return reply.getInt("result");
			}
			return Integer.valueOf(text);
		} catch (JSONException | NumberFormatException e) {
			return null;
		}
	}

	/** A 2xx reply accepts the notice unless it is a JSON envelope with a code other than 0. */
	private static boolean isAccepted(String body) {
		if (body == null || !body.trim().startsWith("{")) {
			return true;
		}
		try {
			return new JSONObject(body.trim()).getInt("code") == 0;
		} catch (JSONException e) {
			return false;
		}
	}
}
