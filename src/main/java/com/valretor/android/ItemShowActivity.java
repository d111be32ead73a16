/*
 * Shows one period of an item. onCreate checks connectivity, then a worker thread binds the views
 * and fetches the item-show JSON for the period_id passed in the Intent, and posts
 * DATA_LOAD_FINISH to mHandler. On the main thread, mHandler reveals the content, hides the
 * loading view and fills the screen through initView. initView stores the period id as a tag on
 * several views, and the click listeners and open_* methods read that tag back to start other
 * screens or add the period to the cart. The menu title and the parsed response share
 * temPeriodSeason and menuItem, so the season reaches the title whichever of the two is ready
 * last.
 */
package com.valretor.android;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import java.util.LinkedList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State is filled in two stages: initViewId sets the view fields, and buildAppData and initView
 * set the values taken from the response (jsonData, temPeriodSeason, tem_item_id).
 */
public class ItemShowActivity extends ActionBarActivity {
	private RelativeLayout item_show_relativeLayout4, item_show_relativeLayout5, item_show_relativeLayout6, item_show_relativeLayout7, item_show_relativeLayout10, item_show_relativeLayout12;
	private TextView name_textView, price_textView, selled_textView, buy_number_textView, comment_number_textView, pro_price_textView, last_price_textView, last_nickname_textView, last_district_textView, last_win_created_textView, last_buy_created_textView, last_number_textView_show;
	private ImageView cover_imageView, last_avatar_imageView;
	private ProgressBar price_progressBar;
	private View rootView, progressView;
	private District district;
	/**
	 * period_id starts empty, but onCreate replaces it with the Intent extra, which is null when
	 * the extra is absent; the menu reuses it to open the list of all periods.
	 */
	private String jsonData, temPeriodSeason, period_id = "";
	private Common common;
	/**
	 * One Toast is reused for every message, so a new message replaces the text of the one on
	 * screen instead of queueing another toast.
	 */
	private Toast toast;
	/**
	 * item_id of the loaded period, set in initView and sent with both cart requests; it stays
	 * null until a period has been parsed.
	 */
	private String tem_item_id;
	/**
	 * Kept so initView can retitle the menu entry when the menu was created before the data
	 * arrived.
	 */
	private MenuItem menuItem;
	
