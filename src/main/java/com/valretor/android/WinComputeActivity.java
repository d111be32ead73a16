/*
 * Shows, step by step, how a period's winning number is derived from a reference number, a
 * reference date and the count sold. onCreate reads "period_id", binds the text views with
 * initViewId, and fetches "win-show/<period_id>" on a background thread into jsonData. It then
 * posts DATE_LOAD_FINSH, and the handler calls initView on the main thread to parse jsonData and
 * fill five styled text lines. StatService is notified in onPause and onResume.
 */
package com.valretor.android;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WinComputeActivity extends ActionBarActivity {

	/**
	 * The only message code mHandler handles: the fetch is done and jsonData is ready.
	 */
	private static final int DATE_LOAD_FINSH = 16;
	private Toast toast;
	private Common common;
	/**
	 * Raw response written by the worker thread in buildAppData and read by initView after the
	 * handler message.
	 */
	private String jsonData;
	private TextView number1_two_textView;
	private TextView number2_two_textView;
	private TextView win_compute_number1_three_textView;
	private TextView win_compute_sum_textView;
	private TextView win_compute_over_textView;
	private TextView win_compute_result_textView;
	private TextView reference_data_textView;
	private View progressView;
	private View rootView;
	private String period_id = "";
	private Handler mHandler = new Handler() {

		// Hides the progress view and shows the content before building the text from jsonData.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {

			case DATE_LOAD_FINSH:
				progressView.setVisibility(View.GONE);
				rootView.setVisibility(View.VISIBLE);
				initView();
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
		common = (Common) getApplication();
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		// The data layout and its views exist only on the network branch. Without a network, no
		// thread starts and the handler never runs initView.
		if (common.isNetworkAvailable()) {
			setContentView(R.layout.activity_win_compute);
			period_id = getIntent().getStringExtra("period_id");
			initViewId();
			new Thread(new Runnable() {

				@Override
				public void run() {
					// Must finish before the message is sent, because initView parses jsonData.
					buildAppData(period_id);
					mHandler.sendEmptyMessage(DATE_LOAD_FINSH);
				}
			}).start();
		} else {
			setContentView(R.layout.activity_no_network);
			toast.setText("网络连接失败,请检查一下网络");
			toast.show();
		}

	}

	/**
	 * Must run after setContentView(R.layout.activity_win_compute), since each lookup needs that
	 * layout. Tapping the third-number view opens WinShowChongqingWebActivity.
	 */
	private void initViewId() {
		progressView = findViewById(R.id.activity_win_compute_progress);
		rootView = findViewById(R.id.activity_win_compute_view);
		toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
		common = (Common) getApplication();
		number1_two_textView = (TextView) findViewById(R.id.win_compute_number1_two_textView);
		number2_two_textView = (TextView) findViewById(R.id.win_compute_number2_two_textView);
		win_compute_number1_three_textView = (TextView) findViewById(R.id.win_compute_number1_three_textView);
		win_compute_sum_textView = (TextView) findViewById(R.id.win_compute_sum_textView);
		win_compute_over_textView = (TextView) findViewById(R.id.win_compute_over_textView);
		win_compute_result_textView = (TextView) findViewById(R.id.win_compute_result_textView);
		win_compute_number1_three_textView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(WinComputeActivity.this, WinShowChongqingWebActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * Only stores the response in jsonData; parsing is left to initView on the main thread.
	 */
	private void buildAppData(String period_id) {
		// 下载具体商品的服务器请求地址
		List<HashMap<String, Object>> tempList = new ArrayList<HashMap<String, Object>>();
		String actionStr = "win-show" + "/" + period_id;
		jsonData = Common.getStringHttpByAction(actionStr);

	}

	/**
	 * 根据获取的 data数据刷新界面
	 */
	private void initView() {

		try {
			// push 转换成JSONObject对象
			JSONObject jsonObject = new JSONObject(jsonData);
			// Expects "code" 0 and a "result" string holding JSON with an optional "win" object.
			// When "win" is null or missing, nothing is filled in.
			if (jsonObject.getInt("code") == 0) {
				String strResult = jsonObject.getString("result");
				JSONObject resultJsonObject = new JSONObject(strResult);
				if (!resultJsonObject.isNull("win")) {
					String strPeriod = resultJsonObject.getString("win");
					JSONObject periodJsonObject = new JSONObject(strPeriod);
					String reference_date = periodJsonObject.getString("period_reference_date").toString();
					// Drops the characters at indices 4 and 7, so a yyyy-mm-dd value becomes
					// yyyymmdd. It needs at least ten characters.
					String str_reference_data = reference_date.substring(0, 4) + reference_date.substring(5, 7) + reference_date.substring(8, 10);

					// Builds "≡<number>（<date>第<which>期）". The spans below colour the number
					// (index 1 up to "（") and the value between "第" and "期".
					String str_long_reference_data_number = "≡" + periodJsonObject.getString("period_reference_number") + "（" + str_reference_data + "第"
							+ periodJsonObject.getString("period_reference_which") + "期）";

					SpannableStringBuilder builder_number = new SpannableStringBuilder(str_long_reference_data_number);
					ForegroundColorSpan redSpan_number = new ForegroundColorSpan(Color.RED);
					ForegroundColorSpan redSpan_number_two = new ForegroundColorSpan(Color.RED);
					int f_start_number = 1;
					int f_end_number = str_long_reference_data_number.indexOf("（");
					int f_start_number_two = str_long_reference_data_number.indexOf("第") + 1;
					int f_end_number_two = str_long_reference_data_number.indexOf("期");
					builder_number.setSpan(redSpan_number, f_start_number, f_end_number, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					builder_number.setSpan(redSpan_number_two, f_start_number_two, f_end_number_two, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					number1_two_textView.setText(builder_number);

					// Writes the reference number twice in a row: "12345" becomes 1234512345. This
					// only fits a long while the number has at most nine digits.
					long two_sum_long_reference_data = Long.parseLong(periodJsonObject.getString("period_reference_number")+"" + periodJsonObject.getString("period_reference_number")+"");
					String str_long_reference_data_number2_two = "≡" + two_sum_long_reference_data;
					SpannableStringBuilder builder_number2_two = new SpannableStringBuilder(str_long_reference_data_number2_two);
					ForegroundColorSpan redSpan_number2_two = new ForegroundColorSpan(Color.RED);
					int f_start_number2_two = 1;
					int f_end_start_number2_two = str_long_reference_data_number2_two.length();
					builder_number2_two.setSpan(redSpan_number2_two, f_start_number2_two, f_end_start_number2_two, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					number2_two_textView.setText(builder_number2_two);

					// The displayed sum is "≡8" followed by the doubled number, e.g.
					// "≡81234512345". The red span starts at 1, after "≡".
					String str_long_reference_data_sum = "≡8" + two_sum_long_reference_data;
					SpannableStringBuilder builder_sum = new SpannableStringBuilder(str_long_reference_data_sum);
					ForegroundColorSpan redSpan_sum = new ForegroundColorSpan(Color.RED);
					int f_start_sum = 1;
					int f_end_start_sum = str_long_reference_data_sum.length();
					builder_sum.setSpan(redSpan_sum, f_start_sum, f_end_start_sum, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					win_compute_sum_textView.setText(builder_sum);

					// Same "8"-prefixed digits as a long, e.g. 81234512345. With 100 sold, the
					// remainder shown below is 45.
					long sum_long_reference_data = Long.parseLong("8"+two_sum_long_reference_data);
					int period_selled = Integer.parseInt(periodJsonObject.getString("period_selled"));
					String str_long_reference_data_over = "≡" + sum_long_reference_data + "%" + period_selled + "（所需人次）=" + (sum_long_reference_data % period_selled)
							+ "（余数）";
					SpannableStringBuilder builder_over = new SpannableStringBuilder(str_long_reference_data_over);
					ForegroundColorSpan redSpan_over = new ForegroundColorSpan(Color.RED);
					ForegroundColorSpan redSpan_over_two = new ForegroundColorSpan(Color.RED);
					ForegroundColorSpan redSpan_over_three = new ForegroundColorSpan(Color.RED);
					// Three red spans: the dividend from 1 up to "%", the sold count from after
					// "%" up to "（", and the remainder from after "=" up to the "（" just before
					// "余".
					int f_start_over = 1;
					int f_end_over = str_long_reference_data_over.indexOf("%");
					int f_start_over_two = str_long_reference_data_over.indexOf("%") + 1;
					int f_end_over_two = str_long_reference_data_over.indexOf("（");
					int f_star_over_three = str_long_reference_data_over.indexOf("=") + 1;
					int f_end_over_three = str_long_reference_data_over.indexOf("余") - 1;
					builder_over.setSpan(redSpan_over, f_start_over, f_end_over, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					builder_over.setSpan(redSpan_over_two, f_start_over_two, f_end_over_two, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					builder_over.setSpan(redSpan_over_three, f_star_over_three, f_end_over_three, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					win_compute_over_textView.setText(builder_over);

					// The remainder plus one goes through common.formatNumber; with remainder 45
					// it formats "46". The spans colour the leading constant, the remainder after
					// "+", and everything after "=".
					String str_long_reference_data_result = "≡80000001（原始数）+" + (sum_long_reference_data % period_selled) + "（余数）="
							+ common.formatNumber(String.valueOf((sum_long_reference_data % period_selled) + 1));
					SpannableStringBuilder builder_result = new SpannableStringBuilder(str_long_reference_data_result);
					ForegroundColorSpan redSpan_result = new ForegroundColorSpan(Color.RED);
					ForegroundColorSpan redSpan_result_two = new ForegroundColorSpan(Color.RED);
					ForegroundColorSpan redSpan_result_three = new ForegroundColorSpan(Color.RED);
					int f_start_result = 1;
					int f_end_result = str_long_reference_data_result.indexOf("（");
					int f_start_result_two = str_long_reference_data_result.indexOf("+") + 1;
					int f_end_result_two = str_long_reference_data_result.indexOf("余") - 1;
					int f_star_result_three = str_long_reference_data_result.indexOf("=") + 1;
					int f_end_result_three = str_long_reference_data_result.length();
					builder_result.setSpan(redSpan_result, f_start_result, f_end_result, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					builder_result.setSpan(redSpan_result_two, f_start_result_two, f_end_result_two, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					builder_result.setSpan(redSpan_result_three, f_star_result_three, f_end_result_three, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					win_compute_result_textView.setText(builder_result);

				}

			} else {
				// A non-zero code shows the server's "result" message instead of the computation.
				toast.setText(jsonObject.getString("result"));
				toast.show();
			}
		} catch (JSONException e) {
			// Any missing key or malformed JSON ends here, so only the views filled before the
			// failure keep their text.
			e.printStackTrace();
			toast.setText("获取失败，请检查网络设置");
			toast.show();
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

	/**
	 * Together with onResume, this brackets the visible period for StatService.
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
