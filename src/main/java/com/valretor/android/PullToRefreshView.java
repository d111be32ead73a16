/*
 * A bare View subclass that only passes the context to View.
 */
package com.valretor.android;

import android.content.Context;
import android.view.View;

public class PullToRefreshView extends View {

	public PullToRefreshView(Context context) {
		super(context);
	}
}
