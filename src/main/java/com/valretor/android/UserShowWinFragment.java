/*
 * Shows a paged list of one user's past wins and opens a detail screen for the tapped entry.
 * onCreateView reads "user_id" from the host activity's intent and loads page 1 on a background
 * thread. It then posts DATE_LOAD_FINSH to mHandler, whose handleMessage calls initView to attach
 * the adapter and listeners. Later pages come from loadData, which runs buildAppData off the main
 * thread and hands the parsed rows back through the same handler. The fields page, last_page,
 * user_id and mList are shared between the worker threads and the handler.
 */
package com.valretor.android;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class UserShowWinFragment extends Fragment{
	
	private View view;
	private static final String TAG = "SingleLayoutActivity";
	
	/**
	 * Message codes for mHandler: LOAD_DATA_FINISH appends a page, REFRESH_DATA_FINISH replaces
	 * the rows, DATE_LOAD_FINSH ends the first load.
	 */
	private static final int LOAD_DATA_FINISH 				= 10;
	private static final int REFRESH_DATA_FINISH 			= 11;
	private static final int DATE_LOAD_FINSH = 16;
	private MyListAdapter mAdapter;
	/**
	 * Latest page built by loadData's worker thread; it is also passed to the handler as msg.obj.
	 */
	List<HashMap<String, Object>> _List;
	/**
	 * Rows from the first load. The adapter keeps this same list object, so appended pages also
	 * show up here until a refresh swaps the adapter's list.
	 */
	private List<HashMap<String, Object>> mList;			//存放数据的List
	private Toast toast;
	private Common common;
	private District district;
	private View progressView;
	private View rootView;
	private SingleLayoutListView mListView;
	private DisplayImageOptions options;
	/*---------- 进度条效果 ----------*/
	private Handler mHandler = new Handler(){
		
		// Runs on the looper of the thread that created the fragment. Every path that touches
		// views is funnelled through here.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			case LOAD_DATA_FINISH:
				
				if(mAdapter != null){
					// Appends to the adapter's list. Before any refresh this is the fragment's
					// mList object, so mList.size() grows as well.
					mAdapter.mList.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
					mAdapter.notifyDataSetChanged();
				}
				
				mListView.onLoadMoreComplete();
				// last_page is set by buildAppData from the server's "last_page". For example,
				// once page 3 has loaded and last_page is 3, auto-loading stops.
				if(page >= last_page) mListView.setCanLoadMore(false);
				break;
				
			case REFRESH_DATA_FINISH:
				
				if(mAdapter != null){
					// Swaps in a new list object, so from here on the adapter no longer shares
					// mList.
					mAdapter.mList = (ArrayList<HashMap<String, Object>>) msg.obj;
					mAdapter.notifyDataSetChanged();
				}
				
				mListView.onRefreshComplete();
				break;
			// The first load has finished: hide the spinner, show the list, and only now build the
			// adapter. initView needs mList to already hold page 1.
			case DATE_LOAD_FINSH:
				progressView.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
				rootView.setVisibility(View.VISIBLE);
				initView();
				mAdapter.notifyDataSetChanged();
				System.out.println("-----ListSize------size="+mList.size());
			}
			
		}
		
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Both the progress and root views come from this layout. They stay tied to it even if the
		// no-network branch replaces view.
		view = inflater.inflate(R.layout.fragment_user_show_win,container,false);
		progressView = view.findViewById(R.id.fragment_user_show_win_progress);
		rootView = view.findViewById(R.id.fragment_user_show_win_rootview);
		toast = Toast.makeText(view.getContext(), "", Toast.LENGTH_LONG);
		common = (Common)view.getContext().getApplicationContext();
		mListView = (SingleLayoutListView)view.findViewById(R.id.user_show_win_mListView);
		View emptyView = view.findViewById(R.id.fragment_user_show_win_emptylist);
		mListView.setEmptyView(emptyView); 
		toast = Toast.makeText(view.getContext(), "", Toast.LENGTH_LONG);
		common = (Common)view.getContext().getApplicationContext();
		district = new District(view.getContext());
		// Without a network the returned view is the no-network layout and no loading thread
		// starts, so mHandler never receives DATE_LOAD_FINSH.
		if(common.isNetworkAvailable()){
			mList  = new ArrayList<HashMap<String, Object>>();
			user_id = getActivity().getIntent().getStringExtra("user_id");
			// mList is replaced before the message is sent, so initView, which runs later on the
			// handler, sees the loaded rows.
			new Thread(new Runnable() {

				@Override
				public void run() {
					mList = buildAppData(user_id,page);
					mHandler.sendEmptyMessage(DATE_LOAD_FINSH);
				}
			}).start();
		}else{
			view = inflater.inflate(R.layout.activity_no_network,null);
			toast.setText("网络连接失败,请检查一下网络");
			toast.show();
		}
		return view;
	}
	
	/**
	 * Called once, from the DATE_LOAD_FINSH case. It creates the adapter from mList and wires
	 * load-more, item clicks and footer visibility.
	 */
	private void initView() {
		mAdapter = new MyListAdapter(view.getContext(),mList);
		mListView.setAdapter(mAdapter);
		mListView.setOnLoadListener( new SingleLayoutListView.OnLoadMoreListener() {

			@Override
			public void onLoadMore() {
				Log.e(TAG, "onLoad");
				// The page only advances when rows already exist. With an empty first page, page 1
				// is requested again.
				if(mList.size()>0){
					page = page+1;
				}
				// Type 1 takes the append path, LOAD_DATA_FINISH.
				loadData(1);

			}
		});
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				Log.e(TAG, "click position:" + (position ));
				// The row map must contain "period_id"; it is passed as the only extra to
				// WinShowActivity.
				HashMap<String, Object> data = (HashMap<String, Object>) parent.getItemAtPosition(position);
				Intent intent = new Intent(view.getContext(),WinShowActivity.class);
				intent.putExtra("period_id", data.get("period_id").toString());
				startActivity(intent);				
			}
		});
		
		mListView.setCanLoadMore(true);
		mListView.setAutoLoadMore(true);
		mListView.setMoveToFirstItemAfterRefresh(true);
		
		// With fewer than ten first-page rows, the shared end-of-list footer is hidden and removed
		// from the list view instance held statically by SingleLayoutListView.
		if (mList.size() >= 0 && mList.size() < 10) {
			SingleLayoutListView.mEndRootView_public.setVisibility(View.GONE);
			SingleLayoutListView.instance_public.removeFooterView(SingleLayoutListView.mEndRootView_public);
		}
		options = common.getDisplayImageOptions();
	}

	/**
	 * type 0 posts REFRESH_DATA_FINISH (replace) and type 1 posts LOAD_DATA_FINISH (append). Any
	 * other value fetches but posts nothing.
	 */
	public void loadData(final int type){
		new Thread() {
			public void run() {
				_List = buildAppData(user_id,page);
				
				if (type == 0) {
					Message _Msg = mHandler.obtainMessage(REFRESH_DATA_FINISH, _List);
					mHandler.sendMessage(_Msg);
					
				} else if (type == 1) {
					Message _Msg = mHandler.obtainMessage(LOAD_DATA_FINISH, _List);
					mHandler.sendMessage(_Msg);
				}
			};
		}.start();
	}
	
	/**
	 * 1-based page number sent as "?page=". onLoadMore advances it before each fetch.
	 */
	private int page = 1;
	/**
	 * Highest page reported by the server. It is overwritten on every successful parse and starts
	 * at 0.
	 */
	private int last_page = 0;
	private String user_id ="";
	
	/**
	 * Requests "other-win-list/<user_id>?page=<page>" and expects JSON with "code" and a "result"
	 * string that itself holds JSON with "data" and "last_page". It runs on worker threads.
	 */
	private List<HashMap<String, Object>> buildAppData(String user_id ,int page) {
		
		List<HashMap<String, Object>> tempList = new ArrayList<HashMap<String, Object>>();
		String actionStr = "other-win-list"+"/"+user_id;
		String requestUrl = actionStr+"?page="+page;
		try {
			// If this call throws a JSONException, or any later parse does, the method returns the
			// rows built so far. On an early failure that is an empty list.
			String jsonData = Common.getStringHttpByAction(requestUrl);
			//push   转换成JSONObject对象
			JSONObject jsonObject = new JSONObject(jsonData);
			//push  取出第一层的数据
			if (jsonObject.getInt("code") == 0) {
				String strResult = jsonObject.getString("result");
				
				JSONObject resultJsonObject = new JSONObject(strResult);
				
				JSONArray data_array = resultJsonObject.getJSONArray("data");
				// Side effect shared with the handler: it decides when load-more is switched off.
				last_page  =resultJsonObject.getInt("last_page");
				for (int i = 0; i < data_array.length(); i++) {
					String json_c = data_array.getString(i);
					JSONObject datajsonObject = new JSONObject(json_c);
					HashMap<String, Object> map = new HashMap<String, Object>();
					// Keeps only eight known keys, each stored as a String. getView later calls
					// toString on five of them, so each row needs those keys present.
					Iterator<String> iter = datajsonObject.keys();
					while (iter.hasNext()) {
						String key = iter.next();
						if(key.equals("period_id")){
							map.put("period_id", datajsonObject.getString(key));
						}
						if(key.equals("item_cover")){
							map.put("item_cover", datajsonObject.getString(key));
						}
						if(key.equals("item_name")){
							map.put("item_name", datajsonObject.getString(key));
						}
						if(key.equals("item_price")){
							map.put("item_price", datajsonObject.getString(key));
						}
						if(key.equals("period_season")){
							map.put("period_season", datajsonObject.getString(key));
						}
						if(key.equals("period_win_number")){
							map.put("period_win_number", datajsonObject.getString(key));
						}
						if(key.equals("period_win_created_at")){
							map.put("period_win_created_at", datajsonObject.getString(key));
						}
						if(key.equals("period_express_status")){
							map.put("period_express_status", datajsonObject.getString(key));
						}
					}
					tempList.add(map);
				}
			}else{
				// A non-zero code shows the server's "result" text and yields an empty list.
				Common.showToast(toast, jsonObject.getString("result"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return tempList;

	}

	/**
	 * Fades an image in over 500 ms only the first time its URI completes loading. The static
	 * synchronized list is shared by all adapters and grows by one entry per distinct URI.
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
	/**
	 * Caches a row's child views in its tag, so recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		private ImageView item_cover;
		private TextView item_name;
		private TextView item_number;
		private TextView item_created_at;
	}
	
	/**
	 * Reads HashMap rows from buildAppData. getItemId is simply the position.
	 */
	private class MyListAdapter extends BaseAdapter {

		
		private LayoutInflater mInflater;

		/**
		 * Public so mHandler can append to it or replace it directly.
		 */
		public List<HashMap<String, Object>> mList;

		public MyListAdapter(Context pContext, List<HashMap<String, Object>> pList) {
			this.mInflater = LayoutInflater.from(pContext);
			if (pList != null) {
				this.mList = pList;
			} else {
				this.mList = new ArrayList<HashMap<String, Object>>();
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
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			ViewHolder viewHolder = null;
			// For an empty list the method returns null; otherwise it reuses convertView and its
			// holder when given one.
			if(getCount()!=0){
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.fragment_user_show_win_item,null);
					viewHolder = new ViewHolder();
					viewHolder.item_cover = (ImageView)convertView.findViewById(R.id.user_show_win_item_cover_imageView);
					viewHolder.item_name = (TextView)convertView.findViewById(R.id.user_show_win_item_name_textView);
					viewHolder.item_number = (TextView)convertView.findViewById(R.id.user_show_win_item_number_textView);
					viewHolder.item_created_at = (TextView)convertView.findViewById(R.id.user_show_win_item_created_at_textView);
					
					convertView.setTag(viewHolder);
				}else{
					viewHolder = (ViewHolder)convertView.getTag();
				}
				HashMap<String, Object> map = mList.get(position);
				// The image URL is Common.getUrl() followed by the row's "item_cover" path.
				ImageLoader.getInstance().displayImage(Common.getUrl()+map.get("item_cover").toString(),viewHolder.item_cover,common.getDisplayImageOptions(),animateFirstListener);
				String str_season_name = "第"+map.get("period_season").toString()+"期 "+map.get("item_name").toString();
				SpannableStringBuilder builder = new SpannableStringBuilder(str_season_name);
				ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
				// Colours the "第…期" prefix red. For season "12", the text "第12期 Name" gets a span
				// from 0 to 4, covering "第12期".
				int f_start = str_season_name.indexOf("第");
				int f_end = str_season_name.indexOf("期") + 1;
				builder.setSpan(redSpan, f_start, f_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				viewHolder.item_name.setText(builder);
				viewHolder.item_number.setText(Common.formatNumber(map.get("period_win_number").toString()));
				viewHolder.item_created_at.setText(map.get("period_win_created_at").toString());
				view = convertView;
			}
			return view;
		}
	}
	
	

}
