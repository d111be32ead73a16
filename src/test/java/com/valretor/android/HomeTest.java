/*
 * Tests the home tab in Robolectric: the slider, the "buying now" grid, the item grid with its
 * sort tabs, loading pages on scroll, slider taps and adding to the cart. startHome builds
 * MainActivity into the shared main and grid fields and waits for a laid-out first page of ten.
 * The row checks compare the text of fresh adapter views with shop data. One test takes
 * TabHomeFragment's private handler by reflection to show that a page arriving after the activity
 * is destroyed causes no crash.
 */
package com.valretor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;

import com.daimajia.slider.library.SliderLayout;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import shop.Shop;

/** Jobs 1-5 of the home tab: slider, "buying now", the item grid, sort tabs, paging, slider taps, add to cart. */
public class HomeTest extends ServerTest {

	private MainActivity main;
	private GridView grid;

	/** Starts the app's first screen and waits until the home tab holds the server's first page. */
	private void startHome() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		grid = (GridView) main.findViewById(R.id.home_MainGridViewGrid);
		// Children exist only after layout, and later steps use grid.getChildAt(0).
		waitUntil(() -> grid.getAdapter().getCount() == 10 && grid.getChildCount() > 0);
	}

	private String gridName(int row) {
		return text(grid.getAdapter().getView(row, null, grid), R.id.tab_home_season_item_item_name_textView);
	}

	@Test
	public void homeTabShowsSliderBuyingNowAndItemGrid() {
		startHome();
		SliderLayout slider = (SliderLayout) main.findViewById(R.id.slider);
		waitUntil(() -> slider.getCurrentSlider() != null);
		// The slider is set to a position before each read, so its own advancing cannot change the
		// slide checked.
		slider.setCurrentPosition(0);
		assertEquals("iPhone 7 Plus 一元夺宝", slider.getCurrentSlider().getDescription());
		slider.setCurrentPosition(1);
		assertEquals("新手指南：一元夺宝怎么玩", slider.getCurrentSlider().getDescription());

		// "buying now": the newest order first, "name参与了" and the item's name
		Shop.Order newest = server.shop.orders.get(server.shop.orders.size() - 1);
		ListAdapter buying = ((GridView) main.findViewById(R.id.home_on_GridView)).getAdapter();
		assertEquals(10, buying.getCount());
		// A fresh row from the adapter, with no parent, is enough to read its text.
		View row = buying.getView(0, null, null);
		assertEquals(newest.user.nickname + "参与了", text(row, R.id.home_on_user_name_textView));
		assertEquals(newest.period.item.name, text(row, R.id.home_on_item_name_textView));

		// grid sorted by shares sold (order 2): period 16 of the iPhone, 6888 shares
		Shop.Period p = server.shop.period(16);
		row = grid.getAdapter().getView(0, null, grid);
		assertEquals("第2期 Apple iPhone 7 Plus 128G 亮黑色", text(row, R.id.tab_home_season_item_item_name_textView));
		assertEquals("总需6888", text(row, R.id.tab_home_season_item_pro_price_textView));
		assertEquals(String.valueOf(p.selled), text(row, R.id.tab_home_season_item_selled_textView));
		// What is left to buy is the total needed minus the shares sold: 6888 - selled.
		assertEquals(String.valueOf(6888 - p.selled), text(row, R.id.tab_home_season_item_last_price_textView));
		ProgressBar bar = (ProgressBar) row.findViewById(R.id.tab_home_season_item_progressBar);
		assertEquals(6888, bar.getMax());
		assertEquals(p.selled, bar.getProgress());
		// the cover comes from the server's uploads
		ImageView cover = (ImageView) grid.getChildAt(0).findViewById(R.id.tab_home_season_item_item_cover_imageView);
		waitUntil(() -> cover.getDrawable() != null);
	}

	/** The user leaves the app before the first page arrives: the page that comes later is dropped. */
	@Test
	public void leavingBeforeTheFirstPageArrivesIsNoCrash() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		Handler home;
		synchronized (server.shop) { // the server answers only after the app has closed
			main = controller.setup().get();
			// The handler is taken by reflection while the fragment still exists; the teardown in
			// the same block runs before the server can answer.
			Field f = TabHomeFragment.class.getDeclaredField("mHandler");
			f.setAccessible(true);
			home = (Handler) f.get(main.getFragmentManager().findFragmentByTag("TabHomeFragment"));
			controller.pause().stop().destroy();
		}
		// The wait is bounded at 15 seconds of real time, as the reply comes from another thread.
		for (long end = System.currentTimeMillis() + 15000; !home.hasMessages(16) && System.currentTimeMillis() < end;) {
			Thread.sleep(20); // until the page is loaded (DATE_LOAD_FINSH)
		}
		assertTrue(home.hasMessages(16));
		// Idling delivers the late message to the destroyed fragment; the test passes if this
		// throws nothing.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void sortTabsReloadTheGridInTheirOrder() {
		startHome();
		// The four tabs are clicked in this order; the last one brings back the ordering the grid
		// starts with.
		int[] tabs = { R.id.tab_home_relativeLayout5, R.id.tab_home_relativeLayout6, R.id.tab_home_relativeLayout7,
				R.id.tab_home_relativeLayout4 };
		String[] first = { "第1期 Apple Watch Series 2 38mm", "第14期 中国移动话费充值卡 10元",
				"第1期 联想 ThinkPad X1 Carbon 14英寸", "第2期 Apple iPhone 7 Plus 128G 亮黑色" };
		for (int i = 0; i < tabs.length; i++) {
			main.findViewById(tabs[i]).performClick();
			String expected = first[i];
			// The adapter may be swapped while a reload runs, so it is null-checked before
			// counting.
			waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 10
					&& gridName(0).equals(expected));
		}
	}

	@Test
	public void scrollingToTheBottomAppendsTheNextPageUntilTheLast() {
		startHome();
		BottomScrollView scroll = (BottomScrollView) main.findViewById(R.id.tab_home_scrollView);
		// Each scroll to the bottom appends a page: 20, then 30, and a third scroll adds nothing
		// because 30 is the last row. The wait also needs the loading footer hidden.
		for (int count : new int[] { 20, 30, 30 }) {
			scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
			waitUntil(() -> grid.getAdapter().getCount() == count && main.findViewById(R.id.home_MainGridViewFooterLinear)
					.getVisibility() == View.GONE);
			scroll.scrollTo(0, 0);
		}
		// After the last page the hint shows the end-of-list text, and index 29 is the final item.
		assertEquals(main.getString(R.string.home_refresh_end_load), text(main, R.id.home_show_hint_textView));
		assertEquals("第1期 欧莱雅 男士护肤套装", gridName(29));
	}

	@Test
	public void sliderTapsOpenTheItemAndTheArticle() {
		startHome();
		SliderLayout slider = (SliderLayout) main.findViewById(R.id.slider);
		waitUntil(() -> slider.getCurrentSlider() != null);
		slider.setCurrentPosition(0);
		// The first slide opens the item page for period 16, the second an article page.
		slider.getCurrentSlider().getView().performClick();
		Intent item = nextStarted(main);
		assertEquals(ItemShowActivity.class.getName(), item.getComponent().getClassName());
		assertEquals("16", item.getStringExtra("period_id"));

		slider.setCurrentPosition(1);
		slider.getCurrentSlider().getView().performClick();
		Intent article = nextStarted(main);
		assertEquals(ArticleShowActivity.class.getName(), article.getComponent().getClassName());
		ArticleShowActivity show = Robolectric.buildActivity(ArticleShowActivity.class, article).setup().get();
		waitUntil(() -> show.findViewById(R.id.article_show_view).getVisibility() == View.VISIBLE);
		assertEquals("新手指南", text(show, R.id.article_show_title_textView));
		WebView web = (WebView) show.findViewById(R.id.article_show_webView);
		// The article body is loaded into the WebView as data with a base URL, which the shadow
		// records.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("1元购买1份"));
	}

	@Test
	public void addToCartFromTheGridCountsTheShareOrOpensLogin() throws Exception {
		startHome();
		View cart = grid.getChildAt(0).findViewById(R.id.tab_home_season_item_add_cart_imageButton);
		// A one-element array lets the wait condition store the started intent it finds.
		Intent[] started = new Intent[1];
		cart.performClick();
		waitUntil(() -> (started[0] = nextStarted(main)) != null);
		// logged out, the server answers -2 and the login screen opens
		assertEquals(LoginActivity.class.getName(), started[0].getComponent().getClassName());
		assertTrue(server.shop.carts.isEmpty());

		login("13800000001", "123456");
		cart.performClick();
		// Once logged in, the click adds one share of period 16: a toast shows and the cart badge
		// appears with 1.
		waitUntil(() -> "已加入购物车".equals(ShadowToast.getTextOfLatestToast()) && MainActivity.badge.isShown());
		assertEquals("1", MainActivity.badge.getText().toString());
		Shop.CartLine line = server.shop.carts.get(0);
		assertEquals(16, line.period.id);
		assertEquals(1, line.quantity);
	}
}
