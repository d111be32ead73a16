/*
 * Shows every number a user bought in one period, read from the "period_id" and "user_id" intent
 * extras. getData asks the "order" API asynchronously and, on success, stores the result object
 * and posts DATE_LOAD_FINSH. mHandler then swaps the progress view for the content and calls
 * updateUi, which adds one row per order with its time and quantity, plus a non-scrolling
 * four-column grid capped at 16 numbers. Orders with more than 16 numbers get a "查看全部" link, and
 * openNumbers then shows the full set one page at a time in dialogs.
 */
package com.valretor.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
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

@SuppressLint("HandlerLeak")
public class OrderNumbersActivity extends ActionBarActivity {
	// 获取单例的Application实例
	private Common common;

	private Toast toast;
	/**
	 * Set by getData's success callback and read by updateUi; the handler message is only sent
	 * after this is set.
	 */
	private JSONObject result;
	private JSONArray data_array;

	private View rootView;

	private static final int DATE_LOAD_FINSH = 16;
	private View progressView;

	/**
	 * Parsed in onCreate and sent as query parameters by getData.
	 */
	private int period_id; // 期号ID
	private int user_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before the network check so the no-network branch can use it.
		toast = Toast.makeText(OrderNumbersActivity.this, "", Toast.LENGTH_LONG);
		common = (Common) getApplication();
		
		// Actionbar后退
		ActionBar actionBar = getSupportActionBar();
		// 激活图标为可点击
		actionBar.setDisplayHomeAsUpEnabled(true);

