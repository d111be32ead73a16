/*
 * Sends phone and password to "user-login" and stores the returned user. On code 0, setUserData
 * saves the user and token, then setCartNumber refreshes the cart badge with that token, and the
 * screen closes. Any other code toasts the server's message. Without a network only the no-network
 * layout is shown and the fields stay unset.
 */
package com.valretor.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.stat.StatService;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends ActionBarActivity {

	private Toast toast;
	private Common common;
	private EditText phone;
	private EditText password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
		common = (Common) getApplication();
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		if (common.isNetworkAvailable()) {
			setContentView(R.layout.activity_login);
			phone = (EditText) findViewById(R.id.login_phone_editText);
			password = (EditText) findViewById(R.id.login_password_editText);
		} else {
			setContentView(R.layout.activity_no_network);
			toast.setText("网络连接失败,请检查一下网络");
			toast.show();
		}
	}

	/**
	 * The public void method taking a View fits android:onClick; it reads the two fields bound in
	 * onCreate.
	 */
	public void submit_login(View view) {
		RequestParams params = new RequestParams();
		params.put("phone", phone.getText());
		params.put("password", password.getText());
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(Common.getApiUrl() + "user-login", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					if (response.getInt("code") == 0) {
						// Must come before setCartNumber, which reads the token this call stores.
						common.setUserData(new JSONObject(response.getString("result")));
						common.setCartNumber();
						toast.setText("登录成功");
						toast.show();
						// Finishing returns to the screen that opened the login.
						finish();
					} else {
						toast.setText(response.getString("result"));
						toast.show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				// Failures are only logged with the status code; no toast is shown.
				System.out.println("登录接口错误:" + statusCode);
			}
		});
	}

	/**
	 * Registration and password recovery open on top of this screen, which stays in the back
	 * stack.
	 */
	public void openReg(View view) {
		startActivity(new Intent(this, RegActivity.class));
	}

	public void openForget(View view) {
		startActivity(new Intent(this, ForgetActivity.class));
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
