/*
 * Shows a paged list of comments for one period, fetched as JSON from the server. onCreate checks
 * the network and starts a worker thread that fetches page 1 through buildLoadAppData. The worker
 * then posts DATELOADFINSH to mHandler, whose handler runs initView to build the list and adapter.
 * Each load-more raises page and calls loadData, whose worker thread posts the new rows back to
 * mHandler to be appended (type 1) or to replace the list (type 0). The worker threads write page,
 * last_page, mList and _List, which the UI thread reads through the handler.
 */
package com.valretor.android;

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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemCommentActivity extends ActionBarActivity {
	
	/**
	 * Message code for the first page, whose handling builds the views; LOAD_DATA_FINISH and
	 * REFRESH_DATA_FINISH below are the later load-more and refresh results.
	 */
	private static final int DATELOADFINSH = 16;
	private View rootView;
	private ProgressBar mProgressBar;
	private  Common common;
	private Toast toast;
     private static final int LOAD_DATA_FINISH=10;
	  private static final int REFRESH_DATA_FINISH=11;
	 private MyListAdapter mAdapter;
	 private SingleLayoutListView mListView;
	 private DisplayImageOptions options;
	 private List<HashMap<String, Object>> mList;
	 /**
	  * Holds the rows of the latest loadData fetch; it is written on the worker thread and also
	  * passed as the message object.
	  */
	 List<HashMap<String, Object>> _List;
	 
	 /**
	  * The field is initialised with the activity, so this Handler runs on the UI thread, and
	  * every list and view update happens here.
	  */
	 private Handler mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case DATELOADFINSH:
					
					// initView must come first because it creates mAdapter and mListView, which
					// the other two cases use.
					initView();
					rootView.setVisibility(View.VISIBLE);
					mListView.setVisibility(View.VISIBLE);
					
					mProgressBar.setVisibility(View.GONE);
					break;
				case LOAD_DATA_FINISH:
					if(mAdapter!=null){
						// The adapter was built over the same list object as mList, so appending
						// here also grows mList until a refresh swaps the adapter's list.
						mAdapter.mList.addAll((ArrayList<HashMap<String, Object>>)msg.obj);
						mAdapter.notifyDataSetChanged();
					}
					mListView.onLoadMoreComplete();
					break;
					
				case REFRESH_DATA_FINISH:
					if(mAdapter!=null){
						// After this, the adapter holds the fresh page and mList no longer points
						// to the adapter's list.
						mAdapter.mList=(ArrayList<HashMap<String, Object>>)msg.obj;
						mAdapter.notifyDataSetChanged();
					}
					mListView.onRefreshComplete();
					break;
				}
			}
		};
		
		
		private static final String TAG ="SingleLayoutActivity";
		private String period_id="";
		/**
		 * Page numbers start at 1 and are sent to the server as the page query value; last_page
		 * keeps the last page number from the latest response.
		 */
		private int page = 1;
		private int last_page = 0;  
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
			common = (Common) getApplication();

	        ActionBar actionBar = getSupportActionBar();
	        actionBar.setDisplayHomeAsUpEnabled(true);

			district = new District(this);

			// Without a network, the no-network layout is shown and no fetch starts, so the
			// handler never builds the list.
			if (common.isNetworkAvailable()) {
				setContentView(R.layout.activity_item_comment);
				mProgressBar = (ProgressBar) findViewById(R.id.comment_fragment_progressBar_item_comment);
				rootView =  findViewById(R.id.item_comment_rootview);
				mList = new ArrayList<HashMap<String, Object>>();
				period_id = getIntent().getStringExtra("period_id");
					// The fetch runs off the UI thread, and mList is assigned before the message
					// is sent, so the handler sees the fetched rows.
					new Thread(new Runnable() {
						@Override
						public void run() {
							mList=buildLoadAppData(period_id,page);
							//数据取完之后，handler会得到消息
							mHandler.sendEmptyMessage(DATELOADFINSH);
						}
					}).start();
		}else{
			setContentView(R.layout.activity_no_network);
			toast.setText("网络连接失败,请检查一下网络");
			toast.show();
		}
			
		}
		
		
		/**
		 * Runs once, from the handler, after the first page has arrived.
		 */
		private void initView() {
			toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
			common = (Common) getApplicationContext();

			mAdapter = new MyListAdapter(ItemCommentActivity.this, mList);
			View emptyView=findViewById(R.id.item_comment_empty);
			mListView = (SingleLayoutListView) findViewById(R.id.item_comment_mListView);
			mListView.setEmptyView(emptyView);
			mListView.setAdapter(mAdapter);
			//注册滑动加载监听函数,并且一定要成功注册 
			mListView.setOnLoadListener(new SingleLayoutListView.OnLoadMoreListener() {
						@Override
						public void onLoadMore() {
							Log.e(TAG, "onLoad");
							// page only advances if the first fetch returned rows; for example,
							// after a first page of 10 rows, the first load-more asks for page=2,
							// while after an empty first page it asks for page 1 again.
							if(mList.size()>0){
								page = page + 1;
							}
							loadData(1);
						}
			});
					//.设置能够滑动加载数据
			mListView.setCanLoadMore(true);
			mListView.setAutoLoadMore(true);

			// With a first page of fewer than 10 rows (0 to 9), the end footer is hidden and
			// removed through SingleLayoutListView's static public members.
			if(mList.size()>=0 && mList.size()<10){
			   SingleLayoutListView.mEndRootView_public.setVisibility(View.GONE);
			   SingleLayoutListView.instance_public.removeFooterView(SingleLayoutListView.mEndRootView_public);
			}
			options = common.getDisplayImageOptions();

		}
		
		
		/** 
		 * 刷新和加载更多的回调，在刷新时通过传递type为0来实现刷新统一，调用改函数。在
		 * 加载更多时传递type为1,也是条用该函数
		 * @param type ,服务器需要page值
		 */
		public void loadData(final int type){		
			// type 0 sends a refresh result and type 1 a load-more result; any other value fetches
			// the page but posts nothing.
			new Thread(){
				@Override
				public void run() {				
				// Uses the current page field as it is, so a type 0 refresh fetches whatever page
				// was last reached.
				_List=buildLoadAppData(period_id,page);	
				if(type==0){
					Message _Msg=mHandler.obtainMessage(REFRESH_DATA_FINISH,_List);
					mHandler.sendMessage(_Msg);//刷新	完毕后，通知UI更新数据				
				}else if(type==1){
					Message _Msg=mHandler.obtainMessage(LOAD_DATA_FINISH,_List);
					mHandler.sendMessage(_Msg);//加载更多	完毕后，通知UI更新数据	
				}
				}
			}.start();
		}
		
		
		/**
		 * Builds the URL "period-comment/<id>?page=<n>"; for example, id 42 and page 2 give
		 * "period-comment/42?page=2". A reply with code 0 must hold a result object with a data
		 * array and last_page.
		 */
		private List<HashMap<String, Object>> buildLoadAppData(String period_id,int page) {
			List<HashMap<String, Object>> tempList = new ArrayList<HashMap<String, Object>>();
			String actionStr = "period-comment/" + period_id;
			String url = actionStr + "?page=" + page;
			try {
				String jsonData = Common.getStringHttpByAction(url);
				JSONObject jsonObject = new JSONObject(jsonData);
				// On a nonzero code, the result text is shown in the toast and an empty list is
				// returned.
				if (jsonObject.getInt("code") == 0) {
					 String strResult=jsonObject.getString("result");				
					 JSONObject resultJsonObject=new JSONObject(strResult);
					 JSONArray data_array = resultJsonObject.getJSONArray("data");
					 last_page = resultJsonObject.getInt("last_page");
					for (int i = 0; i < data_array.length(); i++) {
						String json_c =data_array.getString(i);
						JSONObject datajsonObject =new JSONObject(json_c);
					   	HashMap<String, Object> map = new HashMap<String, Object>();
						// Copies only the listed keys, each as a string, and ignores all others; a
						// key the server leaves out is absent from the row map.
						Iterator iter = datajsonObject.keys();
						while (iter.hasNext()) 
						{
							String key = (String ) iter.next(); 
							
							if(key.equals("comment_id")){
								map.put("comment_id", datajsonObject.getString(key));
							}
							if(key.equals("comment_images")){
								map.put("comment_images", datajsonObject.getString(key));
							}
							if(key.equals("comment_content")){
								map.put("comment_content", datajsonObject.getString(key));
							}
							if(key.equals("comment_created_at")){
								map.put("comment_created_at", datajsonObject.getString(key));
							}
							if(key.equals("user_id")){
								map.put("user_id", datajsonObject.getString(key));
							}
							if(key.equals("user_avatar")){
								map.put("user_avatar", datajsonObject.getString(key));
							}
							if(key.equals("user_phone")){
								map.put("user_phone", datajsonObject.getString(key));
							}
							if(key.equals("user_nickname")){
								map.put("user_nickname", datajsonObject.getString(key));
							}
							if(key.equals("period_season")){
								map.put("period_season", datajsonObject.getString(key));
							}
							if(key.equals("item_name")){
								map.put("item_name", datajsonObject.getString(key));
							}
							if(key.equals("order_quantity")){
								map.put("order_quantity", datajsonObject.getString(key));
							}
							if(key.equals("period_win_number")){
								map.put("period_win_number", datajsonObject.getString(key));
							}
							if(key.equals("period_win_created_at")){
								map.put("period_win_created_at", datajsonObject.getString(key));
							}
						}
						tempList.add(map);
					}
				} else {
					Common.showToast(toast, jsonObject.getString("result"));
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			return tempList;
		}


		
		@Override
		protected void onPause() {
			super.onPause();
			// Pause and resume are forwarded to the statistics service so it can track this
			// screen.
			StatService.onPause(this);
		}

		@Override
		protected void onResume() {
			super.onResume();
			StatService.onResume(this);
		}
		
		
		 @Override
		 public boolean onOptionsItemSelected(MenuItem item) {
		  switch (item.getItemId()) {
		  case android.R.id.home:
		     // The action bar's up arrow just closes this screen.
		     finish();
		   return true;
		  default:
		   return super.onOptionsItemSelected(item);
		  }
		 }
		 
		 /**
		  * Fades an image in only the first time its URL loads; the list is static and
		  * synchronized, so the record is shared by every adapter and image-loader thread.
		  */
		 private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

				final static List displayedImages = Collections.synchronizedList(new LinkedList());

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					if (loadedImage != null) {
						ImageView imageView = (ImageView) view;
						boolean firstDisplay = !displayedImages.contains(imageUri);
						imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
						if (firstDisplay) {
							FadeInBitmapDisplayer.animate(imageView, 500);
							displayedImages.add(imageUri);
						}
					}
				}
			}
		
		  /**
		   * Cached in each row's tag, so recycled rows skip the findViewById lookups.
		   */
		  private static class ViewHolder {
		        private TextView tab_item_name;
		        //评论时间
		        private TextView comment_created_at;
		        private ImageView imageview;
		        private TextView comment_content;	
		        private View btnItem;     
		    }
		
		// 评论适配器
		private class MyListAdapter extends BaseAdapter {
			/**
			 * Public so the activity's handler can append to it or replace it.
			 */
			public List<HashMap<String, Object>> mList;
			private LayoutInflater mInflater;
			private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
			private Context mContext;

			public MyListAdapter(final Context pContext, final List<HashMap<String, Object>> pList) {
				mInflater = LayoutInflater.from(pContext);
				mContext = pContext;
				if (pList != null) {
					mList = pList;
				} else {
					mList = new ArrayList<HashMap<String, Object>>();
				}
			}

			@Override
			public int getCount() {
				return mList.size();
			}

			@Override
			public Object getItem(final int position) {
				return mList.get(position);
			}

			@Override
			public long getItemId(final int position) {
				return position;
			}

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				// With no rows, a transparent placeholder TextView is returned in place of a row
				// layout.
				if (getCount() == 0) {
					TextView textView = new TextView(mContext);
					textView.setText("内容为空");
					textView.setTextColor(Color.TRANSPARENT);
					convertView = textView;
				} else {
					final ViewHolder holder;
					// A null convertView means a new row to inflate; otherwise the row is recycled
					// and its holder comes from the tag.
					if (convertView == null) {
						convertView = mInflater.inflate(R.layout.fragment_tab_commen_list_new, null);
						holder = new ViewHolder();
						holder.tab_item_name = (TextView) convertView.findViewById(R.id.tab_comment_title);
						holder.comment_created_at = (TextView) convertView.findViewById(R.id.tab_comment_time);
						holder.imageview = (ImageView) convertView.findViewById(R.id.tab_comment_image);
						holder.comment_content = (TextView) convertView.findViewById(R.id.tab_comment_comment);
						holder.btnItem = convertView.findViewById(R.id.tab_comment_item);
						convertView.setTag(holder);
					} else {
						holder = (ViewHolder) convertView.getTag();
					}
					
					final HashMap<String, Object> map = mList.get(position);
					holder.tab_item_name.setText(map.get("item_name").toString());	
					holder.comment_created_at.setText(map.get("comment_created_at").toString());		
						try {
							// comment_images is a JSON array string, and only its first entry is
							// shown, prefixed with Common.getUrl(). An empty array or bad JSON is
							// only logged, and the row's image is cleared.
							JSONArray picture_array = new JSONArray(map.get("comment_images").toString());
							String commenImageUrl = picture_array.get(0).toString();
							ImageLoader.getInstance().displayImage(Common.getUrl()+ commenImageUrl, holder.imageview,common.getDisplayImageOptions(),animateFirstListener);
						} catch (JSONException e1) {
							e1.printStackTrace();
							ImageLoader.getInstance().displayImage(null, holder.imageview, common.getDisplayImageOptions(), animateFirstListener);
						}
						
						//Spannable			
					    SpannableStringBuilder builder = new SpannableStringBuilder(map.get("user_nickname").toString());
					    // Colours the nickname with the fenhong colour and leaves the comment
					    // plain; for example, nickname "Ann" spans 0 to 3 in "Ann hello".
					    ForegroundColorSpan redSpan = new ForegroundColorSpan(getResources().getColor(R.color.fenhong));
					    builder.setSpan(redSpan, 0, map.get("user_nickname").toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					    builder.append(" "+map.get("comment_content").toString());
					    holder.comment_content.setText(builder);
					    
						// The listener is set again on each bind so that it captures this row's
						// map, and it opens CommentShowActivity with that row's comment_id.
						holder.btnItem.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(final View v) {
								Intent intent = new Intent(ItemCommentActivity.this, CommentShowActivity.class);
								intent.putExtra("comment_id", map.get("comment_id").toString());
								startActivity(intent);
							}
						});
						
					
				}	
				return convertView;
			}
		}
		
		
		/**
		 * Assigned in onCreate with this activity.
		 */
		private District district;
		
		
		
		

}
