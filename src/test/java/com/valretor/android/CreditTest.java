/*
 * Tests the credit screens against the test server. A checkout made through the raw API adds
 * credits that show in the paged log and on its detail page, and the exchange screen previews and
 * then turns credits into coins. The click helper finds a view by its visible text under the decor
 * view, and the local rows counts list.getCount() without its header and footer views.
 */
package com.valretor.android;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import shop.Shop;

/** Credits: the log with paging (MyCreditActivity), a row's details (MyCreditShowActivity), the exchange (CreditExchangeActivity). */
public class CreditTest extends ServerTest {

	/**
	 * The first view holding the text is clicked; with no match, get(0) throws.
	 */
	private static void click(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	private static int rows(ListView list) {
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	@Test
	public void boughtSharesShowInCreditLogThatPagesAndOpensDetails() throws Exception {
		// Two cart posts for period 14, item 1 and then a checkout with code 0 make the newest log
		// entry a purchase of +2, with the user's credit total read back from the server.
		login("13800000002", "123456");
		String token = common().getAppToken();
		api("POST", "cart", "app_token=" + token + "&period_id=14&item_id=1");
		api("POST", "cart", "app_token=" + token + "&period_id=14&item_id=1");
		assertEquals(0, new JSONObject(api("GET", "cart-checkout?app_token=" + token, null)).getInt("code"));
		String total = String.valueOf(server.user("13800000002").credit);

		MyCreditActivity activity = Robolectric.buildActivity(MyCreditActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.my_credit_mListView);
		waitUntil(() -> rows(list) == 10);
		int first = list.getHeaderViewsCount();
		View row = list.getAdapter().getView(first, null, list);
		assertEquals("+2", text(row, R.id.my_credit_list_item_change_count_textView));
		assertEquals(total, text(row, R.id.my_credit_list_item_total_textView));
		// The list shows characters 5 to 9 of Shop.now(), the month-day part of a "yyyy-MM-dd
		// HH:mm:ss" time; the detail page shows all 19 characters.
		assertEquals(Shop.now().substring(5, 10), text(row, R.id.my_credit_list_item_created_at_textView));
		assertEquals("购买商品", text(row, R.id.my_credit_list_item_change_cause_textView));

		// Each tap on the list's end view loads one more page: 10, then 20, then 29 rows, so the
		// last page holds 9.
		SingleLayoutListView.mEndRootView_public.performClick();
		waitUntil(() -> rows(list) == 20);
		SingleLayoutListView.mEndRootView_public.performClick();
		waitUntil(() -> rows(list) == 29);

		// Position first, the header count, is the first data row, the same one checked above.
		list.performItemClick(row, first, 0);
		Intent show = nextStarted(activity);
		assertEquals(MyCreditShowActivity.class.getName(), show.getComponent().getClassName());
		MyCreditShowActivity details = Robolectric.buildActivity(MyCreditShowActivity.class, show).setup().get();
		assertEquals("+2", text(details, R.id.my_credit_show_change_count_textView));
		assertEquals(total, text(details, R.id.my_credit_show_total_textView));
		assertEquals(19, text(details, R.id.my_credit_show_created_at_textView).length());
		assertEquals("购买商品", text(details, R.id.my_credit_show_change_cause_textView));
	}

	@Test
	public void exchangePreviewsAndTurnsCreditsIntoCoins() throws Exception {
		login("13800000001", "123456");
		CreditExchangeActivity activity = Robolectric.buildActivity(CreditExchangeActivity.class).setup().get();
		// The user starts with 5130 credits; tapping exchange with an empty field only shows the
		// prompt toast.
		assertEquals("您可用积分(个):5130", text(activity, R.id.credit_exchange_textView_show));
		click(activity, "立即兑换");
		assertEquals("请输入老虎币", ShadowToast.getTextOfLatestToast());

		EditText input = (EditText) activity.findViewById(R.id.credit_exchange_two_EditText);
		// From 5 coins costing 500 credits the rate is 100 credits a coin, so 60 would need 6000,
		// more than 5130; the field is cleared and no preview appears.
		input.setText("60");
		assertEquals("", input.getText().toString());
		assertEquals("", text(activity, R.id.credit_exchange_item_text1));
		input.setText("5");
		assertEquals("+5个老虎币", text(activity, R.id.credit_exchange_item_text1));
		assertEquals("-500积分", text(activity, R.id.credit_exchange_item_text2));
		// Preview: the coins become 5000 + 5 = 5005 and the credits 5130 - 500 = 4630.
		assertEquals("5005", text(activity, R.id.credit_exchange_item_text5));
		assertEquals("4630", text(activity, R.id.credit_exchange_item_text6));

		click(activity, "立即兑换");
		waitUntil(() -> "兑换成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("您可用积分(个):4630", text(activity, R.id.credit_exchange_textView_show));
		assertEquals(5005, server.user("13800000001").money);
		assertEquals(4630, server.user("13800000001").credit);
		// The exchange also updates the user data stored on the device, not just the server.
		assertEquals(5005, common().getUserData().getLong("money"));

		click(activity, "立即兑换"); // the same 5 again, field untouched
		// Repeating 5 leaves 4630 - 500 = 4130 credits. The preview then recomputes from the new
		// balances: the coins read 5010 + 5 = 5015 and the credits 4130 - 500 = 3630.
		waitUntil(() -> "您可用积分(个):4130".equals(text(activity, R.id.credit_exchange_textView_show)));
		assertEquals(4130, server.user("13800000001").credit);
		assertEquals("5015", text(activity, R.id.credit_exchange_item_text5));
		assertEquals("3630", text(activity, R.id.credit_exchange_item_text6));
	}
}
