/*
 * Runs a three-step phone registration inside one screen by switching which of three panels is
 * visible. Step one sends the phone number and nickname, and step two sends the saved phone number
 * with a verification code. Step three sends both again with the password pair and nickname, then
 * closes the screen on success. Each step's success handler saves the values the next step needs
 * into fields, so the submit methods work only in that order. Text watchers enable each step's
 * button only while the input length fits that step's rule.
 */
package com.valretor.android;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.tencent.stat.StatService;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class RegActivity extends ActionBarActivity {

	private EditText phone;//手机号
	private EditText nickname;//昵称
	private TextView reg_agreement;//注册协议
	private EditText reg_two_code;//验证码
	private EditText reg_three_password;//密码
	private EditText reg_three_repeat_password;//再次密码
	private RelativeLayout reg_relativeLayout1,reg_relativeLayout3,reg_relativeLayout5;
	private Button button_reg1,button_reg2,button_reg3;
	/**
	 * Created once in onCreate and reused: every message calls setText and show on this same
	 * instance.
	 */
	private Toast toast;
	private Common common;//全局变量
	
	/**
	 * Set only by the success handlers of steps one and two, and read by the later steps; they
	 * stay null until those requests succeed.
	 */
	private String str_phone,str_nickname,str_code;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		toast = Toast.makeText(RegActivity.this, "", Toast.LENGTH_LONG);
		common=(Common)getApplication(); //获取全局对象
		ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
		// With no network the fallback layout is shown and initView is skipped, so the form views
		// and their listeners are never set up.
		if (common.isNetworkAvailable()) {
			setContentView(R.layout.activity_reg);
			initView();
		}else{
			setContentView(R.layout.activity_no_network); // 缺省页面，数据获取失败、没有数据内容
			toast.setText("网络连接失败,请检查一下网络");
			toast.show();
		}
	}

	private void initView(){
		//初始化UI
		reg_relativeLayout1 = (RelativeLayout) findViewById(R.id.reg_relativeLayout1);
		reg_relativeLayout3 = (RelativeLayout) findViewById(R.id.reg_relativeLayout3);
		reg_relativeLayout5 = (RelativeLayout) findViewById(R.id.reg_relativeLayout5);
		// Only the first panel starts visible; each submit method's success handler moves the user
		// forward by swapping which panel is shown.
		reg_relativeLayout1.setVisibility(View.VISIBLE);//显示第一部分手机号和昵称这个表单
		reg_relativeLayout3.setVisibility(View.GONE);//隐藏第二部分验证码
		reg_relativeLayout5.setVisibility(View.GONE);//隐藏第三部分注册密码
		phone = (EditText) findViewById(R.id.reg_phone_textView);
		nickname = (EditText) findViewById(R.id.reg_nickname_textView);
		reg_agreement = (TextView) findViewById(R.id.reg_agreement_textView);
		button_reg1 = (Button) findViewById(R.id.button_reg1);//第一个提交按钮
		reg_two_code = (EditText) findViewById(R.id.reg_two_code_textView);
		button_reg2 = (Button) findViewById(R.id.button_reg2);
		reg_three_password = (EditText) findViewById(R.id.reg_three_password_textView);//初次输入
		reg_three_repeat_password = (EditText) findViewById(R.id.reg_three_repeat_password_textView);//再次输入
		button_reg3 = (Button) findViewById(R.id.button_reg3);
		//点击查看注册协议
		reg_agreement
			.setOnClickListener(new View.OnClickListener() {
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			@Override
			public void onClick(View v) {
				RequestParams rParams = new RequestParams();
				AsyncHttpClient httpClient = new AsyncHttpClient();
				// Fetches the agreement on every tap. The response's result field is itself a JSON
				// string, so it is parsed a second time to read content, which is rendered as HTML
				// in a dialog.
				httpClient.get(Common.getApiUrl()+"article/1",new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							int ret_code = response.getInt("code");
							// Any other code puts the result field's text into the toast instead
							// of opening the dialog.
							if (ret_code == 0) {// 请求成功
								String str_result = response
										.getString("result");
								JSONObject resultObj = new JSONObject(str_result);
								String content = resultObj.getString("content");
								AlertDialog.Builder builder = new AlertDialog.Builder(RegActivity.this);
								builder.setMessage(Html.fromHtml(content))
										.setPositiveButton("我已阅读并同意",
												new DialogInterface.OnClickListener() {
													// Empty on purpose: the positive button only
													// dismisses the dialog.
													public void onClick(DialogInterface dialog,int id) {
													}
												});
								builder.show();
							} else {
								// 请求失败
								toast.setText(response.getString("result"));
								toast.show();
							}
						} catch (JSONException e) {
							// A malformed response is only printed to the log, so no dialog or
							// toast appears.
							e.printStackTrace();
						}
					}
				});
			}
		});
			
		//第一步的按钮是否可点
		button_reg1.setEnabled(false );//设置不可用
		phone.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				
			}
			@Override
			public void afterTextChanged(Editable s) {
				int length = s.length();
				// A phone length of 6 or more enables the step-one button, with no upper limit: 5
				// characters keep it disabled, while 6 or 11 enable it. The background drawable is
				// switched along with the enabled state so the look matches it.
				if( length>=6 ){
					button_reg1.setEnabled( true );
					button_reg1.setBackgroundResource(R.drawable.btn_login_click_bg);
				}else{
					button_reg1.setEnabled( false );
					button_reg1.setBackgroundResource(R.drawable.btn_login_not_click_bg);
				}
			}
		});
		
		
		//第二步的按钮是否可点
		button_reg2.setEnabled(false );//设置不可用
		reg_two_code.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				
			}
			@Override
			public void afterTextChanged(Editable s) {
				
			int length = s.length();
			// The code must be exactly 6 characters: 5 or 7 both leave the step-two button
			// disabled.
			if( length==6 ){
				button_reg2.setEnabled( true );
				button_reg2.setBackgroundResource(R.drawable.btn_login_click_bg);
			}else{
				button_reg2.setEnabled(false);
				button_reg2.setBackgroundResource(R.drawable.btn_login_not_click_bg);
			}
			}
		});
		
		
		//第三步的按钮是否可点
		button_reg3.setEnabled(false );//设置不可用
		// Only the repeat-password field is watched, so the step-three button follows its length
		// alone: 6 through 18 characters enable it, while 5 or 19 disable it.
		reg_three_repeat_password.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				
			}
			@Override
			public void afterTextChanged(Editable s) {
				
			int length = s.length();
			if( length>=6&&length<=18 ){
				button_reg3.setEnabled( true );
				button_reg3.setBackgroundResource(R.drawable.btn_login_click_bg);
			}else{//密码的长度是否小于6位数或者大于18位数
				button_reg3.setEnabled( false );
				button_reg3.setBackgroundResource(R.drawable.btn_login_not_click_bg);
			}
			}
		});
		
	}
	
	//第一个提交按钮所需要执行的事件
	public void submit_reg1(View view){
		// 调用API注册第一步
		RequestParams rParams = new RequestParams();
		// Posts the raw field contents. The copies kept for later steps are taken only in
		// onSuccess, from the fields as they read when the response arrives.
		rParams.put("phone", phone.getText());
		rParams.put("nickname",nickname.getText());
		AsyncHttpClient httpClient = new AsyncHttpClient();
		httpClient.post(Common.getApiUrl()+"user-reg/1", rParams,
				new TextHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
						// Any successful HTTP response counts as passing step one; the body text
						// is shown as it is, without parsing.
						toast.setText( responseString );
						toast.show();

						str_phone = phone.getText().toString();
						str_nickname = nickname.getText().toString();//得到第一步填写的手机号和昵称
						// Switches to the code panel and hides the phone and nickname panel, so
						// step one can't be clicked again from it.
						reg_relativeLayout1.setVisibility(View.GONE);
						reg_relativeLayout3.setVisibility(View.VISIBLE);
						reg_relativeLayout5.setVisibility(View.GONE);
					}
					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						toast.setText(responseString);
						toast.show();
					}
				});
	}
	//第二个提交按钮所需要执行的事件
		public void submit_reg2(View view){
			RequestParams rParams = new RequestParams();
			// Relies on str_phone saved by step one's success handler; if that step never
			// succeeded, this value is null.
			rParams.put("phone",str_phone);
			rParams.put("code",reg_two_code.getText());
			AsyncHttpClient httpClient = new AsyncHttpClient();
			httpClient.post(Common.getApiUrl()+"user-reg/2",rParams,
					new TextHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								String responseString) {
							toast.setText( responseString );
							toast.show();
							//确认验证码成功后执行步骤
							str_code = reg_two_code.getText().toString();
							reg_relativeLayout1.setVisibility(View.GONE);
							reg_relativeLayout3.setVisibility(View.GONE);
							reg_relativeLayout5.setVisibility(View.VISIBLE);
						}
						@Override
						public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
							toast.setText( responseString );
							toast.show();
						}
					});
		}
		//第三个（设置注册密码提交）
		public void submit_reg3(View view){
			RequestParams rParams = new RequestParams();
			// Sends every value saved in the earlier steps, plus both password fields exactly as
			// typed; the two passwords are not compared here.
			rParams.put("phone",str_phone);
			rParams.put("code",str_code);
			rParams.put("password",reg_three_password.getText());
			rParams.put("repeat_password",reg_three_repeat_password.getText());//重复密码
			rParams.put("nickname",str_nickname);
			
			AsyncHttpClient httpClient = new AsyncHttpClient();
			httpClient.post(Common.getApiUrl()+"user-reg/3",rParams,
					new TextHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								String responseString) {
							toast.setText( responseString );
							toast.show();
							// finish runs right after the panel change, so the toast is the only
							// place the result shows.
							reg_relativeLayout1.setVisibility(View.GONE);
							reg_relativeLayout3.setVisibility(View.GONE);
							reg_relativeLayout5.setVisibility(View.VISIBLE);
							finish();
						}
						@Override
						public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
							toast.setText( responseString );
							toast.show();
						}
					});
		}
		
	
	//返回到上一页
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // The up arrow enabled in onCreate arrives as android.R.id.home and closes this screen;
	    // other items go to the default handling.
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	//用来处理WebView中的JS调用常规提示
	@JavascriptInterface  
    public void alert(final String msg) {  
        // Uses the shared toast, so text from a script caller replaces the toast's current text.
        toast.setText(msg);  
        toast.show();
    }
	
	//用来处理WebView中的JS调用关闭页面
	@JavascriptInterface  
    public void close() {  
        finish();
    }
	//用来处理WebView中的JS调用显示用户协议
	@JavascriptInterface  
    public void showAgreement(final String content) {  
		// Builds the same dialog as the agreement link, but from content passed in by the caller
		// rather than fetched from the server.
		AlertDialog.Builder builder = new AlertDialog.Builder(RegActivity.this);
		builder.setMessage(Html.fromHtml(content))
				.setPositiveButton("我已阅读并同意",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
							}
						});
		builder.show();
    }
	
	@Override
	protected void onPause() {
		super.onPause();
		// Reports the pause to the statistics service, paired with the call in onResume.
		StatService.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}
}
