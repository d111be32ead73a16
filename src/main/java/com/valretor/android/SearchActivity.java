/*
 * Runs product search: a screen first shows six fixed category shortcuts and the past search terms
 * kept in shared preferences, with a search box whose suggestions are fetched from the server.
 * Every search (category tap, history tap or search button) goes through getSearch, which resets
 * paging, bumps search_number and fetches the first page on a worker thread. The handler then
 * builds the result list in intLoadView on the main thread. Reaching the list's end calls
 * loadData(1) for the next page, whose reply is tagged with the search number. The fields page,
 * item_type, search_item_name, last_page and total are shared between worker threads and the main
 * thread.
 */
package com.valretor.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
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
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends ActionBarActivity {
	
	/**
	 * Used only by the log call in onLoadMore.
	 */
	private static final String TAG = "SingleLayoutActivity";
	
	/**
	 * Set to null at the start of each search and looked up again by intLoadView when the first
	 * page arrives.
	 */
	private SingleLayoutListView mListView;
	
    private MyListAdapter mAdapter;
    
    private AutoCompleteTextView serach_etSearch;
    private ImageButton search_back_imageView;
	private ImageView search_ivDeleteText;
	
	private ProgressBar mPros_load_data_ProgressBar;
	
	/**
	 * Message codes handled by mHandler: LOAD_DATA_FINISH carries a next page plus the search
	 * number in arg1, REFRESH_DATA_FINISH carries a replacement list, and DATE_LOAD_FINSH marks
	 * the first page of a search as ready.
	 */
	private static final int LOAD_DATA_FINISH = 10;
	private static final int REFRESH_DATA_FINISH = 11;
	private static final int DATE_LOAD_FINSH = 16;
	
	/**
	 * Static reference to the latest created instance, set in onCreate.
	 */
	public static SearchActivity instance = null;
	private Common common;
	private Toast toast;
	
	private TextView search_TextView,search_number_textView,search_item_name_textView;
	
	/**
	 * One-based page number sent to the server; reset to 1 for each search and raised by
	 * onLoadMore.
	 */
	private int page = 1;
	// Counts the searches started, so that a page loaded for an earlier search is dropped.
	private int search_number = 0;
	
	/**
	 * Both are overwritten by buildAppData from each response; total is the hit count shown above
	 * the results.
	 */
	private int last_page = 0;
	private int total = 0;
	private ArrayAdapter<String> adapter = null;
	String[] COUNTRIES = new String[100];
	
	/**
	 * Name and category code of the current search; loadData sends these again for every later
	 * page.
	 */
	private String search_item_name = "";
	private String item_type = "";
	
	/**
	 * Rows of the current search; the same list object is handed to MyListAdapter, so appended
	 * pages show up here too.
	 */
	private List<HashMap<String, Object>> mList;
	 private GridItemAdapter hotmAdapter;
	private List<HashMap<String, Object>> hotList;
	private GridView hotGridView;
	
	private HistoryGridItemAdapter historymAdapter;
	private List<HashMap<String, Object>> hostoryList;
	private GridView historyGridView;
	private TextView search_clear_history_textView,search_history_textView_show;
	private RelativeLayout search_relativeLayout2,search_relativeLayout3;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		instance = this;
		toast = Toast.makeText(this, "",
				Toast.LENGTH_LONG);
		common = ((Common) getApplication());
		// Without a network the no-network layout is shown and initView is never called, so none
		// of the search views exist.
		if (common.isNetworkAvailable()) {
			setContentView(R.layout.activity_search);
			mPros_load_data_ProgressBar = (ProgressBar) findViewById(R.id.search_load_data_progressBar_);
			mPros_load_data_ProgressBar.setVisibility(View.GONE);
			
			ActionBar actionBar = getSupportActionBar();
	        actionBar.hide();
			
			hotList = new ArrayList<HashMap<String, Object>>();
			
			//------------ 热门搜索 -------------
			search_relativeLayout2 = (RelativeLayout)this.findViewById(R.id.search_relativeLayout2);
			// Layout 2 holds the results and layout 3 the category and history grids; getSearch
			// swaps their visibility.
			search_relativeLayout2.setVisibility(View.GONE);
			search_relativeLayout3 = (RelativeLayout)this.findViewById(R.id.search_relativeLayout3);
			search_relativeLayout3.setVisibility(View.VISIBLE);
			
			hotGridView = (GridView)findViewById(R.id.search_hot_GridView); 
			
			hotList = buildHotAppData(); 
			hotmAdapter = new GridItemAdapter(SearchActivity.this,hotList); 
			hotGridView.setAdapter(hotmAdapter);
			hotGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The category code (a string from "2" to "7") is sent as the type with an
					// empty name; the category name only fills the search box.
					String item_type = hotList.get(position).get("type").toString();
					String item_name = hotList.get(position).get("search_name").toString();
					getSearch("",item_type,item_name);
				}
			});
			
			
			//--------- 搜索历史 ------------
			hostoryList = new ArrayList<HashMap<String, Object>>();
			
			historyGridView = (GridView)findViewById(R.id.search_history_GridView); 
			search_history_textView_show = (TextView) findViewById(R.id.search_history_textView_show);
			search_clear_history_textView = (TextView) findViewById(R.id.search_clear_history_textView_show);
			
			// The returned list always has at least one entry, because splitting an empty string
			// gives one empty element, so get(0) below has an entry to read.
			hostoryList = buildHistoryAppData(); 

			historyGridView.setVisibility(View.VISIBLE);
			
			search_clear_history_textView.setVisibility(View.VISIBLE);
			search_history_textView_show.setVisibility(View.VISIBLE);
			
			// An empty first entry means nothing is stored, so the grid and its header and clear
			// link are hidden; otherwise the grid is filled and wired.
			if(!hostoryList.get(0).get("history_name").toString().equals("")){
				historymAdapter = new HistoryGridItemAdapter(SearchActivity.this,hostoryList); 
				historyGridView.setAdapter(historymAdapter);
				
				historyGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						String item_name = hostoryList.get(position).get("history_name").toString();

						// A history search sends the stored term as the name with no category.
						getSearch(item_name,"","");
						
					}
				});
				
				search_clear_history_textView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
						// Clearing writes an empty string to the same "history" key in the
						// "network_url" preferences and detaches the grid adapter; the list loaded
						// in memory is left as it is.
						SharedPreferences sp = getSharedPreferences("network_url", Activity.MODE_PRIVATE);
						sp.edit().putString("history", "").commit();
						historyGridView.setAdapter(null);
						
						search_clear_history_textView.setVisibility(View.GONE);
						search_history_textView_show.setVisibility(View.GONE);
					}
				});
			}else{
				historyGridView.setVisibility(View.GONE);
				
				search_clear_history_textView.setVisibility(View.GONE);
				search_history_textView_show.setVisibility(View.GONE);
			}
			
			// When more than 9 terms were loaded, the stored history is wiped for the next visit
			// while this visit still shows them all. For example, 10 saved terms are shown now and
			// none on the next opening.
			if(hostoryList.size() > 9){
				SharedPreferences sp = getSharedPreferences("network_url", Activity.MODE_PRIVATE);
				sp.edit().putString("history", "").commit();
			}
			
			
			// initView finds views from activity_search, so it must run after that layout is set,
			// which only happens in the network branch.
			initView();
		} else {
			setContentView(R.layout.activity_no_network);
			ActionBar actionBar = getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			toast.setText("网络连接失败,请检查一下网络");
			toast.show();
		}
		
		
	}
	
	private void initView() {
		
		search_back_imageView = (ImageButton) this.findViewById(R.id.tab_home_title_back_imageButton);
		search_ivDeleteText = (ImageView)this.findViewById(R.id.search_ivDeleteText);
		serach_etSearch = (AutoCompleteTextView)findViewById(R.id.serach_etSearch);
		// buildAppNameData runs to completion here, before the adapter exists, so the suggestion
		// list is fixed for the life of the activity.
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, buildAppNameData());
		serach_etSearch.setAdapter(adapter);

		search_TextView = (TextView) this.findViewById(R.id.search_TextView);
		search_number_textView = (TextView) this.findViewById(R.id.search_number_textView);
		search_item_name_textView = (TextView) this.findViewById(R.id.search_item_name_textView);
		
		search_back_imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		search_ivDeleteText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the box also clears the stored name and type of the current search,
				// which later page loads read.
				serach_etSearch.setText("");
				search_item_name = "";
				item_type = "";
			}
		});
		
		serach_etSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The clear icon is visible only while the box holds text.
				if (s.length() == 0) {
					search_ivDeleteText.setVisibility(View.GONE);
				} else {
					search_ivDeleteText.setVisibility(View.VISIBLE);
				}
			}
		});
		
		search_TextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty box only shows a toast; otherwise the term is saved to history first
				// and then searched.
				search_item_name = serach_etSearch.getText().toString();
				if(search_item_name.equals("")){
					toast.setText("请输入商品名称");
					toast.show();
				}else{
						saveHistory("history", serach_etSearch);
						getSearch(search_item_name,"","");
				}
			}
		});
	
	}
	
	/**
	 * The field argument chooses the key that is read, but the result is always written under
	 * "history". Example: stored "b,a," with text "a" finds ",a," in ",b,a," and writes nothing,
	 * while text "c" stores "c,b,a,".
	 */
	private void saveHistory(String field, AutoCompleteTextView auto){
		String text = auto.getText().toString();
		SharedPreferences sp = getSharedPreferences("network_url", Activity.MODE_PRIVATE);
		String longhistory = sp.getString(field, "");
		// History is stored newest first as "text," pairs, and a term already present is not moved
		// or added again. The match is on whole pairs, so "a," does not match inside "ba,".
		if(!("," + longhistory).contains("," + text + ",")){
			StringBuilder sb = new StringBuilder(longhistory);
			sb.insert(0, text + ",");
			sp.edit().putString("history", sb.toString()).commit();
		}
	}
	
	/**
	 * Starts a new search from a name, a category code and the category's display name, and shows
	 * the results panel with its progress bar until the first page arrives.
	 */
	private void getSearch(String item_name,String type,String type_name){
		mList = new ArrayList<HashMap<String, Object>>();
		search_relativeLayout2.setVisibility(View.VISIBLE);
		search_relativeLayout3.setVisibility(View.GONE);
		mList.clear();
		page = 1;
		search_number++;
		// A load more still running for the previous search ends here; its page is dropped.
		if(mListView != null) mListView.onLoadMoreComplete();
		// intLoadView looks the list view up again, and until then the load-more handler has no
		// list to finish.
		mListView = null;
		item_type = type;
		search_item_name = item_name;
		// Category searches pass an empty name, so the box shows the category name instead.
		if(item_name != ""){
			serach_etSearch.setText(item_name);
		}else{
			serach_etSearch.setText(type_name);
		}
		
		// Puts the cursor after the text just set.
		serach_etSearch.setSelection(serach_etSearch.length());
		mPros_load_data_ProgressBar.setVisibility(View.VISIBLE);
		
		// The worker reads page, item_type and search_item_name from the fields when it runs.
		// Unlike LOAD_DATA_FINISH, its message carries no search number.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				mList = buildAppData(page,item_type,search_item_name); 
				mHandler.sendEmptyMessage(DATE_LOAD_FINSH);
			}
		}).start();
	}
	
	/**
	 * Builds a fresh adapter over the first page of mList and fills the hit count and name labels
	 * from the values buildAppData has just stored.
	 */
	private void intLoadView(){
		
    	mAdapter = new MyListAdapter(SearchActivity.this, mList);
		
    	mListView = (SingleLayoutListView) this.findViewById(R.id.search_mListView);
    	
    	search_number_textView.setText(""+total);
		search_item_name_textView.setText(search_item_name);
		
        mListView.setAdapter(mAdapter);
        mListView.setOnLoadListener(new SingleLayoutListView.OnLoadMoreListener() {

            @Override
            public void onLoadMore() {
                // Do the work to load more items at the end of list here
                Log.e(TAG, "onLoad");
                
                // The page advances only when rows are already shown; after the first page it
                // becomes 2, and loadData(1) requests that page.
                if(mList.size() > 0){
                	page = page + 1;
                }
                loadData(1);
            }

        });
        
        
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// getItemAtPosition returns the row's map, and its period_id is all the detail
				// screen receives.
				HashMap<String, Object> data = (HashMap<String, Object>) parent.getItemAtPosition(position);
				
				Intent intent = new Intent(view.getContext(),ItemShowActivity.class);
				 
				intent.putExtra("period_id",data.get("period_id").toString());
				startActivity(intent);
			}
		});
        
        mListView.setCanLoadMore(true);
        mListView.setAutoLoadMore(true);
        mListView.setMoveToFirstItemAfterRefresh(true);
        
        
        // When the first page has fewer than 10 rows, the list's end footer, reached through
        // static fields of SingleLayoutListView, is hidden and removed.
        if(mList.size() >= 0 && mList.size() <10){
    		SingleLayoutListView.mEndRootView_public.setVisibility(View.GONE);
    		SingleLayoutListView.instance_public.removeFooterView(SingleLayoutListView.mEndRootView_public);
    	}
    	
	}
	
	@Override
	public void onBackPressed() {
		// Emptying the static set of faded-in image addresses makes images fade in again the next
		// time they are shown.
		AnimateFirstDisplayListener.displayedImages.clear();
		super.onBackPressed();
	}
	
	/**
	 * Created while the activity is constructed on the main thread, so every message below is
	 * handled there and may touch views.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
				case DATE_LOAD_FINSH:
					intLoadView();
					
			        mListView.setVisibility(View.VISIBLE);
			        mAdapter.notifyDataSetChanged();
			        mPros_load_data_ProgressBar.setVisibility(View.GONE);
					break;
				case LOAD_DATA_FINISH:
					// arg1 is the search number loadData captured at its start. If loadData
					// captured 3 and the user then searched again, making it 4, the late page is
					// ignored.
					if(msg.arg1 != search_number){
						break;
					}
					if(mAdapter != null){
						// The adapter's list is the same object as mList, so the size check in
						// onLoadMore sees the appended rows.
						mAdapter.mList.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
						mAdapter.notifyDataSetChanged();
					}
					// Ends the list's loading state so a later scroll to the end can ask for
					// another page.
					mListView.onLoadMoreComplete();
					break;

				case REFRESH_DATA_FINISH:
					// Sent only by loadData(0), which replaces the whole list instead of
					// appending.
					if (mAdapter != null) {
						mAdapter.mList = (ArrayList<HashMap<String, Object>>) msg.obj;
						mAdapter.notifyDataSetChanged();
					}
					mListView.onRefreshComplete();
					break;
					
			}
		};

	};
	
    /**
     * Feeds the category grid; each cell shows the "search_name" of its map.
     */
    class GridItemAdapter extends BaseAdapter {
		  private Context con; 
		  public List<HashMap<String, Object>> mList;
		  
		  public GridItemAdapter(Context context,List<HashMap<String, Object>> list) {
		   con = context; 
		   mList = list;
		  }
		  
		  @Override
		  public int getCount() {
		   return mList.size();
		  }
		  @Override 
		  public Object getItem(int position) {
		   if (position >= getCount()) return null; 
		   // getItem returns the position itself, so clicks read the row through hotList rather
		   // than through the adapter.
		   return position;
		  }
		  @Override 
		  public long getItemId(int position) {
		   return position; 
		  }
		  @Override
		  public View getView(int position, View convertView, ViewGroup parent) {
		   viewHolder holder = null; 
		   if (convertView == null) { 
		    holder = new viewHolder();
		    convertView = LayoutInflater.from(con).inflate(R.layout.activity_search_hot_list_item, null);
		    holder.item_search_name_textView = (TextView)convertView.findViewById(R.id.search_hot_list_item_search_name_textView);

		    convertView.setTag(holder);
		   } else { 
		    holder = (viewHolder) convertView.getTag();
		   }
			   
		   Map<String, Object> map = mList.get(position); 
		   holder.item_search_name_textView.setText(map.get("search_name").toString());

		   return convertView; 
		  }
		  public class viewHolder { 
			   public TextView item_search_name_textView;
		 }
	 }
	 
    /**
     * Same as the category adapter but shows "history_name" in the history cell layout.
     */
    class HistoryGridItemAdapter extends BaseAdapter {
		  private Context con; 
		  public List<HashMap<String, Object>> mList;
		  
		  public HistoryGridItemAdapter(Context context,List<HashMap<String, Object>> list) {
		   con = context; 
		   mList = list;
		  }
		  
		  @Override
		  public int getCount() {
		   return mList.size();
		  }
		  @Override 
		  public Object getItem(int position) {
		   if (position >= getCount()) return null; 
		   return position;
		  }
		  @Override 
		  public long getItemId(int position) {
		   return position; 
		  }
		  @Override
		  public View getView(int position, View convertView, ViewGroup parent) {
		   viewHolder holder = null; 
		   if (convertView == null) { 
		    holder = new viewHolder();
		    convertView = LayoutInflater.from(con).inflate(R.layout.activity_search_history_list_item, null);
		    holder.item_search_name_textView = (TextView)convertView.findViewById(R.id.search_history_list_item_search_name_textView);

		    convertView.setTag(holder);
		   } else { 
		    holder = (viewHolder) convertView.getTag();
		   }
			   
		   Map<String, Object> map = mList.get(position); 
		   holder.item_search_name_textView.setText(map.get("history_name").toString());

		   return convertView; 
		  }
		  public class viewHolder { 
			   public TextView item_search_name_textView;
		 }
	 }
    
    /**
     * Splits the stored comma-joined history into one map per term. For example, "c,b,a," gives
     * three entries because Java drops trailing empty parts, while an empty string gives one entry
     * holding "".
     */
    private List<HashMap<String, Object>> buildHistoryAppData(){
    	List<HashMap<String, Object>> tempList = new ArrayList<HashMap<String, Object>>();
    	
    	SharedPreferences sp = getSharedPreferences("network_url", Activity.MODE_PRIVATE);
    	String history = sp.getString("history","");
    	String[] hisArrays = history.split(",");
		for (int i = 0; i < hisArrays.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			System.out.println("====aaaaaaaaaaaaa====fro==="+hisArrays[i]);
			map.put("history_name", hisArrays[i]);
			tempList.add(map);
		}
    	
    	return tempList;
    }
    
    /**
     * Builds the six fixed categories; each "type" string is sent as the search's type parameter.
     */
    private List<HashMap<String, Object>> buildHotAppData(){
    	List<HashMap<String, Object>> tempList = new ArrayList<HashMap<String, Object>>();
    	
    	HashMap<String, Object> map1 = new HashMap<String, Object>();
    	map1.put("type", "2");
		map1.put("search_name", "手机数码");
		tempList.add(map1);
    	
		HashMap<String, Object> map2 = new HashMap<String, Object>();
		map2.put("type", "3");
		map2.put("search_name", "电脑办公");
		tempList.add(map2);
		
		HashMap<String, Object> map3 = new HashMap<String, Object>();
		map3.put("type", "4");
		map3.put("search_name", "家用电器");
		tempList.add(map3);
		
		HashMap<String, Object> map4 = new HashMap<String, Object>();
		map4.put("type", "5");
		map4.put("search_name", "化妆个护");
		tempList.add(map4);
		
		HashMap<String, Object> map5 = new HashMap<String, Object>();
		map5.put("type", "6");
		map5.put("search_name", "钟表首饰");
		tempList.add(map5);
		
		HashMap<String, Object> map6 = new HashMap<String, Object>();
		map6.put("type", "7");
		map6.put("search_name", "其它商品");
		tempList.add(map6);
	    
    	return tempList;
    }
    
    /**
     * Fetches the "all-item-name" action and collects each object's "name", cut to its first 15
     * characters; a 20-character name keeps only the first 15. A non-zero code shows the server's
     * result text, and a JSON error shows the network message; in both cases whatever was
     * collected is returned.
     */
    private ArrayList<String> buildAppNameData() {

		ArrayList<String> tempList = new ArrayList<String>();
		try {
			String jsonData = Common.getStringHttpByAction("all-item-name");
			JSONObject jsonObject = new JSONObject(jsonData);
			if (jsonObject.getInt("code") == 0) {
				JSONArray data_array = jsonObject.getJSONArray("result");
				for (int i = 0; i < data_array.length(); i++) {
					String json_c = data_array.getString(i);
					JSONObject datajsonObject = new JSONObject(json_c);
					HashMap<String, Object> map = new HashMap<String, Object>();
					Iterator<String> iter = datajsonObject.keys();
					while (iter.hasNext()) {
						String key = iter.next();
						if (key.equals("name")) {
							String item_name = datajsonObject.getString(key);
							String tem_item_name = item_name;
							if (item_name.length() >= 15) {
								tem_item_name = item_name.substring(0, 15);
							}
							tempList.add(tem_item_name);
						} 
					}
				}
			}else {
				toast.setText(jsonObject.getString("result"));
				toast.show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			toast.setText("网络连接失败,请检查一下网络");
			toast.show();
		}
		return tempList;
	}
	
	/**
	 * Fetches another page on a worker thread: type 0 posts a replacing list and type 1 a list to
	 * append, while any other type fetches but posts nothing.
	 */
	public void loadData(final int type) {
		// Captured now, on the calling thread, so the reply can be matched to the search that
		// asked for it.
		final int search = search_number;
		new Thread() {

			@Override
			public void run() {
				// page, item_type and search_item_name are read when the thread runs, not when
				// loadData was called.
				List<HashMap<String, Object>> _List = buildAppData(page,item_type,search_item_name);
				if (type == 0) {
					Message _Msg = mHandler.obtainMessage(REFRESH_DATA_FINISH, _List);
					mHandler.sendMessage(_Msg);
				} else if (type == 1) {
					Message _Msg = mHandler.obtainMessage(LOAD_DATA_FINISH, search, 0, _List);
					mHandler.sendMessage(_Msg);
				}
			}
		}.start();
	}
	
	/**
	 * Queries the search action and maps each result row. For example, page 2, name "phone" and no
	 * type give "search?page=2&name=phone&type="; only the name is URL-encoded. A map holds only
	 * the listed keys that the row actually has.
	 */
	private List<HashMap<String, Object>> buildAppData(int page,String item_type,String name) {

		List<HashMap<String, Object>> tempList = new ArrayList<HashMap<String, Object>>();
		String actionStr = "search?page="+page;
		actionStr = actionStr + "&name=" + Uri.encode(name);
		actionStr = actionStr + "&type=" + item_type;
		try {
			String jsonData = Common.getStringHttpByAction(actionStr);
			JSONObject jsonObject = new JSONObject(jsonData);
			if (jsonObject.getInt("code") == 0) {
				String strResult = jsonObject.getString("result");
				JSONObject resultJsonObject = new JSONObject(strResult);
				JSONArray data_array = resultJsonObject.getJSONArray("data");
				// Written here on the worker thread; intLoadView reads total after
				// DATE_LOAD_FINSH.
				last_page = resultJsonObject.getInt("last_page");
				total = resultJsonObject.getInt("total");
				for (int i = 0; i < data_array.length(); i++) {
					String json_c = data_array.getString(i);
					JSONObject datajsonObject = new JSONObject(json_c);
					HashMap<String, Object> map = new HashMap<String, Object>();
					Iterator<String> iter = datajsonObject.keys();
					while (iter.hasNext()) {
						String key = iter.next();

						if (key.equals("period_id")) {
							map.put("period_id", datajsonObject.getString(key));
						}
						if (key.equals("item_name")) {
							map.put("item_name", datajsonObject.getString(key));
						}
						if (key.equals("item_cover")) {
							map.put("item_cover",datajsonObject.getString(key));
						}
						if (key.equals("item_price")) {
							String item_price_string = datajsonObject.getString(key);
							// Only the part before any "." is kept. For example, "199.00" and
							// "199" both become "199", which is stored as the Integer 199.
							String item_price_tem = item_price_string.split("\\.")[0];
							map.put("item_price",Integer.parseInt(item_price_tem));
						}
						if (key.equals("period_selled")) {
							map.put("period_selled",datajsonObject.getString(key));
						}
						if (key.equals("period_season")) {
							map.put("period_season",datajsonObject.getString(key));
						} 
						if (key.equals("item_id")) {
							map.put("item_id",datajsonObject.getString(key));
						} 
						if (key.equals("period_unsold")) {
							String period_unsold_string = datajsonObject.getString(key);
							// Same rule as item_price: "35.00" and "35" are stored as 35.
							String period_unsold_tem = period_unsold_string.split("\\.")[0];
							map.put("period_unsold", Integer.parseInt(period_unsold_tem));
						}
					}
					// Each row is added even when it has none of the listed keys.
					tempList.add(map);
				}
			} else {
				// On a non-zero code the server's result text is shown and an empty list is
				// returned.
				Common.showToast(toast, jsonObject.getString("result"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Common.showToast(toast, "网络连接失败,请检查一下网络");
		}
		return tempList;
	}
	
	private class MyListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		public List<HashMap<String, Object>> mList;
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
		
		/**
		 * A null list is replaced with an empty one, so getCount never reads null.
		 */
		public MyListAdapter(Context pContext, List<HashMap<String, Object>> pList) {

			mInflater = LayoutInflater.from(pContext);
			if (pList != null) {
				mList = pList;
			} else {
				mList = new ArrayList<HashMap<String, Object>>();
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

		public View getView(int position, View convertView, ViewGroup parent) {
			if (getCount() == 0) {
				return null;
			}

			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.fragment_tab_item_list_item, null);
				holder = new ViewHolder();
				holder.item_cover = (ImageView) convertView.findViewById(R.id.tab_item_list_item_cover_imageView);
				holder.item_name = (TextView)convertView.findViewById(R.id.tab_item_list_item_name_textView);
				holder.item_price = (TextView)convertView.findViewById(R.id.tab_item_list_item_price_textView);
				holder.item_selled = (TextView)convertView.findViewById(R.id.tab_item_list_item_selled_textView);
				holder.item_pro_price = (TextView)convertView.findViewById(R.id.tab_item_list_item_pro_price_textView);
				holder.item_last_price = (TextView)convertView.findViewById(R.id.tab_item_list_item_last_price_textView);
				holder.item_progressBar = (ProgressBar)convertView.findViewById(R.id.tab_item_list_item_progressBar);
				holder.item_add_cart_imageView = (ImageView)convertView.findViewById(R.id.tab_item_list_item_add_cart_imageButton);

				// The listener is attached once per inflated row; it reads the row index from the
				// tag that each bind sets, so a recycled row adds the item it currently shows.
				holder.item_add_cart_imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						HashMap<String, Object> map = mList.get(Integer.parseInt(v.getTag().toString()));
						RequestParams params = new RequestParams();
						params.put("app_token", common.getAppToken());
						params.put("period_id", map.get("period_id").toString());
						params.put("item_id", map.get("item_id").toString());
						AsyncHttpClient client = new AsyncHttpClient();
						client.post(Common.getApiUrl() + "cart", params,
								new JsonHttpResponseHandler() {
									@Override
									public void onSuccess(int statusCode,
											Header[] headers,
											JSONObject response) {
										try {
											// Code 0 confirms and refreshes the cart count, code
											// -2 opens the login screen, and any other code shows
											// the server's result text.
											if (response.getInt("code") == 0) {
												toast.setText(response.getString("result"));
												toast.show();
												common.setCartNumber();
											} else if (response.getInt("code") == -2) {
												startActivity(new Intent(SearchActivity.this, LoginActivity.class));
											} else {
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
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			HashMap<String, Object> map = mList.get(position);
			ImageLoader.getInstance().displayImage(Common.getUrl()+ map.get("item_cover").toString(),holder.item_cover, common.getDisplayImageOptions(), animateFirstListener);
			holder.item_name.setText(map.get("item_name").toString());
			// item_price is stored as a whole number, so ".00" is appended for display; 199 shows
			// as "价值:¥199.00".
			holder.item_price.setText("价值:¥" +map.get("item_price").toString()+ ".00");
			holder.item_selled.setText(map.get("period_selled").toString());
			
			holder.item_pro_price.setText(map.get("item_price").toString());
			holder.item_last_price.setText(map.get("period_unsold").toString());
			
			// The bar's maximum is the price and its progress is the sold count; price 199 with 50
			// sold fills 50 of 199.
			int pro_item_price = Integer.parseInt(map.get("item_price").toString());
			holder.item_progressBar.setMax(pro_item_price);
			int pro_period_selled = Integer.parseInt(map.get("period_selled").toString());
			holder.item_progressBar.setProgress(pro_period_selled);

			// Stores the position that the cart button's listener reads back.
			holder.item_add_cart_imageView.setTag(position);
			
			
			return convertView;
		}
		
	}
	
	/**
	 * Caches the row's views so recycled rows skip the findViewById lookups.
	 */
	private static class ViewHolder {
		private ImageView item_cover;
		private TextView item_name, item_price, item_selled,item_pro_price,item_last_price;
		private ProgressBar item_progressBar;
		private ImageView item_add_cart_imageView;
	}

	/**
	 * Fades an image in over 500 ms only the first time its address finishes loading; the static
	 * list remembers addresses across all adapters until onBackPressed clears it.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
        
		static final List displayedImages = Collections.synchronizedList(new LinkedList());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
            	ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// The home button closes the screen, and any other item goes to the default handling.
		switch (item.getItemId()) {
			case android.R.id.home: {
				finish();
				break;
			}
			
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the call in onResume so the statistics service sees when this screen is in
		// the foreground.
		StatService.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}
	
	
	
}
