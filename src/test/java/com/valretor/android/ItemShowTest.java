/*
 * Checks ItemShowActivity, the page of one selling period, and the screens it opens against the
 * test server's shop data. The itemShow helper builds the activity step by step so the server's
 * answer is handled before the menu exists, then runs the looper briefly. Tests read the detail
 * fields and click the cover, the description row, the two cart buttons and the period menu entry,
 * reading each started intent with nextStarted. The cart tests build MainActivity first because
 * they check its static badge and pager. The last tests cover an edited server answer, an unknown
 * period and an offline server.
 */
package com.valretor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import shop.Shop;

/** The item page of a selling period: details, last winner, cart buttons, period menu, images, description. */
public class ItemShowTest extends ServerTest {

	/** Starts the item page of a period as the lists do, and waits until its data is shown. */
	private static ItemShowActivity itemShow(String periodId) {
		Intent intent = new Intent(common(), ItemShowActivity.class).putExtra("period_id", periodId);
		ActivityController<ItemShowActivity> controller = Robolectric.buildActivity(ItemShowActivity.class, intent);
		// The answer arrives before the first frame builds the menu, as on a fast network.
		ItemShowActivity activity = controller.create().get();
		// Only create() has run here. The name view filling in is the sign that the period's
		// answer was applied; start, resume and visible come after.
		waitUntil(() -> text(activity, R.id.item_show_name_textView).length() > 0);
		controller.start().postCreate(null).resume().visible();
		// Advances the main looper by 100 ms so posted layout and menu work runs before the test
		// reads views.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return activity;
	}

	/** Whether a text view under the view shows the text (the action bar draws the menu's title). */
	private static boolean shows(View view, String text) {
		// Depth-first search of the view tree. The loop re-checks instanceof on every round, so a
		// plain View skips it, and only a TextView whose whole text equals the argument returns
		// true.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return true;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (shows(((ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void itemPageShowsDetailsLastWinnerAndOpensPeriodsAndImages() throws Exception {
		login("13800000001", "123456"); // who bought a share of period 14
		ItemShowActivity activity = itemShow("14");
		// The buy-number field must stay empty after load, even for a user who bought a share of
		// this period.
		assertEquals("", text(activity, R.id.item_show_buy_number_textView));
		Shop.Period last = server.shop.period(13);

		// Period 14 has a price of 10 with 3 sold, so 7 are left; the progress bar takes the price
		// as its max and the sold count as its progress.
		assertEquals("第14期 中国移动话费充值卡 10元", text(activity, R.id.item_show_name_textView));
		assertEquals("10", text(activity, R.id.item_show_price_textView));
		assertEquals("3", text(activity, R.id.item_show_selled_textView));
		assertEquals("10", text(activity, R.id.item_show_pro_price_textView));
		assertEquals("7", text(activity, R.id.item_item_last_price_textView));
		ProgressBar progress = (ProgressBar) activity.findViewById(R.id.item_show_price_progressBar);
		assertEquals(10, progress.getMax());
		assertEquals(3, progress.getProgress());
		// Only comments with status 2 on item 1, the item behind period 14, count toward the shown
		// number.
		long comments = server.shop.comments.stream().filter(c -> c.status == 2 && c.period.item.id == 1).count();
		assertEquals(String.valueOf(comments), text(activity, R.id.item_show_comment_number_textView));

		// Layout 7 holds the previous period's winner, taken from period 13. The shown lucky
		// number is the stored winNumber plus 80000000.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.item_show_relativeLayout7).getVisibility());
		assertEquals(last.winner().nickname, text(activity, R.id.item_show_last_nickname_textView));
		assertTrue(text(activity, R.id.item_show_last_district_textView).matches("\\(.+\\)"));
		assertEquals(last.winAt, text(activity, R.id.item_show_last_win_created_textView));
		assertEquals(String.valueOf(80000000 + last.winNumber), text(activity, R.id.item_show_last_number_textView_show));

		// The menu title is searched for in the whole decor view. Clicking that menu item opens
		// all periods with the same period id, 14.
		assertTrue(shows(activity.getWindow().getDecorView(), "第14期◢"));
		shadowOf(activity).clickMenuItem(R.id.menu_period_text);
		Intent periods = nextStarted(activity);
		assertEquals(ItemAllPeriodActivity.class.getName(), periods.getComponent().getClassName());
		assertEquals("14", periods.getStringExtra("period_id"));

		// The cover tap opens the images page. Built from that intent, the page must end with one
		// child view per image of item 1 once its progress bar is gone.
		activity.findViewById(R.id.item_show_cover_imageView).performClick();
		Intent images = nextStarted(activity);
		assertEquals(ItemShowImagesActivity.class.getName(), images.getComponent().getClassName());
		ItemShowImagesActivity imagesActivity = Robolectric.buildActivity(ItemShowImagesActivity.class, images).setup().get();
		LinearLayout container = (LinearLayout) imagesActivity.findViewById(R.id.show_images_container);
		waitUntil(() -> imagesActivity.findViewById(R.id.show_images_progress).getVisibility() == View.GONE);
		assertEquals(server.shop.item(1).images.size(), container.getChildCount());
	}

