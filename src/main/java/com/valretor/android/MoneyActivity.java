/*
 * Lets the user enter a top-up amount and pay it through Alipay or WeChat Pay helper classes. The
 * amount comes from the launching intent's money extra (default 1); preset buttons copy their view
 * tag into the field, and each pay button parses the field when clicked. The WeChat path shows a
 * spinner dialog, which the payment callbacks, onStop and onDestroy dismiss. If there is no
 * network at creation, a no-network layout is shown and the input field is never set up.
 */
package com.valretor.android;

import alipay.sdk.pay.Alipay;
import alipay.sdk.pay.WeiXinPay;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.stat.StatService;

public class MoneyActivity extends ActionBarActivity {

	private EditText input_money;
	/**
	 * Starts at 1 and then holds the last amount parsed for Alipay.
	 */
	private int money = 1;
	private Toast toast;
	private Common common;
	private IWXAPI api;
	/**
	 * Both flags are set once in onCreate; WeChat pay goes ahead if either is true.
	 */
	boolean isInstall;
	boolean supportAPI;
	private ProgressDialog dialog;
	private TextWatcher textChangeListener = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			if (s.equals("0")) {
				input_money.setText("1");
				Toast.makeText(MoneyActivity.this, "充值金额不能为0", Toast.LENGTH_LONG)
						.show();
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	/**
	 * Passed to WeiXinPay; both callbacks close the progress dialog, and payEorr also shows an
	 * order-failure message.
	 */
	private PayFinishInterface mPayFinishInterface = new PayFinishInterface() {

		@Override
		public void payFinish() {
			if (dialog != null) {
				dialog.dismiss();
			}
		}

		@Override
		public void payEorr() {
			Toast.makeText(MoneyActivity.this, "生成订单失败！", Toast.LENGTH_LONG)
					.show();
			if (dialog != null) {
				dialog.dismiss();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
		common = (Common)getApplication();
		api = WXAPIFactory.createWXAPI(this, null);
		// 判断是否安装的方法
		isInstall = api.isWXAppInstalled();
		supportAPI = api.isWXAppSupportAPI();
		ActionBar actionbar = getSupportActionBar();
		actionbar.setDisplayHomeAsUpEnabled(true);
		if (common.isNetworkAvailable() == true) {
			setContentView(R.layout.activity_money);
			money = this.getIntent().getIntExtra("money", 1);
			input_money = (EditText) findViewById(R.id.input_money);
			input_money.setText(String.valueOf(money));
			// 光标移动到末尾
			input_money.setSelection(input_money.length());
			// 设置金额改变监听事件
			input_money.addTextChangedListener(textChangeListener);

		} else {
			setContentView(R.layout.activity_no_network);
			toast.setText("网络连接失败,请检查一下网络");
			toast.show();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;

		}

		return super.onOptionsItemSelected(item);
	}

	// 设置按钮
	public void setMoney(View view) {
		input_money.setText(String.valueOf(view.getTag()));// 设置输入框的值
		// 光标移动到末尾
		input_money.setSelection(input_money.length());

	}

	/**
	 * Integer.parseInt throws NumberFormatException on empty or non-numeric text, for example
	 * after the field has been cleared.
	 */
	public void submit_pay(View v) {// 点击支付按钮
		// 获取填写的金额
		money = Integer.parseInt(input_money.getText().toString());
		// 调用Alipay的支付方法
		Alipay mAlipay = new Alipay(this, // this是上下文对象（Activity、Service或Context）
				common.getAppToken(),// 标识用户登陆的token
				money);
		mAlipay.pay();
	}

	public interface PayFinishInterface {
		// 支付完成后回调该方法
		public void payFinish();

		public void payEorr();

	}

	public void weixin_pay(View v) {
		if (isInstall == true || supportAPI == true) {
			if (dialog == null) {
				dialog = new ProgressDialog(this);
				dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				dialog.setMessage("正在加载....");
				dialog.setCanceledOnTouchOutside(false);
			}
			dialog.show();
			// The amount is stored in common before startPay; Integer.valueOf throws on empty
			// text, as parseInt does.
			WeiXinPay mWeiXinPay = new WeiXinPay(this,
					input_money.getText().toString(), mPayFinishInterface, common);
			// 存储充值金额
			common.setMoney(Integer.valueOf(input_money.getText().toString()));
			mWeiXinPay.startPay();
		} else {
			Toast.makeText(this, "未安装微信或微信版本过低", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Dismissed here and again in onDestroy, because the dialog outlives a payment screen
		// shown over this one.
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	@Override
	protected void onRestart() {

		super.onRestart();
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
	protected void onDestroy() {
		super.onDestroy();
		if (dialog != null) {
			dialog.dismiss();
		}
	}
}
