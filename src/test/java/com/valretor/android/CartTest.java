/*
 * Exercises MainActivity's cart tab in Robolectric against the test server. The cart is filled
 * through the REST API and the tab is opened. The tests then read the rows and the footer, drive
 * dialogs with press, and check toasts as well as the server's cart, orders and balance. openCart
 * must run before any helper that reads main, cart or list. It runs again whenever the cart has
 * changed behind the app's back.
 */
package com.valretor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import shop.Shop;

/** The cart tab: its lines and footer, the quantity dialog, deleting and checkout. */
public class CartTest extends ServerTest {
	/**
	 * Set by openCart and read by the helpers below.
	 */
	private MainActivity main;
	private View cart;
	private ListView list;

	/** Logs in and fills the cart through the server as the item screens' "add" does, one share a call. */
	private String fill(String phone, int... itemShares) throws Exception {
		login(phone, "123456");
		String token = common().getAppToken();
		// itemShares is read as (item id, shares) pairs and must have even length; e.g. 1, 2, 9, 1
		// posts item 1 twice and item 9 once, giving two cart lines.
		for (int i = 0; i < itemShares.length; i += 2) {
			for (int n = 0; n < itemShares[i + 1]; n++) {
				api("POST", "cart", "app_token=" + token + "&period_id=0&item_id=" + itemShares[i]);
			}
		}
		return token;
	}

