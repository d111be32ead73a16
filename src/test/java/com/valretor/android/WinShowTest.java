/*
 * Follows a period from purchase to draw, then through the screens that show its result. The draw
 * is run on the server, and the win page, the computation page and the results web page are
 * checked against the server's period, message and comment records. Further tests check the win
 * page's links and its session-dependent row for a logged-out user, a buyer and a non-buyer. They
 * also cover the inert rows of a period still waiting for its draw, and a win response edited to
 * carry no province.
 */
package com.valretor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;


import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import shop.Shop;

/** Jobs 1, 3, 4, 5: the draw, the win page, the win computation and the lottery results page. */
public class WinShowTest extends ServerTest {

	private static WinShowActivity winShow(String periodId) {
		Intent intent = new Intent(common(), WinShowActivity.class).putExtra("period_id", periodId);
		WinShowActivity shown = Robolectric.buildActivity(WinShowActivity.class, intent).setup().get();
		// Both conditions are awaited, because the content view may turn visible before the
		// winner's fields are filled.
		waitUntil(() -> shown.findViewById(R.id.acitivity_win_view).getVisibility() == View.VISIBLE
				&& text(shown, R.id.win_show_nickname_textView).length() > 0);
		return shown;
	}

	private static Intent started(Activity a, Class<?> cls) {
		Intent i = nextStarted(a);
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	@Test
	public void soldOutPeriodWaitsThenDrawsAndBothScreensShowTheWinningNumber() throws Exception {
		// A draw wait of 600 keeps the bought-out period at status 1 for the assertions below. The
		// test then draws it directly and sets the wait back to 0.
		server.setDrawWait(600);
		login("13800000001", "123456");
		Shop.Period p = buyOut(server.shop.period(14).item);
		assertEquals(14, p.id);
		assertEquals(1, p.status);
		// Buying out season 14 of the item puts season 15 on sale.
		assertEquals(15, server.shop.selling(p.item).season);

		server.shop.draw(p);
		server.setDrawWait(0);
		assertEquals(2, p.status);
		// The win number is recomputed with Shop.winNumber from the reference number, and it must
		// be one of the winning order's numbers.
		assertEquals(Shop.winNumber(p.refNumber, 10), p.winNumber);
		assertTrue(p.winOrder.numbers.contains(p.winNumber));
		// The newest message goes to the winner and quotes the displayed code, which is 80000000
		// plus the win number.
		Shop.Message m = server.shop.messages.get(server.shop.messages.size() - 1);
		assertEquals(p.winner(), m.user);
		assertTrue(m.content.contains(String.valueOf(80000000 + p.winNumber)));

		WinShowActivity page = winShow("14");
		String shown = text(page, R.id.win_show_win_number_textView);
		assertEquals(String.valueOf(80000000 + p.winNumber), shown);
		// The selled field shows how many shares the winner bought in this period.
		assertEquals(String.valueOf(server.shop.quantity(p.winner(), p)), text(page, R.id.win_show_selled_textView));
		// Counts comments with status 2 on the same item, which should match the page's comment
		// total.
		long comments = server.shop.comments.stream().filter(c -> c.status == 2 && c.period.item == p.item).count();
		assertEquals(String.valueOf(comments), text(page, R.id.win_show_comment_number_textView));

		Intent intent = new Intent(common(), WinComputeActivity.class).putExtra("period_id", "14");
		WinComputeActivity compute = Robolectric.buildActivity(WinComputeActivity.class, intent).setup().get();
		waitUntil(() -> text(compute, R.id.win_compute_result_textView).contains("="));
		String ref = p.refNumber;
		// The first number line starts with the reference number. The sum line is "≡8" followed by
		// that number twice, and the result line ends with the code the win page showed.
		assertTrue(text(compute, R.id.win_compute_number1_two_textView).startsWith("≡" + ref + "（"));
		assertEquals("≡8" + ref + ref, text(compute, R.id.win_compute_sum_textView));
		assertTrue(text(compute, R.id.win_compute_result_textView).endsWith("=" + shown));

		// the reference draw's link opens the lottery's results page
		compute.findViewById(R.id.win_compute_number1_three_textView).performClick();
		Intent web = started(compute, WinShowChongqingWebActivity.class);
		Activity results = Robolectric.buildActivity(WinShowChongqingWebActivity.class, web).setup().get();
		WebView view = results.findViewById(R.id.win_show_chongqing_web_webView);
		// Only the http prefix is checked, not the full address.
		assertTrue(shadowOf(view).getLastLoadedUrl().startsWith("http"));
	}

	@Test
	public void winPageShowsWinnerSeasonsAndLinks() throws Exception {
		// period 17 (小米 Note 2, 2799): 小明 of 北京 won with 1000 shares; season 2 (period 18) is on sale
		Robolectric.buildActivity(MainActivity.class).setup(); // the app's first screen, which add-to-cart updates
		// Clears the stored user, so the login row reads "登录" and opens LoginActivity.
		common().cleanUserData();
		WinShowActivity a = winShow("17");
		assertEquals("小明", text(a, R.id.win_show_nickname_textView));
		assertEquals("北京市北京市", text(a, R.id.win_show_district_textView));
		assertEquals("揭晓时间:2025-03-05 18:18:00", text(a, R.id.win_show_win_created_at_textView));
		assertEquals("参与时间:" + server.shop.period(17).winOrder.createdAt, text(a, R.id.win_show_buy_created_at_textView));
		assertEquals("1000", text(a, R.id.win_show_selled_textView));
		assertEquals("第2期(正在进行中...)", text(a, R.id.win_show_now_season_textView_show));
		assertEquals("登录", text(a, R.id.win_show_my_login_textView_show));
		a.findViewById(R.id.win_show_my_login_textView_show).performClick();
		started(a, LoginActivity.class);

		assertEquals("第1期◢", text(a, R.id.menu_period_text));
		// The period menu item opens the list of all periods, with this period's id as extra.
		shadowOf(a).clickMenuItem(R.id.menu_period_text);
		assertEquals("17", started(a, ItemAllPeriodActivity.class).getStringExtra("period_id"));
		a.findViewById(R.id.win_show_relativeLayout5).performClick();
		assertEquals("1", started(a, OrderNumbersActivity.class).getStringExtra("user_id"));
		a.findViewById(R.id.win_show_relativeLayout7).performClick();
		assertEquals("17", started(a, ItemBuyActivity.class).getStringExtra("period_id"));
		a.findViewById(R.id.win_show_relativeLayout8).performClick();
		assertEquals("17", started(a, ItemCommentActivity.class).getStringExtra("period_id"));
		a.findViewById(R.id.win_show_relativeLayout10).performClick();
		// The current-season row links to period 18, the season on sale.
		assertEquals("18", started(a, ItemShowActivity.class).getStringExtra("period_id"));
		a.findViewById(R.id.win_show_avatar_imageView).performClick();
		assertEquals("1", started(a, UserShowActivity.class).getStringExtra("user_id"));
		a.findViewById(R.id.win_show_win_compute_textView_show).performClick();
		assertEquals("17", started(a, WinComputeActivity.class).getStringExtra("period_id"));

		// a buyer sees the lucky-code link, opening his numbers; a non-buyer is told he did not take part
		login("13800000002", "123456");
		// The page is reopened after each login because the session-dependent row is set when the
		// page loads.
		a = winShow("17");
		assertEquals("我的幸运码", text(a, R.id.win_show_my_login_textView_show));
		a.findViewById(R.id.win_show_my_login_textView_show).performClick();
		Intent numbers = started(a, OrderNumbersActivity.class);
		// For a buyer, the numbers intent carries his own user id, 2, and the period id.
		assertEquals("2", numbers.getStringExtra("user_id"));
		assertEquals("17", numbers.getStringExtra("period_id"));
		a.findViewById(R.id.win_show_add_cart_imageView).performClick();
		waitUntil(() -> "已加入购物车".equals(ShadowToast.getTextOfLatestToast()));
		// Add-to-cart targets the season on sale, period 18, not the drawn period 17.
		assertEquals(18, server.shop.carts.get(server.shop.carts.size() - 1).period.id);

		login("13800000003", "123456");
		a = winShow("17");
		// For a user who bought nothing, the second text view is shown instead.
		assertEquals(View.VISIBLE, a.findViewById(R.id.win_show_my_login_textView_show_two).getVisibility());
		assertEquals("您没有参与本期夺宝哦", text(a, R.id.win_show_my_login_textView_show_two));
	}

	@Test
	public void waitingPeriodPageOpensNothingFromItsRows() {
		// period 29 (小米手环) sold out in the seed and waits for its draw: the page has no winner to link to
		Intent intent = new Intent(common(), WinShowActivity.class).putExtra("period_id", "29");
		WinShowActivity a = Robolectric.buildActivity(WinShowActivity.class, intent).setup().get();
		waitUntil(() -> a.findViewById(R.id.acitivity_win_view).getVisibility() == View.VISIBLE);
		for (int id : new int[] { R.id.win_show_cover_imageView, R.id.win_show_add_cart_imageView, R.id.win_show_relativeLayout10,
				R.id.win_show_avatar_imageView, R.id.win_show_win_compute_textView_show, R.id.win_show_relativeLayout5,
				R.id.win_show_relativeLayout7, R.id.win_show_relativeLayout8 }) {
			a.findViewById(id).performClick();
		}
		// None of the clicks started an activity, so nextStarted has nothing to return.
		assertEquals(null, nextStarted(a));
	}

	@Test
	public void winnerWithoutAProvinceShowsNoDistrict() throws Exception {
		// Takes the server's answer for period 17, blanks the winner's province id, and serves the
		// edited body through answering.
		JSONObject body = new JSONObject(api("GET", "win-show/17", null));
		body.getJSONObject("result").getJSONObject("win").put("user_province_id", "");
		answering(body.toString(), () -> {
			WinShowActivity a = winShow("17");
			assertEquals("小明", text(a, R.id.win_show_nickname_textView));
			// An empty province yields an empty district, with the nickname still shown.
			assertEquals("", text(a, R.id.win_show_district_textView));
		});
	}
}
