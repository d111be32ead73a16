/*
 * Shows a period's item description, as HTML from the server, in a WebView inside a scroll view.
 * onCreate checks the network and calls buildAppData, which sends an async GET to
 * "item-show/<period_id>". On success, the description is loaded into the WebView and
 * DATE_FINISH_LOAD is posted to mHandler, which reveals the content and hides the spinner.
 * initView sets up a back-to-top button that BottomScrollView's callback shows and hides.
 */
package com.valretor.android;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemDescriptionActivity extends ActionBarActivity {
	/**
	 * The only message code mHandler acts on.
	 */
	private static final int DATE_FINISH_LOAD=11;
	private Common common;
	private WebView mWebView;
	private View viewDescription;
	private ProgressBar mProgressBar;
	private Toast toast;
	private TextView description_description_textView;
	private String period_id ="";
	private ImageView item_description_toTop_ImageView;
	private ScrollView item_description_scrollView;
	
	@SuppressLint({ "NewApi", "JavascriptInterface", "SetJavaScriptEnabled" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
		common = (Common) getApplication();

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
		if (common.isNetworkAvailable()) {
			setContentView(R.layout.activity_item_description);
			mProgressBar = (ProgressBar) findViewById(R.id.item_description_progressBar_);
			viewDescription = findViewById(R.id.item_description_frameLayout);
			
			period_id = getIntent().getStringExtra("period_id");

			mWebView = (WebView)findViewById(R.id.item_description_description_webView);
			// The request is asynchronous, and its callbacks are delivered later on the UI thread,
			// so the web settings below are in place before any content loads.
			buildAppData(period_id);
			WebSettings webSettings = mWebView.getSettings();
			webSettings.setJavaScriptEnabled(true);
		
			webSettings.setAppCacheEnabled(true);
			//自适应屏幕大小显示
			webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
			webSettings.setDefaultTextEncodingName("UTF-8");
			initView();
		} else {
			setContentView(R.layout.activity_no_network);
			toast.setText("网络连接失败,请检查一下网络");
			toast.show();
		}
		
    }
	private void initView() {	
		 // The same view is looked up twice: once as BottomScrollView for the bottom callback and
		 // once as ScrollView for smoothScrollTo.
		 BottomScrollView  scroll = (BottomScrollView) findViewById(R.id.item_description_scrollView);
		 item_description_scrollView = (ScrollView) findViewById(R.id.item_description_scrollView);
		 item_description_toTop_ImageView = (ImageView) findViewById(R.id.item_description_toTop_ImageView);
		 item_description_toTop_ImageView.setVisibility(View.GONE);
		 item_description_toTop_ImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				item_description_scrollView.smoothScrollTo(0, 0);
				item_description_toTop_ImageView.setVisibility(View.GONE);
			}
		});
		 // A bottom signal shows the button and a top signal hides it; if both are true, the hide
		 // runs last and wins.
		 scroll.setOnScrollToBottomLintener(new BottomScrollView.OnScrollToBottomListener() {
			 
	           @Override
	           public void onScrollBottomListener(boolean istBottom,boolean isdBottom) {          	
	        	   if (isdBottom) {
	        		   item_description_toTop_ImageView.setVisibility(View.VISIBLE);
	   			}
	        	   if(istBottom){
	        		   item_description_toTop_ImageView.setVisibility(View.GONE);
	        	   }
	           }
	       });	
	}
	
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case DATE_FINISH_LOAD:
				viewDescription.setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
	};
	

	private void buildAppData(String period_id) {
		List<HashMap<String, Object>> tempList = new ArrayList<HashMap<String, Object>>();
		  try {
			  // The spinner stays and the content stays hidden until the handler gets
			  // DATE_FINISH_LOAD or a failure hides the spinner.
			  mProgressBar.setVisibility(View.VISIBLE);
			  viewDescription.setVisibility(View.GONE);	
			  AsyncHttpClient client = new AsyncHttpClient();
			  client.get( Common.getApiUrl() + "item-show/"+period_id, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						 try {
							  if (response.getInt("code") == 0) {						  
								  String strResult=response.getString("result");	
								  JSONObject resultJsonObject=new JSONObject(strResult);
								  // Content is loaded and revealed only when the result has a
								  // non-null period; otherwise nothing changes.
								  if(!resultJsonObject.isNull("period")){									  
									  String strPeriod=resultJsonObject.getString("period");
									  JSONObject periodJsonObject = new JSONObject(strPeriod);									
									  String period_id = periodJsonObject.getString("period_id");									 
									  String description=periodJsonObject.getString("item_description").toString();
									  // The style makes images fit the width, and the base URL
									  // lets relative image paths resolve against Common.getUrl().
									  mWebView.loadDataWithBaseURL(Common.getUrl(), "<style type='text/css'>img { width:100%; height:auto;} </style>"+description, "text/html", "UTF-8", null);								
									  mHandler.sendEmptyMessage(DATE_FINISH_LOAD);
								  }					 
							  }else{
									// On a nonzero code, the server's result text is shown while
									// the spinner keeps running.
									toast.setText(response.getString("result"));
									toast.show();
								}	
							  
						
						} catch (JSONException e) {
							e.printStackTrace();
							// A parse error is sent to the string onFailure, so the spinner stops
							// and the network message shows.
							onFailure(statusCode, headers, (String) null, e);
						}
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						// The spinner stops and the network message is shown; the content stays
						// hidden.
						super.onFailure(statusCode, headers, responseString, throwable);
						System.out.println("获取失败:"+statusCode);
						mProgressBar.setVisibility(View.GONE);
						toast.setText("网络连接失败,请检查一下网络");
						toast.show();
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						// No answer at all, or an error status with a JSON body.
						onFailure(statusCode, headers, (String) null, throwable);
					}			  
				  });  
		  } catch (Exception e) {
				e.printStackTrace();
			}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pause and resume are forwarded to the statistics service.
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
	     // The up arrow closes this screen.
	     finish();
	   return true;
	  default:
	   return super.onOptionsItemSelected(item);
	  }
	 }
	
}
