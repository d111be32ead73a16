/*
 * Tests MyOrderActivity's order list against the shop server and OrderNumbersActivity's list of a
 * period's numbers, with the seed user logged in before each test. The activity and its ListView
 * are kept in fields by openOrders and then read by the helpers. rows() counts only data rows,
 * row(i) maps an order index to its on-screen child, and filter selects a menu item and waits
 * until the list has been replaced. The tests cover paging, filters and row clicks, "add again"
 * and the switch to the cart tab, a filter on the no-network page, and numbers shown page by page
 * in a dialog.
 */
package com.valretor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import shop.Shop;

/** My orders (MyOrderActivity): filters, paging, rows, "add again"; and a period's numbers (OrderNumbersActivity). */
public class OrderTest extends ServerTest {
	private MyOrderActivity orders;
	private ListView list;

	@Before
	public void logIn() throws Exception {
		// This goes straight to the server's login API and stores the returned user in Common; no
		// login screen is involved.
		login("13800000001", "123456");
	}

	private void openOrders(Intent intent) {
		orders = Robolectric.buildActivity(MyOrderActivity.class, intent).setup().get();
		// setup returns before the first page arrives, so the list is read only after
		// my_order_view turns visible.
		waitUntil(() -> orders.findViewById(R.id.my_order_view).getVisibility() == View.VISIBLE);
		list = (ListView) orders.findViewById(R.id.my_order_mListView);
	}

	private int rows() {
		// Header and footer views take adapter positions too; with one of each, an adapter count
		// of 12 gives 10 order rows.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The row view of order row i, once the list has laid it out. */
	private View row(int i) {
		// Idling first lets pending layout run, so the list has child views to return.
		shadowOf(Looper.getMainLooper()).idle();
		// getChildAt indexes only laid-out children, so headers are added and the first visible
		// position subtracted; with one header and nothing scrolled, order 0 is child 1.
		return list.getChildAt(list.getHeaderViewsCount() + i - list.getFirstVisiblePosition());
	}

	/** Picks a filter from the menu and waits for the rows it loads (new row objects). */
	private void filter(int menuId, int expectedRows) {
		// Waiting on the count alone could pass on the old rows when two filters give the same
		// count (both 10 here), so the first row object must change too.
		Object first = list.getAdapter().getItem(list.getHeaderViewsCount());
		shadowOf(orders).clickMenuItem(menuId);
		waitUntil(() -> rows() == expectedRows && list.getAdapter().getItem(list.getHeaderViewsCount()) != first);
	}

	private Intent clickRow(int i) {
		// The position includes the headers, as the list's own click listener expects.
		list.performItemClick(row(i), list.getHeaderViewsCount() + i, 0);
		return nextStarted(orders);
	}

	@Test
	public void myOrdersPagesFiltersAndOpensRows() throws Exception {
		openOrders(new Intent());
		assertEquals(10, rows());
		// mEndRootView_public is the list's load-more footer; a click asks for the next 10 orders.
		SingleLayoutListView.mEndRootView_public.performClick();
		waitUntil(() -> rows() == 20);

		filter(R.id.action_wating, 1);
		assertEquals("第1期 小米手环 2 黑色", text(row(0), R.id.my_order_list_item_name_three_textView));
		assertEquals("共参与49人次", text(row(0), R.id.my_order_list_item_my_number_three_textView));
		Intent item = clickRow(0);
		assertEquals(ItemShowActivity.class.getName(), item.getComponent().getClassName());
		assertEquals("29", item.getStringExtra("period_id"));

		filter(R.id.action_win, 10);
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.my_order_list_item_relativeLayout5).getVisibility());
		Intent win = clickRow(0);
		assertEquals(WinShowActivity.class.getName(), win.getComponent().getClassName());
		assertEquals(2, server.shop.period(Integer.parseInt(win.getStringExtra("period_id"))).status);

