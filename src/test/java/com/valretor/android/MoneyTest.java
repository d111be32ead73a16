/*
 * Checks recharging money in MoneyActivity by Alipay and WeChat, and the MyMoneyActivity ledger,
 * against the test server. A private static paid flag on alipay.sdk.pay.Recharge, set by
 * reflection, picks between an unpaid and a paid Alipay result. setPaid restores it in a finally
 * block so later tests see false. WeChat results reach WXPayEntryActivity as PayResp written into
 * an intent. The ledger tests cover paging, the empty view and an offline server.
 */
package com.valretor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.ArrayList;

import com.tencent.mm.sdk.modelpay.PayResp;
import com.valretor.android.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;


/** Recharge (MoneyActivity through the billing stand-ins, WXPayEntryActivity) and the money ledger (MyMoneyActivity). */
public class MoneyTest extends ServerTest {

	/**
	 * Collects every view in the window whose text contains the given text, ignoring case, as
	 * FIND_VIEWS_WITH_TEXT does, and returns the first one. get(0) throws if none matches.
	 */
	private static View button(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return found.get(0);
	}

	/** Opens the ledger and waits for its first page. */
	private static ListView ledger() {
		// my_money_view turning visible marks the first page as loaded.
		MyMoneyActivity activity = Robolectric.buildActivity(MyMoneyActivity.class).setup().get();
		waitUntil(() -> activity.findViewById(R.id.my_money_view).getVisibility() == View.VISIBLE);
		return (ListView) activity.findViewById(R.id.listView);
	}

	private static void setPaid(boolean paid) throws Exception {
		// A private static field, so setAccessible is needed and null is passed as the receiver.
		Field field = Class.forName("alipay.sdk.pay.Recharge").getDeclaredField("paid");
		field.setAccessible(true);
		field.setBoolean(null, paid);
	}

	@Test
	public void alipayRechargeIsRecordedUnpaidAndMoneyStays() throws Exception {
		login("13800000005", "123456");
		MoneyActivity activity = Robolectric.buildActivity(MoneyActivity.class).setup().get();
		EditText input = (EditText) activity.findViewById(R.id.input_money);
		// The amount starts at 1, and the 50 button replaces it with 50.
		assertEquals("1", input.getText().toString());
		button(activity, "50元").performClick();
		assertEquals("50", input.getText().toString());

		button(activity, "支付宝支付").performClick();
		// Unpaid: the balance stays at 50 both on the server and in the cached user data, while
		// the ledger's newest row records 50.00 as unpaid.
		waitUntil(() -> "未支付".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(50, server.user("13800000005").money);
		assertEquals(50, common().getUserData().getInt("money"));

		ListView list = ledger();
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("￥50.00", text(row, R.id.money));
		assertEquals("未支付", text(row, R.id.status));
	}

	@Test
	public void paidRechargeRaisesMoneyAndShowsPaid() throws Exception {
		login("13800000006", "123456");
		MoneyActivity activity = Robolectric.buildActivity(MoneyActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.input_money)).setText("30");
		// The finally block puts the flag back even if the wait times out.
		setPaid(true);
		try {
			button(activity, "支付宝支付").performClick();
			waitUntil(() -> "支付成功".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			setPaid(false);
		}
		// 30 paid onto a balance of 120 gives 150, both on the server and in the cache.
		assertEquals(150, server.user("13800000006").money);
		assertEquals(150, common().getUserData().getInt("money"));

		ListView list = ledger();
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("￥30.00", text(row, R.id.money));
		assertEquals("已支付", text(row, R.id.status));
	}

	@Test
	public void weChatPayStopsWhenWeChatIsMissing() throws Exception {
		login("13800000004", "123456");
		MoneyActivity activity = Robolectric.buildActivity(MoneyActivity.class).setup().get();
		// The toast is read right after the click with no wait, so the check must finish
		// synchronously.
		button(activity, "微信支付").performClick();
		assertEquals("未安装微信或微信版本过低", ShadowToast.getTextOfLatestToast());
	}

	/** WeChat hands its result to WXPayEntryActivity in an intent; MoneyActivity.weixin_pay stored the amount first. */
	@Test
	public void weChatResultRaisesCachedMoneyOrOpensLedger() throws Exception {
		login("13800000004", "123456");
		// setMoney(20) caches the pending amount. errCode 0 adds it to the cached money, 200 + 20
		// = 220, and the entry page finishes.
		common().setMoney(20);
		PayResp ok = new PayResp();
		ok.errCode = 0;
		Intent intent = new Intent(common(), WXPayEntryActivity.class);
		ok.toIntent(intent);
		WXPayEntryActivity paid = Robolectric.buildActivity(WXPayEntryActivity.class, intent).setup().get();
		assertEquals(220, common().getUserData().getInt("money"));
		assertTrue(paid.isFinishing());

		PayResp failed = new PayResp();
		// errCode -2 opens the ledger with a failure toast and leaves the cached money at 220.
		failed.errCode = -2;
		intent = new Intent(common(), WXPayEntryActivity.class);
		failed.toIntent(intent);
		WXPayEntryActivity unpaid = Robolectric.buildActivity(WXPayEntryActivity.class, intent).setup().get();
		assertEquals(MyMoneyActivity.class.getName(), nextStarted(unpaid).getComponent().getClassName());
		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
		assertEquals(220, common().getUserData().getInt("money"));
		assertTrue(unpaid.isFinishing());
	}

	@Test
	public void ledgerShowsRowsPagesAndEmptyText() throws Exception {
		login("13800000001", "123456");
		ListView list = ledger();
		// The first page holds ten rows, with a paid 200.00 row at 0 and an unpaid row at 2.
		// Selecting row 9 loads the last two, 12 in all.
		assertEquals(10, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("￥200.00", text(row, R.id.money));
		assertEquals("已支付", text(row, R.id.status));
		assertEquals("2025-03-12 08:30:00", text(row, R.id.time));
		assertEquals("未支付", text(list.getAdapter().getView(2, null, list), R.id.status));
		list.setSelection(9);
		waitUntil(() -> list.getAdapter().getCount() == 12);
		assertTrue(list.getFirstVisiblePosition() > 0); // the list stays where it was scrolled to
		assertEquals("2025-03-01 08:30:00", text(list.getAdapter().getView(11, null, list), R.id.time));

		// The second user has no ledger rows, so the adapter is empty and the empty view shows its
		// message.
		login("13800000003", "123456");
		ListView none = ledger();
		assertEquals(0, none.getAdapter().getCount());
		View empty = none.getEmptyView();
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals("您暂时还没有明细账单哦", text(empty, R.id.empty_message));
	}

	@Test
	public void ledgerAndMessagesStopLoadingWhenTheServerIsDown() throws Exception {
		login("13800000001", "123456");
		// Both screens open while offline. The message screen must still reveal its view, and the
		// network-failure toast must be the latest.
		offline(() -> {
			MyMessageActivity messages = Robolectric.buildActivity(MyMessageActivity.class).setup().get();
			ledger();
			waitUntil(() -> messages.findViewById(R.id.my_message_view).getVisibility() == View.VISIBLE);
			assertEquals("网络连接失败,请检查一下网络", ShadowToast.getTextOfLatestToast());
		});
	}
}
