/*
 * Opens a user's public page by user_id, then checks the profile, the tab counts and the paged
 * purchase list. The purchase list's adapter is a HeaderViewListAdapter with one header row. Row
 * counts and items therefore come from the wrapped adapter, while clicks use the outer positions,
 * which are shifted by one.
 */
package com.valretor.android;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** UserShowActivity, opened with a user_id as the buyer and winner rows do, and its purchases tab. */
public class UserShowTest extends ServerTest {

	private static UserShowActivity open(String userId) {
		// The intent is built on the application context from common(), so no calling activity is
		// needed.
		Intent intent = new Intent(common(), UserShowActivity.class).putExtra("user_id", userId);
		return Robolectric.buildActivity(UserShowActivity.class, intent).setup().get();
	}

	@Test
	public void profileAndTabCounts() {
		UserShowActivity show = open("1");
		// The content view becomes visible only once the profile has loaded.
		waitUntil(() -> show.findViewById(R.id.activity_user_show_view).getVisibility() == View.VISIBLE);
		assertEquals("小明资料", show.getTitle().toString());
		assertEquals("小明", text(show, R.id.user_show_user_nickname_textView));
		assertEquals("男", text(show, R.id.user_show_sex_textView));
		assertEquals("北京市北京市", text(show, R.id.user_show_district_textView));
		// The email is shown masked, not in full.
		assertEquals("xi****@example.com", text(show, R.id.user_show_email_textView));
		assertEquals("购买记录 25", text(show, R.id.tab_user_show_buy_radioButton));
		assertEquals("获得商品 6", text(show, R.id.tab_user_show_win_radioButton));
		assertEquals("晒单 3", text(show, R.id.tab_user_show_comment_radioButton));
	}

	@Test
	public void purchasesPageByTenAndOpenTheItemOrTheWin() throws Exception {
		UserShowActivity show = open("1");
		SingleLayoutListView list = (SingleLayoutListView) show.findViewById(R.id.user_show_buy_mListView);
		waitUntil(() -> rows(list).getCount() == 10);
		// Clicks the static footer view directly to request the second page. Each page adds ten
		// rows, so the count goes from 10 to 20.
		SingleLayoutListView.mEndRootView_public.performClick();
		waitUntil(() -> rows(list).getCount() == 20);

		// Finds the first row of each period status 0, 1 and 2 by parsing every row's period JSON.
		// A status with no row leaves -1, and the lookups below would then fail.
		int selling = -1, waiting = -1, drawn = -1;
		for (int i = 0; i < 20; i++) {
			int status = new JSONObject(((HashMap<?, ?>) rows(list).getItem(i)).get("period").toString()).getInt("status");
			if (status == 0 && selling < 0) selling = i;
			if (status == 1 && waiting < 0) waiting = i;
			if (status == 2 && drawn < 0) drawn = i;
		}
		// period 29, sold out and waiting for its draw, shows its progress in a recycled winner row
		View row = rows(list).getView(waiting, rows(list).getView(drawn, null, list), list);
		assertEquals("第1期 小米手环 2 黑色", text(row, R.id.user_show_buy_item_name_textView));
		assertEquals(View.VISIBLE, row.findViewById(R.id.user_show_buy_item_relativeLayout3).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.user_show_buy_item_relativeLayout5).getVisibility());
		// Adding 1 turns the wrapped adapter's index into the list position after the header.
		click(list, selling + 1);
		Intent item = nextStarted(show);
		assertEquals(ItemShowActivity.class.getName(), item.getComponent().getClassName());
		click(list, drawn + 1);
		Intent win = nextStarted(show);
		assertEquals(WinShowActivity.class.getName(), win.getComponent().getClassName());
		// The win intent must carry the same period_id that the row's map holds.
		assertEquals(((HashMap<?, ?>) rows(list).getItem(drawn)).get("period_id"), win.getStringExtra("period_id"));
	}

	/** Clicks a list position (the header row is position 0). */
	private static void click(SingleLayoutListView list, int position) {
		// The view comes from the outer adapter at the same position, so the header offset applies
		// to the view and the click alike.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private static ListAdapter rows(SingleLayoutListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}
}
