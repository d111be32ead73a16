/*
 * Shows a vertical list of images for a page fetched from the server, by default a period's item
 * images. onCreate fetches getAction() on a worker thread, and mHandler calls initView on the main
 * thread. initView asks getImages for the array and adds one full-width ImageView per entry.
 * Subclasses change the page by overriding only getAction and getImages.
 */
package com.valretor.android;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.stat.StatService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemShowImagesActivity extends ActionBarActivity {

	private Toast toast;
	private Common common;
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
			setContentView(R.layout.activity_show_images);
			new Thread(new Runnable() {
				public void run() {
					// getAction runs on this worker thread, so overrides should only build a
					// string.
					jsonData = Common.getStringHttpByAction(getAction());
					mHandler.sendEmptyMessage(DATA_LOAD_FINISH);
				}
			}).start();
		} else {
			setContentView(R.layout.activity_no_network);
			toast.setText("网络连接失败,请检查一下网络");
			toast.show();
		}
	}

	/**
	 * "period_id" is read as a String extra and appended unchanged.
	 */
	protected String getAction() {
		return "item-show/" + getIntent().getStringExtra("period_id");
	}

	protected JSONArray getImages(JSONObject result) throws JSONException {
		// "period" and its "item_images" are both JSON strings, so each is parsed in turn.
		return new JSONArray(new JSONObject(result.getString("period")).getString("item_images"));
	}

	private void initView() {
		LinearLayout container = (LinearLayout) findViewById(R.id.show_images_container);
		try {
			JSONObject jsonObject = new JSONObject(jsonData);
			if (jsonObject.getInt("code") == 0) {
				// getImages receives the parsed "result" object; a subclass picks its own path
				// inside it.
				JSONArray images = getImages(new JSONObject(jsonObject.getString("result")));
				for (int i = 0; i < images.length(); i++) {
					ImageView imageView = new ImageView(this);
					// Together with full width and wrap-content height, this lets each image's
					// height follow its aspect ratio.
					imageView.setAdjustViewBounds(true);
					imageView.setPadding(0, 0, 0, 10);
					container.addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					// Entries are paths relative to the server root. The shared options cache each
					// image in memory and on disk.
					ImageLoader.getInstance().displayImage(Common.getUrl() + images.getString(i), imageView, common.getDisplayImageOptions());
				}
			} else {
				toast.setText(jsonObject.getString("result"));
				toast.show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Hidden on every outcome, including an error code or bad JSON.
		findViewById(R.id.show_images_progress).setVisibility(View.GONE);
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
