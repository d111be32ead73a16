/*
 * Shows every period of one item as a paged grid, fetched from the period-all-list server action
 * for the period_id extra. The first page is fetched synchronously in onCreate. Reaching the
 * bottom of the scroll view raises page, and loadData fetches that page on a new thread. It then
 * hands the list to mHandler, which appends it to the adapter, and signals handler, which hides
 * the footer. buildAppData records last_page, which the scroll listener compares with page to show
 * the end-of-list hint. Tapping a cell opens ItemShowActivity for status 0 and WinShowActivity
 * otherwise.
 */
package com.valretor.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemAllPeriodActivity extends ActionBarActivity {
	private PeriodGridView myGridView;
	private GridItemAdapter mAdapter;

	private static final int LOAD_DATA_FINISH = 10; // 加载下一页数据完成
	private static final int REFRESH_DATA_FINISH = 11; // 刷新数据完成
	/**
	 * Created without a Looper on the thread that builds the activity, so its messages run there.
	 * After init, the adapter's list is the same object as mList, so an append changes both; a
	 * refresh replaces only the adapter's list.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOAD_DATA_FINISH: // 加载下一页数据
				if (mAdapter != null) {
					mAdapter.mList.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
					mAdapter.notifyDataSetChanged();

				}
				break;
			case REFRESH_DATA_FINISH: // 刷新数据
				if (mAdapter != null) {
					mAdapter.mList = (ArrayList<HashMap<String, Object>>) msg.obj;
					mAdapter.notifyDataSetChanged();
					
				}
				break;
			}
		}
	};

	/**
	 * Page to request next; it starts at 1 and only the scroll listener raises it. last_page is
	 * overwritten by each buildAppData call that gets code 0.
	 */
	private int page = 1;
	private int last_page = 0;
	private String period_id = "";
	private Common common;
	private Toast toast;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{

		super.onCreate(savedInstanceState);
		this.toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
		common = (Common) this.getApplication();
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		// Without a network, the no-network layout is shown and no views are looked up, so the
		// grid and its listeners are never set up.
		if (common.isNetworkAvailable()) 
		{
			setContentView(R.layout.activity_item_all_period);		
			// Views must be found before init uses LLF and myGridView, and period_id must be read
			// before the first fetch.
			this.fillViewsByID();
			this.period_id = getIntent().getStringExtra("period_id");
			// This first page is fetched on the calling thread, before the adapter exists.
			mList  = this.buildAppData(this.period_id, this.page);//第一次加载数据
			this.init();
		} 
		else 
		{
			setContentView(R.layout.activity_no_network);
			this.toast.setText("网络连接失败,请检查一下网络");
			this.toast.show();
		}
	}
	
	@Override  
	protected void onPause() 
	{  
		super.onPause();
	    // Reports this screen's pause and resume to StatService.
	    StatService.onPause(this);
	} 
	@Override  
	protected void onResume() 
	{  
	    super.onResume();  
	    StatService.onResume(this);
	}
	
	private void init() 
	{
		// The footer stays hidden until the first bottom reach. The message below carries "grid",
		// which handler's condition rejects, so it has no effect.
		this.LLF.setVisibility(View.GONE);
		Bundle b = new Bundle();
		b.putBoolean("grid", true);
		Message msg = this.handler.obtainMessage();
		msg.setData(b);
		this.handler.sendMessage(msg);
		this.mAdapter = new GridItemAdapter(this, mList);
		this.myGridView.setAdapter(this.mAdapter);
	}
	
	private LinearLayout ll;
	private LinearLayout LLF;
	
	private ProgressBar item_all_period_pull_to_refresh_progress;
	private TextView item_all_period__hint_textView;
	
	private void fillViewsByID() 
	{
		BottomScrollView scroll = (BottomScrollView) findViewById(R.id.item_all_period_MainGridViewScroll);
		item_all_period_pull_to_refresh_progress = (ProgressBar) findViewById(R.id.item_all_period_pull_to_refresh_progress);
		item_all_period__hint_textView = (TextView) findViewById(R.id.item_all_period_hint_textView);
		ll = (LinearLayout) findViewById(R.id.MainGridViewScrollLinear);
		myGridView = (PeriodGridView) findViewById(R.id.MainGridViewGrid);
		this.LLF = (LinearLayout) findViewById(R.id.MainGridViewFooterLinear);

		/**
		 * 滚动事件监听
		 */
		scroll.setOnScrollToBottomLintener(new BottomScrollView.OnScrollToBottomListener() 
		{
					@Override
					public void onScrollBottomListener(boolean istBottom,boolean isdBottom) 
					{
						// Loading starts only when the second flag is true; the first flag is
						// ignored.
						if (isdBottom) 
						{
							LLF.setVisibility(View.VISIBLE); //底部提示
							// 如果列表大于0个的时候,则认为数据已经获取到
							if (mList.size() > 0) 
							{
								// An empty list leaves page unchanged, so the same page is
								// requested again. Example: with last_page 3, the third bottom
								// reach raises page from 3 to 4, still requests page 4, and then
								// shows the end hint because 4 > 3.
								page = page + 1;
							}
							loadData(1);
							
							/**
							 * 到达最后一页
							 */
							if(page>last_page){
								LLF.setVisibility(View.VISIBLE);
					        	item_all_period_pull_to_refresh_progress.setVisibility(View.GONE);
					        	item_all_period__hint_textView.setText(R.string.home_refresh_end_load);
							}
						} 
					}
				});
		

		myGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				try 
				{
					// Reads the entry from the activity's list by grid position and parses the
					// map's string form as JSON to get status and id; a parse failure only prints
					// the stack trace.
					String strPeriod = mList.get(position).toString();
					JSONObject periodJsonObject = new JSONObject(strPeriod);
					//判断该期是否已经开奖,0:正在进行当中，不能查看开奖结果 1：已经结束，可以查看开奖结果
					int status = Integer.parseInt(periodJsonObject.get("status").toString());
					if(status==0){
						Intent intent = new Intent(view.getContext(), ItemShowActivity.class);
						intent.putExtra("period_id", periodJsonObject.get("id").toString());
						startActivity(intent);
					}else{
						Intent intent = new Intent(view.getContext(), WinShowActivity.class);
						intent.putExtra("period_id", periodJsonObject.get("id").toString());
						startActivity(intent);
					}
					
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 方法描述：加载是数据
	 * 
	 */
	public void loadData(final int type) 
	{
			// buildAppData runs on this thread, for the page current when loadData is called, and
			// each thread posts its own list. Results reach the main thread only through the two
			// handlers.
			final int load_page = page;
			new Thread() 
			{
				public void run() 
				{
					// get url data here
					List<HashMap<String, Object>> _List = buildAppData(period_id, load_page);
					//type 0 刷新，1下拉加载
					if (type == 0) 
					{
						// Type 0 replaces the adapter's list and sends no footer message; the
						// scroll listener only ever passes type 1.
						Message _Msg = mHandler.obtainMessage(REFRESH_DATA_FINISH, _List);
						mHandler.sendMessage(_Msg);
					} 
					else if (type == 1) 
					{
						// The footer message is queued on the main looper before the data message,
						// so the footer hides before the new items are appended.
						Bundle b = new Bundle();
						b.putBoolean("addMoreData", true);
						Message msg = handler.obtainMessage();
						msg.setData(b);
						handler.sendMessage(msg);

						Message _Msg = mHandler.obtainMessage(LOAD_DATA_FINISH,_List);
						mHandler.sendMessage(_Msg);

					}
				}
			}.start();
	}

	/**
	 * Bound to the main looper. It only hides the footer, and only for messages marked addMoreData
	 * and not grid; any exception is swallowed.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			try
			{
				if (!msg.getData().containsKey("grid") && msg.getData().containsKey("addMoreData")) 
				{
					LLF.setVisibility(View.GONE);
				}
			}
			catch (Exception e)
			{
	
			}
		}
	};

	private List<HashMap<String, Object>> mList;

	class GridItemAdapter extends BaseAdapter
	{
		private Context con;
		/**
		 * Public so that mHandler can append to it or replace it.
		 */
		public List<HashMap<String, Object>> mList;

		public GridItemAdapter(Context context, List<HashMap<String, Object>> list) 
		{
			this.con = context;
			this.mList = list;
		}

		public int getCount() 
		{
			return mList.size();
		}

		public Object getItem(int position) 
		{
			// Returns the position itself as an Integer, not the map, and null past the end.
			return position >= getCount() ? null : position;
		}

		public long getItemId(int position) 
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) 
		{
			viewHolder holder;
			if (convertView == null) 
			{
				holder = new viewHolder();
				convertView = LayoutInflater.from(this.con).inflate(R.layout.activity_item_all_period_item,null);
				
				// 期数
				holder.item_all_period_item_season_textView = (TextView) convertView.findViewById(R.id.item_all_period_item_season_textView);
				convertView.setTag(holder);
			} 
			else 
			{
				holder = (viewHolder) convertView.getTag();
			}
			Map<String, Object> map = this.mList.get(position);
			//判断该期是否已经开奖,0:正在进行当中，不能查看开奖结果 1：已经结束，可以查看开奖结果
			//status == 0 整段文字变为红色
			int status = Integer.parseInt(map.get("status").toString());
			if(status==0){
				
				String str_season_name = "第"+map.get("season").toString()+"期(进行...";
				SpannableStringBuilder builder = new SpannableStringBuilder(str_season_name);   
				//ForegroundColorSpan 为文字前景色，BackgroundColorSpan为文字背景色 
				ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED); 
				// The red span runs from index 0 to the end, so the whole label is red. For season
				// 12 the label has 10 characters, and the span covers 0 to 10.
				int f_start = str_season_name.indexOf("第");
				int f_end = str_season_name.length();  
				builder.setSpan(redSpan, f_start, f_end,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
				holder.item_all_period_item_season_textView.setText(builder);
				
			}else{

				holder.item_all_period_item_season_textView.setText("第"+map.get("season").toString()+"期");
			}

			return convertView;
		}

		public class viewHolder 
		{
			public TextView item_all_period_item_season_textView;
		}

	}

	private List<HashMap<String, Object>> buildAppData(String period_id,
			int page) 
	{
		// Returns an empty list when the server code is not 0 (after a toast with its result) or
		// when the JSON does not parse. Only id, season and status are copied, each as a string.
		// Example: page 2 of period 7 requests "period-all-list/7?page=2".
		List<HashMap<String, Object>> tempList = new ArrayList<HashMap<String, Object>>();
		final String actionStr = "period-all-list/"+period_id;
		final String pagedAction = actionStr + "?page=" + page;
		try 
		{

			String jsonData = Common.getStringHttpByAction(pagedAction);
			JSONObject jsonObject = new JSONObject(jsonData);
			if (jsonObject.getInt("code") == 0) 
			{
				String strResult = jsonObject.getString("result");
				JSONObject resultJsonObject = new JSONObject(strResult);
				//last_page 分页总页数
				JSONArray data_array = resultJsonObject.getJSONArray("data");
				// Read by the scroll listener to decide when the last page has been passed.
				this.last_page = resultJsonObject.getInt("last_page");
				for (int i = 0; i < data_array.length(); i++) 
				{
					String json_c = data_array.getString(i);
					JSONObject datajsonObject = new JSONObject(json_c);
					HashMap<String, Object> map = new HashMap<String, Object>();
					Iterator<String> iter = datajsonObject.keys();
					while (iter.hasNext()) 
					{
						String key = iter.next();
						if (key.equals("id")) 
						{
							map.put("id",datajsonObject.getString(key));
						}
						//期数
						if (key.equals("season")) 
						{
							map.put("season",datajsonObject.getString(key));
						}
						//判断该期是否已经开奖,0:正在进行当中，不能查看开奖结果 1：已经结束，可以查看开奖结果
						if (key.equals("status")) 
						{
							map.put("status",datajsonObject.getString(key));
						}
					}
					tempList.add(map);
				}
			} 
			else 
			{
				Common.showToast(toast, jsonObject.getString("result"));
			}
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		return tempList;
	}
	
	/**
	 * 把dip单位转换为像素px
	 * 
	 * @param dpValue
	 * @return
	 */
	public int getConversionDip(float dpValue) 
	{
		final float scale = this.getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel: 15 dp at density 1.5 gives 22.5 + 0.5 = 23.
		return (int) (dpValue * scale + 0.5f);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		// The Up arrow enabled in onCreate closes this screen; other items go to the superclass.
		case android.R.id.home: {
				finish();
				ret = true;
				break;
		}
		default:
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}
}
