/*
 * Shows the user's messages, fetched page by page with AsyncHttpClient and kept in one JSONArray,
 * data. getData requests the current page. On success, page 1 replaces data and attaches the
 * adapter, and later pages are appended. It then sets moreData from last_page and advances page.
 * onScroll calls loadMore when the last row is in view, and loadMore starts the next getData only
 * while moreData is true. mHandler swaps the progress bar for the content once any answer arrives.
 * Tapping a message marks it read in data and opens MyMessageShowActivity with its id.
 */
package com.valretor.android;

import android.content.Context;
import android.content.Intent;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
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

public class MyMessageActivity extends ActionBarActivity implements AbsListView.OnScrollListener {
	private Common common;
	private Toast toast;
	
	private View viewMessage;
	
	private ProgressBar mProgressBar;
	
	private static final int DATE_FINISH_LOAD = 11;
	
	/**
	 * Stays null until the first successful page. The adapter is attached only then, so getCount
	 * never reads it while null.
	 */
	private JSONArray data;
	private MyAdapter adapter;
	private ListView listView;
	/**
	 * The page getData asks for next. It advances only when a page returns code 0.
	 */
	private int page = 1;
	/**
	 * Starts false and is set only from last_page, so no extra page is fetched before page 1 has
	 * arrived.
	 */
	private boolean moreData;
	/**
	 * The loading row, shown while a page is in flight and removed when the request ends either
	 * way.
	 */
	private View layout_load_more;
	
	private Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			
			// Hides the spinner and shows the content, whether the request succeeded or failed.
			if(msg.what == DATE_FINISH_LOAD){
				viewMessage.setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.GONE);
			}
			
			
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		toast=Toast.makeText(this,"", Toast.LENGTH_LONG);
		common=(Common) getApplication();
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		if (!common.isNetworkAvailable()) {
			setContentView(R.layout.activity_no_network);
			toast.setText("网络连接失败,请检查一下网络");
			toast.show();
			return;
		}
		
		setContentView(R.layout.activity_my_message);
		
		mProgressBar = (ProgressBar) this
				.findViewById(R.id.my_message_progress);
		viewMessage = this.findViewById(R.id.my_message_view);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 
		layout_load_more= inflater.inflate(R.layout.list_load_more, null);
		listView = (ListView) findViewById(R.id.listView);
		
		listView.addFooterView(layout_load_more);
		 
		adapter = new MyAdapter();
		listView.setOnScrollListener(this);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				Intent intent = new Intent(getApplicationContext(),
						MyMessageShowActivity.class);
				
				try {
					// Positions map straight onto data indexes. Tapping the footer row falls
					// outside data, so the JSONException is caught and nothing opens.
					intent.putExtra("message_id", data.getJSONObject(position).getInt("id"));
					// Sets status to 1 in the local data only, so the unread light goes away when
					// the list redraws.
					data.getJSONObject(position).put("status", 1);
					adapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
				
				startActivity(intent);
			}
			
		});
		
		getData();
		
		// Set after getData starts. The request is asynchronous, so its callback still runs later
		// than this.
		View emptyView = findViewById(R.id.my_message_empty_list);
		listView.setEmptyView(emptyView);
		
	}
	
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
			// A new row is inflated on every call and convertView is ignored. So the light only
			// has to be made visible for unread rows and never hidden again.
			View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.list_my_message, null);
			TextView title = (TextView) view.findViewById(R.id.title);
			TextView time = (TextView) view.findViewById(R.id.time);
			TextView content = (TextView) view.findViewById(R.id.content);
			
			ImageView light = (ImageView)view.findViewById(R.id.light);
			
			try {
				JSONObject row = data.getJSONObject(position);
				
				title.setText(row.getString("title"));
				time.setText(row.getString("created_at"));
				content.setText(row.getString("content"));
				
				// A status of 0 marks the message as unread.
				if(row.getInt("status")==0){
					light.setVisibility(View.VISIBLE);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return view;
		}
		
	}
	
	private void getData(){
		RequestParams params = new RequestParams();
		// Sent as query parameters: the app token and the page number.
		params.put("app_token", common.getAppToken());
		params.put("page", page);
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(Common.getApiUrl()+"my-message", params, new JsonHttpResponseHandler(){

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				listView.removeFooterView(layout_load_more);
				try {
					int code=response.getInt("code");
					if(code==0){
						// Page 1 sets the adapter, which also covers the first load. Later pages
						// join the new rows onto data through Common.concatArray and redraw the
						// list.
						if(page==1){
							data = response.getJSONObject("result").getJSONArray("data");
							listView.setAdapter(adapter);
						}else{
							data = Common.concatArray(data, response.getJSONObject("result").getJSONArray("data"));
							adapter.notifyDataSetChanged();
						}
						//最后一页
						if(response.getJSONObject("result").getInt("last_page")<=page){
							moreData = false;
						}else{
							moreData = true;
						}
						
						++page;
					}else{
						toast.setText(response.getString("result"));
						toast.show();
					}
					
					// Sent for non-zero codes too, so the spinner goes away. It is not sent after
					// a JSON error.
					mHandler.sendEmptyMessage(DATE_FINISH_LOAD);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				// Logs the HTTP status to standard output.
				System.out.println("我的订单接口错误:" + statusCode);
				listView.removeFooterView(layout_load_more);
				toast.setText("网络连接失败,请检查一下网络");
				toast.show();
				mHandler.sendEmptyMessage(DATE_FINISH_LOAD);
			}
			
			// A failure without a body, or with a JSON one, comes here.
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				// Casting null to String picks the other onFailure overload, so both failure kinds
				// share one path.
				onFailure(statusCode, headers, (String) null, throwable);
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

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Fires on every scroll callback while the end is in view, including the footer row.
		// moreData is what limits this to one request at a time.
		if(firstVisibleItem + visibleItemCount == totalItemCount){
			loadMore();
		}
	}
	
	private void loadMore(){
		if(moreData){
			// Cleared before the request so that repeated onScroll calls cannot start overlapping
			// requests. onSuccess sets it again from last_page.
			moreData = false;
			// The adapter set with page 1 already wraps the footers, so the list shows the footer
			// again and keeps its scroll position.
			listView.addFooterView(layout_load_more);
			getData();
		}
	}

}