	/** Starts the app, taps the cart tab and lets the pager's swipe settle (the frames that scroll it), so MainActivity puts the cart fragment in. */
	private void openCart() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		homeShown(main);
		main.findViewById(R.id.tab_cart).performClick();
		settle();
		// The fields are reassigned on every poll until the cart's progress bar is GONE.
		waitUntil(() -> {
			cart = main.getFragmentManager().findFragmentByTag("TabCartFragment").getView();
			list = cart.findViewById(R.id.fragment_tab_cart_mListView);
			return cart.findViewById(R.id.cart_fragment_progressBar_).getVisibility() == View.GONE;
		});
	}

	private static void settle() {
		// Two one-second idles, each followed by computeScroll called by hand in place of a drawn
		// frame, then a final idle for the work the finished swipe posts.
		for (int i = 0; i < 2; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			MainActivity.pub_vPager.computeScroll();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The row view of cart line i (the list has a header row). */
	private View line(int i) {
		return list.getChildAt(list.getHeaderViewsCount() + i - list.getFirstVisiblePosition());
	}

	private int lines() {
		// The adapter count includes header and footer rows, so they are subtracted.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private String footer() {
		// The line count and the total money, e.g. '2件 3.00'.
		return text(cart, R.id.tab_cart_sum_number_textView) + "件 " + text(cart, R.id.tab_cart_sum_money_textView);
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling runs what the click posted to the main looper before the test reads the outcome.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void cartTabShowsLinesAndFooter() throws Exception {
		fill("13800000004", 1, 2, 9, 1);
		openCart();

		assertEquals(2, lines());
		assertEquals("第14期 中国移动话费充值卡 10元", text(line(0), R.id.tab_cart_list_item_name_textView));
		assertEquals("7", text(line(0), R.id.tab_cart_list_item_unsold_textView));
		assertEquals("2", text(line(0), R.id.tab_cart_list_item_selled_editText));
		assertEquals("1", text(line(1), R.id.tab_cart_list_item_selled_editText));
		// Two lines holding three shares in all, totalling 3.00.
		assertEquals("2件 3.00", footer());
		assertEquals(View.GONE, cart.findViewById(R.id.item_show_relativeLayout8).getVisibility());
	}

	@Test
	public void emptyCartGoesShoppingOnTheHomeTab() throws Exception {
		login("13800000005", "123456");
		openCart();

		assertEquals(View.VISIBLE, cart.findViewById(R.id.item_show_relativeLayout8).getVisibility());
		assertEquals(View.GONE, cart.findViewById(R.id.tab_cart_relativeLayout1).getVisibility());
		Fragment home = main.getFragmentManager().findFragmentByTag("TabHomeFragment");
		cart.findViewById(R.id.tab_cart_select_textView).performClick();
		settle();
		assertEquals(0, MainActivity.pub_vPager.getCurrentItem());
		// Going shopping switches the pager to tab 0 and puts in a new home fragment instance.
		assertTrue(main.getFragmentManager().findFragmentByTag("TabHomeFragment") != home);
	}

	@Test
	public void quantityDialogClampsAndPutsTheQuantity() throws Exception {
		String token = fill("13800000006", 1, 2, 9, 1);
		openCart();

		line(0).findViewById(R.id.tab_cart_list_item_selled_editText).performClick();
		AlertDialog dialog = dialog();
		EditText number = dialog.findViewById(R.id.tab_cart_dialog_view_number_editText);
		assertEquals("7", ((TextView) dialog.findViewById(R.id.tab_cart_dialog_view_unsold_textView)).getText().toString());
		// The dialog limits the number to the 7 unsold shares: up from 2 gives 3, typing 25 gives
		// 7, and down then gives 6.
		dialog.findViewById(R.id.tab_cart_dialog_view_up_number_textView).performClick();
		assertEquals("3", number.getText().toString());
		number.setText("25");
		assertEquals("7", number.getText().toString());
		dialog.findViewById(R.id.tab_cart_dialog_view_down_number_textView).performClick();
		assertEquals("6", number.getText().toString());
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		// Quantities 6 and 1 now total 7.00.
		waitUntil(() -> footer().equals("2件 7.00"));
		assertEquals("6", text(line(0), R.id.tab_cart_list_item_selled_editText));
		assertTrue(api("GET", "cart?app_token=" + token, null).contains("\"cart_quantity\":6"));

		line(1).findViewById(R.id.tab_cart_list_item_selled_editText).performClick();
		dialog = dialog();
		number = dialog.findViewById(R.id.tab_cart_dialog_view_number_editText);
		number.setText("");
		dialog.findViewById(R.id.tab_cart_dialog_view_up_number_textView).performClick();
		// From an empty field, up gives 1; confirming an empty field is refused with a toast.
		assertEquals("1", number.getText().toString());
		number.setText("");
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("请输入正确的正整数", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void longPressDeletesOneAndEditModeDeletesChecked() throws Exception {
		String token = fill("13800000001", 1, 1, 9, 1, 16, 1, 20, 1);
		openCart();

		// Long-presses the first line, whose adapter position is shifted past the header.
		list.getOnItemLongClickListener().onItemLongClick(list, line(0), list.getHeaderViewsCount(), 0);
		assertEquals("确定要删除该商品吗？", shadowOf(dialog()).getMessage().toString());
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		waitUntil(() -> lines() == 3);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals("3件 3.00", footer());

		cart.findViewById(R.id.tab_cart_edit).performClick();
		cart.findViewById(R.id.btn_cannel).performClick();
		// Deleting in edit mode with nothing checked only shows a toast.
		assertEquals("请先选择删除选项", ShadowToast.getTextOfLatestToast());
		list.performItemClick(line(0), list.getHeaderViewsCount(), 0);
		list.performItemClick(line(2), list.getHeaderViewsCount() + 2, 0);
		cart.findViewById(R.id.btn_cannel).performClick();
		// both deletes are done and both reloads ask for the cart before either has its answer
		Shop.User user = server.user("13800000001");
		// Waits until both checked deletes have reached the server. Four lines, minus the
		// long-pressed one and the two checked ones, leave one.
		while (server.shop.cart(user).size() > 1) {
			Thread.sleep(20);
		}
		// The main looper runs for about a second (50 × 20 ms) while server.shop is locked, which
		// opens the window the comment above describes.
		synchronized (server.shop) {
			for (int i = 0; i < 50; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
		}
		waitUntil(() -> lines() == 1);
		assertTrue(text(line(0), R.id.tab_cart_list_item_name_textView).endsWith("期 罗技 MX Master 无线鼠标"));
		assertEquals("1件 1.00", footer());

		// Check-all relabels its button; deleting then empties the cart both on screen and on the
		// server.
		cart.findViewById(R.id.btn_check_all).performClick();
		assertEquals("反选", text(cart, R.id.btn_check_all));
		cart.findViewById(R.id.btn_cannel).performClick();
		waitUntil(() -> cart.findViewById(R.id.item_show_relativeLayout8).getVisibility() == View.VISIBLE);
		assertTrue(api("GET", "cart?app_token=" + token, null).contains("\"result\":[]"));
	}

	@Test
	public void checkoutMakesOrdersAndOpensMyOrders() throws Exception {
		fill("13800000002", 9, 2, 16, 1);
		openCart();
		// Waits for the tab badge to appear, so that its later return to GONE is observed.
		waitUntil(() -> MainActivity.badge.getVisibility() == View.VISIBLE);

		cart.findViewById(R.id.tab_cart_compute_textView).performClick();
		// Item 9 twice and item 16 once make three shares, the count the toast reports.
		waitUntil(() -> "支付成功，共参与3人次".equals(ShadowToast.getTextOfLatestToast()));
		Intent next = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(MyOrderActivity.class.getName(), next.getComponent().getClassName());
		Shop.User user = server.user("13800000002");
		assertEquals(797, user.money);
		assertEquals("797", common().getUserData().getString("money"));
		// The newest order holds item 16's single share, and the one before it holds item 9's two
		// numbers.
		Shop.Order last = server.shop.orders.get(server.shop.orders.size() - 1);
		assertEquals(1, last.quantity);
		assertEquals(2, server.shop.orders.get(server.shop.orders.size() - 2).numbers.size());
		waitUntil(() -> MainActivity.badge.getVisibility() == View.GONE
				&& cart.findViewById(R.id.item_show_relativeLayout8).getVisibility() == View.VISIBLE);
	}

	@Test
	public void checkoutWithoutAddressOrMoneyOpensTheirScreens() throws Exception {
		String token = fill("13800000003", 9, 12);
		openCart();
		cart.findViewById(R.id.tab_cart_compute_textView).performClick();
		waitUntil(() -> dialog() != null);
		// Without a saved address, checkout stops at a profile dialog and leaves the cart shown
		// with its progress bar hidden; confirming opens MyAddressActivity.
		assertEquals("资料完善", shadowOf(dialog()).getTitle().toString());
		assertEquals(View.VISIBLE, cart.findViewById(R.id.tab_cart_all_view).getVisibility());
		assertEquals(View.GONE, cart.findViewById(R.id.cart_fragment_progressBar_).getVisibility());
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(MyAddressActivity.class.getName(), nextStarted(main).getComponent().getClassName());

		// Saves an address through the API, then reopens the tab so the app sees it.
		api("PUT", "address", "app_token=" + token + "&name=张三&phone=13800000003&province_id=1&city_id=32&county_id=96&detail=幸福路1号");
		openCart();
		cart.findViewById(R.id.tab_cart_compute_textView).performClick();
		waitUntil(() -> "账户充值".equals(shadowOf(dialog()).getTitle().toString()));
		// Twelve shares leave the account 12 short; confirming passes that amount into
		// MoneyActivity's input.
		assertEquals("余额不足，还差：¥12元", shadowOf(dialog()).getMessage().toString());
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		MoneyActivity money = Robolectric.buildActivity(MoneyActivity.class, nextStarted(main)).setup().get();
		assertEquals("12", ((EditText) money.findViewById(R.id.input_money)).getText().toString());
	}

	@Test
	public void refusedDeleteAndFailedCheckoutShowTheCartAgain() throws Exception {
		String token = fill("13800000002", 1, 1);
		openCart();
		View all = cart.findViewById(R.id.tab_cart_all_view);
		// the line is already gone on the server, as another phone deleted it
		api("DELETE", "cart/" + server.shop.carts.get(server.shop.carts.size() - 1).id, "app_token=" + token);
		// The app still lists the line, so its delete is refused by the server with a toast.
		list.getOnItemLongClickListener().onItemLongClick(list, line(0), list.getHeaderViewsCount(), 0);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		waitUntil(() -> "购物车里没有这件商品".equals(ShadowToast.getTextOfLatestToast()));
		// After the refusal the cart view shows again and its progress indicator is hidden.
		assertEquals(View.VISIBLE, all.getVisibility());
		assertEquals(View.GONE, cart.findViewById(R.id.tab_cart_progress).getVisibility());

		api("POST", "cart", "app_token=" + token + "&period_id=0&item_id=1");
		// With the network down, checkout hides the cart at once and shows it again after the
		// request fails.
		offline(() -> {
			cart.findViewById(R.id.tab_cart_compute_textView).performClick();
			assertEquals(View.GONE, all.getVisibility());
			waitUntil(() -> all.getVisibility() == View.VISIBLE);
			assertEquals(View.GONE, cart.findViewById(R.id.cart_fragment_progressBar_).getVisibility());
		});
	}
}
