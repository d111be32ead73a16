/*
 * Checks MyView as Robolectric builds it on the application context: the test reaches into its
 * first two children to see where setData puts the text and the picture, then feeds a press and a
 * release and watches the fingerprint child and the click listener.
 */
package com.valretor.android.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.valretor.android.R;

/** The tile control: its bean's text with the picture above or to the left, and the fingerprint while pressed. */
@RunWith(RobolectricTestRunner.class)
public class MyViewTest {

	@Test
	public void dataPlacesThePictureAndAPressShowsTheFingerprintThenClicks() {
		MyView view = new MyView(RuntimeEnvironment.getApplication());
		// The casts depend on child order: index 0 must be the TextView and index 1 the
		// fingerprint view.
		TextView text = (TextView) view.getChildAt(0);
		View fingerprint = view.getChildAt(1);

		view.setData(new ItemBean("充值", R.drawable.ic_action_call, 1));
		assertEquals("充值", text.getText().toString());
		// getCompoundDrawables gives left, top, right, bottom, so a last argument of 1 must put
		// the picture on top and leave the left empty.
		assertNotNull(text.getCompoundDrawables()[1]);
		assertNull(text.getCompoundDrawables()[0]);
		view.setData(new ItemBean("记录", R.drawable.ic_action_call, 0));
		assertEquals("记录", text.getText().toString());
		// With 0 the picture must move to the left and the top slot must be cleared.
		assertNotNull(text.getCompoundDrawables()[0]);
		assertNull(text.getCompoundDrawables()[1]);

		List<View> clicked = new ArrayList<>();
		view.setOnViewClickListener(clicked::add);
		// Both events share down time t and the point (5, 5), so the up at t + 100 is a release
		// inside the view.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertEquals(View.VISIBLE, fingerprint.getVisibility());
		// Pressing alone must not click.
		assertEquals(Arrays.asList(), clicked);
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 5, 5, 0));
		assertEquals(View.GONE, fingerprint.getVisibility());
		assertEquals(Arrays.asList(view), clicked);
	}
}
