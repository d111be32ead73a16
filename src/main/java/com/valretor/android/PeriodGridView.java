package com.valretor.android;

import android.content.Context;
import android.util.AttributeSet;

/** The seasons grid: OrderNumbersActivity's MyGridView with the scrollbar off, at its full height. */
public class PeriodGridView extends OrderNumbersActivity.MyGridView {

	public PeriodGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHaveScrollbar(false);
	}
}
