/*
 * Hosts a local HTML page in a WebView and exposes this activity to the page's JavaScript under
 * the name "android". Page script calls the annotated methods to show toasts, read the app token,
 * look up district names and open other screens. Two of those screens are started for a result,
 * and onActivityResult calls back into the page's updateAddress or updateCommentStatus. Menu items
 * other than home pass their title to the page's filterChanged. district is created in onCreate
 * and closed in onDestroy.
 */
package com.valretor.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.tencent.stat.StatService;

public class MyWinActivity extends ActionBarActivity {
	private WebView web;
	private Toast toast;
	private Common common;
	private District district;
	/**
	 * Used as request codes when starting screens, but onActivityResult compares them with the
	 * result code, so those screens must return these values.
	 */
	public static final int RESULT_ADDRESS_SELECTED = 1;
	public static final int RESULT_COMMENT_UPDATED = 2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
		common = (Common) getApplication();
		common.addActivity(this);
		district = new District(this);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.load_web);
		web = (WebView)findViewById(R.id.webView);
		// Hides the loading spinner once the page has finished loading.
		web.setWebViewClient(new WebViewClient(){
			public void onPageFinished(WebView view, String url) {
		        ProgressBar p = (ProgressBar)findViewById(R.id.loading);
		        p.setVisibility(View.GONE);
		    }
		});
		web.getSettings().setJavaScriptEnabled(true);
    	web.loadUrl("file:///android_asset/www/tpl/my_win.html");
    	// Makes every @JavascriptInterface method below callable from page script as
    	// android.methodName.
    	web.addJavascriptInterface(this, "android");
    	
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_my_win, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnVal = true;
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            finish();
	            break;	       
	        default:
	        	 // Builds a script URL that calls filterChanged with the item title inside single
	        	 // quotes.
	        	 web.loadUrl("javascript:filterChanged('"+item.getTitle()+"')");
	        	returnVal = super.onOptionsItemSelected(item);
	    }
	    return returnVal;
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Closes the District opened in onCreate.
		district.close();
	}
	
	@JavascriptInterface
	public void alert(final String str){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				toast.setText(str);
				toast.show();
			}
		});
	}
	@JavascriptInterface
	public String getAppToken(){
		return common.getAppToken();
	}
	@JavascriptInterface
	public void openWinShow(String period_id){
		Intent intent = new Intent(this, WinShowActivity.class);
		intent.putExtra("period_id", period_id);
	    startActivity(intent);
	}
	@JavascriptInterface
	public void openMyAddress(String period_id){
		Intent intent = new Intent(this, MyAddressActivity.class);
		intent.putExtra("period_id", period_id);
		startActivityForResult(intent, RESULT_ADDRESS_SELECTED);
	}
	
	@JavascriptInterface
	public String getDistrictNameById(String district_id){
		return district.getNameById(district_id);
	}
	
	@JavascriptInterface
	public void openShowExpress(String express_type, String express_number){
		Intent intent = new Intent(this, ShowExpress.class);
		intent.putExtra("express_type", express_type);
		intent.putExtra("express_number", express_number);
	    startActivity(intent);
	}
	@JavascriptInterface
	public void openCommentEdit(String comment_id, String period_id, String item_id){
		System.out.println(
				String.format("dev comment_id:%s, period_id:%s, item_id:%s",
						comment_id, period_id, item_id));
		Intent intent = new Intent(this, CommentEditActivity.class);
		// Integer.parseInt throws NumberFormatException for a non-numeric id; these three extras
		// are ints, while other methods pass period_id as a String.
		intent.putExtra("comment_id", Integer.parseInt(comment_id));
		intent.putExtra("period_id", Integer.parseInt(period_id));
		intent.putExtra("item_id", Integer.parseInt(item_id));
		startActivityForResult(intent, RESULT_COMMENT_UPDATED);
	}
	@JavascriptInterface
	public void openCommentShow(String comment_id){
		Intent intent = new Intent(this, CommentShowActivity.class);
		intent.putExtra("comment_id", comment_id);
		// Starting the screen is left to common.gotoCommentShow.
		common.gotoCommentShow(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);	
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A null address is formatted as the text "null" and passed to the page that way.
		if (resultCode == RESULT_ADDRESS_SELECTED) {
			String win_address = data.getStringExtra("win_address");
			if (win_address != null) {
				// escape for use inside a single-quoted JavaScript string
				win_address = win_address.replace("\\", "\\\\").replace("'", "\\'")
						.replace("\n", "\\n").replace("\r", "\\r");
			}
			web.loadUrl(String.format("javascript:updateAddress('%s')", win_address));
		}
		if (resultCode == RESULT_COMMENT_UPDATED) {
			// Tells the page to refresh comment state; no data is passed back.
			web.loadUrl(String.format("javascript:updateCommentStatus()"));
		}
	}
	

}