	//Handler常量
	private static final int DATA_LOAD_FINISH = 0xFC92;
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created with empty text; every later use calls setText before show.
		toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
		// The cast requires the application object to be a Common.
		common = (Common) this.getApplication();
		district = new District(this);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		// When offline, only the no-network layout is set; no views are bound and no data is
		// loaded, so the rest of the screen stays inert.
		if (common.isNetworkAvailable()) {
			setContentView(R.layout.activity_item_show);
			//获取期号
			Intent intent = getIntent();
			period_id = intent.getStringExtra("period_id");
			// The view lookup and the blocking fetch both run on this thread. The message is sent
			// only after both return, so initView always runs after jsonData has been assigned.
			new Thread(new Runnable() {
				public void run() {
					initViewId();
					buildAppData(period_id);
					mHandler.sendEmptyMessage(DATA_LOAD_FINISH);
				}
			}).start();
		} else {
			setContentView(R.layout.activity_no_network);
			toast.setText("网络连接失败,请检查一下网络");
			toast.show();
		}
	}
	
	/**
	 * 设置Id
	 */
	private void initViewId() {
		// mHandler swaps these two views once loading finishes.
		rootView = findViewById(R.id.item_show_item_scrollView); // 原布局view数据列表主view
		progressView = findViewById(R.id.activity_item_progress); // loading视图
		cover_imageView = (ImageView) findViewById(R.id.item_show_cover_imageView);
		name_textView = (TextView) findViewById(R.id.item_show_name_textView);
		price_textView = (TextView) findViewById(R.id.item_show_price_textView);
		price_progressBar = (ProgressBar) findViewById(R.id.item_show_price_progressBar);
		selled_textView = (TextView) findViewById(R.id.item_show_selled_textView);
		pro_price_textView = (TextView) findViewById(R.id.item_show_pro_price_textView);
		
		last_price_textView = (TextView) findViewById(R.id.item_item_last_price_textView);
		buy_number_textView = (TextView) findViewById(R.id.item_show_buy_number_textView);
		comment_number_textView = (TextView) findViewById(R.id.item_show_comment_number_textView);
		item_show_relativeLayout4 = (RelativeLayout) findViewById(R.id.item_show_relativeLayout4);
		item_show_relativeLayout5 = (RelativeLayout) findViewById(R.id.item_show_relativeLayout5);
		item_show_relativeLayout6 = (RelativeLayout) findViewById(R.id.item_show_relativeLayout6);
		item_show_relativeLayout7 = (RelativeLayout) findViewById(R.id.item_show_relativeLayout7);
		
		last_avatar_imageView = (ImageView) findViewById(R.id.item_show_last_avatar_imageView);
		last_nickname_textView = (TextView) findViewById(R.id.item_show_last_nickname_textView);
		last_district_textView = (TextView) findViewById(R.id.item_show_last_district_textView);
		last_win_created_textView = (TextView) findViewById(R.id.item_show_last_win_created_textView);
		last_buy_created_textView = (TextView) findViewById(R.id.item_show_last_buy_created_textView);
		last_number_textView_show = (TextView) findViewById(R.id.item_show_last_number_textView_show);
		item_show_relativeLayout10 = (RelativeLayout) findViewById(R.id.item_show_relativeLayout10);
		item_show_relativeLayout12 = (RelativeLayout) findViewById(R.id.item_show_relativeLayout12);
		
		// The tag is set in initView from the period data; until then, or when the response has no
		// period, getTag() is null and a tap does nothing.
		cover_imageView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (v.getTag() == null) return;
				Intent intent = new Intent(ItemShowActivity.this, ItemShowImagesActivity.class);
				intent.putExtra("period_id", v.getTag()
						.toString());
				startActivity(intent);
			}
		});
		
		// The tag is the last winner's user_id, set in initView only when the response has a
		// last_win entry.
		last_avatar_imageView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ItemShowActivity.this, UserShowActivity.class);
				intent.putExtra("user_id", v.getTag().toString());
				startActivity(intent);
			}
		});
		
		// Adds this period to the cart and then shows the cart. finish() closes this screen at
		// once, while the request keeps running; on success, its handler switches MainActivity's
		// pager to page 3 and closes the search screen if one is open.
		item_show_relativeLayout10.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (v.getTag() == null) return;
				finish();	
				RequestParams params = new RequestParams();
				params.put("app_token", common.getAppToken());
				params.put("period_id", v.getTag().toString());
				params.put("item_id", tem_item_id);

				AsyncHttpClient client = new AsyncHttpClient();
				client.post(Common.getApiUrl() + "cart", params,
						new JsonHttpResponseHandler() {
							public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
								try {
									// A code of 0 means the period was added, -2 opens the login
									// screen, and any other code shows the server's result text.
									if (response.getInt("code") == 0) {
										toast.setText(response.getString("result"));
										toast.show();
										common.setCartNumber();
										common.tabCartChange();
										MainActivity.pub_vPager.setCurrentItem(3);
										if (SearchActivity.instance != null) SearchActivity.instance.finish();
									} else if (response.getInt("code") == -2) {
										startActivity(new Intent(ItemShowActivity.this, LoginActivity.class));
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
		
		// Sends the same cart request as the handler above but keeps this screen open; on success,
		// only the cart count and the cart tab are refreshed.
		item_show_relativeLayout12.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (v.getTag() == null) return;
				RequestParams params = new RequestParams();
				params.put("app_token", common.getAppToken());
				params.put("period_id", v.getTag().toString());
				params.put("item_id", tem_item_id);

				AsyncHttpClient client = new AsyncHttpClient();
				client.post(Common.getApiUrl() + "cart", params,
						new JsonHttpResponseHandler() {
							public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
								try {
									if (response.getInt("code") == 0) {
										toast.setText(response.getString("result"));
										toast.show();
										common.setCartNumber();
										common.tabCartChange();
									} else if (response.getInt("code") == -2) {
										startActivity(new Intent(ItemShowActivity.this, LoginActivity.class));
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
		// options is assigned here on the worker thread, before the message that lets initView use
		// it is sent.
		options = common.getDisplayImageOptions();
	}
	
	//清除已显示图片记录
	public void onBackPressed() {
		// Emptying the shared URI list makes the images fade in again the next time this activity
		// shows them.
		AnimateFirstDisplayListener.displayedImages.clear();
		super.onBackPressed();
	}
	
	/**
	 * Fades an image in only the first time its URI finishes loading. The static list is shared by
	 * every instance of this activity, so reopening the same item shows the cover without the
	 * animation.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
		static final List displayedImages = Collections.synchronizedList(new LinkedList());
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
	
	//图片显示
	private DisplayImageOptions options;
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	
	/**
	 * 获取页面数据
	 */
	private void buildAppData(String period_id) {
		@SuppressWarnings({ "rawtypes", "unused" })
		List valueList = new ArrayList();
		// For example, a period_id of "123" gives the action "item-show/123".
		String actionStr = "item-show/" + period_id;
		// The call returns only when the response text is ready, which is why it runs on the
		// worker thread.
		jsonData = Common.getStringHttpByAction(actionStr);
	}
	
	/**
	 * 初始化页面，填充数据
	 */
	private void initView() {
		try {
			JSONObject jsonObject = new JSONObject(jsonData);
			if (jsonObject.getInt("code") == 0) {
				String strResult = jsonObject.getString("result");
				JSONObject resultJsonObject = new JSONObject(strResult);
				// When period is missing or null, no tags are set, so every tag-checked tap on
				// this screen does nothing.
				if (!resultJsonObject.isNull("period")) {
					String strPeriod = resultJsonObject.getString("period");
					JSONObject periodJsonObject = new JSONObject(strPeriod);
					// The same period_id goes on each of these views, and the open_* methods and
					// cart handlers read it back; layout 7 instead gets the last winner's period
					// id further down.
					cover_imageView.setTag(periodJsonObject.getString("period_id"));
					item_show_relativeLayout4.setTag(periodJsonObject.getString("period_id"));
					item_show_relativeLayout5.setTag(periodJsonObject.getString("period_id"));
					item_show_relativeLayout6.setTag(periodJsonObject.getString("period_id"));
					item_show_relativeLayout10.setTag(periodJsonObject.getString("period_id"));
					item_show_relativeLayout12.setTag(periodJsonObject.getString("period_id"));
					ImageLoader.getInstance().displayImage(Common.getUrl()+periodJsonObject.getString("item_cover").toString(), cover_imageView, options, animateFirstListener);
					String str_season = periodJsonObject.getString("period_season");
					String str_item_name = periodJsonObject.getString("item_name");
					String strWinSeason = periodJsonObject.getString("period_season").toString();
					temPeriodSeason = strWinSeason;
					// If the menu already exists, it is updated here; otherwise
					// onCreateOptionsMenu applies temPeriodSeason when it runs.
					if(menuItem != null){
						menuItem.setTitle("第"+temPeriodSeason+"期◢");
					}
					String str_season_name = "第"+strWinSeason+"期 " + periodJsonObject.getString("item_name");
					SpannableStringBuilder builder = new SpannableStringBuilder(str_season_name);
					ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
					// The red span runs from the first "第" through the first "期", which always
					// belong to the prefix. For example, season "12" and name "Phone" give "第12期
					// Phone", and the span [0,4) covers "第12期".
					int f_start=str_season_name.indexOf("第");
					int f_end=str_season_name.indexOf("期")+1;
					builder.setSpan(redSpan, f_start, f_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					name_textView.setText(builder);
					
					String item_price_string = periodJsonObject.getString("item_price");
					// Only the integer part is shown, so "99.50" shows 99 and "99" shows 99.
					int item_price = Integer.parseInt(item_price_string.split("\\.")[0]);
					price_textView.setText(item_price+"");
					// The progress maximum rounds the price to the nearest whole number, so
					// "99.50" gives 100 here while price_textView shows 99; period_selled must be
					// an integer string to parse as the progress value.
					int pro_item_price = Integer.parseInt(String.valueOf(Math.round(Double.parseDouble(periodJsonObject.getString("item_price")))));
					price_progressBar.setMax(pro_item_price);
					int pro_period_selled = Integer.parseInt(periodJsonObject.getString("period_selled"));
					price_progressBar.setProgress(pro_period_selled);
					selled_textView.setText(periodJsonObject.getString("period_selled"));
					// Shows the same rounded price as the progress maximum.
					pro_price_textView.setText(String.valueOf(Math.round(Double.parseDouble(periodJsonObject.getString("item_price")))));
					// The text comes from Common.formatUnsold, given the raw price and sold-count
					// strings.
					last_price_textView.setText(Common.formatUnsold(periodJsonObject.getString("item_price"), periodJsonObject.getString("period_selled")));
					tem_item_id = periodJsonObject.getString("item_id");
					periodJsonObject.getString("item_images");
					String comment_count=resultJsonObject.getString("comment_count");
					// When the count is "0", the comment number view keeps the text from its
					// layout.
					if(!comment_count.equals("0")){
						comment_number_textView.setText(resultJsonObject.getString("comment_count").toString());
					}
					// The winner block is made visible only when last_win is present and not null;
					// otherwise it keeps its layout visibility.
					if(!resultJsonObject.isNull("last_win")) {
						String strLastWin = resultJsonObject.getString("last_win");
						item_show_relativeLayout7.setVisibility(View.VISIBLE);
						JSONObject lastWinJsonObject = new JSONObject(strLastWin);
						String user_avatar = lastWinJsonObject.getString("user_avatar").toString();
						// An empty avatar path falls back to the bundled avatar drawable instead
						// of a URL.
						if(user_avatar.length()>0) {
							ImageLoader.getInstance().displayImage(Common.getUrl()+user_avatar, last_avatar_imageView, options, animateFirstListener);
						} else {
							last_avatar_imageView.setImageResource(R.drawable.avatar);
						}
						// open_win_show reads this tag to open the winner page for the previous
						// period.
						item_show_relativeLayout7.setTag(lastWinJsonObject.getString("period_id"));
						last_avatar_imageView.setTag(lastWinJsonObject.getString("user_id"));
						
						last_nickname_textView.setText(Common.formatNickname(lastWinJsonObject.getString("user_nickname"),lastWinJsonObject.getString("user_phone")));
						// Province and city names are shown only for a positive province id; an
						// empty or non-numeric id shows none.
						if (lastWinJsonObject.getString("user_province_id").matches("\\d+") && Integer.parseInt(lastWinJsonObject.getString("user_province_id")) > 0) {
							last_district_textView.setText("("+district.getNameById(lastWinJsonObject.getString("user_province_id"))+district.getNameById(lastWinJsonObject.getString("user_city_id"))+")");
						}
						last_win_created_textView.setText(lastWinJsonObject.getString("period_win_created_at"));
						last_buy_created_textView.setText(lastWinJsonObject.getString("order_created_at"));
						last_number_textView_show.setText(Common.formatNumber(lastWinJsonObject.getString("period_win_number")));
					}
					
				}
			} else {
				toast.setText(jsonObject.getString("result"));
				toast.show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			toast.setText("网络连接失败,请检查一下网络");
			toast.show();
		}
	}

	/**
	 * This may run before or after initView. While temPeriodSeason is still null, the entry keeps
	 * the title from the menu resource until initView retitles it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_period, menu);
		menuItem = menu.findItem(R.id.menu_period_text);
		if(temPeriodSeason != null){
			menuItem.setTitle("第"+temPeriodSeason+"期◢");
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;	
			case R.id.menu_period_text:
				Intent intent = new Intent(this, ItemAllPeriodActivity.class);
				// Passes the period id from the Intent, not the one parsed from the response.
				intent.putExtra("period_id", period_id);
				startActivity(intent);
				return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	//货物站点组跳转
	public void open_item_description(View view) {
		if (view.getTag() == null) return;
		Intent intent = new Intent(ItemShowActivity.this, ItemDescriptionActivity.class);
		intent.putExtra("period_id", view.getTag().toString());
		startActivity(intent);
	}
	
	public void open_item_buy(View view) {
		if (view.getTag() == null) return;
		Intent intent = new Intent(ItemShowActivity.this, ItemBuyActivity.class);
		intent.putExtra("period_id", view.getTag().toString());
		startActivity(intent);
	}
	
	public void open_item_comment(View view) {
		if (view.getTag() == null) return;
		Intent intent = new Intent(ItemShowActivity.this, ItemCommentActivity.class);
		intent.putExtra("period_id", view.getTag().toString());
		startActivity(intent);
	}
	
	/**
	 * The tag is the period id that initView sets on layout 7 from last_win.
	 */
	public void open_win_show(View view) {
		Intent intent = new Intent(ItemShowActivity.this, WinShowActivity.class);
		intent.putExtra("period_id", view.getTag().toString());
		startActivity(intent);
	}
	
	/**
	 * The handler is created while the activity is constructed, so it binds to the main thread,
	 * where touching views is allowed; DATA_LOAD_FINISH is the only message it acts on.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what) {
				case DATA_LOAD_FINISH:
					// The content is made visible first and filled right after, in the same pass
					// on the main thread.
					rootView.setVisibility(View.VISIBLE);
					progressView.setVisibility(View.GONE);
					initView();		
					break;
			}
		}
	};
	
	//腾讯数据分析统计代码
	@Override
	protected void onPause() {
		// Each pause and resume is reported to the statistics service, so the two calls stay
		// paired.
		super.onPause();
		StatService.onPause(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the District created in onCreate; it is used by initView to turn province and
		// city ids into names.
		district.close();
	}
}
