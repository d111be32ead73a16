/*
 * Shows another user's public profile. onCreate reads user_id from the intent and, if the network
 * is up, requests the profile over HTTP. The success callback stores the result and sends a
 * Handler message, and the handler fills the header views and swaps the progress view for the
 * content. A RadioGroup of three tabs puts a fragment for the same user_id into one container.
 * Avatars fade in only the first time a URI is shown in the process, and that record is cleared on
 * back press.
 */
package com.valretor.android;

import android.annotation.TargetApi;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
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

public class UserShowActivity extends ActionBarActivity {
	
	private UserShowBuyFragment usbfragment;
	private UserShowWinFragment uswfragment;
	private UserShowCommentFragment uscfragment;
	
	private View rootView;
	private Toast toast;
	private String user_id="";
	private FragmentManager fragmentManager; 
	private ImageView user_show_avatar_imageView;
	private TextView user_show_user_nickname_textView;
	private TextView user_show_sex_textView;
	private TextView user_show_district_textView;
	private TextView user_show_email_textView;
	
	private RadioButton tab_user_show_buy_radioButton;
	private RadioButton tab_user_show_win_radioButton;
	private RadioButton tab_user_show_comment_radioButton;
	
	private District district;
	private View progressView;
	
	/**
	 * Message code sent once strResult holds the profile text, telling the handler to fill the
	 * views.
	 */
	private final static int DATE_LOAD_FINSH=0x10;
	
	private Common common;
	/**
	 * Raw "result" text from the profile response, written in onSuccess before the message is sent
	 * and parsed again in initView.
	 */
	private String strResult;
	
