/*
 * Shows the winner of one finished period, chosen by the "period_id" intent extra, and links out
 * to related screens. onCreate checks the network, then starts a background thread that binds the
 * views, fetches the win-show JSON and reads the cached user data. A DATE_LOAD_FINSH message
 * brings control back to the main thread, where the handler hides the progress view and initView
 * fills the screen. initView stores ids as view tags; the view click handlers read those tags and
 * do nothing, or send the user to login, while a tag is still null. The menu title shows the
 * season, set by whichever of initView and onCreateOptionsMenu runs later.
 */
package com.valretor.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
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
import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class WinShowActivity extends ActionBarActivity {

	private Common common;
	private District district;
	/**
	 * Raw response body from the win-show request, written on the loader thread and parsed in
	 * initView on the main thread.
	 */
	private String jsonData;
	private View rootView;
	/**
	 * Replaced by the intent extra in onCreate when a network is available. The period menu item
	 * and the lucky-code link forward it as it stands.
	 */
	private String period_id = "";
	private ImageView cover_imageView;
	private ImageView avatar_imageView;
	private TextView nickname_textView;
	private TextView district_textView;
	private TextView win_created_at_textView;
	private TextView buy_created_at_textView;
	private TextView win_compute_textView_show;
	private TextView selled_textView;
    private TextView now_season_textView_show;
    private TextView comment_number_textView;
    private TextView win_number_textView;
    private ImageView add_cart_imageView;
    private MenuItem menuItem;
    private RelativeLayout win_show_relativeLayout5;
    private RelativeLayout win_show_relativeLayout7;
    private RelativeLayout win_show_relativeLayout8;
    private RelativeLayout win_show_relativeLayout10;
    private JSONObject userData;
    private TextView win_show_my_login_textView;
    private TextView win_show_my_login_textView_show_two;
    private String user_id;
	private DisplayImageOptions options;
	/**
	 * One listener is shared by the cover and avatar loads, and the static list inside it decides
	 * fade-in per URI.
	 */
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	/**
	 * Season number of the won period, kept so that onCreateOptionsMenu can set the title if the
	 * menu is built after the data arrives.
	 */
	private String temPeriodSeason;
	/**
	 * item_id of the won period, sent with the add-to-cart request.
	 */
	private String tem_item_id;
    
    private View progressView;
    /**
     * A single Toast is reused for every message, so setText replaces the text of any toast still
     * showing.
     */
    private Toast toast;
    private static final int DATE_LOAD_FINSH = 0x10;
	/**
	 * Created during field initialisation on the main thread, so it uses the main looper. Messages
	 * sent from the loader thread are handled there, where views may be touched.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// Each load sends this message twice, once at the end of buildAppData and once after
			// it returns. The visibility switch and initView therefore run twice on the same
			// jsonData.
			if (msg.what == DATE_LOAD_FINSH) {
				
				progressView.setVisibility(View.GONE);
				rootView.setVisibility(View.VISIBLE);
				
				initView();
			}
		};
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
		common = (Common) getApplication();
		district = new District(WinShowActivity.this);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true); 
		// Without a network only the fallback layout is set. No views are bound and no load
		// starts, so the view fields stay null.
		if (common.isNetworkAvailable()){
			setContentView(R.layout.activity_win_show);
			rootView = findViewById(R.id.acitivity_win_view);
			progressView = findViewById(R.id.win_acitivty_progress);
		    // getStringExtra gives null when the extra is missing, and string concatenation in
		    // buildAppData would then put the text "null" into the request path.
		    period_id = getIntent().getStringExtra("period_id");
		    // initViewID runs before the fetch, so the view fields exist by the time the handler
		    // calls initView.
		    new Thread(new Runnable() {
				
				@Override
				public void run() {
					initViewID();
					buildAppData(period_id);
					
					mHandler.sendEmptyMessage(DATE_LOAD_FINSH);
				}
			}).start();
		}else{
			setContentView(R.layout.activity_no_network);
			toast.setText("网络连接失败,请检查一下网络");
			toast.show();
		}
		
	}
	
	/**
	 * Looks up every view in the content layout and attaches click listeners, then copies the
	 * image display options from Common. It needs setContentView(R.layout.activity_win_show) to
	 * have run, and it must run before initView, which dereferences these fields.
	 */
	private void initViewID() {
		cover_imageView = (ImageView) findViewById(R.id.win_show_cover_imageView);
		avatar_imageView = (ImageView) findViewById(R.id.win_show_avatar_imageView);
		comment_number_textView = (TextView) findViewById(R.id.win_show_comment_number_textView);
		nickname_textView = (TextView) findViewById(R.id.win_show_nickname_textView);
		district_textView = (TextView) findViewById(R.id.win_show_district_textView);
		win_created_at_textView = (TextView) findViewById(R.id.win_show_win_created_at_textView);
		buy_created_at_textView = (TextView) findViewById(R.id.win_show_buy_created_at_textView);
		win_compute_textView_show = (TextView) findViewById(R.id.win_show_win_compute_textView_show);
		selled_textView = (TextView) findViewById(R.id.win_show_selled_textView);
		now_season_textView_show = (TextView) findViewById(R.id.win_show_now_season_textView_show);
		add_cart_imageView  = (ImageView) findViewById(R.id.win_show_add_cart_imageView);
		comment_number_textView  = (TextView) findViewById(R.id.win_show_comment_number_textView);
		win_show_relativeLayout5 = (RelativeLayout) findViewById(R.id.win_show_relativeLayout5);
		win_show_relativeLayout10 = (RelativeLayout) findViewById(R.id.win_show_relativeLayout10);
		win_number_textView = (TextView) findViewById(R.id.win_show_win_number_textView);
		win_show_relativeLayout7 = (RelativeLayout) findViewById(R.id.win_show_relativeLayout7);
		win_show_relativeLayout8 = (RelativeLayout) findViewById(R.id.win_show_relativeLayout8);
		win_show_my_login_textView = (TextView) findViewById(R.id.win_show_my_login_textView_show);
		win_show_my_login_textView_show_two = (TextView) findViewById(R.id.win_show_my_login_textView_show_two);
		
		// These listeners read v.getTag(), and tags are set only in initView. A click before the
		// data has loaded, or on a view whose tag was never set, finds a null tag and does nothing.
		win_compute_textView_show.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (v.getTag() == null) return;
				Intent intent = new Intent(WinShowActivity.this, WinComputeActivity.class);
				intent.putExtra("period_id",v.getTag().toString());
				startActivity(intent);	
			}
		});
		cover_imageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (v.getTag() == null) return;
				Intent intent = new Intent(WinShowActivity.this, ItemShowActivity.class);
				intent.putExtra("period_id",v.getTag().toString());
				startActivity(intent);
			}
		});
		
		avatar_imageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (v.getTag() == null) return;
				Intent intent = new Intent(WinShowActivity.this, UserShowActivity.class);
				intent.putExtra("user_id",v.getTag().toString());
				startActivity(intent);
			}
		});
		
		add_cart_imageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (v.getTag() == null) return;
				// Adds the current season's period to the cart, taken from the tag that initView
				// sets from result.period_season. The request also carries the won period's item
				// id and is authenticated by the app token.
				RequestParams params = new RequestParams();
				params.put("app_token", common.getAppToken());         
				params.put("period_id", v.getTag().toString());  
				params.put("item_id", tem_item_id);  
				AsyncHttpClient client = new AsyncHttpClient();
				client.post(Common.getApiUrl()+"cart",params, new JsonHttpResponseHandler() {
				   
					@Override
				    public void onSuccess(int statusCode, Header[] headers,
				    		JSONObject response) { 
						try {
							// Code 0 means the item was added: the server message is shown and
							// Common refreshes the cart count and the cart tab. Code -2 opens the
							// login screen, and any other code shows the server message. A
							// malformed body is only logged.
							if(response.getInt("code")==0){
								toast.setText(response.getString("result"));
								toast.show();
								common.setCartNumber();
								common.tabCartChange();
							}else if(response.getInt("code")==-2){
								startActivity(new Intent(WinShowActivity.this,LoginActivity.class));	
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
		
		win_show_my_login_textView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 // initView sets the tag to the logged-in user's numeric id, and only when user
				 // data exists. With no tag yet, the click opens login instead of the user's order
				 // numbers.
				 if(v.getTag()!=null){
					 Intent intent = new Intent(WinShowActivity.this, OrderNumbersActivity.class);
					 // The period comes from the period_id field set from the intent, not from a
					 // tag.
					 intent.putExtra("period_id",period_id);
					 intent.putExtra("user_id",v.getTag().toString());
					 startActivity(intent);
                 }else{
                	 Intent intent = new Intent(WinShowActivity.this, LoginActivity.class);
					 startActivity(intent);
                 }
				
			}
		});
		options = common.getDisplayImageOptions();
	}
	@Override
	public void onBackPressed() {
		// The fade-in record is static and outlives this activity, so it is cleared here to let
		// images fade in again next time. Leaving by the up button goes through finish() and skips
		// this clear.
		AnimateFirstDisplayListener.displayedImages.clear();
		super.onBackPressed();
	}

	/**
	 * Runs on the loader thread. It makes a blocking fetch of
	 * "win-show/<period_id>?app_token=<token>" through Common, for example
	 * "win-show/123?app_token=…", then takes a snapshot of the cached user data. initView reads
	 * both later.
	 */
	private void buildAppData(String period_id){
		List<NameValuePair> appData = new ArrayList<NameValuePair>();

		String actionStr = "win-show/"+period_id+"?app_token="+common.getAppToken();

		jsonData = Common.getStringHttpByAction(actionStr);

		userData = common.getUserData();
		mHandler.sendEmptyMessage(DATE_LOAD_FINSH);
	}
	
	/**
	 * On code 0, "result" is a JSON string that is parsed again. Its "win" object describes the
	 * won period and its optional "period_season" object describes the running season. Any other
	 * code shows the server's "result" text. A missing key throws JSONException, which stops
	 * filling part way and shows a failure toast; views already set keep their new values.
	 */
	private void initView() {		
		try {
			JSONObject jsonObject = new JSONObject(jsonData);
			if(jsonObject.getInt("code") ==0){
				String strResult = jsonObject.getString("result");
				JSONObject resultJsonObject = new JSONObject(strResult);
				// When there is no win object, nothing is filled and no error is shown.
				if (!resultJsonObject.isNull("win")){
					String strPeriod = resultJsonObject.getString("win");
					JSONObject periodJsonObject = new JSONObject(strPeriod);
					
					System.out.println("user_id"+periodJsonObject.getString("user_id"));
					
					
					// These tags point at the won period and at the winner. The tags set under
					// period_season below point at the running season, so the cover, layout 10 and
					// add-to-cart lead to the running period. Layouts 5, 7 and 8 and the compute
					// link lead to the finished one.
					avatar_imageView.setTag(periodJsonObject.getString("user_id"));
					win_show_relativeLayout5.setTag(periodJsonObject.getString("period_id"));
					win_show_relativeLayout7.setTag(periodJsonObject.getString("period_id"));
					win_show_relativeLayout8.setTag(periodJsonObject.getString("period_id"));
					win_compute_textView_show.setTag(periodJsonObject.getString("period_id"));
					tem_item_id = periodJsonObject.getString("item_id");
					user_id = periodJsonObject.getString("user_id");
                    // When logged in, the lucky-code link is tagged with the user's id. If my_buy
                    // is null, the visibility of both texts stays as the layout sets it.
                    if(userData!=null){     
                    	int user_sfid=userData.getInt("id");
                    	win_show_my_login_textView.setTag(user_sfid);
                    	if (!resultJsonObject.isNull("my_buy")){
                    		int my_count = resultJsonObject.getInt("my_buy");
                    		// Any positive purchase count shows the lucky-code link. Zero or a
                    		// negative count shows the not-participated message instead.
                    		if(my_count > 0){
                    			win_show_my_login_textView.setVisibility(View.VISIBLE);
                    			win_show_my_login_textView_show_two.setVisibility(View.GONE);
                    			win_show_my_login_textView.setText("我的幸运码");
                    		}else{
                    			win_show_my_login_textView.setVisibility(View.GONE);
                    			win_show_my_login_textView_show_two.setVisibility(View.VISIBLE);
                    			win_show_my_login_textView_show_two.setText("您没有参与本期夺宝哦");
                    		}
                    	}
                    }else{
                    	// When logged out, the link stays untagged, so tapping it opens login.
                    	win_show_my_login_textView.setVisibility(View.VISIBLE);
            			win_show_my_login_textView.setText("登录");
            			win_show_my_login_textView_show_two.setText("以查看我的幸运码");
                    }
					ImageLoader imageLoader = ImageLoader.getInstance();
					// The server path is appended to Common.getUrl() and loaded asynchronously.
					// animateFirstListener fades the image in only on the first display of that
					// URI.
					imageLoader.displayImage(
							Common.getUrl()
									+ periodJsonObject.getString("item_cover")
											.toString(), cover_imageView,
							options, animateFirstListener);
					String user_avatar = periodJsonObject.getString("user_avatar").toString();
					// An empty avatar path falls back to the bundled default avatar instead of
					// requesting the bare base URL.
					if(user_avatar.length()>0){
						ImageLoader imageLoader1 = ImageLoader.getInstance();
						imageLoader1.displayImage(
								Common.getUrl()
										+user_avatar, avatar_imageView,
								options, animateFirstListener);
					}else{
						avatar_imageView.setImageResource(R.drawable.avatar);
					}
					
					nickname_textView.setText(common.formatNickname(
							periodJsonObject.getString("user_nickname"),
							periodJsonObject.getString("user_phone")));
					
					String user_province_id = periodJsonObject.getString("user_province_id");
					// An empty or non-numeric value, or one of 0 or less, leaves the district
					// text as it is.
					if(user_province_id.matches("\\d+") && Integer.parseInt(user_province_id)>0){
						// Province and city names are looked up through District and joined with
						// no separator. Only the province id is checked above, not the city id.
						district_textView.setText(district.getNameById(
								periodJsonObject.getString("user_province_id"))
								+ district.getNameById(periodJsonObject
										.getString("user_city_id")));
					}
					
					win_created_at_textView.setText("揭晓时间:"+periodJsonObject.getString("period_win_created_at"));
					buy_created_at_textView.setText("参与时间:"+periodJsonObject.getString("order_created_at"));
					win_number_textView.setText(common.formatNumber(periodJsonObject.getString("period_win_number")));
					
					temPeriodSeason = periodJsonObject.getString("period_season");
					// The menu may not exist yet; in that case onCreateOptionsMenu applies
					// temPeriodSeason when the menu is built later.
					if(menuItem != null){
						menuItem.setTitle("第"+temPeriodSeason+"期◢");
					}
					
					selled_textView.setText(resultJsonObject.getString("order_quantity"));
					String comment_count = resultJsonObject.getString("comment_count");
					// A count of exactly "0" leaves the layout's default text. Any other string,
					// including "00", is shown as it is.
					if(!comment_count.equals("0")){
						comment_number_textView.setText(resultJsonObject.getString("comment_count"));
					}
					
					// The cover, layout 10 and the cart button get tags only when a running season
					// exists. Otherwise their clicks do nothing.
					if (!resultJsonObject.isNull("period_season")){
						String strPeriodSeason = resultJsonObject.getString("period_season");
						JSONObject periodSeasonJsonObject = new JSONObject(strPeriodSeason);
						periodSeasonJsonObject.getString("period_id");
						
						cover_imageView.setTag(periodSeasonJsonObject.getString("period_id"));
						win_show_relativeLayout10.setTag(periodSeasonJsonObject.getString("period_id"));
						add_cart_imageView.setTag(periodSeasonJsonObject.getString("period_id"));
						now_season_textView_show.setText("第"+periodSeasonJsonObject.getString("period_season")+"期(正在进行中...)");
					}
					
					
					
				}
				
			}else{
				toast.setText(jsonObject.getString("result"));
				toast.show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// This toast also replaces any message shown earlier in initView.
			toast.setText("获取失败，请检查网络设置");
			toast.show();
		}
			
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_period, menu);
		// Kept so that initView can retitle the item if the data arrives after the menu is built.
		menuItem = menu.findItem(R.id.menu_period_text);
		if(temPeriodSeason != null){
			menuItem.setTitle("第"+temPeriodSeason+"期◢");
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		// Opens the period list with the period_id taken from the intent.
		case R.id.menu_period_text:
			Intent intent = new Intent(WinShowActivity.this, ItemAllPeriodActivity.class);
			intent.putExtra("period_id",period_id);
			startActivity(intent);
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	/**
	 * Public handlers that take a View follow one pattern: return on a null tag, otherwise forward
	 * the tag as period_id. This one also passes the winner's user_id stored by initView.
	 */
	public void open_win_buy(View v) {
		if (v.getTag() == null) return;
		Intent intent = new Intent(WinShowActivity.this, OrderNumbersActivity.class);
		intent.putExtra("period_id",v.getTag().toString());
		intent.putExtra("user_id",user_id);
		startActivity(intent);
	}
	
	public void open_item_show(View v) {
		if (v.getTag() == null) return;
		Intent intent = new Intent(WinShowActivity.this, ItemShowActivity.class);
		intent.putExtra("period_id",v.getTag().toString());
		startActivity(intent);
	}
	
	/**
	 * The tag here comes from whichever view is wired to this handler; it is not limited to the
	 * views tagged with the running season.
	 */
	public void open_item_buy(View v) {
		if (v.getTag() == null) return;
		Intent intent = new Intent(WinShowActivity.this, ItemBuyActivity.class);
		intent.putExtra("period_id",v.getTag().toString());
		startActivity(intent);
	}

	public void open_win_comment(View v) {
		if (v.getTag() == null) return;
		Intent intent = new Intent(WinShowActivity.this, ItemCommentActivity.class);
		intent.putExtra("period_id",v.getTag().toString());
		startActivity(intent);
	}
	
	/**
	 * Fades a loaded image in over 500 ms only the first time its URI finishes loading; later
	 * loads of the same URI appear at once. The list is static and synchronized, is shared by
	 * every instance of this activity, and is cleared only in onBackPressed.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// A null bitmap is ignored, and its URI is not recorded.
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
	protected void onDestroy() {
		super.onDestroy();
		// District is created in onCreate before the network check, so it exists on both branches
		// and can always be closed here.
		district.close();
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Pause and resume are reported to StatService as a matched pair.
		StatService.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}
	

}
