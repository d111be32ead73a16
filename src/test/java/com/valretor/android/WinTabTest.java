package com.valretor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.TimerTask;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Job 2: the win tab (TabWinFragment) on MainActivity's second page. The test that draws periods runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WinTabTest extends ServerTest {

	private ActivityController<MainActivity> controller;
	private MainActivity main;
	private ListView list;

	private void openWinTab() {
		startApp();
		tapWinTab();
		list = (ListView) main.findViewById(R.id.fragment_tab_win_mListView);
		waitUntil(() -> list.getAdapter() != null && rows() == 10);
	}

	private void startApp() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		homeShown(main);
	}

	/** Taps the win tab and lets the pager settle (it scrolls while the window draws), as on a device. */
	private void tapWinTab() {
		main.findViewById(R.id.tab_win).performClick();
		View root = main.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
		waitUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			root.draw(canvas);
			return main.getFragmentManager().findFragmentByTag("TabWinFragment") != null;
		});
	}

	/** Closing the app stops the countdown timers, which otherwise keep ticking after the test. */
	@After
	public void closeApp() {
		if (!main.isDestroyed()) {
			controller.pause().stop().destroy();
		}
	}

	private int rows() {
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** Position 1 is the countdown header (0 is the pull-to-refresh head). */
	private ViewGroup countdowns() {
		return (ViewGroup) list.getAdapter().getView(1, null, list);
	}

	private View row(int i) {
		return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
	}

	private String rowName(int i) {
		return text(row(i), R.id.tab_win_list_item_name_textView);
	}

	@Test
	public void announcedRowsUnderTheWaitingPeriodsCountdownPageByTen() throws Exception {
		openWinTab();
		// period 29 is sold out and waits for the draw: a countdown row above the list
		ViewGroup waiting = countdowns();
		assertEquals(1, waiting.getChildCount());
		View count = waiting.getChildAt(0);
		assertEquals("第1期 小米手环 2 黑色", text(count, R.id.tab_win_list_item_countdown_name_textView_show));
		assertEquals("总需:149.00", text(count, R.id.tab_item_countdown_list_item_price_textView));
		assertEquals(View.VISIBLE, count.findViewById(R.id.tab_win_list_item_relativeLayout4).getVisibility());
		midday(); // by day the row counts down: minutes:seconds:hundredths
		ViewGroup time = (ViewGroup) count.findViewById(R.id.tv_time_minute).getParent();
		waitUntil(() -> {
			String shown = "";
			for (int i = 0; i < time.getChildCount(); i++) {
				shown += ((TextView) time.getChildAt(i)).getText();
			}
			return shown.matches("\\d\\d:\\d\\d:\\d\\d");
		});
		count.performClick();
		Intent item = nextStarted(main);
		assertEquals(ItemShowActivity.class.getName(), item.getComponent().getClassName());
		assertEquals("29", item.getStringExtra("period_id"));

		// the newest announced period first: period 21, vivo X9 (2798), won by 小红 with 1798 shares
		View first = row(0);
		assertEquals("第1期 vivo X9 全网通 4GB+64GB", rowName(0));
		assertEquals("小红", text(first, R.id.tab_win_list_item_nickname_textView));
		assertEquals("1798", text(first, R.id.tab_win_list_item_selled_textView));
		assertEquals("总需:2798", text(first, R.id.tab_item_list_item_price_textView));
		assertEquals("揭晓时间:2025-03-07 10:39:00", text(first, R.id.tab_item_list_item_win_created_at_textView));
		assertEquals("回报率:1.56", text(first, R.id.tab_item_list_item_win_number_return_textView));

		list.performItemClick(first, list.getHeaderViewsCount(), 0);
		Intent win = nextStarted(main);
		assertEquals(WinShowActivity.class.getName(), win.getComponent().getClassName());
		assertEquals("21", win.getStringExtra("period_id"));
		first.findViewById(R.id.tab_win_list_item_user_avatar_ImageView).performClick();
		Intent user = nextStarted(main);
		assertEquals(UserShowActivity.class.getName(), user.getComponent().getClassName());
		assertEquals("2", user.getStringExtra("user_id"));

		// paging: 20 announced periods in two pages, the countdown row still opens its period; a third page adds nothing
		loadMore();
		assertEquals(20, rows());
		countdowns().getChildAt(0).performClick();
		assertEquals("29", nextStarted(main).getStringExtra("period_id"));
		loadMore();
		assertEquals(20, rows());
	}

	/** The user closes the app while the tab waits for its first page: the page that comes later is dropped. */
	@Test
	public void closingBeforeTheFirstPageArrivesIsNoCrash() throws Exception {
		startApp();
		Handler win;
		synchronized (server.shop) { // the server answers only after the app has closed
			tapWinTab();
			Field f = TabWinFragment.class.getDeclaredField("mHandler");
			f.setAccessible(true);
			win = (Handler) f.get(tab());
			controller.pause().stop().destroy();
		}
		for (long end = System.currentTimeMillis() + 15000; !win.hasMessages(16) && System.currentTimeMillis() < end;) {
			Thread.sleep(20); // until the page is loaded (DATE_LOAD_FINSH)
		}
		assertTrue(win.hasMessages(16));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void refreshAndCountdownEndShowNewlyAnnouncedPeriods() throws Exception {
		openWinTab();
		// another client buys the last 7 shares of period 14, which then waits for its draw too
		server.setDrawWait(3600);
		login("13800000001", "123456");
		assertEquals(14, buyOut(server.shop.period(14).item).id);
		assertEquals(1, server.shop.period(14).status);

		// at 23:28:30 period 29, sold at night, counts down to the next minute ending in 7, 8:30 on;
		// the rows built anew end the old row's timer thread
		server.shop.period(29).updatedAt = "2025-03-06 23:09:00";
		set(tab(), "result", (23 * 3600 + 28 * 60 + 30) * 1000L);
		set(tab(), "curHour", 23);
		set(tab(), "curMin", 28);
		set(tab(), "curSec", 30);
		Thread timer = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-"))
				.max(Comparator.comparingLong(Thread::getId)).get();
		pull(list);
		waitUntil(() -> countdowns().getChildCount() == 2
				&& text(countdowns().getChildAt(1), R.id.tv_time_minute).equals("08:"));
		timer.join(1000);
		assertFalse(timer.isAlive());
		loadMore();
		assertEquals(20, rows());

		// period 29 is drawn; when the countdowns end the list reloads from its first page with
		// 29 on top, period 14 still counting down, and pages on from there
		server.shop.draw(server.shop.period(29));
		endCountdowns();
		waitUntil(() -> rowName(0).equals("第1期 小米手环 2 黑色") && countdowns().getChildCount() == 1);
		reloadsDone();
		assertEquals("第14期 中国移动话费充值卡 10元",
				text(countdowns().getChildAt(0), R.id.tab_win_list_item_countdown_name_textView_show));
		assertEquals(10, rows());
		loadMore();
		assertEquals(20, rows());
	}

	/**
	 * Each ended countdown reloads page 1 on its own timer thread, and a reload under way still
	 * rebuilds the header when the first one has cancelled the tasks: waits until the header stays
	 * the same view for half a second.
	 */
	private void reloadsDone() {
		View[] header = {countdowns()};
		long[] since = {System.currentTimeMillis()};
		waitUntil(() -> {
			if (countdowns() != header[0]) {
				header[0] = countdowns();
				since[0] = System.currentTimeMillis();
			}
			return System.currentTimeMillis() - since[0] >= 500;
		});
	}

	/** Taps the list's footer and waits until the page has arrived (the footer reads "加载更多" again). */
	private void loadMore() {
		ViewGroup footer = (ViewGroup) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		TextView label = (TextView) ((ViewGroup) footer.getChildAt(0)).getChildAt(1);
		footer.performClick();
		waitUntil(() -> label.getText().toString().equals("加载更多"));
	}

	/** A pull-to-refresh gesture: down, a drag that brings the list to its top and pulls the head out, up. */
	private static void pull(ListView list) {
		long t = SystemClock.uptimeMillis();
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		for (int y = 30; y <= 600; y += 20) {
			list.onTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 10, y, 0));
		}
		list.onTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 10, 600, 0));
	}

	/** The tab's clock reads midday, when the countdowns run. */
	private void midday() throws Exception {
		set(tab(), "result", 12 * 3600 * 1000L);
		set(tab(), "curHour", 12);
	}

	/** Lets the countdown time run out: midday, and each row's time left is 0. */
	@SuppressWarnings("unchecked")
	private void endCountdowns() throws Exception {
		midday();
		Field f = Common.class.getDeclaredField("timerTasks");
		f.setAccessible(true);
		for (TimerTask task : (List<TimerTask>) f.get(common())) {
			set(task, "msec", 0);
		}
	}

	private TabWinFragment tab() {
		return (TabWinFragment) main.getFragmentManager().findFragmentByTag("TabWinFragment");
	}

	private static void set(Object o, String field, Object value) throws Exception {
		Field f = o.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(o, value);
	}
}
