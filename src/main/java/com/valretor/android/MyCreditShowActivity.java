/*
 * Shows a single credit record whose id arrives as the "credit_id" extra. When the network is up,
 * onCreate sets the layout, initView looks up the four text views, and only then does buildAppData
 * fetch "credit-show/<id>" through Common.getStringHttpByAction and fill them. The calls must come
 * in that order because buildAppData writes into the fields initView sets. The amount is colored
 * the same way as in the list: red when the change type is "-", blue otherwise.
 */
package com.valretor.android;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MyCreditShowActivity extends ActionBarActivity {
	private Toast toast;
	private Common common;
	/**
	 * Replaced in onCreate by the extra set when a list row is tapped.
	 */
	private String credit_id="";
	
	private TextView show_change_count_textView,show_total_textView,show_created_at_textView,show_change_cause_textView;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		toast=Toast.makeText(this,"", Toast.LENGTH_LONG);
		common=(Common) getApplication();
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		// Without a network the no-network layout and a toast are shown, and no request is made.
		if (common.isNetworkAvailable()) {
			setContentView(R.layout.activity_my_credit_show); 
			
			Intent intent = getIntent(); 
	        credit_id = intent.getStringExtra("credit_id");
	        
			initView();
			buildAppData(credit_id);
		}else{
			setContentView(R.layout.activity_no_network);
			toast.setText("网络连接失败,请检查一下网络");
			toast.show();
		}
	}
	
	private void initView(){
		// Sets toast and common again with the same values onCreate gave them.
		toast=Toast.makeText(this,"", Toast.LENGTH_LONG);
		common=(Common) getApplication();
		
		show_change_count_textView=(TextView) findViewById(R.id.my_credit_show_change_count_textView);
		show_total_textView=(TextView) findViewById(R.id.my_credit_show_total_textView);
		show_created_at_textView=(TextView) findViewById(R.id.my_credit_show_created_at_textView);
		show_change_cause_textView=(TextView) findViewById(R.id.my_credit_show_change_cause_textView);
	}
	
	/**
	 * Blocks on the request, then reads the result field as text and parses it again as an object.
	 * On a non-zero code the server's result text is shown. On a JSON error the toast asks the
	 * user to check the network, and the views keep their layout text.
	 */
	private void buildAppData(String credit_id) {
		new ArrayList<HashMap<String, Object>>();
		String actionStr = "credit-show/"+credit_id;
		try {
			String jsonData = Common.getStringHttpByAction(actionStr);
			JSONObject jsonObject = new JSONObject(jsonData);
			int code=jsonObject.getInt("code");
			if(code==0){
				String strResult=jsonObject.getString("result");
				JSONObject resultJsonObject=new JSONObject(strResult);
				
				// Example: change_type "+" and change_count "5" give a blue "+5". A "-" type gives
				// a red string.
				if(resultJsonObject.getString("change_type").toString().equals("-")){
					String str_change_count=resultJsonObject.getString("change_type").toString()+resultJsonObject.getString("change_count").toString();
                	SpannableStringBuilder builder_sum = new SpannableStringBuilder(str_change_count);
            		ForegroundColorSpan redSpan_sum = new ForegroundColorSpan(Color.RED);
            		int f_start_sum = 0;
            		int f_end_start_sum = str_change_count.length();
            		builder_sum.setSpan(redSpan_sum, f_start_sum, f_end_start_sum, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            		show_change_count_textView.setText(builder_sum); 
                }else{
                	String str_change_count=resultJsonObject.getString("change_type").toString()+resultJsonObject.getString("change_count").toString();
                	SpannableStringBuilder builder_sum = new SpannableStringBuilder(str_change_count);
            		ForegroundColorSpan blueSpan_sum = new ForegroundColorSpan(Color.BLUE);
            		int f_start_sum = 0;
            		int f_end_start_sum = str_change_count.length();
            		builder_sum.setSpan(blueSpan_sum, f_start_sum, f_end_start_sum, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            		show_change_count_textView.setText(builder_sum);
                }
				show_total_textView.setText(resultJsonObject.getString("total"));
				show_created_at_textView.setText(resultJsonObject.getString("created_at"));
				show_change_cause_textView.setText(resultJsonObject.getString("change_cause"));
				
			}else{
				toast.setText(jsonObject.getString("result"));
				toast.show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			toast.setText("获取失败，请检查网络设置");
			toast.show();
		}
		
		return;
	}
	
	

	@Override
	protected void onPause() {
		super.onPause();
		// Statistics reporting, paired with onResume like the other screens.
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
        // The up arrow finishes this screen and goes back to the credit list.
        case android.R.id.home:
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
}
