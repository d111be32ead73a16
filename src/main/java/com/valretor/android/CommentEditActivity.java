/*
 * Edits an existing comment, or writes a new one, with attached images. A nonzero "comment_id"
 * extra makes onCreate fetch the current text on a worker thread and hand it to mHandler on the
 * main thread. pick_image opens a content picker, and onActivityResult copies each chosen image
 * into the cache directory and adds a thumbnail. submit_comment posts the text, the ids and every
 * copied file, then returns RESULT_COMMENT_UPDATED to the caller on success.
 */
package com.valretor.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.stat.StatService;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class CommentEditActivity extends ActionBarActivity {

	/**
	 * Request code for the picker, checked in onActivityResult so results from other requests are
	 * ignored.
	 */
	private static final int PICK_IMAGE = 1;
	private static final int DATA_LOAD_FINISH = 2;
	private Toast toast;
	private Common common;
	/**
	 * comment_id decides both the prefill and which id fields submit_comment sends; 0 means a new
	 * comment.
	 */
	private int comment_id, period_id, item_id;
	private EditText content;
	private LinearLayout imagesView;
	/**
	 * Copies of the picked images in pick order; submit_comment sends all of them.
	 */
	private List<File> images = new ArrayList<File>();
	/**
	 * Written by the worker thread before it sends DATA_LOAD_FINISH, so the handler reads it only
	 * after the fetch ends.
	 */
	private String jsonData;

	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may touch the
	 * EditText.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == DATA_LOAD_FINISH) {
				try {
					JSONObject jsonObject = new JSONObject(jsonData);
					if (jsonObject.getInt("code") == 0) {
						// "result" is itself a JSON string whose "details" object carries the
						// comment text.
						JSONObject details = new JSONObject(jsonObject.getString("result")).getJSONObject("details");
						content.setText(details.getString("comment_content"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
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
			setContentView(R.layout.activity_comment_edit);
			content = (EditText) findViewById(R.id.comment_edit_content_editText);
			imagesView = (LinearLayout) findViewById(R.id.comment_edit_images);
			comment_id = getIntent().getIntExtra("comment_id", 0);
			period_id = getIntent().getIntExtra("period_id", 0);
			item_id = getIntent().getIntExtra("item_id", 0);
			// A new comment has nothing to prefill, so no request is made.
			if (comment_id != 0) {
				new Thread(new Runnable() {
					public void run() {
						jsonData = Common.getStringHttpByAction("comment-details/" + comment_id);
						mHandler.sendEmptyMessage(DATA_LOAD_FINISH);
					}
				}).start();
			}
		} else {
			setContentView(R.layout.activity_no_network);
			toast.setText("网络连接失败,请检查一下网络");
			toast.show();
		}
	}

	public void pick_image(View view) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, PICK_IMAGE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null) {
			// Names follow the count, so picks become comment_0.jpg, comment_1.jpg and so on in
			// the cache directory.
			File file = new File(getCacheDir(), "comment_" + images.size() + ".jpg");
			try {
				BitmapUtil.saveFile(getContentResolver().openInputStream(data.getData()), file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				// A stream that cannot be opened adds neither a file nor a thumbnail.
				return;
			}
			images.add(file);
			// A thumbnail 80dp square, for example 160px at density 2.0. The same size is the
			// decode target, so the preview is sampled down.
			int size = (int) (80 * getResources().getDisplayMetrics().density);
			ImageView imageView = new ImageView(this);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setPadding(0, 0, 10, 0);
			imageView.setImageBitmap(BitmapUtil.decodeFile(file, size, size));
			imagesView.addView(imageView, new LinearLayout.LayoutParams(size, size));
		}
	}

	public void submit_comment(View view) {
		RequestParams params = new RequestParams();
		params.put("app_token", common.getAppToken());
		params.put("content", content.getText());
		// An edit sends only comment_id; a new comment sends period_id and item_id instead.
		if (comment_id != 0) {
			params.put("comment_id", comment_id);
		} else {
			params.put("period_id", period_id);
			params.put("item_id", item_id);
		}
		try {
			// If any file cannot be opened, the images field is skipped and the text is still
			// submitted.
			params.put("images[]", images.toArray(new File[images.size()]));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(Common.getApiUrl() + "comment", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					if (response.getInt("code") == 0) {
						String status = response.getString("result");
						// Status "2" reports approval, "1" a rejection with the server's "error"
						// text, and any other value a pending review.
						toast.setText(status.equals("2") ? "晒单成功，已通过审核" : status.equals("1") ? "晒单未通过审核：" + response.getString("error") : "晒单已提交，等待审核");
						toast.show();
						// The result code tells the starting screen to reload its comments before
						// this one closes.
						setResult(MyWinActivity.RESULT_COMMENT_UPDATED);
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
				System.out.println("晒单接口错误:" + statusCode);
			}
		});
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
