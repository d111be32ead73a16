/*
 * Shows the signed-in user's orders in a paged list fetched from the "my-order" endpoint, filtered
 * by a status picked in the options menu. onCreate starts a worker thread that calls
 * buildLoadAppData for the first page and then posts DATE_LOAD_FINSH; that handler case calls
 * initView, which builds the adapter and wires the list view. Later pages and filter changes go
 * through loadData, whose threads pass their lists to mHandler, and the adapter's list is changed
 * there. The fields page and status are shared by the menu handler, the load-more listener and
 * loadData. MyListAdapter draws each row in one of three sections chosen by the period status, and
 * its tap handlers open the number, item, win and cart screens.
 */
package com.valretor.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valretor.android.SingleLayoutListView.OnLoadMoreListener;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyOrderActivity extends ActionBarActivity {
	private static final String TAG="SingleLayoutActivity";

	private ProgressBar mProsProgressBar;
	private Toast toast;
	/**
	 * Container that is made visible together with the list once the first page has arrived.
	 */
	private View viewOrder;

	private MyListAdapter mAdapter;
	private SingleLayoutListView mListView;
	/**
	 * First-page rows, filled by the onCreate worker thread and handed to the adapter in initView.
	 * The adapter shares this list until the first refresh, which gives the adapter a new list and
	 * leaves this field on the old one; onLoadMore reads this field's size.
	 */
	private List<HashMap<String,Object>> mList;

	private DisplayImageOptions options;
	/**
	 * Message codes for mHandler: 10 appends a page, 11 replaces all rows, 16 finishes the first
	 * load.
	 */
	private static final int LOAD_DATA_FINISH = 10;
	private static final int REFRESH_DATA_FINISH = 11;
	private static final int DATE_LOAD_FINSH=16;
	private Common common;
	private District district;
	private MenuItem menuItem;
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs on the
	 * main thread and may touch views and the adapter.
	 */
	private Handler mHandler = new Handler(){
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg){
			switch(msg.what){
			// msg.obj is the list built by a loadData(1) thread; it is appended to the adapter's
			// rows. onLoadMoreComplete runs even when the adapter is null, so the footer's loading
			// state is always cleared.
			case LOAD_DATA_FINISH:
				if(mAdapter != null){
					mAdapter.mList.addAll((ArrayList<HashMap<String,Object>>) msg.obj);
					mAdapter.notifyDataSetChanged();
				}
				mListView.onLoadMoreComplete();
				break;
			// msg.obj replaces the adapter's list as a whole, so rows from the previous filter or
			// page are dropped.
			case REFRESH_DATA_FINISH:
				if(mAdapter != null){
					mAdapter.mList = (ArrayList<HashMap<String,Object>>) msg.obj;
					mAdapter.notifyDataSetChanged();
					mListView.onRefreshComplete();
				}
				break;
						// initView must run before notifyDataSetChanged, because mAdapter and
						// mListView are created there from the mList the worker thread just
						// filled.
						case DATE_LOAD_FINSH:
							initView();
							mListView.setVisibility(View.VISIBLE);
							mAdapter.notifyDataSetChanged();
							mProsProgressBar.setVisibility(View.GONE);
							viewOrder.setVisibility(View.VISIBLE);
							break;
			}

		}
	};
	/**
	 * One-based page number sent to the server; the menu resets it to 1 and onLoadMore advances
	 * it.
	 */
	private int page=1;
	/**
	 * Filter sent as the status query parameter: empty for all orders, or "0", "1" or "2" as set
	 * by the menu.
	 */
	private String status="";
	/**
	 * Holds last_page from the most recent response; it is written from worker threads.
	 */
	private int last_page=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A single Toast is kept and reused through setText and show, so new messages replace the
		// old one.
		toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
		common = (Common) getApplication();
		district = new District(this);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		// Without a network the empty-state layout is shown instead, none of the list views exist
		// and no request is started.
		if (common.isNetworkAvailable()) {
			setContentView(R.layout.activity_my_order);
			
			mProsProgressBar = (ProgressBar) findViewById(R.id.my_order_progressBar_);
			viewOrder = findViewById(R.id.my_order_view);
			// Placeholder so mList is not null before the worker thread replaces it.
			mList = new ArrayList<HashMap<String, Object>>();
			// buildLoadAppData performs the HTTP request, so it runs on its own thread; the result
			// reaches the views only through the DATE_LOAD_FINSH message.
			new Thread(new Runnable() {

				@Override
				public void run() {
					mList = buildLoadAppData(status,page);
					mHandler.sendEmptyMessage(DATE_LOAD_FINSH);
				}
			}).start();
		} else {
			setContentView(R.layout.activity_no_network);
			
			toast.setText("网络连接失败,请检查一下网络");
			toast.show();
		}

		
	}

	/**
	 * Runs once from the DATE_LOAD_FINSH case. It binds mList to a new adapter, sets the load-more
	 * and row-click listeners, and hides the footer end view for short first pages.
	 */
	private void initView() {
		toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
		common = (Common) getApplicationContext();
		mAdapter=new MyListAdapter(this,mList);
		mListView=(SingleLayoutListView) findViewById(R.id.my_order_mListView);
		mListView.setAdapter(mAdapter);
		mListView.setOnLoadListener(new OnLoadMoreListener(){
			@Override
			public void onLoadMore() {
				Log.e(TAG, "onLoad");
				// The page advances only when the first page had rows. Example: page is 1 and 10
				// rows came back, so page becomes 2 and loadData(1) appends page 2; with zero
				// rows, page 1 is requested again.
				if(mList.size()>0){
					page=page+1;
				}
				loadData(1);
			}
		});
		
		mListView.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				Log.e(TAG, "click position:"+position);
				@SuppressWarnings("unchecked")
                HashMap<String, Object> data = (HashMap<String, Object>) parent.getItemAtPosition(position);
                try {
                	 // period is kept as JSON text by buildLoadAppData and is parsed here for
                	 // every tap. Status 2 opens the win screen; any other status opens the item
                	 // screen, both with the row's period_id.
                	 String strPeriod = data.get("period").toString();
        			 JSONObject periodJsonObject = new JSONObject(strPeriod);
        			 int status = Integer.parseInt(periodJsonObject.get("status").toString());
		        	 if(status==2){
		       			Intent intent = new Intent(view.getContext(),
		       		    		    WinShowActivity.class);
		       		    intent.putExtra("period_id", data.get("period_id").toString());
		       		    startActivity(intent);
		             }else{
		            	Intent intent = new Intent(view.getContext(),
		            		    ItemShowActivity.class);
		            	intent.putExtra("period_id", data.get("period_id").toString());
		            	startActivity(intent);
		             }
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		});
		// Load-more is enabled and fires automatically on scroll, which calls the onLoadMore
		// listener above.
		mListView.setCanLoadMore(true);
		mListView.setAutoLoadMore(true);
		mListView.setMoveToFirstItemAfterRefresh(true);
		

		// When the first page has fewer than 10 rows, the shared end-of-list footer is hidden and
		// removed through SingleLayoutListView's static fields. Example: 4 rows, so no footer is
		// shown.
		if(mList.size() >= 0 && mList.size() < 10){
			SingleLayoutListView.mEndRootView_public.setVisibility(View.GONE);
		SingleLayoutListView.instance_public.removeFooterView(SingleLayoutListView.mEndRootView_public);
		}
		// The list view shows this view whenever the adapter has no rows.
		View emptyView = findViewById(R.id.my_order_empty_list);
		mListView.setEmptyView(emptyView);
		options = common.getDisplayImageOptions();
	}

	/**
	 * type 0 replaces the rows and type 1 appends them. Any other value fetches the data but posts
	 * no message. page and status are read when this method is called, and each thread posts its
	 * own list.
	 */
	public void loadData(final int type){
		final String load_status = status;
		final int load_page = page;
		new Thread(){
			public void run(){
				List<HashMap<String,Object>> _List = buildLoadAppData(load_status,load_page);
								if(type==0){
									Message _Msg = mHandler.obtainMessage(REFRESH_DATA_FINISH,_List);
									mHandler.sendMessage(_Msg);
								}
								else if(type==1){
									Message _Msg = mHandler.obtainMessage(LOAD_DATA_FINISH,_List);
									mHandler.sendMessage(_Msg);
								}
			}
		}.start();
	}
	/**
	 * Builds the request path "my-order?app_token=T&page=N&status=S". For example, page 2 with
	 * status "1" gives "...&page=2&status=1", and the all filter gives "&status=". Each element of
	 * the response's "data" array becomes a map of strings. A JSONException stops parsing, and the
	 * method returns the rows collected so far, which is an empty list if "data" itself failed.
	 */
	private List<HashMap<String,Object>> buildLoadAppData(String status,int page){
		List<HashMap<String,Object>> tempList=new ArrayList<HashMap<String,Object>>();
		
		String actionStr="my-order?app_token="+common.getAppToken();
		actionStr=actionStr+"&page="+page;
		actionStr=actionStr+"&status="+status;
		try {
			String jsonData=Common.getStringHttpByAction(actionStr);
			JSONObject jsonObject=new JSONObject(jsonData);
			JSONArray data_array=jsonObject.getJSONArray("data");
			// Read after the "data" array, so a response without "data" leaves last_page
			// unchanged.
			last_page=jsonObject.getInt("last_page");
			for (int i = 0; i < data_array.length(); i++) {
				// getString returns the element's JSON text, and that text is then parsed again as
				// an object.
				String json_c = data_array.getString(i);
				JSONObject datajsonObject=new JSONObject(json_c);
				HashMap<String,Object> map=new HashMap<String,Object>();
				 // Only the seven listed keys are copied and all others are dropped. The nested
				 // "item" and "period" objects are stored as JSON text, and getView and the click
				 // listener parse them again.
				 Iterator<String> iter=datajsonObject.keys();
				 while(iter.hasNext()){
					 String key=iter.next();
					 if(key.equals("id")){
						 map.put("id", datajsonObject.getString(key));
					 }
					 if(key.equals("item_id")){
						 map.put("item_id", datajsonObject.getString(key));
					 }
					 if(key.equals("period_id")){
						 map.put("period_id", datajsonObject.getString(key));
					 }
					 if(key.equals("created_at")){
						 map.put("created_at", datajsonObject.getString(key));
					 }
					 if(key.equals("quantity")){
						 map.put("quantity", datajsonObject.getString(key));
					 }
					 if(key.equals("item")){
						 map.put("item", datajsonObject.getString(key));
					 }
					 if(key.equals("period")){
						 map.put("period", datajsonObject.getString(key));
					 }
				 }
				 tempList.add(map);
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return tempList;
	}
	
	
	/**
	 * Caches the child views of one inflated row, so findViewById runs once per row view instead
	 * of on every bind. relativeLayout3 holds the status-0 section, relativeLayout6 the status-1
	 * section and relativeLayout5 the status-2 section.
	 */
	private static class ViewHolder{
		private ImageView list_item_cover_imageView;// 封面
		private TextView list_item_name_textView;// 名称和标题
		private TextView list_item_selled_textView;// 已购数量
		private TextView list_item_pro_price_textView;// 商品价格
		private ProgressBar list_item_progressBar;// 进度条
		private TextView list_item_last_price_textView;// 剩余价格
		private TextView list_item_my_number_textView;// 我的号码
		private TextView list_item_name_two_textView;//获奖标题
		private TextView list_item_nickname_two_textView;//获奖昵称
		private TextView list_item_selled_two_textView;//金额
		private TextView list_item_number_two_textView;//中奖号码
		private TextView list_item_created_at_two_textView;//获奖时间
		private TextView list_item_my_number_two_textView;// 我的号码
		private TextView list_item_name_three_textView;//进行中标题
		private TextView list_item_pro_price_three_textView;//商品价格
		private TextView list_item_my_number_three_textView;// 我的号码
		private TextView list_item_add_textView;//添加抢号
		private RelativeLayout list_item_relativeLayout3;
		private RelativeLayout list_item_relativeLayout5;
		private RelativeLayout list_item_relativeLayout6;
	}

	private class MyListAdapter extends BaseAdapter{
		/**
		 * Public so mHandler can append to this list or replace it directly before calling
		 * notifyDataSetChanged.
		 */
		public List<HashMap<String,Object>> mList;
		private LayoutInflater mInflater;
		/**
		 * Each adapter has its own listener, but the listener's record of shown URIs is static, so
		 * an image fades in only on its first display in the process.
		 */
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
		public MyListAdapter(Context pContext,List<HashMap<String,Object>> pList){
			mInflater = LayoutInflater.from(pContext);
			// A null list is swapped for an empty one, so getCount never dereferences null.
			if(pList != null){
				mList=pList;
			}else{
				mList = new ArrayList<HashMap<String,Object>>();
			}
		}
		@Override
		public int getCount() {
			return mList.size();
		}
		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if(getCount() == 0){
				return null;
			} 
			
			final ViewHolder holder;
			// A new row view is inflated and its holder attached only when no recycled view is
			// offered; otherwise the holder stored in the tag is reused.
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.activity_my_order_list_item,null);
				holder=new ViewHolder();
				holder.list_item_relativeLayout3=(RelativeLayout) convertView.findViewById(R.id.my_order_list_item_relativeLayout3);
				holder.list_item_relativeLayout5=(RelativeLayout) convertView.findViewById(R.id.my_order_list_item_relativeLayout5);
				holder.list_item_relativeLayout6=(RelativeLayout) convertView.findViewById(R.id.my_order_list_item_relativeLayout6);
				holder.list_item_cover_imageView= (ImageView) convertView.findViewById(R.id.my_order_list_item_cover_imageView);
				holder.list_item_name_textView=(TextView) convertView.findViewById(R.id.my_order_list_item_name_textView);
				holder.list_item_pro_price_textView=(TextView) convertView.findViewById(R.id.my_order_list_item_pro_price_textView);
				holder.list_item_progressBar=(ProgressBar) convertView.findViewById(R.id.my_order_list_item_progressBar);
				holder.list_item_selled_textView=(TextView) convertView.findViewById(R.id.my_order_list_item_selled_textView);
				holder.list_item_last_price_textView=(TextView) convertView.findViewById(R.id.my_order_list_item_last_price_textView);
				holder.list_item_my_number_textView=(TextView) convertView.findViewById(R.id.my_order_list_item_my_number_textView);
				holder.list_item_name_two_textView=(TextView) convertView.findViewById(R.id.my_order_list_item_name_two_textView);
				holder.list_item_nickname_two_textView=(TextView) convertView.findViewById(R.id.my_order_list_item_nickname_two_textView);
				holder.list_item_selled_two_textView=(TextView) convertView.findViewById(R.id.my_order_list_item_selled_two_textView);
				holder.list_item_number_two_textView=(TextView) convertView.findViewById(R.id.my_order_list_item_number_two_textView);
				holder.list_item_created_at_two_textView=(TextView) convertView.findViewById(R.id.my_order_list_item_created_at_two_textView);
				holder.list_item_my_number_two_textView=(TextView) convertView.findViewById(R.id.my_order_list_item_my_number_two_textView);
				holder.list_item_name_three_textView=(TextView) convertView.findViewById(R.id.my_order_list_item_name_three_textView);
				holder.list_item_pro_price_three_textView=(TextView) convertView.findViewById(R.id.my_order_list_item_pro_price_three_textView);
				holder.list_item_my_number_three_textView=(TextView) convertView.findViewById(R.id.my_order_list_item_my_number_three_textView);
				holder.list_item_add_textView=(TextView) convertView.findViewById(R.id.my_order_list_item_add_textView);
				
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder)convertView.getTag();
			}
			// All binding sits in one try block. A JSONException from any missing key stops
			// binding partway, and the row keeps whatever the recycled view last showed for the
			// fields not yet set.
			final HashMap<String, Object> map = mList.get(position);
			try {
				String strItem = map.get("item").toString();
				JSONObject itemJsonObject = new JSONObject(strItem);
				
				String strPeriod = map.get("period").toString();
				JSONObject periodJsonObject = new JSONObject(strPeriod);
				
				// 封面
				ImageLoader.getInstance().displayImage(
				Common.getUrl() + itemJsonObject.getString("cover")
						.toString(), holder.list_item_cover_imageView,
				common.getDisplayImageOptions(), animateFirstListener);
				
				// The period status selects which of the three sections is visible and which views
				// are filled.
				int status = Integer.parseInt(periodJsonObject.get("status").toString());
				final String period_id = map.get("period_id").toString();
				final String item_id = map.get("item_id").toString();
				// The signed-in user's id is passed, along with period_id, to the number screen.
				JSONObject userData = common.getUserData();
				final String user_id = userData.getString("id");
			
		         // Status 0: only section 3 is shown, with the progress bar and the add-to-cart
		         // button.
		         if(status==0){
		        	 holder.list_item_relativeLayout3.setVisibility(View.VISIBLE);
		      	     holder.list_item_relativeLayout5.setVisibility(View.GONE);
		      	     holder.list_item_relativeLayout6.setVisibility(View.GONE);
		        	// 名称和标题
		        	 String str_season_name = "第"
		        	+ periodJsonObject.get("season").toString()
		        	+ "期 " + itemJsonObject.get("name").toString();
				// 改变字体颜色
			        SpannableStringBuilder builder = new SpannableStringBuilder(
				str_season_name);
			        ForegroundColorSpan redSpan = new ForegroundColorSpan(
				Color.RED);
			        // The red span runs from the first "第" through the first "期". Example: season
			        // 12 and name X give "第12期 X"; indexOf("期") is 3, so the span covers 0 to 4,
			        // which is "第12期".
			        int f_start = str_season_name.indexOf("第");
			        int f_end = str_season_name.indexOf("期") + 1;
			        builder.setSpan(redSpan, f_start, f_end,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			        holder.list_item_name_textView.setText(builder);
			        // 已购数量
			        String strSelled = periodJsonObject.get("selled").toString();
			        int item_selled = Integer.parseInt(strSelled);
			        holder.list_item_selled_textView.setText(strSelled);
	            	// 商品价格
				    String strPrice = itemJsonObject.get("price").toString();
				    // The price is cut at its first '.', so "100.00" becomes 100.
				    int item_price_index = strPrice.indexOf(".");
				    int item_price = Integer.parseInt(strPrice.substring(0,
					item_price_index));
				    holder.list_item_pro_price_textView.setText("总需:" + item_price + "");
				    // 剩余价格
				    int item_unsold = (item_price - item_selled);
				    holder.list_item_last_price_textView.setText(item_unsold + "");
			        // 进度条
				    holder.list_item_progressBar.setMax(item_price);
				    holder.list_item_progressBar.setProgress(item_selled);
				    // 我的号码
				    holder.list_item_my_number_textView.setText("共参与"
					+ map.get("quantity").toString() + "人次");
					// The listener is set again on every bind, because a recycled view still
					// carries the previous row's period.
					holder.list_item_my_number_textView.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							 Intent intent = new Intent(MyOrderActivity.this,
									  OrderNumbersActivity.class);
							 intent.putExtra("period_id", period_id);
							 intent.putExtra("user_id", user_id);
							 startActivity(intent);
						}
					});
			       
					// Posts period_id and item_id to the "cart" endpoint. Code 0 shows the result
					// text and then calls goToCart, code -2 opens the login screen, and any other
					// code shows the result text.
					holder.list_item_add_textView.setOnClickListener(new OnClickListener(){
							@Override
							public void onClick(View v) {
								RequestParams params = new RequestParams();
								params.put("app_token", common.getAppToken());
								params.put("period_id", period_id);
								params.put("item_id", item_id);
								AsyncHttpClient client = new AsyncHttpClient();
								client.post(Common.getApiUrl()+"cart",params, new JsonHttpResponseHandler() {
								@Override
								public void onSuccess(int statusCode, Header[] headers, JSONObject response) {						
									try {
										if(response.getInt("code") == 0){
											
											toast.setText(response.getString("result"));
											toast.show();
											goToCart();
										}else if(response.getInt("code") == -2){
											startActivity(new Intent(MyOrderActivity.this, LoginActivity.class));
										}else{
											
											toast.setText(response.getString("result"));
											toast.show();
										}		
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
						}
					});
		         
		         }else if(status == 1){
		         	// Status 1: only section 6 is shown, with the title, price and a link to the
		         	// user's numbers, but no progress bar or cart button.
		         	holder.list_item_relativeLayout3.setVisibility(View.GONE);
	        	    holder.list_item_relativeLayout5.setVisibility(View.GONE);
	        	    holder.list_item_relativeLayout6.setVisibility(View.VISIBLE);
	        	    // 名称和标题
	        	    String str_season_name = "第"
	        		   + periodJsonObject.get("season").toString()
	        		   + "期 " + itemJsonObject.get("name").toString();
	        	    // 改变字体颜色
	        	    SpannableStringBuilder builder = new SpannableStringBuilder(
	        		   str_season_name);
	        	    ForegroundColorSpan redSpan = new ForegroundColorSpan(
	        		   Color.RED);
	        	    int f_start = str_season_name.indexOf("第");
	        	    int f_end = str_season_name.indexOf("期") + 1;
	        	    builder.setSpan(redSpan, f_start, f_end,
	        		Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        	    holder.list_item_name_three_textView.setText(builder);
	        	    // 商品价格
	            	String strPrice = itemJsonObject.get("price").toString();
		        	int item_price_index = strPrice.indexOf(".");
		        	int item_price = Integer.parseInt(strPrice.substring(0,
		    				item_price_index));
		        	holder.list_item_pro_price_three_textView.setText("总需:" + item_price + "");
	        	    
	        	    // 我的号码
		        	holder.list_item_my_number_three_textView.setText("共参与"
		              + map.get("quantity").toString() + "人次");
		        	holder.list_item_my_number_three_textView.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(MyOrderActivity.this,
								OrderNumbersActivity.class);
								intent.putExtra("period_id", period_id);
								intent.putExtra("user_id", user_id);
								startActivity(intent);
						}
					});
	        	    
	            }else if(status == 2){
	        	    // Status 2: win_user is nested JSON text inside period and is parsed here
	        	    // before section 5 is filled with the winner's details.
	        	    String strUser = periodJsonObject.getString("win_user").toString();
	        	    JSONObject userJsonObject = new JSONObject(strUser);
	        	    
	        	    holder.list_item_relativeLayout3.setVisibility(View.GONE);
	        	    holder.list_item_relativeLayout5.setVisibility(View.VISIBLE);
	        	    holder.list_item_relativeLayout6.setVisibility(View.GONE);
	        	    // 名称和标题
	        	    String str_season_name = "第"
	        		  + periodJsonObject.get("season").toString()
	        		  + "期 " + itemJsonObject.get("name").toString();
	        	    // 改变字体颜色
	        	    SpannableStringBuilder builder = new SpannableStringBuilder(
	        		   str_season_name);
	        	    ForegroundColorSpan redSpan = new ForegroundColorSpan(
	        		   Color.RED);
	        	    int f_start = str_season_name.indexOf("第");
	        	    int f_end = str_season_name.indexOf("期") + 1;
	        	    builder.setSpan(redSpan, f_start, f_end,
	        		Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        	    holder.list_item_name_two_textView.setText(builder);
	        	    // 获奖昵称
	        	    holder.list_item_nickname_two_textView
	        		.setText(Common.formatNickname(userJsonObject.getString("nickname"),userJsonObject.getString("phone")));
	        	    // 金额
	        	    holder.list_item_selled_two_textView.setText(periodJsonObject.getString("win_total")
	        		.toString());
	        	    // 中奖号码
	        	    holder.list_item_number_two_textView
	        		.setText(Common.formatNumber(
	        			periodJsonObject.getString("win_number")));
	        	    // 获奖时间
	        	    holder.list_item_created_at_two_textView.setText(periodJsonObject
	        		.getString("win_created_at").toString());
	        	    // 我的号码
	        	    holder.list_item_my_number_two_textView.setText("共参与"
	        		+ map.get("quantity").toString() + "人次");
	        	    holder.list_item_my_number_two_textView.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(MyOrderActivity.this,
								OrderNumbersActivity.class);
								intent.putExtra("period_id", period_id);
								intent.putExtra("user_id", user_id);
								startActivity(intent);
						}
					});
	        	    
	       		}		 				
		} catch (JSONException e1) {
			e1.printStackTrace();
			} 
			return convertView;
		}	
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_my_order, menu);
		// The item is kept so onOptionsItemSelected can change its title to the chosen filter.
		menuItem = menu.findItem(R.id.menu_order_text);
		menuItem.setTitle("全部◢");
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each filter sets page and status before calling loadData(0), because loadData reads both
		// when it is called. The rows are then replaced and not appended.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.action_all:
			page = 1;
			status = "";
			loadData(0);
			menuItem.setTitle("全部◢");

			return true;
		case R.id.action_selling:
			page = 1;
			status = "0";
			loadData(0);
			menuItem.setTitle("进行中◢");
			return true;

		case R.id.action_wating:
			page = 1;
			status = "1";
			loadData(0);
			menuItem.setTitle("等待揭晓◢");
			return true;
		case R.id.action_win:
			page = 1;
			status = "2";
			loadData(0);
			menuItem.setTitle("已揭晓◢");
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@JavascriptInterface
	public void goToCart(){
		if(common.activity.curPosi != 3){
		}
		setResult(MainActivity.GOTO_CART_FRAMGENT);
		setCartNumber();
		common.tabCartChange();
		this.finish();
		DrawerLayout mDrawerLayout = MainActivity.mDrawerLayout_public;
		
		if(mDrawerLayout.isDrawerOpen(Gravity.START)){
			mDrawerLayout.closeDrawers();
		}
	}
	
	/**
	 * Posts to "cart-count". When code is 0 and the result is above zero, the badge shows that
	 * number, posted to the badge's own thread; for example, "3" shows 3. A result of zero or less
	 * hides the badge.
	 */
	public void setCartNumber(){
		RequestParams params = new RequestParams();
		params.put("app_token", common.getAppToken());
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(Common.getApiUrl() + "cart-count",params, new JsonHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {						
			try {
				if(response.getInt("code") == 0){
					final String respon = response.getString("result");
					if (Integer.parseInt(response.getString("result"))>0) {
						MainActivity.badge.post(new Runnable() {
							@Override
							public void run() {
								MainActivity.badge.setText(respon);
								MainActivity.badge.show();
                                   }
                               });

					} else {
						MainActivity.badge.hide();
					}
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	});
	}
	@JavascriptInterface
	public void openItemShow(String period_id){
		Intent intent = new Intent(this, ItemShowActivity.class);
		intent.putExtra("period_id", period_id);
		startActivity(intent);
	}
	@JavascriptInterface
	public void openWinShow(String period_id){
		// Opens the win screen for the given period_id.
		Intent intent = new Intent(this, WinShowActivity.class);
		intent.putExtra("period_id", period_id);
		startActivity(intent);
	}
	@JavascriptInterface
	public void openNumberShow(String user_id,String period_id){
		// Opens the number screen for the given user and period.
		Intent intent = new Intent(this, OrderNumbersActivity.class);
		intent.putExtra("period_id", period_id);
		intent.putExtra("user_id", user_id);
		startActivity(intent);
	}
	
	@JavascriptInterface
	public int getUserId() {
		int user_id=0;
		try {
			user_id=common.getUserData().getInt("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return user_id;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// StatService is told when the screen pauses and resumes, so the statistics service can
		// time this screen.
		StatService.onPause(this);
	}
	@Override
	protected  void onResume() {
		super.onResume();
		StatService.onResume(this);
	}
	/**
	 * Fades each image in the first time its URI finishes loading. The static synchronized list of
	 * URIs is shared by every adapter instance.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		static final List displayedImages = Collections.synchronizedList(new LinkedList());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					// A 500 ms fade, after which the URI is recorded so later binds of the same
					// image show it straight away.
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
}
