/*
 * Shows the signed-in user's credit history as a paged list and opens one record when a row is
 * tapped. Every page comes from buildLoadAppData, which makes a blocking request and parses it, so
 * it always runs on a worker thread. The first page is loaded before initView builds the adapter
 * and list. Later pages go through loadData, whose thread posts to mHandler, and mHandler appends
 * or replaces the adapter's rows on the main thread. The page field is shared by all of these and
 * always names the page to fetch next.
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
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCreditActivity extends ActionBarActivity {
	private static final String TAG = "SingleLayoutActivity";
	
	/**
	 * The message codes passed from loadData's worker thread to mHandler. The load code appends a
	 * page; the refresh code replaces the rows.
	 */
	private static final int LOAD_DATA_FINISH = 10;
    private static final int REFRESH_DATA_FINISH = 11;
    
	private Toast toast;
	private Common common;
	private District district;
	/**
	 * The rows of page 1. The adapter is given this same list object, so rows appended for
	 * load-more also show up here until a refresh swaps in another list.
	 */
	private List<HashMap<String, Object>> mList;
	private MyListAdapter mAdapter;
	private SingleLayoutListView mListView;
	
	/**
	 * Built as a field, so it is tied to the main thread's looper and both branches touch views
	 * safely. The cast of msg.obj holds because buildLoadAppData always returns an ArrayList. The
	 * complete call runs even when mAdapter is null, so the list leaves its loading state.
	 */
	private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
        	switch (msg.what) {
        	case LOAD_DATA_FINISH:
        		if(mAdapter != null){
	                ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) msg.obj;
	                mAdapter.mList.addAll(list);
	                mAdapter.notifyDataSetChanged(); 
        		}
                mListView.onLoadMoreComplete();
                break;
        	case REFRESH_DATA_FINISH:
        		if(mAdapter != null){
	                ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) msg.obj;
	           	    mAdapter.mList=list;
	                mAdapter.notifyDataSetChanged(); 
                }
                mListView.onRefreshComplete();
                break;
        	}
        };
    };
    /**
     * page is the page to request next. last_page is overwritten by each successful parse, but
     * nothing here reads it.
     */
    private int page=1;
    private int last_page=0;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		toast=Toast.makeText(this,"", Toast.LENGTH_LONG);
		common=(Common) getApplication();
		
		// Opened for the life of the screen, whether or not the network is up, and closed in
		// onDestroy.
		this.district = new District(this);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		// Without a network the screen gets the no-network layout and a toast. No list is built
		// and no fetch starts.
		if (common.isNetworkAvailable()) {
			setContentView(R.layout.activity_my_credit); 
			
			mList = new ArrayList<HashMap<String, Object>>();
	        // Page 1 is fetched on a worker thread, as Android allows no network calls on the main
	        // thread, and before initView, so the adapter starts out with the first rows.
	        new Thread() {
	        	public void run() {
	        		mList = buildLoadAppData(page);
	        		runOnUiThread(new Runnable() {
	        			@Override
	        			public void run() {
	        				initView();
	        			}
	        		});
	        	};
	        }.start();
		}else{
			setContentView(R.layout.activity_no_network);
			toast.setText("网络连接失败,请检查一下网络");
			toast.show();
		}
	}
	
	/**
	 * Runs on the main thread only after page 1 has arrived, so mList already holds its rows when
	 * the adapter wraps it.
	 */
	private void initView(){
		toast=Toast.makeText(this,"", Toast.LENGTH_LONG);
		common=(Common) getApplicationContext();

        mAdapter = new MyListAdapter(this, mList);
        mListView=(SingleLayoutListView)findViewById(R.id.my_credit_mListView);
        mListView.setAdapter(mAdapter);
        mListView.setOnLoadListener(new SingleLayoutListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				Log.e(TAG, "onLoad");
				// The page number moves on only if page 1 returned rows. If page 1 was empty,
				// load-more fetches page 1 again. Example: 10 rows on page 1, so the first
				// load-more asks for page 2 with type 1, which appends.
				if(mList.size()>0){
					page=page+1;
				}
				loadData(1);
			}
		});
        
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				@SuppressWarnings("rawtypes")
				HashMap<String, Object> data = (HashMap) parent.getItemAtPosition(position);
				Intent intent = new Intent(MyCreditActivity.this, MyCreditShowActivity.class);
				intent.putExtra("credit_id", data.get("id").toString());
				startActivity(intent);
			}
		});
        
        mListView.setCanLoadMore(true);
        mListView.setAutoLoadMore(true);
        mListView.setMoveToFirstItemAfterRefresh(true);
        // With fewer than ten rows there is taken to be no further page, so the end footer is
        // hidden and taken off the list. This uses the view and list held in
        // SingleLayoutListView's static fields.
        if(mList.size()>=0 && mList.size()<10){
    		SingleLayoutListView.mEndRootView_public.setVisibility(View.GONE);
    		SingleLayoutListView.instance_public.removeFooterView(SingleLayoutListView.mEndRootView_public);
    	}
	}
	
	/**
	 * type 0 sends a refresh (replace) and type 1 sends a load-more (append). Any other value
	 * fetches but sends no message, so the list stays in its loading state. The page fetched is
	 * whatever page holds when the thread runs.
	 */
	public void loadData(final int type) {
    	new Thread() {
    		public void run() {
    			_List = buildLoadAppData(page);
    			Message _Msg;
    			if (type == 0) {
    				_Msg = mHandler.obtainMessage(REFRESH_DATA_FINISH, _List);
    				mHandler.sendMessage(_Msg);
    			} else if (type == 1) {
    				_Msg = mHandler.obtainMessage(LOAD_DATA_FINISH, _List);
    				mHandler.sendMessage(_Msg);
    			}
    		};
    	}.start();
    }
	
	/**
	 * Written by each loadData worker thread and handed to mHandler inside the message.
	 */
	List<HashMap<String, Object>> _List;
	
	@Override
	protected void onPause() {
		super.onPause();
		// Statistics reporting is paired pause/resume so that time on this screen can be measured.
		StatService.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}
	
	/**
	 * Asks for the action "user-credit-list?app_token=<token>&page=<n>" through
	 * Common.getStringHttpByAction and blocks until it answers. Never returns null. On a non-zero
	 * code it shows the server's result text and returns an empty list. On a JSON error it returns
	 * the rows parsed before the error.
	 */
	private List<HashMap<String, Object>> buildLoadAppData(int page) {
		List<HashMap<String, Object>> tempList = new ArrayList<HashMap<String, Object>>();
		String actionStr = "user-credit-list";
    	actionStr=actionStr+"?app_token="+common.getAppToken();
    	actionStr=actionStr+"&page="+page;
		try {
			String jsonData = Common.getStringHttpByAction(actionStr);
			JSONObject jsonObject = new JSONObject(jsonData);
			int code=jsonObject.getInt("code");
			if(code==0){
				String strResult=jsonObject.getString("result");
				// The result field is read as a string and parsed a second time, so it may hold
				// either an embedded object or a JSON string.
				JSONObject resultJsonObject=new JSONObject(strResult);
				JSONArray data_array=resultJsonObject.getJSONArray("data");
				last_page=resultJsonObject.getInt("last_page");
				for(int i=0;i<data_array.length();i++){
				    String json_c=data_array.getString(i);
				    JSONObject datajsonObject = new JSONObject(json_c);
				    HashMap<String, Object> map = new HashMap<String, Object>();
                    
                    // Only the six keys the list and the click handler use are copied, each as a
                    // string. A key missing from the server row is simply absent from the map.
                    Iterator<String> iter = datajsonObject.keys();
                    
                    while (iter.hasNext()) {
                        String key = iter.next();
                        
                        if (key.equals("id")) {
                            map.put("id", datajsonObject.getString(key));
                        }
                        if (key.equals("change_count")) {
                            map.put("change_count", datajsonObject.getString(key));
                        }
                        if (key.equals("change_type")) {
                            map.put("change_type", datajsonObject.getString(key));
                        }
                        if (key.equals("total")) {
                            map.put("total", datajsonObject.getString(key));
                        }
                        if (key.equals("change_cause")) {
                            map.put("change_cause", datajsonObject.getString(key));
                        }
                        if (key.equals("created_at")) {
                            map.put("created_at", datajsonObject.getString(key));
                        }
                    }
                    tempList.add(map);
				}
			}else{
				Common.showToast(toast, jsonObject.getString("result"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return tempList;
	}
	
	private class MyListAdapter extends BaseAdapter {   
        private LayoutInflater mInflater;
        
        public List<HashMap<String, Object>> mList;
        
        public MyListAdapter(Context pContext,List<HashMap<String, Object>> pList) {
            this.mInflater = LayoutInflater.from(pContext);
            if (pList != null) {
            	this.mList = pList;
            } else {
            	this.mList = new ArrayList<HashMap<String, Object>>();
            }
        }
        
        public int getCount() {
            return mList.size();
        }
        
        public Object getItem(int position) {
            return mList.get(position);
        }
        
        public long getItemId(int position) {
            return position;
        }
        
        public View getView(final int position, View convertView, ViewGroup parent) {
            // ListView calls getView only for positions below getCount, so the null branch is not
            // reached in normal use.
            if (this.getCount() == 0) {
                return null;
            } else {
                final ViewHolder holder;
                
                // Views are recycled. The ViewHolder in the tag saves the four findViewById
                // lookups on reuse.
                if (convertView == null) {
                	convertView = mInflater.inflate(R.layout.activity_my_credit_list_item, null);
                    
                	holder = new ViewHolder();
                	
                	holder.item_change_count_textView=(TextView)convertView.findViewById(R.id.my_credit_list_item_change_count_textView); 
                	holder.item_total_textView=(TextView)convertView.findViewById(R.id.my_credit_list_item_total_textView); 
                	holder.item_created_at_textView=(TextView)convertView.findViewById(R.id.my_credit_list_item_created_at_textView); 
                	holder.item_change_cause_textView=(TextView)convertView.findViewById(R.id.my_credit_list_item_change_cause_textView); 
                	
                	convertView.setTag(holder); 
                } else {
                	holder = (ViewHolder) convertView.getTag();
                }
                
                HashMap<String, Object> map = mList.get(position);
                
                map.get("id").toString();
                
                // The sign and the amount are joined and colored as one span: red for "-", blue
                // for any other type. Example: "-" and "20" give a red "-20".
                if(map.get("change_type").toString().equals("-")){
                	String str_change_count=map.get("change_type").toString()+map.get("change_count").toString();
                	SpannableStringBuilder builder_sum = new SpannableStringBuilder(str_change_count);
            		ForegroundColorSpan redSpan_sum = new ForegroundColorSpan(Color.RED);
            		int f_start_sum = 0;
            		int f_end_start_sum = str_change_count.length();
            		builder_sum.setSpan(redSpan_sum, f_start_sum, f_end_start_sum, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            		holder.item_change_count_textView.setText(builder_sum); 
                }else{
                	String str_change_count=map.get("change_type").toString()+map.get("change_count").toString();
                	SpannableStringBuilder builder_sum = new SpannableStringBuilder(str_change_count);
            		ForegroundColorSpan blueSpan_sum = new ForegroundColorSpan(Color.BLUE);
            		int f_start_sum = 0;
            		int f_end_start_sum = str_change_count.length();
            		builder_sum.setSpan(blueSpan_sum, f_start_sum, f_end_start_sum, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            		holder.item_change_count_textView.setText(builder_sum); 
                }
                
                holder.item_total_textView.setText(map.get("total").toString());
                
                String str_reference_data=map.get("created_at").toString();
                // Keeps characters 5 to 9. For a value shaped like "YYYY-MM-DD hh:mm:ss" that is
                // "MM-DD". The string must be at least ten characters long.
                str_reference_data=str_reference_data.substring(5, 10);
                holder.item_created_at_textView.setText(str_reference_data);
                
                holder.item_change_cause_textView.setText(map.get("change_cause").toString());
                
                return convertView;
            }
        }
    }   
	
    /**
     * Holds the four text views of one row layout, stored in the row's tag.
     */
    private static class ViewHolder {
        private TextView item_change_count_textView;
        private TextView item_total_textView;
        private TextView item_created_at_textView;
        private TextView item_change_cause_textView;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        // The action bar's up arrow closes this screen and returns to the one before.
        case android.R.id.home:
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
	
	@Override  
    protected void onDestroy() {  
        super.onDestroy();  
        this.district.close();  
    }
}
