/*
 * Turns a ScrollView's scroll changes into top and bottom notifications for one listener.
 * onScrollChanged reports after every scroll movement. dispatchTouchEvent records where each press
 * starts, so that on release it can detect an upward drag that moved nothing. The listener may be
 * null, in which case nothing is reported.
 */
package com.valretor.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class BottomScrollView extends ScrollView {

	private OnScrollToBottomListener onScrollToBottom;
	/**
	 * Y of the last ACTION_DOWN, compared on ACTION_UP to decide whether the finger moved up.
	 */
	private float mDownY;
	/**
	 * Scroll offset at the last ACTION_DOWN; an unchanged offset on release means the drag
	 * scrolled nothing.
	 */
	private int mDownScrollY;

	public BottomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (onScrollToBottom != null && getChildCount() > 0) {
			// The first flag is whether the offset is 0. The second is whether the visible bottom
			// reaches the child's height: a child of 2000, a view of 800 and t=1200 give 2000 >=
			// 2000, so true.
			onScrollToBottom.onScrollBottomListener(t == 0, t + getHeight() >= getChildAt(0).getMeasuredHeight());
		}
	}

	/** A drag up that scrolls nothing at the end (or in content shorter than the view) reports the bottom too. */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownY = ev.getY();
			mDownScrollY = getScrollY();
		} else if (ev.getAction() == MotionEvent.ACTION_UP && onScrollToBottom != null && ev.getY() < mDownY
				&& getScrollY() == mDownScrollY && !canScrollVertically(1)) {
			onScrollToBottom.onScrollBottomListener(getScrollY() == 0, true);
		}
		return super.dispatchTouchEvent(ev);
	}

	public void setOnScrollToBottomLintener(OnScrollToBottomListener listener) {
		onScrollToBottom = listener;
	}

	public interface OnScrollToBottomListener {
		/**
		 * The first argument receives the at-top flag and the second the at-bottom flag.
		 */
		void onScrollBottomListener(boolean istBottom, boolean isdBottom);
	}
}
