/*
 * Shows the courier company and tracking number from the launching intent's express_type and
 * express_number extras, with an up arrow that closes the screen.
 */
package com.valretor.android;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.widget.TextView;

public class ShowExpress extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_show_express);
		((TextView) findViewById(R.id.show_express_type_textView)).setText("快递公司：" + getIntent().getStringExtra("express_type"));
		((TextView) findViewById(R.id.show_express_number_textView)).setText("快递单号：" + getIntent().getStringExtra("express_number"));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's up arrow arrives as android.R.id.home; finishing returns to whichever
		// screen started this one.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
