/*
 * Runs a three-step password reset against the API using three panels, with one shown at a time.
 * Step 1 posts the phone number and on success shows the code panel. Step 2 posts the saved phone
 * with the typed code and shows the password panel. Step 3 posts phone, code and both passwords
 * and closes the activity. The phone and code accepted in earlier steps are kept in fields, so the
 * steps must run in order.
 */
package com.valretor.android;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.tencent.stat.StatService;

import org.apache.http.Header;

public class ForgetActivity extends ActionBarActivity {
	private Toast toast;
	private Common common;
	/**
	 * Filled by the step 1 and step 2 success handlers and read by the later steps; both stay null
	 * until then.
	 */
	private String str_phone, str_code;
	private EditText phone, forget_two_code, forget_three_password, forget_three_repeat_password;
	private Button button_forget1, button_forget2, button_forget3;
	private RelativeLayout forget_relativeLayout1, forget_relativeLayout3, forget_relativeLayout5;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
		common = (Common) this.getApplication();
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		// Without a network the reset layout is not inflated and initView is skipped.
		if (common.isNetworkAvailable()) {
			setContentView(R.layout.activity_forget);
			initView();
		} else {
			setContentView(R.layout.activity_no_network);
			toast.setText("网络连接失败,请检查一下网络");
			toast.show();
		}
	}
	
	private void initView() {
		forget_relativeLayout1 = (RelativeLayout) findViewById(R.id.forget_relativeLayout1);
		forget_relativeLayout3 = (RelativeLayout) findViewById(R.id.forget_relativeLayout3);
		forget_relativeLayout5 = (RelativeLayout) findViewById(R.id.forget_relativeLayout5);
		// Starts on the phone panel with the other two hidden.
		forget_relativeLayout1.setVisibility(View.VISIBLE);
		forget_relativeLayout3.setVisibility(View.GONE);
		forget_relativeLayout5.setVisibility(View.GONE);
		button_forget1 = (Button) findViewById(R.id.button_forget1);
		phone = (EditText) findViewById(R.id.forget_phone_textView);
		button_forget2 = (Button) findViewById(R.id.button_forget2);
		forget_two_code = (EditText) findViewById(R.id.forget_two_code_textView);
		button_forget3 = (Button) findViewById(R.id.button_forget3);
		forget_three_password = (EditText) findViewById(R.id.forget_three_password_textView);
		forget_three_repeat_password = (EditText) findViewById(R.id.forget_three_repeat_password_textView);
		// Each step button starts disabled. A watcher switches it and its background on or off
		// after every edit of its field.
		button_forget1.setEnabled(false);
		phone.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void afterTextChanged(Editable s) {
				// The phone needs at least 6 characters: 5 keeps the button off, and 6 or more
				// turns it on.
				if(s.length()>=6){
					button_forget1.setEnabled(true);
					button_forget1.setBackgroundResource(R.drawable.btn_login_click_bg);
				}
				else{
					button_forget1.setEnabled(false);
					button_forget1.setBackgroundResource(R.drawable.btn_login_not_click_bg);
				}
			}
		});
		button_forget2.setEnabled(false);
		forget_two_code.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void afterTextChanged(Editable s) {
				// The code must be exactly 6 characters; 5 or 7 disables the button.
				if(s.length()==6){
					button_forget2.setEnabled(true);
					button_forget2.setBackgroundResource(R.drawable.btn_login_click_bg);
				}
				else{
					button_forget2.setEnabled(false);
					button_forget2.setBackgroundResource(R.drawable.btn_login_not_click_bg);
				}
			}
		});
		button_forget3.setEnabled(false);
		// Only the repeat field is watched, so button 3 depends on its length alone, 6 to 18
		// inclusive; the first password field's length is not checked here.
		forget_three_repeat_password.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void afterTextChanged(Editable s) {
				if(s.length()>=6&&s.length()<=18){
					button_forget3.setEnabled(true);
					button_forget3.setBackgroundResource(R.drawable.btn_login_click_bg);
				}
				else{
					button_forget3.setEnabled(false);
					button_forget3.setBackgroundResource(R.drawable.btn_login_not_click_bg);
				}
			}
		});
	}
	
	/**
	 * 忘记第一步
	 * 
	 * @param view
	 */
	public void submit_forget1(View view) {
		RequestParams params = new RequestParams();
		// Sends the field's current text; the phone is saved to str_phone only after the server
		// accepts it.
		params.put("phone", phone.getText());
		AsyncHttpClient client = new AsyncHttpClient();
		// Any success response shows the raw body as a toast and moves to the code panel. A
		// failure shows the body and stays on the phone panel.
		client.post(Common.getApiUrl() + "user-forget/1", params, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				toast.setText(responseString);
				toast.show();
				str_phone = phone.getText().toString();
				forget_relativeLayout1.setVisibility(View.GONE);
				forget_relativeLayout3.setVisibility(View.VISIBLE);
				forget_relativeLayout5.setVisibility(View.GONE);
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				toast.setText(responseString);
				toast.show();
			}
		});
	}
	
	/**
	 * 忘记第二步
	 * 
	 * @param view
	 */
	public void submit_forget2(View view) {
		RequestParams params = new RequestParams();
		// Uses the phone saved in step 1, not the phone field, so editing the field after step 1
		// has no effect on later steps.
		params.put("phone", str_phone);
		params.put("code", forget_two_code.getText());
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(Common.getApiUrl() + "user-forget/2", params, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				toast.setText(responseString);
				toast.show();
				// Saves the code only on success, for use in step 3.
				str_code = forget_two_code.getText().toString();
				forget_relativeLayout1.setVisibility(View.GONE);
				forget_relativeLayout3.setVisibility(View.GONE);
				forget_relativeLayout5.setVisibility(View.VISIBLE);
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				toast.setText(responseString);
				toast.show();
			}
		});
	}
	
	/**
	 * 忘记第三步
	 * 
	 * @param view
	 */
	public void submit_forget3(View view) {
		RequestParams params = new RequestParams();
		params.put("phone", str_phone);
		params.put("code", str_code);
		// Both password fields are sent as typed; no match check is made here before sending.
		params.put("password", forget_three_password.getText());
		params.put("repeat_password", forget_three_repeat_password.getText());
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(Common.getApiUrl() + "user-forget/3", params, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				toast.setText(responseString);
				toast.show();
				forget_relativeLayout1.setVisibility(View.GONE);
				forget_relativeLayout3.setVisibility(View.GONE);
				forget_relativeLayout5.setVisibility(View.VISIBLE);
				// Closes the activity once the server accepts the new password.
				finish();
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				toast.setText(responseString);
				toast.show();
			}
		});
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Shows a message in the activity's long toast; close below finishes the activity.
	 */
	@JavascriptInterface
	public void alert(String message) {
		toast.setText(message);
		toast.show();
	}
	
	@JavascriptInterface
	public void close() {
		finish();
	}
	
	/**
	 * Reports pause and resume to StatService for usage statistics.
	 */
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}
}
