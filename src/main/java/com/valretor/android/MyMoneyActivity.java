/*
 * Shows a paged list of money records fetched from a JSON web API, loading further pages as the
 * user scrolls to the end. onCreate shows a no-network layout, or sets up the list and calls
 * getData for page 1. getData requests the current page. The first page replaces data and attaches
 * the adapter, and later pages are appended and the adapter notified. moreData records whether the
 * server has pages beyond the one just loaded, and page then advances. onScroll reaches loadMore,
 * which only requests again while moreData is true. The success handler and both failure handlers
 * post DATA_FINISH_LOAD, which swaps the progress view for the content view.
 */
package com.valretor.android;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.stat.StatService;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyMoneyActivity extends ActionBarActivity implements AbsListView.OnScrollListener{
	
	private ListView listView;
	private Toast toast;
	private View mProgress;
	private View moneyView;
	private Common common;
	/**
	 * Rows shown by MyAdapter; stays null until the first successful page, which is why the
	 * adapter is attached only after it is assigned.
	 */
	private JSONArray data;
	private MyAdapter adapter;
	/**
	 * Next page to request, starting at 1; it changes only after a response with code 0, so an
	 * error leaves it pointing at the same page.
	 */
	private int page = 1;
	/**
	 * Gates loadMore; set from the server's last_page after each good page and cleared by loadMore
	 * while a request is running.
	 */
	private boolean moreData;
	private View layout_load_more;
	/**
	 * Message code sent to mHandler to end the loading state.
	 */
	private static final int DATA_FINISH_LOAD = 13;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
		common = (Common) getApplication();
		ActionBar actionBar = getSupportActionBar();
		 actionBar.setDisplayHomeAsUpEnabled(true);
		// In this branch no list views are looked up and no request is made.
		if(!common.isNetworkAvailable()){
			setContentView(R.layout.activity_no_network);
			toast.setText("网络连接失败,请检查一下网络");
			toast.show();
		}else{
			setContentView(R.layout.activity_my_money);
			// One footer view is inflated here and reused, being added before each later request
			// and removed when it answers.
			layout_load_more = ((LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_load_more, null);
			moneyView = findViewById(R.id.my_money_view);
			mProgress = findViewById(R.id.my_money_progress);
			listView = (ListView)findViewById(R.id.listView);
			// The footer is added before setAdapter so the list shows it and any footer that
			// loadMore adds again.
			listView.addFooterView(layout_load_more);
			View view = findViewById(R.id.my_money_emtpy);
			TextView emptyText = (TextView) view.findViewById(R.id.empty_message);
			emptyText.setText("您暂时还没有明细账单哦");
			// The list shows this view in place of rows while its adapter has nothing to show.
			listView.setEmptyView(view);
			adapter = new MyAdapter();
			listView.setOnScrollListener(this);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
					
				}	
			});
			getData();
		}
	}
	
	/**
	 * Sends app_token and page as query parameters to the my-money endpoint of the API base URL;
	 * the handlers run back on the main thread.
	 */
	private void getData(){
		RequestParams params = new RequestParams();
		params.put("app_token", common.getAppToken());
		params.put("page", page);
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(common.getApiUrl()+"my-money", params, new JsonHttpResponseHandler(){
			public void onSuccess (int statusCode, Header[] headers, JSONObject response){
				// Removed first so the footer disappears whatever the outcome of parsing.
				listView.removeFooterView(layout_load_more);
				try {
					// Code 0 means success; for any other code the result field holds a message
					// that is shown as a toast.
					if (response.getInt("code") == 0) {
						if (page == 1) {
							data = response.getJSONObject("result").getJSONArray("data");
							listView.setAdapter(adapter);
						} else {
							// Later pages replace data with common.concatArray's result for the
							// old and new arrays, then the list redraws.
							data = common.concatArray(data, response.getJSONObject("result").getJSONArray("data"));															
							adapter.notifyDataSetChanged();
						}
						// For example with last_page 3: after page 1, 3 > 1 gives true; after page
						// 3, 3 > 3 gives false and scrolling stops requesting.
						moreData = (response.getJSONObject("result").getInt("last_page") > page ? true
								: false);
						page++;
					} else {
						toast.setText(response.getString("result"));
						toast.show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The progress view is hidden even after an error code or a JSON failure.
				mHandler.sendEmptyMessage(DATA_FINISH_LOAD);
			}
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				System.out.println("账户明细接口错误:" + statusCode);
				listView.removeFooterView(layout_load_more);
				toast.setText("网络连接失败,请检查一下网络");
				toast.show();
				mHandler.sendEmptyMessage(DATA_FINISH_LOAD);
			}
			// A failure without a body, or with a JSON one, comes here.
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				onFailure(statusCode, headers, (String) null, throwable);
			}
		});
	}
	
	/**
	 * Created on the main thread, so handleMessage runs there and may touch views.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
	        super.handleMessage(msg);
	        if (msg.what == DATA_FINISH_LOAD) {
	        	mProgress.setVisibility(View.GONE);
	        	moneyView.setVisibility(View.VISIBLE);
	        }
		}
	};
	
	/**
	 * Builds one row per entry of data; getItem and getItemId return fixed values, so rows are
	 * read by position only.
	 */
	private class MyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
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
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call; convertView is not reused.
			View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.list_my_money, null);
			TextView money = (TextView) view.findViewById(R.id.money);
			TextView status = (TextView) view.findViewById(R.id.status);
			TextView time = (TextView) view.findViewById(R.id.time);
			try {
				JSONObject item = data.getJSONObject(position);
				money.setText("￥" + item.getString("money"));
				// Status 0 shows red "unpaid" and 1 shows green "paid"; any other value leaves the
				// layout's text.
				if (item.getInt("status") == 0) {
					status.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
					status.setText("未支付");
				}
				if (item.getInt("status") == 1) {
					status.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
					status.setText("已支付");
				}
				time.setText(item.getString("updated_at"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return view;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with StatService.onResume so the statistics library sees when this screen is
		// visible.
		StatService.onPause(this);	
	}


	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnVal = true;
	    int id = item.getItemId();
	    // The up arrow closes this screen; other items go to the default handling.
	    if (id == android.R.id.home) {
	        finish();
	    } else {
	    	returnVal = super.onOptionsItemSelected(item);
	    }
	    return returnVal;
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// load the next page once the end of the list is visible
		if(firstVisibleItem + visibleItemCount == totalItemCount){
			loadMore();
		}
	}
	
	/**
	 * onScroll fires often, including on layout, so the flag is what stops repeated or needless
	 * requests.
	 */
	private void loadMore(){
		if (moreData) {
			// Cleared before the request so further scroll events cannot start a second request
			// for the same page.
			moreData = false;
			listView.addFooterView(layout_load_more);
			getData();
		}
	}

}