	@Test
	public void addToCartKeepsPageAndCountsBadge_loggedOutOpensLogin() throws Exception {
		// MainActivity must exist because the badge read below is its static field.
		Robolectric.buildActivity(MainActivity.class).setup();
		ItemShowActivity loggedOut = itemShow("14");
		// Layout 12 adds to the cart; logged out, the tap must lead to LoginActivity instead.
		loggedOut.findViewById(R.id.item_show_relativeLayout12).performClick();
		waitUntil(() -> nextStarted(loggedOut).getComponent().getClassName().equals(LoginActivity.class.getName()));

		login("13800000005", "123456");
		ItemShowActivity activity = itemShow("14");
		activity.findViewById(R.id.item_show_relativeLayout12).performClick();
		// Logged in, the badge must read 1 and be shown, the page must stay open, and the server's
		// cart must hold period 14.
		waitUntil(() -> "1".equals(MainActivity.badge.getText().toString()) && MainActivity.badge.isShown());

		assertEquals("已加入购物车", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		assertEquals(14, server.shop.cart(server.user("13800000005")).get(0).period.id);
	}

	@Test
	public void buyNowAddsClosesPageAndShowsCartTab() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		login("13800000006", "123456");
		ItemShowActivity activity = itemShow("14");
		// Layout 10 buys at once. Unlike adding to the cart, it finishes the item page and turns
		// the main pager to index 3, while MainActivity stays open.
		activity.findViewById(R.id.item_show_relativeLayout10).performClick();

		assertTrue(activity.isFinishing());
		waitUntil(() -> MainActivity.pub_vPager.getCurrentItem() == 3 && "1".equals(MainActivity.badge.getText().toString()));
		assertEquals("已加入购物车", ShadowToast.getTextOfLatestToast());
		assertEquals(14, server.shop.cart(server.user("13800000006")).get(0).period.id);
		assertFalse(main.isFinishing());
	}

	@Test
	public void descriptionShowsItemHtml() {
		ItemShowActivity item = itemShow("14");
		// Layout 4 opens the description. That page loads HTML into its WebView with
		// Common.getUrl() as the base URL, and the data only has to end with item 1's description.
		item.findViewById(R.id.item_show_relativeLayout4).performClick();
		Intent intent = nextStarted(item);
		assertEquals(ItemDescriptionActivity.class.getName(), intent.getComponent().getClassName());

		ItemDescriptionActivity activity = Robolectric.buildActivity(ItemDescriptionActivity.class, intent).setup().get();
		waitUntil(() -> activity.findViewById(R.id.item_description_frameLayout).getVisibility() == View.VISIBLE);
		ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) activity.findViewById(R.id.item_description_description_webView))
				.getLastLoadDataWithBaseURL();
		assertEquals(Common.getUrl(), page.baseUrl);
		assertTrue(page.data.endsWith(server.shop.item(1).description));
		assertEquals(View.GONE, activity.findViewById(R.id.item_description_progressBar_).getVisibility());
	}

	@Test
	public void unknownPeriodShowsTheReasonAndItsRowsOpenNothing() {
		// Period 999 is unknown to the server. After the error toast, every row and button is
		// tapped, yet nothing starts and the page stays open.
		Intent intent = new Intent(common(), ItemShowActivity.class).putExtra("period_id", "999");
		ItemShowActivity activity = Robolectric.buildActivity(ItemShowActivity.class, intent).setup().get();
		waitUntil(() -> "商品不存在".equals(ShadowToast.getTextOfLatestToast()));
		for (int id : new int[] { R.id.item_show_cover_imageView, R.id.item_show_relativeLayout4, R.id.item_show_relativeLayout5,
				R.id.item_show_relativeLayout6, R.id.item_show_relativeLayout10, R.id.item_show_relativeLayout12 }) {
			activity.findViewById(id).performClick();
		}
		assertEquals(null, nextStarted(activity));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void priceWrittenAsAWholeNumberShowsWithWhatIsLeft() throws Exception {
		// Rewrites the real answer so each amount ending in .00 loses it, for example "10.00"
		// becomes "10". The page is then run inside answering with that body and must still show
		// 10 and 7.
		String body = api("GET", "item-show/14", null).replace(".00\"", "\"");
		answering(body, () -> {
			ItemShowActivity activity = itemShow("14");
			assertEquals("10", text(activity, R.id.item_show_price_textView));
			assertEquals("7", text(activity, R.id.item_item_last_price_textView));
		});
	}

	@Test
	public void descriptionWithoutTheServerSaysSoAndStopsLoading() {
		// With the server unreachable, the description page must hide its progress bar and show
		// the network-failure toast.
		offline(() -> {
			Intent intent = new Intent(common(), ItemDescriptionActivity.class).putExtra("period_id", "14");
			ItemDescriptionActivity activity = Robolectric.buildActivity(ItemDescriptionActivity.class, intent).setup().get();
			waitUntil(() -> activity.findViewById(R.id.item_description_progressBar_).getVisibility() == View.GONE);
			assertEquals("网络连接失败,请检查一下网络", ShadowToast.getTextOfLatestToast());
		});
	}
}
