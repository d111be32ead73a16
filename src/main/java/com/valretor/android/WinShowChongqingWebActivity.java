/*
 * Shows a fixed external results page inside a WebView when a network is available, and otherwise
 * a no-network layout with a toast. The action bar's up button finishes the activity, and pause
 * and resume are reported to StatService.
 */
package com.valretor.android;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.tencent.stat.StatService;

public class WinShowChongqingWebActivity extends ActionBarActivity {
    private WebView chongqing_web_webView;
    private Common common;
    private Toast toast;
    private Handler mHandler = new Handler();
    /**
     * Loads one fixed results page over plain HTTP with JavaScript on, file access off and zoom
     * controls shown. Without a network the fallback layout
     * is shown and the WebView field stays null.
     */
    @SuppressLint({ "NewApi", "JavascriptInterface" })
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
        common= (Common) getApplication();
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true); 
        // The network is checked only once, at creation. A connection lost later is not noticed by
        // this activity.
        if (common.isNetworkAvailable()){	
           setContentView(R.layout.activity_win_show_chongqing_web);
           chongqing_web_webView = (WebView) findViewById(R.id.win_show_chongqing_web_webView);
           chongqing_web_webView.getSettings().setJavaScriptEnabled(true); 
           chongqing_web_webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
           WebSettings webSettings = chongqing_web_webView.getSettings();
           webSettings.setAllowFileAccess(false);
           webSettings.setBuiltInZoomControls(true);
           chongqing_web_webView.loadUrl("http://data.shishicai.cn/cqssc/haoma/");
	    }else{
			 setContentView(R.layout.activity_no_network);
			 toast.setText("网络连接失败,请检查一下网络");
			 toast.show();
		}
    }
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;

	}  
    
   
    @Override
   	protected void onPause() {
   		// Reported to StatService as a matched pause and resume pair, the same way as in
   		// WinShowActivity.
   		super.onPause();
   		StatService.onPause(this);
   	}

   	@Override
   	protected void onResume() {
   		super.onResume();
   		StatService.onResume(this);
   	}
}
