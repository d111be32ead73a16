/*
 * Lets the user turn account credit into coins at 100 credits per coin. onCreate shows the
 * exchange layout only when the network is up. initView then shows the balance from the shared
 * user JSON held by Common and adds a watcher that previews each exchange as the number is typed.
 * submit_credit sends the amount with the app token as an HTTP PUT. On a zero result code it
 * updates the cached money and credit, then re-sets the field so the preview is recomputed from
 * the new balance.
 */
package com.valretor.android;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.ta.utdid2.android.utils.StringUtils;
import com.tencent.stat.StatService;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class CreditExchangeActivity extends ActionBarActivity {
	private Toast toast;
	private Common common;
	private TextView credit_exchange_item_text1,credit_exchange_item_text2,credit_exchange_item_text5,credit_exchange_item_text6,exchange_textView_show;
	private EditText credit_exchange_two_EditText;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
        common = (Common) this.getApplication();
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
    	// Without a network the exchange layout is never inflated, so initView is skipped and the
    	// view fields stay null.
    	if (common.isNetworkAvailable()) {
	        setContentView(R.layout.activity_credit_exchange);
	        initView();
    	}
    	else {
    		setContentView(R.layout.activity_no_network);
    		toast.setText("网络连接失败,请检查一下网络");
    		toast.show();
    	}
	}
	private void initView(){
		exchange_textView_show=(TextView)findViewById(R.id.credit_exchange_textView_show);
		credit_exchange_two_EditText=(EditText)findViewById(R.id.credit_exchange_two_EditText);
		credit_exchange_item_text1=(TextView)findViewById(R.id.credit_exchange_item_text1);
		credit_exchange_item_text2=(TextView)findViewById(R.id.credit_exchange_item_text2);
		credit_exchange_item_text5=(TextView)findViewById(R.id.credit_exchange_item_text5);
		credit_exchange_item_text6=(TextView)findViewById(R.id.credit_exchange_item_text6);
		// A missing or non-numeric "credit" key only logs the exception and leaves the balance
		// line as the layout set it.
		try{
			String credit = String.valueOf(common.getUserData().getLong("credit"));
			exchange_textView_show.setText("您可用积分(个):"+credit);
		}catch(JSONException e){
			e.printStackTrace();
		}
		// Recomputes the preview on every edit, reading the balance from Common each time so it
		// follows the updates made in submit_credit.
		credit_exchange_two_EditText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				String str_credit=credit_exchange_two_EditText.getText().toString();
				// Empty input blanks all four preview fields.
				if (StringUtils.isEmpty(str_credit)) {
					credit_exchange_item_text1.setText("");
					credit_exchange_item_text2.setText("");
					credit_exchange_item_text5.setText("");
					credit_exchange_item_text6.setText("");
		        }else{
				try {
					JSONObject userData = common.getUserData();
					long total_credit = userData.getLong("credit");//用户总积分
					long inp_credit=Long.parseLong(str_credit);//用户要兑换的金额
					// Integer division by 100, so a balance of 1050 credits allows at most 10
					// coins.
					long sum_lfp = total_credit / 100;//用户最多能兑换的老虎币
					long sum_credit = Long.parseLong(str_credit) * 100;//用户兑换时要注销的积分
					long over_credit = total_credit - sum_credit;//兑换后剩余积分
					long over_lfp = sum_lfp - Long.parseLong(s.toString());//剩余老虎币
					// Example with a balance of 1050: input 11 needs 1100 credits, so the field is
					// cleared, which fires this watcher again with empty text and blanks the
					// preview. Input 3 costs 300 and shows +3 coins, -300 credits, money plus 3,
					// and 750 credits left.
					if (sum_credit > total_credit) {
						credit_exchange_two_EditText.setText("");
		            } else {
		            	credit_exchange_item_text1.setText("+"+inp_credit+"个老虎币");
		            	credit_exchange_item_text2.setText("-"+sum_credit+"积分");
		            	credit_exchange_item_text5.setText(String.valueOf(userData.getLong("money") + inp_credit));
		            	credit_exchange_item_text6.setText(over_credit+"");
		            }
				}catch (JSONException e) {
					e.printStackTrace();			
				}
		     }
		  }
		  public void beforeTextChanged(CharSequence s,int start, int count,int after) {
		  }
		  public void afterTextChanged(Editable s) {
		  }
	   });
	}
	/**
	 * Called from the layout with the clicked view; sends the typed number of coins, not credits,
	 * as "number".
	 */
	public void submit_credit(View v){
		//获得文本框中积分能兑换的钱
		final String input_credit=credit_exchange_two_EditText.getText().toString();
		//获得文本框中积分能兑换的钱
		final String fin_input_credit=credit_exchange_two_EditText.getText().toString();
		// Only an empty field is stopped here, because the watcher has already cleared any amount
		// above the balance.
		if (input_credit.equals("")) {
			toast.setText("请输入老虎币");
			toast.show();
        }else{
			RequestParams params = new RequestParams();
			params.put("app_token", common.getAppToken());
			params.put("number", input_credit);
			AsyncHttpClient client = new AsyncHttpClient();
			client.put(Common.getApiUrl() + "credit-exchange", params, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
					try {
						// Code 0 means success; any other code shows the server's "result" text.
						if (response.getInt("code") == 0) {
							toast.setText("兑换成功");
							toast.show();
							// Reuses the remaining credit the preview already computed instead of
							// asking the server.
							exchange_textView_show.setText("您可用积分(个):"+credit_exchange_item_text6.getText().toString());
							
							//刷新用户数据
							JSONObject userData = common.getUserData();
							// Applies the preview's rule to the cached user JSON: money grows by
							// the coins and credit shrinks by 100 per coin. The values are stored
							// as strings, and getLong still parses them on the next read.
							userData.put("money", String.valueOf(userData.getLong("money")+Long.parseLong(fin_input_credit)));
							userData.put("credit", String.valueOf(userData.getLong("credit") - Long.parseLong(fin_input_credit) * 100));
							// Fires the watcher again, so the preview counts from the new balance.
							credit_exchange_two_EditText.setText(credit_exchange_two_EditText.getText().toString());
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
	}
	/**
	 * Reports pause and resume to the StatService analytics library, paired with onResume below.
	 */
	protected void onPause() {
	    super.onPause();
	    StatService.onPause(this);
	}

protected void onResume() {
	    super.onResume();
	    StatService.onResume(this);
	}
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's up arrow, enabled in onCreate, closes the screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
