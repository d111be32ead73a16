/*
 * Gives user 1 more wins by buying out several fresh periods of item 1. It then opens that user's
 * page, switches to the wins tab and checks the first page of ten, the top row and the page that
 * row opens. Finally it loads the next page and compares the row count with the number of won
 * periods the server holds.
 */
package com.valretor.android;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import shop.Shop;

/** Job 7: a user's wins, the "获得商品" tab (UserShowWinFragment) of UserShowActivity. */
public class UserWinsTest extends ServerTest {

	@Test
	public void winsTabListsTheUsersWinsByTenAndOpensTheWinPage() throws Exception {
		// 小明 (6 wins in the seed) buys out five fresh seasons of item 1 as well: 11 wins, two pages
		login("13800000001", "123456");
		Shop.Item card = server.shop.item(1);
		// The return value of this first buyOut is discarded. Only the last of the five buys that
		// follow is kept, as the newest win, which should head the list.
		buyOut(card);
		Shop.Period last = null;
		for (int i = 0; i < 5; i++) {
			last = buyOut(card);
		}
		// Counted after all purchases: drawn periods (status 2) whose winner is this user.
		long wins = server.shop.periods.stream().filter(p -> p.status == 2 && p.winner() == server.user("13800000001")).count();

		Intent intent = new Intent(common(), UserShowActivity.class).putExtra("user_id", "1");
		UserShowActivity show = Robolectric.buildActivity(UserShowActivity.class, intent).setup().get();
		show.findViewById(R.id.tab_user_show_win_radioButton).performClick();
		// The tab's list exists only after the tab click, so this wait also covers its inflation.
		waitUntil(() -> show.findViewById(R.id.user_show_win_mListView) != null);
		ListView list = (ListView) show.findViewById(R.id.user_show_win_mListView);
		waitUntil(() -> rows(list) == 10);

		View first = list.getAdapter().getView(1, null, list);
		assertEquals("第" + last.season + "期 中国移动话费充值卡 10元", text(first, R.id.user_show_win_item_name_textView));
		// The number shown is the win number plus 80000000.
		assertEquals(String.valueOf(80000000 + last.winNumber), text(first, R.id.user_show_win_item_number_textView));
		assertEquals(last.winAt, text(first, R.id.user_show_win_item_created_at_textView));
		// Position 1 is the first row after the single header.
		list.performItemClick(first, 1, 0);
		Intent win = nextStarted(show);
		assertEquals(WinShowActivity.class.getName(), win.getComponent().getClassName());
		assertEquals(String.valueOf(last.id), win.getStringExtra("period_id"));

		ViewGroup footer = (ViewGroup) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		TextView label = (TextView) ((ViewGroup) footer.getChildAt(0)).getChildAt(1);
		footer.performClick();
		// The footer label returning to "加载更多" marks the arrival of the second page.
		waitUntil(() -> label.getText().toString().equals("加载更多"));
		assertEquals(wins, rows(list));
	}

	private static int rows(ListView list) {
		// The count excludes the header and footer views, leaving only data rows.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}
}
