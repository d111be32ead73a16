/*
 * Shows one article fetched by the id passed in the "article_id" extra. onCreate checks the
 * network first and falls back to the no-network layout. Otherwise it sends an async GET to
 * "article/<id>"; the JSON handler fills the title and loads the HTML body into a WebView. The
 * content view is revealed, and the progress view hidden, only when the server answers with code
 * 0.
 */
package com.valretor.android;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.tencent.stat.StatService;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleShowActivity extends ActionBarActivity {

	private Toast toast;
	private Common common;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
		common = (Common) getApplication();
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		if (common.isNetworkAvailable()) {
			setContentView(R.layout.activity_article_show);
			// A missing extra gives id 0, and the request is still sent as "article/0".
			int article_id = getIntent().getIntExtra("article_id", 0);
			AsyncHttpClient client = new AsyncHttpClient();
			client.get(Common.getApiUrl() + "article/" + article_id, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					try {
						// "result" holds the article as a JSON string, not a nested object, so it
						// is parsed a second time.
						if (response.getInt("code") == 0) {
							JSONObject article = new JSONObject(response.getString("result"));
							((TextView) findViewById(R.id.article_show_title_textView)).setText(article.optString("title"));
							WebView web = (WebView) findViewById(R.id.article_show_webView);
							// The base URL is the server root, so relative image and link paths in
							// the HTML resolve against the server.
							web.loadDataWithBaseURL(Common.getUrl(), article.getString("content"), "text/html", "UTF-8", null);
							findViewById(R.id.article_show_view).setVisibility(View.VISIBLE);
							findViewById(R.id.article_show_progress).setVisibility(View.GONE);
						} else {
							// On a nonzero code the progress view stays shown and only the
							// server's message is toasted.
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
					System.out.println("文章接口错误:" + statusCode);
				}
			});
		} else {
			setContentView(R.layout.activity_no_network);
			toast.setText("网络连接失败,请检查一下网络");
			toast.show();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with StatService.onResume below so the statistics service sees each visible
		// interval.
		StatService.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action-bar Up button closes this screen instead of navigating to a parent.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
