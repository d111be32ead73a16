/*
 * Shows a paged list of recent purchases, each row giving a buyer's avatar, a coloured nickname
 * followed by "参与了", and the item name. onCreate checks the network and starts a background thread
 * that fetches page 1 through buildLoadAppData; the main-thread mHandler then runs initView, which
 * builds the adapter and list view. Load-more events advance the shared page counter and call
 * loadData, which fetches on another thread and posts the rows back for mHandler to append. Taps
 * on a row, avatar or nickname open the user screen with the row's user_id, and taps on the item
 * name open the item screen with its period_id.
 */
package com.valretor.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class OnBuyActivity extends ActionBarActivity {
	private static final String TAG = "SingleLayoutActivity";

	/**
	 * Codes that loadData posts to mHandler: LOAD_DATA_FINISH appends the rows in msg.obj to the
	 * adapter, and REFRESH_DATA_FINISH replaces the adapter's list with them.
	 */
	private static final int LOAD_DATA_FINISH = 10;
	private static final int REFRESH_DATA_FINISH = 11;

	// 获取单例的Application实例
	private Common common;

	/**
	 * Created in onCreate and closed in onDestroy.
	 */
	private District district;

	/**
	 * One toast is reused for every message; it is created before the network check so the
	 * no-network branch can show it.
	 */
	private Toast toast;

	// 自定义的数据加载适配器MyListAdapter
	private MyListAdapter mAdapter;

	/**
	 * Holds the first page. initView hands this same list object to the adapter, so later appends
	 * through mAdapter.mList also grow it, and onLoadMore reads its size.
	 */
	private List<HashMap<String, Object>> mList;
	
    // ListView控件
    private SingleLayoutListView mListView;
	
	// 服务端获取来的数据加载list
	List<HashMap<String, Object>> _List;
	
	// android-universal-loader
	private DisplayImageOptions options;
	
	/**
	 * Posted once the first page has been fetched; it tells mHandler to build the list view.
	 */
	private static final int DATE_LOAD_FINSH = 16;
	private View progressView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		toast = Toast.makeText(OnBuyActivity.this, "", Toast.LENGTH_LONG);
		common = (Common) getApplication();
		district = new District(this);

		// Actionbar后退
		ActionBar actionBar = getSupportActionBar();
		// 激活图标为可点击
		actionBar.setDisplayHomeAsUpEnabled(true);

		// 若有网络
		if (common.isNetworkAvailable()) {
			setContentView(R.layout.activity_on_buy);
			progressView = findViewById(R.id.acitivity_on_buy_progress); //进度条
			mList = new ArrayList<HashMap<String, Object>>();
			// The HTTP call runs off the main thread; the view work waits for the handler message
			// that the thread sends when it finishes.
			new Thread(new Runnable(){
				@Override
				public void run() {
					mList = buildLoadAppData(page); // 通过Api获取服务端数据
					mHandler.sendEmptyMessage(DATE_LOAD_FINSH);
				}
			}).start();
		} else { // 若无网络
			setContentView(R.layout.activity_no_network);
			toast.setText("网络连接失败,请检查一下网络");
			toast.show();
		}
	}
	
	/**
	 * Created in a field initializer while the activity is built on the main thread, so
	 * handleMessage runs on the main thread and may touch views.
	 */
	private Handler mHandler = new Handler() {  
	    @Override  
	    public void handleMessage(Message msg) {  
	        switch(msg.what) {  
	            // The null check covers a message that arrives before initView has built the
	            // adapter.
	            case LOAD_DATA_FINISH:                    
	                if(mAdapter != null) {  
	                    mAdapter.mList.addAll((ArrayList<HashMap<String, Object>>) msg.obj);  
	                    mAdapter.notifyDataSetChanged();  
	                }  
	  
	                mListView.onLoadMoreComplete();  
	            	break;
	            case REFRESH_DATA_FINISH:  
	                if(mAdapter != null) {  
	                    // Swaps in the new list object; mList still points to the old one.
	                    mAdapter.mList = (ArrayList<HashMap<String, Object>>)msg.obj;  
	                    mAdapter.notifyDataSetChanged();  
	                }  
	                mListView.onRefreshComplete(); 
	                break;
	            case DATE_LOAD_FINSH:
					// initView has to run first, because it assigns mListView, which the next line
					// uses.
					initView();// 初始化视图内容
					
					progressView.setVisibility(View.GONE);  //隐藏进度条
					mListView.setVisibility(View.VISIBLE); //显示列表
	            	break;
	        }
	    }
	};  
	
	@Override
	protected void onPause() {
		super.onPause();                // 在Activity的onPause()方法中必须调用 
		StatService.onPause(this);
	}
	@Override
	protected void onResume() {
		super.onResume();               //在Activity的onResume()方法中必须调用
		StatService.onResume(this);
	}

	// 初始化视图内容
	private void initView() {
		toast = Toast.makeText(OnBuyActivity.this, "", Toast.LENGTH_LONG);
		common = (Common) getApplicationContext();
		
		// 自定义的数据加载适配器MyListAdapter
		mAdapter = new MyListAdapter(this, mList);
		mListView = (SingleLayoutListView) findViewById(R.id.on_buy_mListView);  
		mListView.setAdapter(mAdapter);  
		mListView.setOnLoadListener(new SingleLayoutListView.OnLoadMoreListener() {  
			@Override  
			public void onLoadMore() {
				Log.e(TAG, "onLoad");  
				// The page only advances when the first page returned rows. For example, after 10
				// rows on page 1, the first load-more fetches page 2. If the first page was empty,
				// every load-more asks for page 1 again.
				if(mList.size() > 0) {
					page ++; // 翻页
				}
				loadData(1);
			}  
  
		});
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				HashMap<String, Object> data = (HashMap<String, Object>) parent.getItemAtPosition(position);
				Intent intent = new Intent(OnBuyActivity.this, UserShowActivity.class);
				intent.putExtra("user_id", data.get("user_id").toString());
				startActivity(intent);
			}   
		});
		mListView.setCanLoadMore(true);
		mListView.setAutoLoadMore(true);
		mListView.setMoveToFirstItemAfterRefresh(true);
		
		/*
		 * 当列表过少时底部 正在加载 和 到底啦 的footview 不会看见
		 */
		if(mList.size() >= 0 && mList.size() < 10) {
			mListView.mEndRootView_public.setVisibility(View.GONE);
			mListView.instance_public.removeFooterView(mListView.mEndRootView_public);
		}
		
		options = common.getDisplayImageOptions();
	}
	
	@Override
	public void onBackPressed() {
		// Clears the shared set of URIs that have already faded in, so avatars fade in again the
		// next time this screen is shown.
		AnimateFirstDisplayListener.displayedImages.clear();
		super.onBackPressed();
	}
	
	// type: 0 刷新, 1 加载更多
	public void loadData(final int type) {  
        new Thread(){  
            @Override  
            public void run() {  
                _List = buildLoadAppData(page); // 翻页  
          
                if(type == 0) {  
                    Message _Msg = mHandler.obtainMessage(REFRESH_DATA_FINISH, _List);  
                    mHandler.sendMessage(_Msg);  
                } else if(type == 1) {  
                    Message _Msg = mHandler.obtainMessage(LOAD_DATA_FINISH, _List);  
                    mHandler.sendMessage(_Msg);  
                }  
            }  
        }.start();  
    }  
	
	// 请求服务器端的数据
	private String period_id ="";
	/**
	 * Starts at 1 and is only ever increased, in onLoadMore.
	 */
	private int page = 1;
	private int last_page = 0;
	@SuppressWarnings("unchecked")
	private List<HashMap<String, Object>> buildLoadAppData(int page) {
		String str = "";
		List<HashMap<String, Object>> tempList = new ArrayList<HashMap<String, Object>>();
		String actionStr = "total-order";
		str += actionStr;
		str += "?page=" + page; // 分页 参数
		try {
			String jsonData = Common.getStringHttpByAction(str);
			JSONObject jsonObject = new JSONObject(jsonData);
			int code = jsonObject.getInt("code");
			if (code == 0) {
				String strResult = jsonObject.getString("result");
				JSONObject resultJsonObject = new JSONObject(strResult);
				JSONArray data_array = resultJsonObject.getJSONArray("data");
				last_page = resultJsonObject.getInt("last_page"); // 重新设置最后一頁page_id
				for (int i = 0; i < data_array.length(); i++) { //循环data中的值
					String json_c = data_array.getString(i);
					JSONObject datajsonObject = new JSONObject(json_c);
					HashMap<String, Object> map = new HashMap<String, Object>();
					// Copies only eight known keys into each row map. Other keys are dropped, and
					// a key the server leaves out is simply absent, not set to null.
					Iterator<String> iter = datajsonObject.keys();
					while (iter.hasNext()) {
						String key = iter.next();
						if(key.equals("order_id")){
							map.put("order_id", datajsonObject.getString(key));
						}
						if (key.equals("user_id")) {
							map.put("user_id", datajsonObject.getString(key));
						}
						if (key.equals("user_avatar")) {
							map.put("user_avatar",
									datajsonObject.getString(key));
						}
						if (key.equals("user_nickname")) {
							map.put("user_nickname",
									datajsonObject.getString(key));
						}
						if (key.equals("user_phone")) {
							map.put("user_phone",
									datajsonObject.getString(key));
						}
						if (key.equals("item_name")) {
							map.put("item_name",
									datajsonObject.getString(key));
						}
						if (key.equals("period_id")) {
							map.put("period_id", datajsonObject.getString(key));
						}
						if (key.equals("period_season")) {
							map.put("period_season", datajsonObject.getString(key));
						}
					}
					tempList.add(map);
				}
			} else { // code == 其他值时
				// On a non-zero code, "result" holds a message that is shown to the user, and the
				// list comes back empty.
				Common.showToast(toast, jsonObject.getString("result"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return tempList;
	}
	
	// 自定义的数据加载适配器MyListAdapter
	private class MyListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		public List<HashMap<String, Object>> mList;
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
		
		public MyListAdapter(Context pContext,
				List<HashMap<String, Object>> pList) {
			mInflater = LayoutInflater.from(pContext);
			if(pList != null) {
				mList = pList;
			} else {
				mList = new ArrayList<HashMap<String, Object>>();
			}
		}
		
		public int getCount() {
			return mList.size();
		}

		public Object getItem(int i) {
			return mList.get(i);
		}

		public long getItemId(int i) {
			return i;
		}
		
		@Override  
        public View getView(int position, View convertView, ViewGroup parent) {
			View rtView; 
            //convertView是显示在ListView中一项的view，如果不进行缓存，会随着ListView的滚动重复生成大量重复的view，使得程序内存占用越来越大  
            if(getCount() == 0) { 
            	rtView = null;
            } else {
            	ViewHolder holder;
                // Inflates and looks up the child views only when no recycled view is given, and
                // keeps them in a ViewHolder stored in the view's tag.
                if(convertView == null) { 
                	//获得自定义布局view,即listview每项的布局，包括ImageView和TextView
                    convertView = mInflater.inflate(R.layout.fragment_tab_home_on_list_item, null);
                    holder = new ViewHolder();  
                    holder.item_avatar_imageview = (ImageView)convertView.findViewById(R.id.home_on_list_item_avatar_imageview);
                    holder.home_on_user_name_textView = (TextView)convertView.findViewById(R.id.home_on_user_name_textView);
                    holder.home_on_item_name_textView = (TextView)convertView.findViewById(R.id.home_on_item_name_textView);
                    convertView.setTag(holder);  
                } else {
                    holder = (ViewHolder)convertView.getTag();  
                }
                HashMap<String, Object> map = mList.get(position);
                // Every row must carry user_id, user_avatar, user_nickname, user_phone, item_name
                // and period_id, because a missing key makes toString run on null.
                String user_id = map.get("user_id").toString();
                // The ids are kept in view tags because recycled views are rebound to other rows;
                // the click listeners read the tag at click time, so they always use the current
                // row's id.
                holder.item_avatar_imageview.setTag(user_id);
                holder.home_on_user_name_textView.setTag(user_id);
                // The avatar URL is Common.getUrl() followed by the row's relative user_avatar
                // path.
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(Common.getUrl() + map.get("user_avatar").toString(), holder.item_avatar_imageview, common.getDisplayImageOptions(), animateFirstListener);
                
                String str_season_name = Common.formatNickname(map.get("user_nickname").toString(), map.get("user_phone").toString()) +"参与了";
                SpannableStringBuilder builder = new SpannableStringBuilder(str_season_name);
                ForegroundColorSpan blueSpan = new ForegroundColorSpan(Color.parseColor("#87CEEB"));
                int f_start = 0;
                // The colour span ends at the first "参". For example, "Tom参与了" colours "Tom" (0 to
                // 3). A nickname that itself contains "参" cuts the colour short at that character.
                int f_end = str_season_name.indexOf("参");
                builder.setSpan(blueSpan, f_start, f_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.home_on_user_name_textView.setText(builder);
                holder.home_on_item_name_textView.setText(map.get("item_name").toString());
                holder.home_on_item_name_textView.setTag(map.get("period_id").toString());
                
                // The listeners are set again on every bind; setOnClickListener replaces the
                // earlier listener, so they do not pile up.
                holder.item_avatar_imageview.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(OnBuyActivity.this, UserShowActivity.class);
						intent.putExtra("user_id", v.getTag().toString());
						startActivity(intent);
					}
                });
                holder.home_on_user_name_textView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(OnBuyActivity.this, UserShowActivity.class);
						intent.putExtra("user_id", v.getTag().toString());
						startActivity(intent);
					}
                });
                holder.home_on_item_name_textView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(OnBuyActivity.this, ItemShowActivity.class);
						intent.putExtra("period_id", v.getTag().toString());
						startActivity(intent);
					}
                });
                rtView = convertView;
            }
            return rtView;
        }
	}
	
	private static class ViewHolder {
	    public ImageView item_avatar_imageview;
	    public TextView home_on_user_name_textView;
	    public TextView home_on_item_name_textView;
	}
	
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Static and synchronized, so every adapter instance and every image-loader callback
		 * thread shares one set of URIs that have already faded in.
		 */
		static final List displayedImages = Collections.synchronizedList(new LinkedList());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// The first completed load of a URI fades in over 500 ms. Later loads of the same
				// URI, such as a scrolled-back row, are shown without animation.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	// 响应返回按钮
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up arrow enabled in onCreate finishes this activity.
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		district.close();
	}
}
