/*
 * Lists the help articles of the category given in the "category_id" extra. onCreate fetches
 * "article-list/<id>" on a worker thread and signals mHandler. The handler builds the views on the
 * main thread in initView, one title and one body per article. Without a network only the
 * no-network layout and a toast appear.
 */
package com.valretor.android;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.stat.StatService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelpActivity extends ActionBarActivity {

	private Toast toast;
	private Common common;
	/**
	 * Filled by the worker thread before DATA_LOAD_FINISH is sent, so initView reads the finished
	 * response.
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
			setContentView(R.layout.activity_help);
			// A missing extra gives 0, which is still sent as "article-list/0".
			final int category_id = getIntent().getIntExtra("category_id", 0);
			new Thread(new Runnable() {
				public void run() {
					jsonData = Common.getStringHttpByAction("article-list/" + category_id);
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
		LinearLayout container = (LinearLayout) findViewById(R.id.help_container);
		try {
			JSONObject jsonObject = new JSONObject(jsonData);
			if (jsonObject.getInt("code") == 0) {
				// "result" is a JSON string holding the article array, parsed separately.
				JSONArray articles = new JSONArray(jsonObject.getString("result"));
				for (int i = 0; i < articles.length(); i++) {
					JSONObject article = articles.getJSONObject(i);
					TextView title = new TextView(this);
					title.setText(article.getString("title"));
					// Only the title gets a larger size and padding of 20px above and 10px below,
					// separating one article from the next.
					title.setTextSize(18);
					title.setPadding(0, 20, 0, 10);
					container.addView(title);
					TextView content = new TextView(this);
					// The body is HTML, rendered into styled text rather than shown as raw tags.
					content.setText(Html.fromHtml(article.getString("content")));
					container.addView(content);
				}
			} else {
				toast.setText(jsonObject.getString("result"));
				toast.show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Runs after success, an error code or a parse failure alike, so the spinner never stays
		// up.
		findViewById(R.id.help_progress).setVisibility(View.GONE);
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