		// 若有网络
		if (common.isNetworkAvailable()) {
			setContentView(R.layout.activity_win_buy);
			progressView = findViewById(R.id.activity_win_buy_progress); //进度条
			rootView = findViewById(R.id.acitivity_win_buy_view); //View
			
			Intent intent = getIntent();
			// Both extras must be decimal integer strings; a missing or non-numeric extra makes
			// parseInt throw here.
			period_id =  Integer.parseInt(intent.getStringExtra("period_id"));
			user_id = Integer.parseInt(intent.getStringExtra("user_id"));
			// 通过Api获取服务端数据
			getData();
		} else { // 若无网络
			setContentView(R.layout.activity_no_network);
			toast.setText("网络连接失败,请检查一下网络");
			toast.show();
		}
	}

	@Override
	protected void onPause() {
		super.onPause(); // 在Activity的onPause()方法中必须调用
		StatService.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume(); // 在Activity的onResume()方法中必须调用
		StatService.onResume(this);
	}

	// 请求订单数据
	private void getData() {
		RequestParams params = new RequestParams();
        // The app token goes with every request; openNumbers sends it too.
        params.put("app_token", common.getAppToken());
        params.put("period_id", period_id);
        params.put("user_id", user_id);
		AsyncHttpClient client = new AsyncHttpClient();
		// The loopj client runs the request in the background and calls its response handler back
		// on the thread that issued the request, here the main thread.
		client.get(Common.getApiUrl() + "order", params,
				new JsonHttpResponseHandler() {
                	@Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                		try {
                			int code = response.getInt("code");
                			if (code == 0) {
                				result = response.getJSONObject("result");
                				// Sent only once result is parsed. On a non-zero code, a parse error
                				// or an HTTP failure no message is sent and the progress view stays up.
                				mHandler.sendEmptyMessage(DATE_LOAD_FINSH);
                			}
                		} catch (JSONException e) {
                			e.printStackTrace();
                		}
                	}
                    
                	@Override
        			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        				// On failure it only logs the status, and the progress view stays visible.
        				super.onFailure(statusCode, headers, responseString, throwable);
        				System.out.println("我的订单详情接口错误:" + statusCode);
        			}
				});
	}

	/**
	 * Runs on the main thread, where it was created, so it may change views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case DATE_LOAD_FINSH:
				progressView.setVisibility(View.GONE); // 隐藏进度条
				rootView.setVisibility(View.VISIBLE); // 显示主体内容
				try {
					// A JSONException stops the build partway, leaving only the orders added so
					// far on screen.
					updateUi();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};

	// 初始化视图内容
	private void updateUi() throws JSONException {

		TextView selled_textView = (TextView) findViewById(R.id.win_buy_selled_textView);
		// "total" from the result is shown as is.
		selled_textView.setText(result.getString("total"));
	
		LinearLayout all_numbers = (LinearLayout)findViewById(R.id.win_buy_all_numbers);
		JSONArray data_array = result.getJSONArray("order");
		// Expects result.order to be an array of order objects, each with created_at, quantity, a
		// "numbers" array and an int "id".
		for (int j = 0; j < data_array.length(); j++) { //循环data中的值
			String json_c = data_array.getString(j);
			// Declared final so the "查看全部" click listener can read this order's id later, when it
			// is tapped.
			final JSONObject datajsonObject = new JSONObject(json_c);
			LinearLayout ll = new LinearLayout(this);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); //列表的布局
			float d = this.getResources().getDisplayMetrics().density;
			// Converts 16 dp to pixels; for example, a density of 2.0 gives a 32 px top margin
			// between orders.
			int margin = (int) (16f * d);
			layoutParams.setMargins(0, margin, 0, 0);
			ll.setLayoutParams(layoutParams);
			TextView tv = new TextView(this);
			tv.setText(String.format("参与时间:%s", datajsonObject.getString("created_at")));
			// A weight of 1 lets the time text take the free width of the horizontal row, pushing
			// the quantity to the right end.
			tv.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT, 1.0f));
			ll.addView(tv);
			TextView tv2 = new TextView(this);
			tv2.setText(String.format("共计:%s", datajsonObject.getString("quantity")));
			ll.addView(tv2);
			all_numbers.addView(ll);
			MyGridView gv = new MyGridView(this);
			gv.setHaveScrollbar(false);
			gv.setNumColumns(4);
			// "numbers" is itself read as a string and parsed again into an array.
			JSONArray numbers = new JSONArray(datajsonObject.getString("numbers"));
			// The cap of 16 keeps the inline grid to at most four rows of four.
			gv.setAdapter(new MyAdapter(this, numbers, 16));
			all_numbers.addView(gv);
			if(numbers.length() > 16) {
				TextView more = new TextView(this);
				more.setText("查看全部");
				more.setTextColor(getResources().getColor(R.color.color5));
				more.setGravity(Gravity.CENTER);
				more.setClickable(true);
				more.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, (int) (48f * d)));
				all_numbers.addView(more);
				more.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// The order id is read only when the link is clicked; the dialog
							// paging starts at page 1.
							int id = datajsonObject.getInt("id");
							openNumbers(id, 1);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
		}
	}
	/**
	 * Fetches one page of an order's numbers and shows it in a new dialog. Each "下一页" click calls
	 * this again with page + 1, so the pages are walked forward one request at a time. A page with
	 * no numbers shows "没有了" in place of the grid.
	 */
	private void openNumbers(final int order_id, final int page) {
		RequestParams params = new RequestParams();
        params.put("app_token", common.getAppToken());
        params.put("order_id", order_id);
        params.put("page", page);
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(Common.getApiUrl() + "order-show-numbers", params,
				new JsonHttpResponseHandler() {
                	@Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                		try {
                			int code = response.getInt("code");
                			if (code == 0) {
                				// This grid is a plain GridView, so it scrolls inside the dialog
                				// and is not capped (max 0).
                				GridView gv = new GridView(getApplicationContext());
                    			gv.setNumColumns(4);
                    			JSONArray numbers = new JSONArray(response.getString("result"));
                				gv.setAdapter(new MyAdapter(getApplicationContext(), numbers, 0));
                    			AlertDialog.Builder builder = new AlertDialog.Builder(OrderNumbersActivity.this);
                    			if(numbers.length() > 0) {
                    				builder.setView(gv);
                    			} else {
                    				builder.setMessage("没有了");
                    			}
                    			builder.setPositiveButton("下一页", new DialogInterface.OnClickListener() {
                    				public void onClick(DialogInterface dialog, int id) {
                    					openNumbers(order_id, page +1);
                    				}
                    			}).setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                    				public void onClick(DialogInterface dialog, int id) {
                    				}
                    			});
                    			builder.show();
                			}
                		} catch (JSONException e) {
                			e.printStackTrace();
                		}
                	}
                    
                	@Override
        			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        				super.onFailure(statusCode, headers, responseString, throwable);
        				System.out.println("查看全部号码接口错误:" + statusCode);
        			}
				});
	}
	
	/**
	 * A GridView that can be told to report the full height of all its rows, so it does not scroll
	 * inside its parent layout.
	 */
	public static class MyGridView extends GridView {
		private boolean haveScrollbar = true;
	    public MyGridView(Context context) {
	        super(context);
	    }
	    public MyGridView(Context context, AttributeSet attrs) {
	        super(context, attrs);
	    }
	    public MyGridView(Context context, AttributeSet attrs, int defStyle) {
	        super(context, attrs, defStyle);
	    }
	    public void setHaveScrollbar(boolean have){
	        haveScrollbar = have;
	    }

	    @Override
	    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	        //设置不滚动
	        if(!haveScrollbar) {
	            // A measure spec keeps its mode in the top two bits, so Integer.MAX_VALUE >> 2 is
	            // the largest size it can hold. With AT_MOST, the grid measures tall enough for
	            // every row.
	            int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST); 
	            super.onMeasure(widthMeasureSpec, expandSpec);
	        } else {
	            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        }
	    }
	}
	
	// gridview适配器
	public class MyAdapter extends BaseAdapter {
	    private Context mContext;
	    private final JSONArray item;
	    private final int max;
	    
	    public MyAdapter(Context c, JSONArray arrays, int m) {
	        mContext = c;
	        item = arrays;
	        max = m;
	    }
	    
	    @Override
        public int getCount() {
            // max 0 means no cap; otherwise the count is the smaller of the array length and max.
            // For example, 20 numbers with max 16 gives 16, and 5 numbers give 5.
            return max == 0 ? item.length() : (item.length() > max ? max : item.length());
        }
	    
	    @Override
        public Object getItem(int position) {
            return null;
        }
	
	    @Override
        public long getItemId(int position) {
            return 0;
        }
	
	    // 每个item显示的内容
	    @Override
        public View getView(int position, View convertView, ViewGroup parent) {
	    	// A new TextView is built on every call, and convertView is not reused. The text is
	    	// the array entry passed through common.formatNumber.
	    	TextView textView = new TextView(mContext);
            try {
				textView.setText(common.formatNumber(item.getString(position)));
			} catch (JSONException e) {
				e.printStackTrace();
			} 
	        return textView;
        }
    }
	// 响应返回按钮
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up arrow enabled in onCreate closes this screen.
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
