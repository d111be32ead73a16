/*
 * Drives three paged list screens against the test server and checks their rows against the
 * server's shop data: the buyers of one period in ItemBuyActivity, every period of an item in
 * ItemAllPeriodActivity's grid, and the latest purchases in OnBuyActivity. Each test builds its
 * activity with Robolectric and waits for a first page of ten rows. It then pages on by clicking
 * the footer, scrolling to the bottom or dragging up. Finally it taps rows or parts of a row and
 * reads the started intent with nextStarted. The loadMore and footerText helpers act on the footer
 * held in the static field SingleLayoutListView.mEndRootView_public, not on a list passed to them.
 */
package com.valretor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import shop.Shop;

/** The lists behind the item page and the home: buyers of a period, all periods of an item, everyone's latest purchases. */
public class ItemListsTest extends ServerTest {

	/**
	 * Counts only data rows. The list wraps its adapter in a HeaderViewListAdapter because it has
	 * a header and a footer, so the wrapped adapter's count leaves both out. The cast assumes that
	 * wrapping is present.
	 */
	private static int rows(ListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	/** Asks for the next page through the list's footer, as reaching the list's end does. */
	private static void loadMore(ListView list, int expectedRows) {
		// Polled by waitUntil. While fewer than expectedRows rows are bound, each round clicks the
		// footer again. The wait ends only on an exact match: with 10 rows and expectedRows 20, it
		// clicks until the second page lands.
		waitUntil(() -> {
			if (rows(list) < expectedRows) {
				SingleLayoutListView.mEndRootView_public.performClick();
			}
			return rows(list) == expectedRows;
		});
	}

	/** The text of the list's end footer: 正在加载... while a page is on its way, 加载更多 after. */
	private static String footerText() {
		// Finds the label by position: the footer's first child is a container, and that
		// container's second child is the TextView. Reordering the footer layout breaks this
		// lookup.
		ViewGroup content = (ViewGroup) ((ViewGroup) SingleLayoutListView.mEndRootView_public).getChildAt(0);
		return ((TextView) content.getChildAt(1)).getText().toString();
	}

	/** Binds row i (after the list's header) and clicks it as a tap on the list does. */
	private static View clickRow(ListView list, int i) {
		// Adapter position i + 1 steps over the header at position 0. performItemClick gets that
		// adapter position and the data index i as the row id.
		View row = list.getAdapter().getView(i + 1, null, list);
		list.performItemClick(row, i + 1, i);
		return row;
	}

	/**
	 * Opens the buyers of period 16. It checks the first row and its tap against the newest order
	 * of that period, then pages to the end.
	 */
	@Test
	public void buyRecordsShowBuyersPageOnAndOpenBuyerPage() {
		Intent intent = new Intent(common(), ItemBuyActivity.class).putExtra("period_id", "16");
		ItemBuyActivity activity = Robolectric.buildActivity(ItemBuyActivity.class, intent).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.item_buy_mListView);
		waitUntil(() -> list.getVisibility() == View.VISIBLE && rows(list) >= 10);

		Shop.Period period = server.shop.period(16);
		// The last matching order in the server's list counts as the newest, which the list shows
		// first. reduce((a, b) -> b) keeps the final element, and get() throws if the period has
		// no orders.
		Shop.Order newest = server.shop.orders.stream().filter(o -> o.period == period).reduce((a, b) -> b).get();
		View row = clickRow(list, 0);
		assertEquals(newest.user.nickname, text(row, R.id.image_buy_list_item_nickname_textView));
		// The district appears in parentheses only for users with a province set, so the regex
		// match must agree with provinceId > 0.
		assertEquals(newest.user.provinceId > 0, text(row, R.id.image_buy_list_item_district_textView).matches("\\(.+\\)"));
		assertEquals(String.valueOf(newest.quantity), text(row, R.id.item_buy_selled_textView));
		assertEquals(newest.createdAt, text(row, R.id.item_buy_created_at_textView));
		Intent user = nextStarted(activity);
		assertEquals(UserShowActivity.class.getName(), user.getComponent().getClassName());
		assertEquals(String.valueOf(newest.user.id), user.getStringExtra("user_id"));

		// The period's order count is the row total that paging must reach.
		long orders = server.shop.orders.stream().filter(o -> o.period == period).count();
		loadMore(list, (int) orders);
		// One click past the last page. The footer must settle back to its idle label, the row
		// count must stay at the total, and no toast may appear.
		SingleLayoutListView.mEndRootView_public.performClick();
		waitUntil(() -> "加载更多".equals(footerText()));
		assertEquals(orders, rows(list));
		assertEquals(null, ShadowToast.getTextOfLatestToast());
	}

