/*
 * A ListView with a pull-down refresh header and a load-more footer, both driven by its own touch
 * and scroll callbacks. The header stays hidden behind a negative top padding. onTouchEvent moves
 * it through PULL_TO_REFRESH and RELEASE_TO_REFRESH, and on release into REFRESHING, where it
 * calls the refresh listener. The footer loads on a click or, with auto-load on, when the last row
 * scrolls into view. Callers end each phase with onRefreshComplete or onLoadMoreComplete; until
 * then touch refresh and further loads are blocked.
 */
package com.valretor.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class SingleLayoutListView extends ListView implements AbsListView.OnScrollListener {

	public static View mEndRootView_public;
	public static ListView instance_public;

	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;

	private LinearLayout mHeadView;
	private ProgressBar mHeadProgress;
	private TextView mHeadText;
	private int mHeadHeight;
	private LinearLayout mEndRootView;
	private LinearLayout mEndContent;
	private ProgressBar mEndProgress;
	private TextView mEndText;

	private OnRefreshListener mRefreshListener;
	private OnLoadMoreListener mLoadMoreListener;
	private boolean mCanRefresh = false;
	private boolean mCanLoadMore = false;
	private boolean mAutoLoadMore = false;
	private boolean mMoveToFirstItemAfterRefresh = false;

	private int mHeadState = DONE;
	private boolean mLoading = false;
	private boolean mLastVisible = false;
	private boolean mRecording = false;
	private float mStartY;

	public SingleLayoutListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHeadProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mHeadText = new TextView(context);
		mHeadView = buildRow(context, mHeadProgress, mHeadText, "下拉刷新");
		// measure(0, 0) passes UNSPECIFIED specs and so gives the row's natural height before
		// layout; a top padding of minus that height pushes the row fully out of view.
		mHeadView.measure(0, 0);
		mHeadHeight = mHeadView.getMeasuredHeight();
		mHeadView.setPadding(0, -mHeadHeight, 0, 0);
		addHeaderView(mHeadView, null, false);

		mEndProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mEndText = new TextView(context);
		mEndContent = buildRow(context, mEndProgress, mEndText, "加载更多");
		// The footer content stays GONE until setCanLoadMore(true); its root remains in the list,
		// so the footer can be shown without being added again.
		mEndContent.setVisibility(View.GONE);
		mEndRootView = new LinearLayout(context);
		mEndRootView.addView(mEndContent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mEndRootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMore();
			}
		});
		addFooterView(mEndRootView, null, false);

		setOnScrollListener(this);
	}

	private static LinearLayout buildRow(Context context, ProgressBar progress, TextView text, String str) {
		// 12dp in pixels, truncated to int; e.g. 24 px at density 2.0.
		int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
		LinearLayout row = new LinearLayout(context);
		row.setGravity(Gravity.CENTER);
		progress.setVisibility(View.GONE);
		text.setText(str);
		text.setPadding(pad, pad, pad, pad);
		row.addView(progress);
		row.addView(text);
		return row;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mRefreshListener = listener;
	}

	public void setOnLoadListener(OnLoadMoreListener listener) {
		mLoadMoreListener = listener;
	}

	public void setCanRefresh(boolean canRefresh) {
		mCanRefresh = canRefresh;
	}

	public void setCanLoadMore(boolean canLoadMore) {
		mCanLoadMore = canLoadMore;
		mEndContent.setVisibility(canLoadMore ? View.VISIBLE : View.GONE);
		if (canLoadMore && getFooterViewsCount() == 0) { // a short page took it out
			mEndRootView.setVisibility(View.VISIBLE);
			addFooterView(mEndRootView, null, false);
		}
		// The footer root and this list are published in static fields, so among several instances
		// the latest call wins.
		mEndRootView_public = mEndRootView;
		instance_public = this;
	}

	public void setAutoLoadMore(boolean autoLoadMore) {
		mAutoLoadMore = autoLoadMore;
	}

	public void setMoveToFirstItemAfterRefresh(boolean moveToFirst) {
		mMoveToFirstItemAfterRefresh = moveToFirst;
	}

	public void onRefreshComplete() {
		mHeadProgress.setVisibility(View.GONE);
		resetHead();
		if (mMoveToFirstItemAfterRefresh) {
			setSelection(0);
		}
	}

	public void onLoadMoreComplete() {
		mLoading = false;
		mEndProgress.setVisibility(View.GONE);
		mEndText.setText("加载更多");
	}

	private void loadMore() {
		// Only one load runs at a time, and never during a refresh; mLoading stays true until
		// onLoadMoreComplete.
		if (mCanLoadMore && mLoadMoreListener != null && !mLoading && mHeadState != REFRESHING) {
			mLoading = true;
			mEndProgress.setVisibility(View.VISIBLE);
			mEndText.setText("正在加载...");
			mLoadMoreListener.onLoadMore();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// More rows than headers plus footers means there is real data. E.g. with 1 header, 1
		// footer and 10 items the total is 12; rows 5 to 11 visible give 5 + 7 = 12, so the last
		// row counts as visible.
		boolean lastVisible = totalItemCount > getHeaderViewsCount() + getFooterViewsCount()
				&& firstVisibleItem + visibleItemCount == totalItemCount;
		// Fires only on the change from not visible to visible, so repeated scroll callbacks at
		// the bottom don't start a second load.
		if (lastVisible && !mLastVisible && mAutoLoadMore && getFooterViewsCount() > 0) {
			loadMore();
		}
		mLastVisible = lastVisible;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mCanRefresh && mHeadState != REFRESHING && !mLoading) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				// Recording starts only while the top row is showing, and mStartY keeps that first
				// touch as the origin.
				if (!mRecording && getFirstVisiblePosition() == 0) {
					mRecording = true;
					mStartY = ev.getY();
				}
				// The header moves by half the finger travel. E.g. with a 60 px header, a 150 px
				// drag gives dy 75 ≥ 60: RELEASE_TO_REFRESH, top padding 15. An 80 px drag gives
				// dy 40: PULL_TO_REFRESH, padding -20.
				int dy = (int) (ev.getY() - mStartY) / 2;
				if (mRecording && dy > 0) {
					mHeadState = dy >= mHeadHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH;
					mHeadText.setText(mHeadState == RELEASE_TO_REFRESH ? "松开刷新" : "下拉刷新");
					mHeadView.setPadding(0, dy - mHeadHeight, 0, 0);
				} else if (mHeadState != DONE) {
					// Dragging back up to or above the start while a state is set hides the header
					// again.
					resetHead();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mRecording = false;
				// Only a release past the threshold refreshes; the header then stays at full
				// height until onRefreshComplete resets it.
				if (mHeadState == RELEASE_TO_REFRESH) {
					mHeadState = REFRESHING;
					mHeadView.setPadding(0, 0, 0, 0);
					mHeadProgress.setVisibility(View.VISIBLE);
					mHeadText.setText("正在刷新...");
					if (mRefreshListener != null) {
						mRefreshListener.onRefresh();
					}
				} else if (mHeadState == PULL_TO_REFRESH) {
					resetHead();
				}
				break;
			}
		}
		// The event always reaches ListView, so ordinary scrolling and clicks keep working.
		return super.onTouchEvent(ev);
	}

	private void resetHead() {
		// Hides the header but not its progress bar, which onRefreshComplete hides itself.
		mHeadState = DONE;
		mHeadText.setText("下拉刷新");
		mHeadView.setPadding(0, -mHeadHeight, 0, 0);
	}

	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface OnLoadMoreListener {
		void onLoadMore();
	}
}
