/*
 * Shows the user's posted comments as a paged list fetched from the my-comment endpoint, with each
 * row's images in a nested grid. onCreate fetches page 1 and builds the list only when the network
 * is available; otherwise it shows a no-network layout. Each reply either replaces the data and
 * attaches the adapter (first page) or appends to it, then advances page and sets moreData.
 * Scrolling to the bottom calls loadMore, which fetches the next page only while moreData is true.
 * Tapping a rejected comment reopens it in CommentEditActivity, and tapping one of its images
 * opens CommentShowImagesActivity.
 */
package com.valretor.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;
import com.tencent.stat.StatService;
import com.valretor.android.OrderNumbersActivity.MyGridView;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCommentActivity extends ActionBarActivity implements AbsListView.OnScrollListener {

	private ProgressBar mProgressBar;
	private ListView listView;
	private MyAdapter adapter;
	private JSONArray data;
	private Common common;
	/**
	 * Next page to request; starts at 1 and is raised only after a successful reply.
	 */
	private int page = 1;
	private Toast toast;
	private View commentView;
	private static final int DATE_FINISH_LOAD = 11;
	private View layout_load_more;
	/**
	 * False until a reply shows pages left. loadMore clears it before each request, so repeated
	 * scroll events send at most one request at a time.
	 */
	private boolean moreData;
	/**
	 * Shows the list and hides the spinner once a response is handled. This runs even on a
	 * non-zero code, a JSON error or an HTTP failure.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == DATE_FINISH_LOAD) {
				commentView.setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.GONE);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
		common = (Common) this.getApplication();
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		// Without a network the list layout is never set, so listView stays null and the
		// empty-view setup below is skipped.
		if (common.isNetworkAvailable()) {
			setContentView(R.layout.activity_my_comment);
			// The reply is handled after onCreate returns, so the callbacks can use listView and
			// the other views assigned just below.
			getData();
			mProgressBar = (ProgressBar) findViewById(R.id.my_comment_progress);
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layout_load_more = inflater.inflate(R.layout.list_load_more, null);
			commentView = findViewById(R.id.my_comment_view);
			listView = (ListView) findViewById(R.id.listView);
			listView.addFooterView(layout_load_more);
			adapter = new MyAdapter();
			// 添加滚动监听
			listView.setOnScrollListener(this);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					try {
						// There is no header, so position is the data index. Tapping the footer
						// gives an index past the end, which throws JSONException and is caught
						// here.
						JSONObject row = data.getJSONObject(position);
						// Status 1 marks a rejected comment (see getView), and only those open for
						// editing; this screen finishes first.
						if(row.getInt("status") == 1){
							finish();
							Intent intent = new Intent(getApplicationContext(), CommentEditActivity.class);
							intent.putExtra("comment_id", row.getInt("id"));
							startActivity(intent);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		} else {
			setContentView(R.layout.activity_no_network);
			toast.setText("网络连接失败,请检查一下网络");
			toast.show();
		}
		// 无网络时布局中没有列表
		if (listView != null) {
			View emptyView = findViewById(R.id.my_comment_empty_list);
			TextView emptyView_title = (TextView) emptyView.findViewById(R.id.empty_message);
			emptyView_title.setText("您还没有晒单哦");
			listView.setEmptyView(emptyView);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	private void getData() {
		RequestParams params = new RequestParams();
		params.put("app_token", common.getAppToken());
		params.put("page", page);

		AsyncHttpClient client = new AsyncHttpClient();
		client.get(common.getApiUrl() + "my-comment", params, new JsonHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					if (response.getInt("code") == 0) {
						if (page == 1) {
							// The adapter is attached only now because its getCount reads data,
							// which is null until this reply.
							data = response.getJSONObject("result").getJSONArray("data");
							listView.setAdapter(adapter);
						} else {
							data = common.concatArray(data, response.getJSONObject("result").getJSONArray("data"));
							adapter.notifyDataSetChanged();
						}
						// Example: last_page 3 and page 1 give moreData true and page 2; at page 3
						// the comparison holds, moreData is false and loading stops.
						moreData = response.getJSONObject("result").getInt("last_page") <= page ? false : true;
						page++;
					} else {
						toast.setText(response.getString("result"));
						toast.show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// The footer added by loadMore is removed once its request is answered.
				listView.removeFooterView(layout_load_more);
				mHandler.sendEmptyMessage(DATE_FINISH_LOAD);
			}

			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// Routes JSON error replies to the string variant; a null body becomes the text
				// "null".
				onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
			}

			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				System.out.println("我的晒单接口错误:" + statusCode);
				toast.setText("网络连接失败,请检查一下网络");
				toast.show();
				listView.removeFooterView(layout_load_more);
				mHandler.sendEmptyMessage(DATE_FINISH_LOAD);
			}
		});
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// totalItemCount counts the footer while it is attached, so this fires when the last row
		// or the footer comes into view. It fires repeatedly while scrolling, and the moreData
		// guard in loadMore absorbs that.
		if (firstVisibleItem + visibleItemCount == totalItemCount) {
			loadMore();
		}
	}

	private void loadMore() {
		if (moreData) {
			// 只有当还有更多数据的时候才继续获取数据
			moreData = false;
			// The adapter set with page 1 already wraps the footers, so the list shows the footer
			// again and keeps its scroll position.
			listView.addFooterView(layout_load_more);
			getData();
		}
	}

	class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Called only once data is set, since the adapter is attached in the page 1 reply.
			return data.length();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call and convertView is ignored, so each row builds
			// its own grid adapter and click listener.
			View itemView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.list_my_comment, null);
			TextView title = (TextView) itemView.findViewById(R.id.title);
			TextView status = (TextView) itemView.findViewById(R.id.status);
			TextView content = (TextView) itemView.findViewById(R.id.content);
			MyGridView images = (MyGridView) itemView.findViewById(R.id.images);
			images.setHaveScrollbar(false);
			try {
				final JSONObject row =  data.getJSONObject(position);
				// 期号
				String str_season_name = "第" + row.getJSONObject("period").getString("season") + "期 " + row.getJSONObject("item").getString("name").toString();
				SpannableStringBuilder builder = new SpannableStringBuilder(str_season_name);
				ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
				// Red spans from 第 through the first 期. For season 12 the text is 第12期 followed by
				// the name, f_start is 0 and f_end is 4, covering 第12期.
				int f_start = str_season_name.indexOf("第");
				int f_end = str_season_name.indexOf("期") + 1;
				builder.setSpan(redSpan, f_start, f_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				title.setText(builder);

				// 内容
				content.setText(row.getString("content"));

				// 图片
				images.setAdapter(new MyGridAdapter(new JSONArray(row.getString("images"))));

				// The images field is a string holding a JSON array, parsed above. Status 2 shows
				// approved in green, 1 shows rejected in red with the server's error text, and 0
				// shows pending in the default color; any other value keeps the layout's own text.
				if (row.getInt("status") == 2) {
					status.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
					status.setText("已审核");
				}
				
				if (row.getInt("status") == 1) {
					status.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
					status.setText("未通过审核:"+row.getString("error"));
				}
				
				if (row.getInt("status") == 0) {
					status.setText("正在审核");
				}

				// Any image opens the viewer for the whole comment, because only the comment id is
				// passed and not the tapped position.
				images.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						try {
							Intent intent = new Intent(MyCommentActivity.this, CommentShowImagesActivity.class);
							intent.putExtra("comment_id", row.getString("id").toString());
							// 跳转
							startActivity(intent);

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});

			} catch (JSONException e) {
				e.printStackTrace();
			}

			return itemView;
		}
	}

	// GridView适配器
	private class MyGridAdapter extends BaseAdapter {
		/**
		 * Relative image paths, one per grid cell.
		 */
		private final JSONArray all_images;

		public MyGridAdapter(JSONArray images) {
			this.all_images = images;
		}

		@Override
		public int getCount() {
			return all_images.length();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.grid_comment_image, null);
			ImageView iv = (ImageView) view.findViewById(R.id.image);
			try {
				// Each path is appended to common.getUrl(), and Picasso loads the image into the
				// cell asynchronously.
				Picasso.with(getApplicationContext()).load(common.getUrl() +all_images.get(position)).into(iv);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return view;
		}

	}

	/**
	 * Pause and resume are reported to StatService in step with the activity lifecycle.
	 */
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
}
