/*
 * Hosts a bundled HTML address page in a WebView and exposes this activity to its script as
 * "android", so the page drives the screen through the annotated methods. The page can read the
 * app token, the period id from the launch intent and district names, and it can show toasts or
 * close the screen. openSelectProvince starts a chain of three pick-one dialogs, province then
 * city then county, each fed the id stored by the one before; the last hands all three ids back to
 * the page.
 */
package com.valretor.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.tencent.stat.StatService;

import java.util.List;
import java.util.Map;

public class MyAddressActivity extends ActionBarActivity{

	/**
	 * One Toast is reused for every alert, so a new message replaces the text on screen instead of
	 * queuing another toast.
	 */
	private Toast toast;
	private Common common;
	private WebView web;
	/**
	 * Created in onCreate and closed in onDestroy; it supplies the dialog lists and the name
	 * lookups.
	 */
	private District district;
	/**
	 * Ids kept from the earlier dialogs until the county pick sends all three to the page.
	 */
	private String province_id;
	private String city_id;
	private String county_id;
	private String period_id;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		toast=Toast.makeText(this, "", Toast.LENGTH_LONG);
		common = (Common) this.getApplication();
		district = new District(this);
		period_id = this.getIntent().getStringExtra("period_id");
		ActionBar actionBar=getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.load_web);
		web = (WebView) findViewById(R.id.webView);
		web.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
				ProgressBar loading=(ProgressBar)findViewById(R.id.loading);
				loading.setVisibility(View.GONE);
			}
		});
		web.getSettings().setJavaScriptEnabled(true);
		web.loadUrl("file:///android_asset/www/tpl/my_address.html");
		web.addJavascriptInterface(this, "android");
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret=true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			ret=super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		district.close();
	}
	
	/**
	 * The superclass is not called, so the page's onBackPressed function decides whether to step
	 * back or call close().
	 */
	@Override
	public void onBackPressed() {
		//点击后退键,调用js
		web.loadUrl("javascript:onBackPressed()");
	}
	
	@JavascriptInterface
	public void alert(final String text){
		// Script calls arrive off the UI thread, so the toast is updated through runOnUiThread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				toast.setText(text);
				toast.show();
			}
		});
		
	}
	
	@JavascriptInterface
	public String getAppToken(){
		return common.getAppToken();
	}
	
	@JavascriptInterface
	public String getDistrictNameById(String district_id){
		return district.getNameById(district_id);
	}
	
	@JavascriptInterface
	public void close(){
		finish();
	}
	
	@JavascriptInterface
	public String getPeriodId(){
		return period_id;
	}
	
	
	@JavascriptInterface
	public void winAddressChanged(String address){
		Intent intent=new Intent();
		intent.putExtra("win_address", address);
		// The caller receives the address in the win_address extra under the
		// MyWinActivity.RESULT_ADDRESS_SELECTED result code.
		setResult(MyWinActivity.RESULT_ADDRESS_SELECTED,intent);
		finish();
	}
	
	@JavascriptInterface
	public void openSelectProvince(){
		// 0 serves as the parent id of the top level, while the city and county dialogs pass the
		// id picked one level up.
		final List<Map<String, Object>> provinceData = district.getListData(0);
		DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Map<String, Object> item = provinceData.get(which);
				province_id = item.get("id").toString();
				openSelectCity(Integer.parseInt(item.get("id").toString()));
			}
		};
		district.alert(provinceData, onOk).show();
	}
	
	public void openSelectCity(final int upid){
		final List<Map<String, Object>> cityData = district.getListData(upid);
		DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Map<String, Object> item = cityData.get(which);
				city_id = item.get("id").toString();
				openSelectCounty(Integer.parseInt(item.get("id").toString()));
			}
		};

		district.alert(cityData, onOk).show();
	}
	
	public void openSelectCounty(final int upid){
		final List<Map<String, Object>> countyData = district.getListData(upid);
		// Once a county is chosen, the three ids go to the page's districtSelected function as
		// quoted strings, in province, city, county order.
		DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Map<String, Object> item = countyData.get(which);
				county_id = item.get("id").toString();
				web.post(new Runnable() {
					@Override
					public void run() {
						web.loadUrl(String.format("javascript:districtSelected('%s', '%s', '%s')",province_id,city_id,county_id));
					}
				});
				
			}
		};

		district.alert(countyData, onOk).show();
	}
	
	/**
	 * Pause and resume are reported to StatService in step with the activity lifecycle.
	 */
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
}