		filter(R.id.action_selling, 10);
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.my_order_list_item_relativeLayout3).getVisibility());
		filter(R.id.action_all, 10);
	}

	@Test
	public void addAgainPutsAShareInTheCartAndShowsTheCartTab() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The orders screen is opened through MainActivity so that its result can be handed back
		// to main below.
		main.openActivity("MyOrderActivity");
		Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
		openOrders(started);
		filter(R.id.action_selling, 10);

		row(0).findViewById(R.id.my_order_list_item_add_textView).performClick();
		// "Add again" finishes the orders screen with GOTO_CART_FRAMGENT as its result code.
		waitUntil(() -> orders.isFinishing());
		assertEquals("已加入购物车", ShadowToast.getTextOfLatestToast());
		assertEquals(MainActivity.GOTO_CART_FRAMGENT, shadowOf(orders).getResultCode());
		waitUntil(() -> MainActivity.badge.getVisibility() == View.VISIBLE);
		assertEquals("1", MainActivity.badge.getText().toString());

		shadowOf(main).receiveResult(started, MainActivity.GOTO_CART_FRAMGENT, null);
		// Each pass lets a second of posted work run and moves the pager's scroller forward, so
		// the page switch settles before the current item is read.
		for (int i = 0; i < 2; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			MainActivity.pub_vPager.computeScroll();
		}
		assertEquals(3, MainActivity.pub_vPager.getCurrentItem());
		waitUntil(() -> {
			ListView cart = main.getFragmentManager().findFragmentByTag("TabCartFragment").getView()
					.findViewById(R.id.fragment_tab_cart_mListView);
			return cart.getAdapter().getCount() == 3;
		});

		// on the cart page, my orders from the drawer and "add again" give one cart, not a second over it
		main.openActivity("MyOrderActivity");
		// This opens the orders screen again while the cart tab is showing and hands back the same
		// result; the cart container must still hold one child afterwards.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, MainActivity.GOTO_CART_FRAMGENT, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ((ViewGroup) main.findViewById(R.id.contain_cart)).getChildCount());
		waitUntil(() -> main.findViewById(R.id.cart_fragment_progressBar_).getVisibility() == View.GONE);
	}

	@Test
	public void filterOnTheNoNetworkPageDoesNotCrash() throws Exception {
		// A null active network makes the app take its no-network path: a toast and no order list.
		shadowOf((ConnectivityManager) common().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		orders = Robolectric.buildActivity(MyOrderActivity.class, new Intent()).setup().get();
		assertEquals("网络连接失败,请检查一下网络", ShadowToast.getTextOfLatestToast());
		assertTrue(orders.findViewById(R.id.my_order_mListView) == null);
		shadowOf(orders).clickMenuItem(R.id.action_wating);
		// the filter's rows arrive with no list to show them in
		shadowOf(Looper.getMainLooper()).idle();
		// The filter's answer comes back on another thread, so this polls for up to 500 × 20 ms
		// until the main looper has work, then runs it; the test passes as long as nothing throws.
		for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void numbersShowSixteenThenAllPageByPage() throws Exception {
		openOrders(new Intent());
		filter(R.id.action_wating, 1);
		row(0).findViewById(R.id.my_order_list_item_my_number_three_textView).performClick();
		Intent intent = nextStarted(orders);
		// The numbers screen is asked for the logged-in user's numbers, whose id is 1.
		assertEquals("1", intent.getStringExtra("user_id"));

		OrderNumbersActivity numbers = Robolectric.buildActivity(OrderNumbersActivity.class, intent).setup().get();
		waitUntil(() -> numbers.findViewById(R.id.acitivity_win_buy_view).getVisibility() == View.VISIBLE);
		// This is the user's order in period 29, the source of the time and the numbers the screen
		// should show.
		Shop.Order order = server.shop.orders.stream().filter(o -> o.period.id == 29 && o.user.id == 1).findFirst().get();
		assertEquals("49", text(numbers, R.id.win_buy_selled_textView));
		LinearLayout all = (LinearLayout) numbers.findViewById(R.id.win_buy_all_numbers);
		LinearLayout head = (LinearLayout) all.getChildAt(0);
		assertEquals("参与时间:" + order.createdAt, ((TextView) head.getChildAt(0)).getText().toString());
		assertEquals("共计:49", ((TextView) head.getChildAt(1)).getText().toString());
		GridView grid = (GridView) all.getChildAt(1);
		// Only the first 16 of the 49 numbers are shown until "查看全部" is tapped.
		assertEquals(16, grid.getAdapter().getCount());
		assertEquals(String.valueOf(80000000 + order.numbers.get(0)), cell(grid, 0));

		TextView more = (TextView) all.getChildAt(2);
		assertEquals("查看全部", more.getText().toString());
		more.performClick();
		// Pages of 40 split 49 numbers into 40 and 9; the first cell of page p is number 40 × p,
		// so numbers 0 and 40.
		int[] pageSizes = { 40, 9 };
		for (int page = 0; page < 2; page++) {
			int size = pageSizes[page];
			waitUntil(() -> shadowOf(dialog()).getView() instanceof GridView
					&& ((GridView) shadowOf(dialog()).getView()).getAdapter().getCount() == size);
			assertEquals(String.valueOf(80000000 + order.numbers.get(40 * page)), cell((GridView) shadowOf(dialog()).getView(), 0));
			// The positive button asks for the next page; after the last page, the dialog's
			// message becomes "没有了".
			dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		waitUntil(() -> "没有了".equals(String.valueOf(shadowOf(dialog()).getMessage())));

		// a refused answer keeps the page loading instead of showing numbers it does not have
		answering("{\"code\":-1,\"result\":\"参数错误\"}", () -> {
			OrderNumbersActivity refused = Robolectric.buildActivity(OrderNumbersActivity.class, intent).setup().get();
			// About a second of idling gives the refused answer time to arrive and be handled
			// before the progress bar is checked.
			for (int i = 0; i < 50; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				SystemClock.sleep(20);
			}
			assertEquals(View.VISIBLE, refused.findViewById(R.id.activity_win_buy_progress).getVisibility());
		});
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String cell(GridView grid, int i) {
		// getView with a null convertView builds a fresh cell, so this works whether or not the
		// grid has been laid out.
		return ((TextView) grid.getAdapter().getView(i, null, grid)).getText().toString();
	}
}