	private DisplayImageOptions options;
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	
	/**
	 * Built during field initialization, so it binds to the looper of the thread that creates the
	 * activity.
	 */
	private Handler mHandler=new Handler(){
        public void handleMessage(Message msg){
        	super.handleMessage(msg);
        	if(msg.what==DATE_LOAD_FINSH){
	       		try {
	       			// If initView throws JSONException, both setVisibility calls are skipped, so
	       			// the progress view stays and the content stays hidden.
	       			initView();
	       			progressView.setVisibility(View.GONE);  
		            rootView.setVisibility(View.VISIBLE);
				} catch (JSONException e) {
					e.printStackTrace();
				}
        	}
        }
	};
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        // One Toast is reused for every message; later setText calls replace its text.
	        toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
	        common=(Common)this.getApplication();
	        common.addActivity(this);
	        district=new District(this);
	        Intent i=getIntent();
	        user_id=i.getStringExtra("user_id");
	        final ActionBar actionBar = getSupportActionBar();
	        actionBar.setDisplayHomeAsUpEnabled(true);
	        // Network is checked only here; without it the no-network layout is shown, and no view
	        // fields, fragments or request are set up.
	        if(common.isNetworkAvailable()){
	        	setContentView(R.layout.activity_user_show);
	        	initViewId();
	        	// The request runs asynchronously, so the tabs and first fragment are set up
	        	// before the profile arrives.
	        	buildAppData(user_id);
	        	creatFragment();
	        }else{
	        	setContentView(R.layout.activity_no_network);
	        	toast.setText("网络连接失败,请检查一下网络");
	        	toast.show();
	        }
    }
    
    private void creatFragment(){
    	fragmentManager=getFragmentManager();
        RadioGroup tabs_user_show = (RadioGroup)findViewById(R.id.tabs_user_show_radioGroup);
        tabs_user_show.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Each tab change builds a new fragment and replaces whatever is in the container,
				// so the state of the previous tab's fragment is not kept.
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				switch(checkedId){
				case R.id.tab_user_show_buy_radioButton:
					usbfragment = new UserShowBuyFragment();
					Bundle args=new Bundle();
					args.putString("user_id", user_id);
					usbfragment.setArguments(args);
					transaction.replace(R.id.tabs_user_show_content, usbfragment);
				break;
				case R.id.tab_user_show_win_radioButton:
					uswfragment = new UserShowWinFragment();
					Bundle args1=new Bundle();
					args1.putString("user_id", user_id);
					uswfragment.setArguments(args1);
					transaction.replace(R.id.tabs_user_show_content, uswfragment);
				break;
				case R.id.tab_user_show_comment_radioButton:
					uscfragment = new UserShowCommentFragment();
					Bundle args2=new Bundle();
					args2.putString("user_id", user_id);
					uscfragment.setArguments(args2);
					transaction.replace(R.id.tabs_user_show_content, uscfragment);
				break;
				}
				transaction.commit();
			}
        	
        });
        // The listener is attached first so that this check fires it and loads the buy fragment as
        // the initial tab.
        tabs_user_show.check(R.id.tab_user_show_buy_radioButton);
    }
    
    private void initViewId(){
    	progressView=findViewById(R.id.activity_user_show_progress);
        rootView=findViewById(R.id.activity_user_show_view);
        
        user_show_avatar_imageView=(ImageView)findViewById(R.id.user_show_avatar_imageView);
        user_show_user_nickname_textView=(TextView)findViewById(R.id.user_show_user_nickname_textView);
        user_show_sex_textView=(TextView)findViewById(R.id.user_show_sex_textView);
        user_show_district_textView=(TextView)findViewById(R.id.user_show_district_textView);
        user_show_email_textView=(TextView)findViewById(R.id.user_show_email_textView);
        
        tab_user_show_buy_radioButton=(RadioButton)findViewById(R.id.tab_user_show_buy_radioButton);
        tab_user_show_win_radioButton=(RadioButton)findViewById(R.id.tab_user_show_win_radioButton);
        tab_user_show_comment_radioButton=(RadioButton)findViewById(R.id.tab_user_show_comment_radioButton);        
        
        options=common.getDisplayImageOptions();
    }
    public void onBackPressed(){
    	// The list is static, so clearing it makes avatars fade in again on their next display
    	// anywhere. The home button path calls finish() and does not clear it.
    	AnimateFirstDisplayListener.displayedImages.clear();
    	super.onBackPressed();
    }
    
    private void buildAppData(final String user_id){
    	List<JSONObject> json=new ArrayList();
        try{   
			AsyncHttpClient client = new AsyncHttpClient();
			// The request goes to the API base plus "other-show/" plus the user id. A reply with
			// code 0 counts as success, and any other code carries a message in "result".
			client.get(Common.getApiUrl()+"other-show/"+user_id,
					   new JsonHttpResponseHandler(){
					        @Override  
					        public void onSuccess(int statusCode, Header[] headers, JSONObject response) { 
					        	try {
					        		if(response.getInt("code")==0){
						        		// Kept as a string and re-parsed in initView on the
						        		// handler side.
						        		strResult=response.getString("result");
										mHandler.sendEmptyMessage(DATE_LOAD_FINSH);  
					        		}else{
					        			// On a non-zero code the server's message is shown and no
					        			// load message is sent, so the progress view stays
					        			// visible.
					        			toast.setText(response.getString("result"));
										toast.show();
					        		}
									
								} catch (JSONException e) {
									e.printStackTrace();
								}
	        				} 
					        @Override   
					        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {  
	        					super.onFailure(statusCode, headers, responseString, throwable);  
	        					System.out.println("获取失败:"+statusCode);  
	        					toast.setText("网络连接失败,请检查一下网络");
	        					toast.show();
	        				}													        
					        @Override
					        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
	        					// Routes a JSON-bodied failure into the String overload, so both
	        					// kinds of failure log the status and show the same toast.
	        					onFailure(statusCode, headers, (String) null, throwable);
	        				}
	        });
        }catch(Exception ex){ ex.printStackTrace(); }
    }
    
    private void initView() throws JSONException{
    	// strResult must be JSON object text; a "user" object and the three count fields are read
    	// from it.
    	JSONObject resultJsonObject = new JSONObject(strResult);
    	
    	// When "user" is null or absent, nothing is filled in, yet the handler still reveals the
    	// content with the layout's default texts.
    	if(!resultJsonObject.isNull("user")){
    		String strUser=resultJsonObject.getString("user");
        	JSONObject userJsonObject=new JSONObject(strUser);
        	String user_id=userJsonObject.getString("id");
        	String user_avatar=userJsonObject.getString("avatar").toString();
        	// An empty avatar falls back to the bundled drawable; otherwise the value is a path
        	// appended to Common.getUrl().
        	if(user_avatar.length()>0){
    			ImageLoader.getInstance().displayImage(Common.getUrl()+user_avatar, user_show_avatar_imageView, common.getDisplayImageOptions(), animateFirstListener);
    		}else{
    			user_show_avatar_imageView.setImageResource(R.drawable.avatar);
    		}
        	// The title and the nickname view both use formatNickname(nickname, phone), followed
        	// by the "资料" suffix in the title.
        	this.setTitle(Common.formatNickname(userJsonObject.getString("nickname"),userJsonObject.getString("phone"))+"资料");
        	user_show_user_nickname_textView.setText(Common.formatNickname(userJsonObject.getString("nickname"),userJsonObject.getString("phone")));
        	user_show_sex_textView.setText(Common.formatSex(userJsonObject.getString("sex")));
        	String user_province_id=userJsonObject.getString("province_id");
        	// A province_id of 0 or less leaves the district text as laid out. A non-numeric value
        	// throws NumberFormatException, which the handler's JSONException catch does not
        	// cover.
        	if(Integer.parseInt(user_province_id)>0){
        		// The province name and city name are joined with no separator, each looked up by
        		// its id through District.
        		user_show_district_textView.setText(district.getNameById(userJsonObject.getString("province_id"))+district.getNameById(userJsonObject.getString("city_id")));
        	}
        	user_show_email_textView.setText(Common.formatEmail(userJsonObject.getString("email")));
    	
	    	// Counts are compared as strings. "0" keeps the layout label, while for example "5"
	    	// turns the label into "购买记录 5"; the next two tabs follow the same rule.
	    	if(!resultJsonObject.getString("order_count").equals("0")){
	    		tab_user_show_buy_radioButton.setText("购买记录 "+resultJsonObject.getString("order_count").toString());
	    	}
	    	if(!resultJsonObject.getString("win_count").equals("0")){
	    		tab_user_show_win_radioButton.setText("获得商品 "+resultJsonObject.getString("win_count").toString());
	    	}
	    	if(!resultJsonObject.getString("comment_count").equals("0")){
	    		tab_user_show_comment_radioButton.setText("晒单 "+resultJsonObject.getString("comment_count").toString());
	    	}
    	}
    }
	     
	
	@Override  
	public boolean onOptionsItemSelected(MenuItem item) {  
	 switch (item.getItemId()) {  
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
		// District is created on every onCreate, including the no-network path, so it is closed
		// here unconditionally.
		district.close();
	}
	
	protected void onPause() {
	    super.onPause();
	    // StatService pause and resume are paired with the activity lifecycle so the stats service
	    // can track time on screen.
	    StatService.onPause(this);
	}

	protected void onResume() {
	    super.onResume();
	    StatService.onResume(this);
	}
	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {
		/**
		 * Static and synchronized, so it is shared by every instance in the process; it grows by
		 * one URI per first display until it is cleared.
		 */
		static final List displayedImages = Collections
				.synchronizedList(new LinkedList());

		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// Only a URI not yet recorded gets the 500 ms fade; later loads of the same URI
				// are drawn without animation.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
}