	/** On a short screen, so that the first ten seasons overflow it and it scrolls to a bottom. */
	@Test
	@Config(qualifiers = "w320dp-h160dp")
	public void allPeriodsShowRunningInRedPageAtBottomAndOpenItemOrWinPage() {
		// Period 14 is the running one. The grid starts with ten periods, newest first, so period
		// 14 is at position 0 and period 13 at position 1.
		Intent intent = new Intent(common(), ItemAllPeriodActivity.class).putExtra("period_id", "14");
		ItemAllPeriodActivity activity = Robolectric.buildActivity(ItemAllPeriodActivity.class, intent).setup().get();
		GridView grid = (GridView) activity.findViewById(R.id.MainGridViewGrid);
		assertEquals(10, grid.getAdapter().getCount());

		// The running period's season text is truncated and carries a ForegroundColorSpan; the
		// closed period 13 below it shows plain text.
		CharSequence running = ((TextView) grid.getAdapter().getView(0, null, grid)
				.findViewById(R.id.item_all_period_item_season_textView)).getText();
		assertEquals("第14期(进行...", running.toString());
		// red[0] is the first span found; the line throws if the text has no span.
		ForegroundColorSpan[] red = ((Spanned) running).getSpans(0, running.length(), ForegroundColorSpan.class);
		assertEquals(Color.RED, red[0].getForegroundColor());
		assertEquals("第13期", text(grid.getAdapter().getView(1, null, grid), R.id.item_all_period_item_season_textView));

		// Scrolling by the content height reaches the ScrollView's bottom, which loads the
		// remaining four periods, 14 in all. Scrolling up and down again hits the end: the hint
		// shows the end-of-list string, the footer is hidden and the count stays 14.
		ScrollView scroll = (ScrollView) activity.findViewById(R.id.item_all_period_MainGridViewScroll);
		scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
		waitUntil(() -> grid.getAdapter().getCount() == 14);
		scroll.scrollTo(0, 0);
		scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
		assertEquals(activity.getString(R.string.home_refresh_end_load), text(activity, R.id.item_all_period_hint_textView));
		waitUntil(() -> activity.findViewById(R.id.MainGridViewFooterLinear).getVisibility() == View.GONE);
		assertEquals(14, grid.getAdapter().getCount());

		// Position 0 is period 14, still running, so it opens the item page. Position 13 is period
		// 1, the oldest, and it opens the winner page with period id 1.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent item = nextStarted(activity);
		assertEquals(ItemShowActivity.class.getName(), item.getComponent().getClassName());
		assertEquals("14", item.getStringExtra("period_id"));
		grid.performItemClick(grid.getChildAt(0), 13, 13);
		Intent win = nextStarted(activity);
		assertEquals(WinShowActivity.class.getName(), win.getComponent().getClassName());
		assertEquals("1", win.getStringExtra("period_id"));
	}

	/**
	 * At 3000dp tall the ten periods fit on screen, so canScrollVertically(1) is false and
	 * scrolling can never reach a bottom; the next page must come from the drag.
	 */
	@Test
	@Config(qualifiers = "w320dp-h3000dp")
	public void allPeriodsPageOnADragUpWhenTheFirstTenFitTheScreen() {
		Intent intent = new Intent(common(), ItemAllPeriodActivity.class).putExtra("period_id", "14");
		ItemAllPeriodActivity activity = Robolectric.buildActivity(ItemAllPeriodActivity.class, intent).setup().get();
		GridView grid = (GridView) activity.findViewById(R.id.MainGridViewGrid);
		ScrollView scroll = (ScrollView) activity.findViewById(R.id.item_all_period_MainGridViewScroll);
		assertEquals(10, grid.getAdapter().getCount());
		assertFalse(scroll.canScrollVertically(1));

		// A synthetic drag sharing down time t: down at y 600, move to 400, up at 200 over 100 ms.
		// This upward drag of 400 px must page the grid to 14.
		long t = SystemClock.uptimeMillis();
		scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 600, 0));
		scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 400, 0));
		scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 200, 0));
		waitUntil(() -> grid.getAdapter().getCount() == 14);
	}

	/**
	 * After paging to 20 rows, row 0 must match the last order in the server's list, which is the
	 * newest purchase.
	 */
	@Test
	public void latestPurchasesPageOnAndOpenUserAndItemPages() {
		OnBuyActivity activity = Robolectric.buildActivity(OnBuyActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.on_buy_mListView);
		waitUntil(() -> list.getVisibility() == View.VISIBLE && rows(list) >= 10);
		loadMore(list, 20);

		Shop.Order newest = server.shop.orders.get(server.shop.orders.size() - 1);
		// A tap on the whole row opens the buyer's page. The avatar opens the same user's page,
		// and the item name opens that order's period.
		View row = clickRow(list, 0);
		assertEquals(Common.formatNickname(newest.user.nickname, newest.user.phone) + "参与了",
				text(row, R.id.home_on_user_name_textView));
		assertEquals(newest.period.item.name, text(row, R.id.home_on_item_name_textView));
		assertEquals(String.valueOf(newest.user.id), nextStarted(activity).getStringExtra("user_id"));

		row.findViewById(R.id.home_on_list_item_avatar_imageview).performClick();
		Intent user = nextStarted(activity);
		assertEquals(UserShowActivity.class.getName(), user.getComponent().getClassName());
		assertEquals(String.valueOf(newest.user.id), user.getStringExtra("user_id"));
		row.findViewById(R.id.home_on_item_name_textView).performClick();
		Intent item = nextStarted(activity);
		assertEquals(ItemShowActivity.class.getName(), item.getComponent().getClassName());
		assertEquals(String.valueOf(newest.period.id), item.getStringExtra("period_id"));
	}
}
