/*
 * Builds the home tab: a banner slider, a paged grid of items that can be re-sorted or extended by
 * scrolling to the bottom, and a grid of users currently joining items. onCreateView starts a
 * worker thread that fetches the first item page and the joining list, then posts DATE_LOAD_FINSH
 * to mHandler, whose handling wires all views through initView; sort taps and bottom scrolls run
 * later fetches through buildAppData the same way. Worker threads and the handler share page,
 * last_page, order_param and mList, and the item adapter holds the same list object as mList, so
 * appended pages stay clickable. Tapping a cell's cart button posts the item to the cart API and
 * flies its cached cover across a window overlay toward the screen's bottom-right corner;
 * onDestroyView removes that overlay.
 */
package com.valretor.android;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ant.liao.GifView;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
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
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the click listener for every slider page that applySlider adds.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class TabHomeFragment extends Fragment implements BaseSliderView.OnSliderClickListener{
	/**
	 * 加载完成
	 */
	private static final int LOAD_DATA_FINISH = 10;
	/**
	 * 刷新操作
	 */
	private static final int REFRESH_DATA_FINISH = 11;
	/**
	 * 接口返回结束
	 */
	private static final int DATE_LOAD_FINSH = 16;
	/**
	 * 点击排序后数据加载完成
	 */
	private static final int DATE_ONCLICK_FINSH = 17;
	/**
	 * 加载首页数据
	 */
	private List<HashMap<String, Object>> list;
	
	private ProgressBar mProsProgressBar;
	/**
	 * Reports scrolling to the bottom, which initView turns into a load-more request.
	 */
	private BottomScrollView scroll;
	
	/**
	 * 轮播加载类
	 */
	private SliderLayout mDemoSlider;
	/**
	 * Rows from the most recent loadData call, handed to mHandler as the message object.
	 */
	List<HashMap<String, Object>> _List;
	PullToRefreshView mPullToRefreshView;
	private GifView gif;
	private float mLastDeltaY;
	
	/**
	 * 排序栏控制
	 */
	private LinearLayout tab_home_linearLayout1;
	private RelativeLayout tab_home_relativeLayout4, tab_home_relativeLayout5;
	private RelativeLayout tab_home_relativeLayout6, tab_home_relativeLayout7,tab_home_relativeLayout9;
	private TextView tab_home_item_text2, tab_home_item_text3, tab_home_item_text4, tab_home_item_text5;
	private ImageButton tab_home_title_back_imageButton;
	private EditText tab_home_title_search_editText;
	/**
	 * Never reassigned in this class, so every item request carries type=1.
	 */
	private String type_param = "1";
	/**
	 * Sort key for item requests; starts at "2", and the four sort tabs set it to "2", "3", "4" or
	 * "5".
	 */
	private String order_param = "2";
	/**
	 * Page to request next; each sort tab resets it to 1 and each load-more raises it before
	 * fetching.
	 */
	private int page = 1;
	/**
	 * last_page from the most recent buildAppData response; the bottom-scroll handler compares
	 * page against it to show the end-of-list hint.
	 */
	private int last_page = 0;
	/**
	 * 新的适配器
	 */
	private GridItemAdapter mAdapter;
	/**
	 * Current item rows. initView and initLoadDataView hand this same list object to
	 * GridItemAdapter, so rows appended through the adapter's list also appear here, which the
	 * item click handlers rely on when they index by grid position.
	 */
	private List<HashMap<String, Object>> mList;
	/**
	 * 商品列表、底部加载提示等
	 */
	private LinearLayout LLF,home_load_data_linear;
	/**
	 * The footer spinner and hint text: a load-more that passes last_page hides the spinner and
	 * shows the end text, and each sort tap restores both.
	 */
	private ProgressBar home_pull_to_refresh_progress,mPros_load_data_ProgressBar;
	private TextView home_show_hint_textView;
	private GridView myGridView;
	/**
	 * 正在参与的用户列表控制
	 */
	private GridView onGridView;
	private List<HashMap<String, Object>> onmList;
	private GridOnItemAdapter onmAdapter;
	
	/**
	 * 视图类文件
	 */
	private View view;
	private Common common;
	private Toast toast;
	/**
	 * Caches every loaded bitmap in ivs under its URI, which startAnimator later reads back with
	 * the same cover URL.
	 */
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	private Thread th = null;

	@Override
	public View onCreateView(LayoutInflater inflater,@Nullable ViewGroup container,@Nullable Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_tab_home, null);
		// One reusable toast; later messages call setText and show on it rather than creating new
		// toasts.
		this.toast = Toast.makeText(view.getContext(), "", Toast.LENGTH_LONG);
		// The application object is cast to Common, which supplies the network check, cart count,
		// token and image options used throughout.
		this.common = (Common)view.getContext().getApplicationContext();
		//初始化动画容器
		initWindow();
		// Records the current app version code under "VersionCode" in the "isFirstUse" preferences
		// each time the view is created.
		SharedPreferences sharedPreferences = getActivity().getSharedPreferences("isFirstUse",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("VersionCode", String.valueOf(common.getAppVersionCode()));
		editor.commit();
		// Without a network the no-network layout is returned instead, no fetch thread starts, and
		// the other view fields stay null, so mHandler never runs initView for this view.
		if (common.isNetworkAvailable()) {
			mProsProgressBar=(ProgressBar)view.findViewById(R.id.home_fragment_progressBar_);
			scroll=(BottomScrollView)view.findViewById(R.id.tab_home_scrollView);
			//加载加载数据控件
			mPros_load_data_ProgressBar=(ProgressBar)view.findViewById(R.id.home_load_data_progressBar_);
			home_load_data_linear=(LinearLayout)view.findViewById(R.id.home_MainGridViewFooterLinear);
			// Empty lists are set first so both fields are non-null before the worker thread
			// replaces them.
			mList = new ArrayList<HashMap<String, Object>>();
			onmList = new ArrayList<HashMap<String, Object>>();
			//添加滑动图片
			applySlider(view);
			//设置购物车数目
			common.setCartNumber();
			// Both fetches block on HTTP, so they run off the main thread; DATE_LOAD_FINSH is sent
			// only after both lists are assigned, because initView builds the two adapters from
			// mList and onmList.
			new Thread(new Runnable() {
				@Override
				public void run() {
					mList = buildAppData(page,type_param,order_param);
					onmList = buildAppOnData();
					mHandler.sendEmptyMessage(DATE_LOAD_FINSH);
				}
			}).start();
		}else {
			view = inflater.inflate(R.layout.activity_no_network, null);
			this.toast.setText("网络连接失败,请检查一下网络");
			this.toast.show();
		}
		
		return view;
	}

	/**
	 * 加载数据控制
	 */
	private Handler mHandler=new Handler() {
		// Worker threads only post results here; every view change for a finished fetch happens in
		// these cases.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Load-more result: the rows in msg.obj are appended to the adapter's list, which is
			// the same object as mList, and load_more_statue goes back to 0 so the next bottom
			// scroll can load again. If mAdapter is null, the flag stays 1.
			case LOAD_DATA_FINISH:
				if (mAdapter != null) {
					mAdapter.mList.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
					mAdapter.notifyDataSetChanged();
					//该页数据全部加载完成再设置
					load_more_statue = 0;
				}
				break;
			// Replaces the adapter's list with msg.obj; mList keeps pointing at the previous list
			// object.
			case REFRESH_DATA_FINISH:
				if (mAdapter != null) {
					mAdapter.mList = (ArrayList<HashMap<String, Object>>) msg.obj;
					mAdapter.notifyDataSetChanged();
				}
				break;
			case DATE_LOAD_FINSH:
				//线程结束后使界面可见并设置列表值填充
				if (!isAdded()) {
					break;
				}
				// initView has to run before the following lines, because it creates myGridView
				// and mAdapter.
				initView();
				scroll.setVisibility(View.VISIBLE);
				myGridView.setVisibility(View.VISIBLE);
				mAdapter.notifyDataSetChanged();
				mProsProgressBar.setVisibility(View.GONE);
				break;
			// After a sort tap the worker has already replaced mList, so initLoadDataView wraps
			// the new list in a fresh adapter before the footer and grid reappear.
			case DATE_ONCLICK_FINSH:
				//线程结束后使界面可见并设置列表值填充
				initLoadDataView();
				home_load_data_linear.setVisibility(View.VISIBLE);
				myGridView.setVisibility(View.VISIBLE);
				mAdapter.notifyDataSetChanged();
				mPros_load_data_ProgressBar.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * 动画初始化值
	 */
	//获取手机屏幕分辨率
	private float endx,endy;
	//动画视图显示层级
	private WindowManager windowManager;
	//添加视图显示坐标和大小
	private WindowManager.LayoutParams param;
	//动画实现视图
	private ImageView iv;
	//属性动画实现类
	private ValueAnimator animator;
	//起点到终点直线的斜率和截距
	private float lineSlope;
	/**
	 * Together with lineSlope, describes the straight line from the tapped cover to (endx, endy);
	 * startAnimator sets both and every animation frame reads them.
	 */
	private float lineIntercept;
	//图片缓存
	private static HashMap<String,Bitmap> ivs;
	
	/**
	 * 初始化动画容器
	 */
	private void initWindow(){
		// The screen's pixel width and height become the end point of the cart animation.
		DisplayMetrics ds = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(ds);
		endx = ds.widthPixels;
		endy = ds.heightPixels;
		// ivs is static, so this empties the shared bitmap cache each time the fragment view is
		// created.
		ivs = new HashMap<String, Bitmap>();
		// The window manager hosts the overlay image used by the cart animation.
		windowManager = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void initView(){
		
		tab_home_title_back_imageButton=(ImageButton)view.findViewById(R.id.tab_home_title_back_imageButton);
		// Toggles the drawer held in MainActivity.mDrawerLayout_public: closes all drawers when
		// the start drawer is open, otherwise opens the left one.
		tab_home_title_back_imageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg1) {
				DrawerLayout mDrawerLayout = MainActivity.mDrawerLayout_public;
				if(mDrawerLayout.isDrawerOpen(Gravity.START))
					mDrawerLayout.closeDrawers();
				else
					mDrawerLayout.openDrawer(Gravity.LEFT);
			}
		});
		tab_home_title_search_editText=(EditText)view.findViewById(R.id.tab_home_title_search_editText);
		// The search box only launches SearchActivity when it is clicked.
		tab_home_title_search_editText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg1) {
				startActivity(new Intent(view.getContext(), SearchActivity.class));
			}
		});
		
		tab_home_linearLayout1 = (LinearLayout) view.findViewById(R.id.tab_home_linearLayout1);
		/**
		 * 添加正在进行商品数据适配器和事件
		 */
		LLF=(LinearLayout) view.findViewById(R.id.home_MainGridViewFooterLinear);
		home_pull_to_refresh_progress=(ProgressBar) view.findViewById(R.id.home_pull_to_refresh_progress);
		home_show_hint_textView=(TextView) view.findViewById(R.id.home_show_hint_textView);
		myGridView = (GridView) view.findViewById(R.id.home_MainGridViewGrid);
		// Opens the item screen for the tapped row, passing its period_id; the position indexes
		// mList, which is the adapter's list.
		myGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				mList.get(position).toString();
				Intent intent = new Intent(view.getContext(),ItemShowActivity.class);
				intent.putExtra("period_id",mList.get(position).get("period_id").toString());
				startActivity(intent);
			}
		});
		/**
		 * 加载排序栏信息
		 */
		tab_home_relativeLayout4=(RelativeLayout)view.findViewById(R.id.tab_home_relativeLayout4);
		// The first sort tab starts highlighted, matching the initial order_param of "2".
		tab_home_relativeLayout4.setBackground(this.getResources().getDrawable(R.drawable.glh_human_navigation_checked));
		tab_home_item_text2=(TextView)view.findViewById(R.id.tab_home_item_text2);
		tab_home_item_text2.setTextColor(Color.parseColor("#D41312"));
		// Each sort tab follows the same steps: highlight itself and reset the others, set page to
		// 1 and its order value, detach the adapter so the grid empties, show the loading bar, and
		// fetch page 1 on a worker that posts DATE_ONCLICK_FINSH. This tab requests order 2.
		tab_home_relativeLayout4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg1) {
				// Restores the footer spinner and load-more text, since an earlier scroll may have
				// replaced them with the end-of-list hint.
				home_pull_to_refresh_progress.setVisibility(View.VISIBLE);
				home_show_hint_textView.setText(R.string.home_p2refresh_end_click_load_more);
				tab_home_relativeLayout4.setBackground(getResources().getDrawable(R.drawable.glh_human_navigation_checked));
				tab_home_relativeLayout5.setBackground(getResources().getDrawable(R.drawable.glh_human_navigation));
				tab_home_relativeLayout6.setBackground(getResources().getDrawable(R.drawable.glh_human_navigation));
				tab_home_relativeLayout7.setBackground(getResources().getDrawable(R.drawable.glh_human_navigation));
				tab_home_item_text2.setTextColor(Color.parseColor("#D41312"));
				tab_home_item_text3.setTextColor(Color.BLACK);
				tab_home_item_text4.setTextColor(Color.BLACK);
				tab_home_item_text5.setTextColor(Color.BLACK);
				page=1;
				order_param="2";
				myGridView.setAdapter(null);
				
				home_load_data_linear.setVisibility(View.GONE);
				mPros_load_data_ProgressBar.setVisibility(View.VISIBLE);
				new Thread(new Runnable() {
					@Override
					public void run() {
						mList = buildAppData(page,type_param,order_param);
						mHandler.sendEmptyMessage(DATE_ONCLICK_FINSH);
					}
				}).start();
			}
		});
		
		// 第二个排序
		tab_home_relativeLayout5 = (RelativeLayout)view.findViewById(R.id.tab_home_relativeLayout5);
		tab_home_item_text3 = (TextView) view.findViewById(R.id.tab_home_item_text3);
		// Same steps as the first tab, with order 3.
		tab_home_relativeLayout5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg1) {
				home_pull_to_refresh_progress.setVisibility(View.VISIBLE);
				home_show_hint_textView.setText(R.string.home_p2refresh_end_click_load_more);
				tab_home_relativeLayout4.setBackground(getResources().getDrawable(R.drawable.glh_human_navigation));
				tab_home_relativeLayout5.setBackground(getResources().getDrawable(R.drawable.glh_human_navigation_checked));
				tab_home_relativeLayout6.setBackground(getResources().getDrawable(R.drawable.glh_human_navigation));
				tab_home_relativeLayout7.setBackground(getResources().getDrawable(R.drawable.glh_human_navigation));
				tab_home_item_text3.setTextColor(Color.parseColor("#D41312"));
				tab_home_item_text2.setTextColor(Color.BLACK);
				tab_home_item_text4.setTextColor(Color.BLACK);
				tab_home_item_text5.setTextColor(Color.BLACK);
				page=1;
				order_param="3";
				myGridView.setAdapter(null);
				
				home_load_data_linear.setVisibility(View.GONE);
				mPros_load_data_ProgressBar.setVisibility(View.VISIBLE);
				new Thread(new Runnable() {
					@Override
					public void run() {
						mList = buildAppData(page,type_param,order_param);
						mHandler.sendEmptyMessage(DATE_ONCLICK_FINSH);
					}
				}).start();
			}
		});
		
		// 第三个排序
		tab_home_relativeLayout6 = (RelativeLayout) view.findViewById(R.id.tab_home_relativeLayout6);
		tab_home_item_text4 = (TextView) view.findViewById(R.id.tab_home_item_text4);
		// Same steps as the first tab, with order 4.
		tab_home_relativeLayout6.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg1) {
				home_pull_to_refresh_progress.setVisibility(View.VISIBLE);
				home_show_hint_textView.setText(R.string.home_p2refresh_end_click_load_more);
				tab_home_relativeLayout4.setBackground(getResources().getDrawable(R.drawable.glh_human_navigation));
				tab_home_relativeLayout5.setBackground(getResources().getDrawable(R.drawable.glh_human_navigation));
				tab_home_relativeLayout6.setBackground(getResources().getDrawable(R.drawable.glh_human_navigation_checked));
				tab_home_relativeLayout7.setBackground(getResources().getDrawable(R.drawable.glh_human_navigation));
				tab_home_item_text4.setTextColor(Color.parseColor("#D41312"));
				tab_home_item_text2.setTextColor(Color.BLACK);
				tab_home_item_text3.setTextColor(Color.BLACK);
				tab_home_item_text5.setTextColor(Color.BLACK);
				page=1;
				order_param="4";
				myGridView.setAdapter(null);
				
				home_load_data_linear.setVisibility(View.GONE);
				mPros_load_data_ProgressBar.setVisibility(View.VISIBLE);
				new Thread(new Runnable() {
					@Override
					public void run() {
						mList = buildAppData(page,type_param,order_param);
						mHandler.sendEmptyMessage(DATE_ONCLICK_FINSH);
					}
				}).start();
			}
		});
		
		// 第四个排序
		tab_home_relativeLayout7 = (RelativeLayout) view.findViewById(R.id.tab_home_relativeLayout7);
		tab_home_item_text5 = (TextView) view.findViewById(R.id.tab_home_item_text5);
		// Same steps as the first tab, with order 5.
		tab_home_relativeLayout7.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg1) {
				home_pull_to_refresh_progress.setVisibility(View.VISIBLE);
				home_show_hint_textView.setText(R.string.home_p2refresh_end_click_load_more);
				tab_home_relativeLayout4.setBackground(getResources().getDrawable(R.drawable.glh_human_navigation));
				tab_home_relativeLayout5.setBackground(getResources().getDrawable(R.drawable.glh_human_navigation));
				tab_home_relativeLayout6.setBackground(getResources().getDrawable(R.drawable.glh_human_navigation));
				tab_home_relativeLayout7.setBackground(getResources().getDrawable(R.drawable.glh_human_navigation_checked));
				tab_home_item_text5.setTextColor(Color.parseColor("#D41312"));
				tab_home_item_text2.setTextColor(Color.BLACK);
				tab_home_item_text3.setTextColor(Color.BLACK);
				tab_home_item_text4.setTextColor(Color.BLACK);
				page=1;
				order_param="5";
				myGridView.setAdapter(null);
				
				home_load_data_linear.setVisibility(View.GONE);
				mPros_load_data_ProgressBar.setVisibility(View.VISIBLE);
				new Thread(new Runnable() {
					@Override
					public void run() {
						mList = buildAppData(page,type_param,order_param);
						mHandler.sendEmptyMessage(DATE_ONCLICK_FINSH);
					}
				}).start();
			}
		});
		
		/**
		 * 新的适配器加载
		 */
		mAdapter = new GridItemAdapter(view.getContext(), mList);
		// The adapter keeps a reference to mList rather than a copy, which links it to the mList
		// field.
		myGridView.setAdapter(mAdapter);
		
		// Load-more trigger. Only the second flag, isdBottom, is checked, and load_more_statue
		// blocks repeat loads until LOAD_DATA_FINISH resets it to 0.
		scroll.setOnScrollToBottomLintener(new BottomScrollView.OnScrollToBottomListener() {
			
			@Override
			public void onScrollBottomListener(boolean istBottom, boolean isdBottom) {
				if (isdBottom) {
					if ((load_more_statue == 0)) {
						load_more_statue = 1;
						LLF.setVisibility(View.VISIBLE);
						if (mList.size()>0) {
							// page is raised before loadData starts its thread, which reads the
							// field when it runs. Example: with last_page 3 and page 3, this
							// requests page 4 and also switches the footer to the end-of-list
							// text, since 4 > 3.
							page++;
							loadData(1);
							// 判断是否有下一页数据
							if (page > last_page) {
								home_pull_to_refresh_progress.setVisibility(View.GONE);
								home_show_hint_textView.setText(R.string.home_refresh_end_load);
							}
						}
					}
				}
			}
		});
		
		/**
		 * 正在参与的用户列表
		 */
		onGridView = (GridView) view.findViewById(R.id.home_on_GridView);
		// The joining-users grid is filled once from onmList at first load; sort taps and
		// load-more do not refetch it.
		onmAdapter = new GridOnItemAdapter(view.getContext(), onmList);
		onGridView.setAdapter(onmAdapter);
		
		tab_home_relativeLayout9 = (RelativeLayout) view.findViewById(R.id.tab_home_relativeLayout9);
		// Opens OnBuyActivity, which lists the joining users.
		tab_home_relativeLayout9.setOnClickListener(new View.OnClickListener() {
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			public void onClick(View arg1) {
				Intent intent = new Intent(view.getContext(),OnBuyActivity.class);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Rebinds the footer and grid views and builds a new GridItemAdapter over the current mList;
	 * used after a sort tap, when only the item list changed. The item click listener is set again
	 * with the same behaviour as in initView.
	 */
	private void initLoadDataView(){
		/**
		 * 添加正在进行商品数据适配器和事件
		 */
		LLF=(LinearLayout) view.findViewById(R.id.home_MainGridViewFooterLinear);
		home_pull_to_refresh_progress=(ProgressBar) view.findViewById(R.id.home_pull_to_refresh_progress);
		home_show_hint_textView=(TextView) view.findViewById(R.id.home_show_hint_textView);
		myGridView = (GridView) view.findViewById(R.id.home_MainGridViewGrid);
		myGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				mList.get(position).toString();
				Intent intent = new Intent(view.getContext(),ItemShowActivity.class);
				intent.putExtra("period_id",mList.get(position).get("period_id").toString());
				startActivity(intent);
			}
		});

		/**
		 * 新的适配器加载
		 */
		mAdapter = new GridItemAdapter(view.getContext(), mList);
		myGridView.setAdapter(mAdapter);
	}
	/**
	 * 处理滚动控制
	 */
	private float mStartY = 0;
	private float mLastY = 0;
	private int load_more_statue = 0;

	/**
	 * Bound explicitly to the main looper. A message whose data holds "addMoreData" hides the
	 * load-more footer, a "grid" key does nothing, and any exception is swallowed.
	 */
	private Handler handler =new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			try {
				if (msg.getData().containsKey("grid")) {
				}else if (msg.getData().containsKey("addMoreData")) {
					LLF.setVisibility(View.GONE);
				}
			} catch (Exception e) {
			}
		};
	};
	/**
	 * 每次调用接口加载数据
	 * @param type 0为刷新，1为加载更多
	 */
	public void loadData(final int type) {
		// Fetches the current page on a background thread. Type 0 posts REFRESH_DATA_FINISH with
		// the rows; type 1 first sends handler a message that hides the footer, then posts
		// LOAD_DATA_FINISH; any other value fetches but posts nothing.
		new Thread()
		{
			@Override
			public void run()
			{
				_List = buildAppData(page,type_param,order_param);
				if (type == 0) {
					Message _Msg = mHandler.obtainMessage(REFRESH_DATA_FINISH, _List);
					mHandler.sendMessage(_Msg);
				} else if (type == 1) {
					Bundle bundle=new Bundle();
					bundle.putBoolean("addMoreData", true);
					Message msg = handler.obtainMessage();
					msg.setData(bundle);
					handler.sendMessage(msg);
					Message _Msg = mHandler.obtainMessage(LOAD_DATA_FINISH, _List);
					mHandler.sendMessage(_Msg);
				}
			}
		}.start();
	}
	
	// 将DP转换成PX
	public int getConversionDip(float dpValue) {
		// Rounds dp times screen density to the nearest pixel. Example: density 1.5 and 15 dp give
		// 22.5 + 0.5 = 23, and density 2.0 and 10 dp give 20.5, truncated to 20.
		float scale = getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
	
	/**
	 * 加载滚动栏
	 */
	private void applySlider(View view){
		// Each entry of the result array becomes one slider page with its title, its cover image
		// and a bundle holding period_id, target_type and target_point, which onSliderClick reads.
		mDemoSlider = (SliderLayout)view.findViewById(R.id.slider);
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(Common.getApiUrl() + "advert/home/slider",
				new JsonHttpResponseHandler() {
					public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
						try {
							// A JSONException on any row ends the loop; pages already added for
							// earlier rows stay in the slider.
							JSONArray data = response.getJSONArray("result");
							for (int i = 0; i < data.length(); i++) {
								JSONObject row = data.getJSONObject(i);
								TextSliderView textSliderView = new TextSliderView(getActivity());
								BaseSliderView view = textSliderView.description(row.getString("title")); 
								view.image(Common.getUrl() + row.getString("cover")).setOnSliderClickListener(TabHomeFragment.this);
								String strResult = row.getString("last_period").toString();
								// last_period is itself a JSON object; only its id is kept, as the
								// period_id used when the page is tapped.
								JSONObject resultOneJsonObject = new JSONObject(strResult);
	                            textSliderView.bundle(new Bundle());
	                            textSliderView.getBundle().putString("period_id",resultOneJsonObject.get("id").toString());
	                            textSliderView.getBundle().putString("target_type",row.getString("target_type").toString());
	                            textSliderView.getBundle().putString("target_point",row.getString("target_point").toString());
								mDemoSlider.addSlider(textSliderView);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// A failed request only logs the status code, so no slider pages are added.
					public void onFailure(int statusCode,Header[] headers, String responseString,Throwable throwable) {
						super.onFailure(statusCode, headers,responseString, throwable);
						System.out.println("首页焦点图接口错误:"+ statusCode);
					}

				});
	}
	
	//点击滚动图片跳转商品或文章
	@Override
	public void onSliderClick(BaseSliderView slider) {
		// target_type "item" opens the item screen with the stored period_id, and "article" opens
		// the article screen with target_point parsed as an int, so it has to be numeric; any
		// other type does nothing.
		if(slider.getBundle().getString("target_type").equals("item")){
			Intent intent = new Intent(view.getContext(),ItemShowActivity.class);
			intent.putExtra("period_id",slider.getBundle().get("period_id").toString());
			startActivity(intent);
			
		}else if(slider.getBundle().getString("target_type").equals("article")){
			Intent intent = new Intent(view.getContext(),ArticleShowActivity.class);
			intent.putExtra("article_id", Integer.parseInt(slider.getBundle().getString("target_point")));
			startActivity(intent);
		}
		
	}
	
	/**
	 * Blocking fetch of the "buying" action, meant for worker threads. A response with code 0
	 * yields one map per result element holding those of the eight listed keys that are present;
	 * any other code shows the result message in the toast and returns an empty list. On a
	 * JSONException the rows collected so far are returned. GridOnItemAdapter expects user_id,
	 * user_avatar, user_nickname, user_phone, item_name and period_id in each row.
	 */
	private List<HashMap<String, Object>> buildAppOnData() {
		List<HashMap<String, Object>> tempList = new ArrayList<HashMap<String, Object>>();
		try {
			String jsonData = Common.getStringHttpByAction("buying");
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
						if (key.equals("order_id")) {
							map.put("order_id", datajsonObject.getString(key));
						}	
						if (key.equals("user_id")) {
							map.put("user_id", datajsonObject.getString(key));
						}
						if (key.equals("user_avatar")) {
							map.put("user_avatar", datajsonObject.getString(key));
						}
						if (key.equals("user_nickname")) {
							map.put("user_nickname", datajsonObject.getString(key));
						}
						if (key.equals("user_phone")) {
							map.put("user_phone", datajsonObject.getString(key));
						}
						if (key.equals("item_name")) {
							map.put("item_name", datajsonObject.getString(key));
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
			} else {
				Common.showToast(toast, jsonObject.getString("result"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return tempList;
	}
	/**
	 * 商品列表数据
	 */
	private List<HashMap<String, Object>> buildAppData(int page,String type,String order) {
		List<HashMap<String, Object>> tempList = new ArrayList<HashMap<String, Object>>();
		String actionStr = "item?page="+page;
		actionStr += "&type="+type;
		String actionWithOrder = actionStr+"&order="+order;
		try {
			String jsonData = Common.getStringHttpByAction(actionWithOrder);
			JSONObject jsonObject = new JSONObject(jsonData);
			if(jsonObject.getInt("code") == 0){
				String strResult=jsonObject.getString("result");
				JSONObject resultJsonObject=new JSONObject(strResult);
				String strPeriod=resultJsonObject.getString("period");
				JSONObject periodJsonObject=new JSONObject(strPeriod);
				JSONArray data_array = periodJsonObject.getJSONArray("data");
				// Stored as a side effect on the calling worker thread before the rows are parsed;
				// the bottom-scroll handler compares page against it.
				last_page=periodJsonObject.getInt("last_page");
				// Only the seven listed keys are copied, as strings; GridItemAdapter and the item
				// click handlers expect all seven in each row.
				for (int i = 0; i < data_array.length(); i++) {
					String json_c = data_array.getString(i);
					JSONObject datajsonObject=new JSONObject(json_c);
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
							map.put("item_cover", datajsonObject.getString(key));
						}
						if (key.equals("item_price")) {
							map.put("item_price", datajsonObject.getString(key));
						}
						if (key.equals("period_selled")) {
							map.put("period_selled", datajsonObject.getString(key));
						}
						if (key.equals("period_season")) {
							map.put("period_season", datajsonObject.getString(key));
						}
						if (key.equals("item_id")) {
							map.put("item_id", datajsonObject.getString(key));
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
	
	/**
	 * Adapter for the joining-users grid; each cell shows the avatar, the formatted name followed
	 * by "参与了", and the item name. Listeners are set on every getView call and read ids from the
	 * views' tags, so a recycled cell opens the row it currently shows.
	 */
	class GridOnItemAdapter extends BaseAdapter {
		private Context con;
		// 保存接口返回的所有数据
		public List<HashMap<String, Object>> mList;

		public GridOnItemAdapter(Context context,List<HashMap<String, Object>> list) {
			con = context;
			mList = list;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself as an Integer, or null from getCount onward; with 5
			// rows, for example, getItem(5) is null.
			return position >= getCount() ? null : position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Map<String, Object> map = mList.get(position);

			viewHolder holder;
			// 若为第一次，则得到所有控件,否则重用已经加载的控件
			if (convertView == null) {
				holder = new viewHolder();
				convertView = LayoutInflater.from(con).inflate(
						R.layout.fragment_tab_home_on_list_item, null);
				holder.item_avatar_imageview = (ImageView) convertView.findViewById(R.id.home_on_list_item_avatar_imageview);
				holder.home_on_user_name_textView = (TextView) convertView.findViewById(R.id.home_on_user_name_textView);
				holder.home_on_item_name_textView = (TextView) convertView.findViewById(R.id.home_on_item_name_textView);
				convertView.setTag(holder);
			} else {
				holder = (viewHolder) convertView.getTag();
			}
			// The user id is stored as the tag of both the avatar and the name, so their click
			// listeners can read it from the clicked view.
			final String  user_id = map.get("user_id").toString();
			holder.item_avatar_imageview.setTag(user_id);
			holder.home_on_user_name_textView.setTag(user_id);
			
			// animateFirstListener also stores the loaded avatar bitmap in ivs.
			ImageLoader.getInstance().displayImage(Common.getUrl() +map.get("user_avatar").toString(),holder.item_avatar_imageview,common.getDisplayImageOptions(), animateFirstListener);

			String str_season_name = Common.formatNickname(map.get("user_nickname").toString(), map.get("user_phone").toString()) + "参与了"; 
			SpannableStringBuilder builder = new SpannableStringBuilder(str_season_name);
			// 昵称部分显示为天蓝色
			ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.parseColor("#87CEEB"));
			int f_start = 0;
			// The span ends where the appended "参与了" begins, so it covers the formatted name.
			// Example: "Tom参与了" gives index 3, so characters 0 to 2 are colored; a name that
			// itself contains "参" ends the span at that earlier character.
			int f_end = str_season_name.indexOf("参")+0;
			builder.setSpan(redSpan, f_start, f_end,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.home_on_user_name_textView.setText(builder);
			holder.home_on_item_name_textView.setText(map.get("item_name").toString());
			holder.home_on_item_name_textView.setTag(map.get("period_id").toString());
			
			//响应控件事件
			holder.item_avatar_imageview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(view.getContext(), UserShowActivity.class);
					intent.putExtra("user_id", v.getTag().toString());
					startActivity(intent);
					
				}
			});
			holder.home_on_user_name_textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(view.getContext(), UserShowActivity.class);
					intent.putExtra("user_id", v.getTag().toString());
					startActivity(intent);
					
				}
			});
			holder.home_on_item_name_textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(view.getContext(),ItemShowActivity.class);
					intent.putExtra("period_id",v.getTag().toString());
					startActivity(intent);
				}
			});
			return convertView;
		}

		public class viewHolder {
			public ImageView item_avatar_imageview;
			public TextView home_on_user_name_textView;
			public TextView home_on_item_name_textView;
		}
	}
	
	/**
	 * Adapter for the item grid: each cell shows the cover, a season-and-name title, sold and
	 * total counts, a remaining count, a progress bar and a cart button. It stores the list
	 * reference it is given; LOAD_DATA_FINISH appends to that list and REFRESH_DATA_FINISH swaps
	 * it.
	 */
	class GridItemAdapter extends BaseAdapter {
		private Context con;
		// 保存接口返回的所有数据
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
			return position >= getCount() ? null : position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			//获取不同的positon，并返回值
			final Map<String, Object> map = mList.get(position);

			viewHolder holder;
			// 若为第一次，则得到所有控件,否则重用已经加载的控件
			if (convertView == null) {
				holder = new viewHolder();
				convertView = LayoutInflater.from(con).inflate(R.layout.fragment_tab_home_item_list_item, null);
				holder.season_item_item_cover_imageView = (ImageView) convertView.findViewById(R.id.tab_home_season_item_item_cover_imageView);
				holder.season_item_item_name_textView = (TextView) convertView.findViewById(R.id.tab_home_season_item_item_name_textView);
				holder.season_item_progressBar = (ProgressBar) convertView.findViewById(R.id.tab_home_season_item_progressBar);
				holder.season_item_selled_textView = (TextView) convertView.findViewById(R.id.tab_home_season_item_selled_textView);
				holder.season_item_pro_price_textView = (TextView) convertView.findViewById(R.id.tab_home_season_item_pro_price_textView);
				holder.season_item_last_price_textView = (TextView) convertView.findViewById(R.id.tab_home_season_item_last_price_textView);
				holder.item_add_cart_imageView=(ImageView) convertView.findViewById(R.id.tab_home_season_item_add_cart_imageButton);
				// The cart listener is attached only when a cell is first created, so it cannot
				// capture position; it reads the row index from the button's tag, which getView
				// resets on every bind, and uses the cover view of the same cell as the
				// animation's start point.
				final viewHolder finalHolder = holder;
				//响应控件事件
				holder.item_add_cart_imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg1) {
						//添加加入购物车动画（fly to）
						int[] positions= new int[2];
						// getLocationInWindow fills positions with the cover's x and y in window
						// pixels, the start point of the flight.
						finalHolder.season_item_item_cover_imageView.getLocationInWindow(positions);
						// The URL is built the same way as in getView's displayImage call, so it
						// matches the key under which the cover bitmap was cached in ivs.
						startAnimator(Common.getUrl() + mList.get(Integer.parseInt(arg1.getTag().toString())).get("item_cover").toString(),positions[0],positions[1],finalHolder);
						//获取标签数值
						HashMap<String,Object> map = mList.get(Integer.parseInt(arg1.getTag().toString()));
						//加入购物车
						RequestParams params = new RequestParams();
						// The cart request sends the app token and the row's period_id and
						// item_id.
						params.put("app_token", common.getAppToken());
						params.put("period_id", map.get("period_id").toString());
						params.put("item_id", map.get("item_id").toString());
						AsyncHttpClient client = new AsyncHttpClient();
						client.post(Common.getApiUrl() + "cart", params,new JsonHttpResponseHandler() {
							public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
								try {
									// Code 0 shows the server message and refreshes the cart count
									// and cart tab; -2 opens LoginActivity unless
									// common.isContainActy reports one already; any other code
									// just shows the message.
									if(response.getInt("code") == 0){
										toast.setText(response.getString("result"));
										toast.show();
										common.setCartNumber();
										common.tabCartChange();
									}else if (response.getInt("code") == -2) {
										if(!common.isContainActy("LoginActivity")){
										    startActivity(new Intent(view.getContext(),LoginActivity.class));
									    }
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
				convertView.setTag(holder);
			} else
			//第二次获取
			{
				holder = (viewHolder) convertView.getTag();
			}
			
			ImageLoader.getInstance().displayImage(Common.getUrl() +map.get("item_cover").toString(),holder.season_item_item_cover_imageView,common.getDisplayImageOptions(), animateFirstListener);

			String str_season_name = "第" + map.get("period_season").toString()+ "期" + " " + map.get("item_name").toString();
			SpannableStringBuilder builder = new SpannableStringBuilder(str_season_name);
			// “第…期”部分显示为红色
			ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
			// Example: period_season "12" and item_name "Pen" give "第12期 Pen"; f_start is 0 and
			// f_end is the index of 期 plus 1, which is 4, so the span covers 第12期.
			int f_start = str_season_name.indexOf("第");
			int f_end = str_season_name.indexOf("期") + 1;
			builder.setSpan(redSpan, f_start, f_end,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.season_item_item_name_textView.setText(builder);
			
			// Only the part of item_price before a dot is used. For example, "199.00" gives 199;
			// a value without a dot is taken whole.
			String item_price_string = map.get("item_price").toString();
			String item_price_tem = item_price_string.split("\\.")[0];
			// The part before any dot must be a whole number, or parseInt throws.
			int item_price = Integer.parseInt(item_price_tem);
			
			String strPeriod_selled = map.get("period_selled").toString();
			// period_selled must be an integer string; it sets both the sold count and the
			// progress bar.
			int period_selled = Integer.parseInt(strPeriod_selled);
			holder.season_item_selled_textView.setText(strPeriod_selled);
			
			holder.season_item_pro_price_textView.setText("总需" + item_price + "");
			
			// Example: price "100.00" and sold "40" show 40 sold, 总需100, 60 remaining, and a bar
			// at 40 of 100.
			int period_unsold = item_price - period_selled;
			holder.season_item_last_price_textView.setText(period_unsold + "");
			
			holder.season_item_progressBar.setMax(item_price);
			holder.season_item_progressBar.setProgress(period_selled);
			
			// Refreshed on every bind, so a recycled cell's cart button points at the row it now
			// shows.
			holder.item_add_cart_imageView.setTag(position);
			return convertView;
		}
		
		public class viewHolder {
			public ImageView season_item_item_cover_imageView;
			public TextView season_item_item_name_textView;
			public ProgressBar season_item_progressBar;
			public TextView season_item_selled_textView;
			public TextView season_item_pro_price_textView;
			public TextView season_item_last_price_textView;
			public ImageView item_add_cart_imageView;
		}
	}
	
	/**
	 * Shared image-loading callback: every non-null bitmap goes into ivs under its URI for the
	 * cart animation, and a URI fades in over 500 ms only the first time it is displayed.
	 * displayedImages is static and synchronized, so the first-display record outlives fragment
	 * views and is shared by all listeners.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
		final static List displayedImages = Collections.synchronizedList(new LinkedList());

		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				ivs.put(imageUri, loadedImage);
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
	
	/**
	 * 添加到购物车动画
	 * @param url  商品图片地址，用于取缓存的图片
	 * @param startx 初始图标开始x坐标
	 * @param starty	初始图标开始y坐标
	 * @param holder 被点击商品的视图，用于确定动画图片大小
	 */
	private void startAnimator(String url,int startx,int starty, GridItemAdapter.viewHolder holder) { 
		// The flight lasts 800 ms.
		final int amin = 800;
		// Slope and intercept of the line through (startx, starty) and (endx, endy). Example: a
		// start of (100, 500) on a 1080x1920 screen gives a slope of 1420/980 ≈ 1.449 and an
		// intercept ≈ 355.1, so x = 100 yields y = 500 and x = 1080 yields y = 1920.
		lineSlope = (endy - starty)/(endx - startx);
		lineIntercept = endy - lineSlope*endx;
		//首次调用时创建动画视图并加入窗口
		if (iv == null) {
			iv = new ImageView(getActivity());
			iv.setScaleType(ScaleType.CENTER_INSIDE);
			param = new WindowManager.LayoutParams();
			param.width = holder.season_item_item_cover_imageView.getWidth();
			param.height = holder.season_item_item_cover_imageView.getHeight();
			param.gravity = Gravity.LEFT | Gravity.TOP;
			//图层不获取焦点且不响应触摸
			param.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|
					WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
			param.format = PixelFormat.TRANSLUCENT;
			windowManager.addView(iv, param);
		}
		// The animator is also created once, so its listeners are added only once and restarts do
		// not stack them.
		if (animator == null) {
			animator = ValueAnimator.ofInt(startx,(int)endx);
			animator.setDuration(amin);
			animator.addUpdateListener(animatorUpdateLister);
			animator.addListener(animatorAddLister);
		}
		// A tap during a running flight cancels it and restarts the flight from the new cover.
		if (animator.isRunning()){
			animator.cancel();
		}
		// This starting position is replaced by the update listener on the first frame.
		param.x = startx/2;
		param.y = starty/2;
		// Shows the cached cover bitmap for this URL; when ivs has no entry, get returns null and
		// the overlay shows no image.
		iv.setImageBitmap(ivs.get(url));
		windowManager.updateViewLayout(iv, param);
		// The range is reset on each call because startx differs per tap; only x is animated, and
		// y follows from the line.
		animator.setIntValues(startx,(int)endx);
        animator.start();
	}
	
	/**
	 * 属性动画
	 */
	private ValueAnimator.AnimatorUpdateListener animatorUpdateLister = new ValueAnimator.AnimatorUpdateListener() {
		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			// 获取当前动画的x坐标
			int curX = (Integer) animation.getAnimatedValue();
			// x steps from startx to endx, and y is read off the line, so the image moves straight
			// toward (endx, endy).
			param.x = curX;
			//计算y值，默认（0，0）为左上角
			param.y = (int) (curX*lineSlope + lineIntercept);
			// Fades from 1.0 to 0.4 and turns one full circle; at fraction 0.5, for example, alpha
			// is 0.7 and rotation is 180 degrees.
			iv.setAlpha((float)(1.0-animation.getAnimatedFraction()*0.6));
			iv.setRotation((float) (0.0+360*animation.getAnimatedFraction()));
			windowManager.updateViewLayout(iv, param);
		}
	};
	
	/**
	 * 属性动画监听器
	 */
	private Animator.AnimatorListener animatorAddLister = new Animator.AnimatorListener() {
		@Override
		public void onAnimationStart(Animator animation) {
			// Makes the overlay visible again, since onAnimationEnd left it fully transparent.
			iv.setAlpha((float)1.0);
		}
		@Override
		public void onAnimationRepeat(Animator animation) {
		}
		@Override
		public void onAnimationEnd(Animator animation) {
			// The overlay stays in the window between flights, so it is hidden by transparency
			// rather than removed.
			iv.setAlpha((float)0.0);
		}
		@Override
		public void onAnimationCancel(Animator animation) {
		}
	};

	@Override
	public void onDestroyView() {
		// The cart animation's overlay leaves the window with the view.
		if (iv != null) {
			// animator is non-null whenever iv is, because startAnimator creates both in the same
			// call; cancelling first stops frames from updating a view that is about to be
			// removed.
			animator.cancel();
			windowManager.removeView(iv);
			// Clearing iv makes the next startAnimator call create and add a new overlay.
			iv = null;
		}
		super.onDestroyView();
	}

}
