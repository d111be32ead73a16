/*
 * Shows one message, identified by the "message_id" extra, for the logged-in user. onCreate
 * fetches "message-show/<id>" with the app token as a query parameter on a worker thread. mHandler
 * then calls initView on the main thread, which fills the title, time and content and reveals the
 * view. The progress view is hidden whatever the outcome.
 */
package com.valretor.android;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.stat.StatService;

import org.json.JSONException;
import org.json.JSONObject;

public class MyMessageShowActivity extends ActionBarActivity {

	private Toast toast;
	private Common common;
	/**
	 * Set by the worker thread before DATA_LOAD_FINISH, read by initView afterwards.
	 */
	private String jsonData;
	private static final int DATA_LOAD_FINISH = 1;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == DATA_LOAD_FINISH) {
				initView();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
		common = (Common) getApplication();
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		if (common.isNetworkAvailable()) {
			setContentView(R.layout.activity_my_message_show);
			final int message_id = getIntent().getIntExtra("message_id", 0);
			new Thread(new Runnable() {
				public void run() {
					// The token goes in the URL query and is appended exactly as stored.
					jsonData = Common.getStringHttpByAction("message-show/" + message_id + "?app_token=" + common.getAppToken());
					mHandler.sendEmptyMessage(DATA_LOAD_FINISH);
				}
			}).start();
		} else {
			setContentView(R.layout.activity_no_network);
			toast.setText("网络连接失败,请检查一下网络");
			toast.show();
		}
	}

	private void initView() {
		try {
			JSONObject jsonObject = new JSONObject(jsonData);
			if (jsonObject.getInt("code") == 0) {
				// "result" is a JSON string holding the message object.
				JSONObject message = new JSONObject(jsonObject.getString("result"));
				((TextView) findViewById(R.id.my_message_show_title_textView)).setText(message.getString("title"));
				((TextView) findViewById(R.id.my_message_show_time_textView)).setText(message.getString("created_at"));
				((TextView) findViewById(R.id.my_message_show_content_textView)).setText(message.getString("content"));
				// Revealed only on success, so an error leaves just the toast.
				findViewById(R.id.my_message_show_view).setVisibility(View.VISIBLE);
			} else {
				toast.setText(jsonObject.getString("result"));
				toast.show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		findViewById(R.id.my_message_show_progress).setVisibility(View.GONE);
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
