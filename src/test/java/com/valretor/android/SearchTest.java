/*
 * Drives SearchActivity under Robolectric against the shop server through four ways of searching:
 * a typed name, a hot category, a history entry and the box's suggestions. open builds a new
 * activity into the search field. type puts text in the box and taps the search button. waitRows
 * looks up the results ListView again on each poll and stores it in list. rowName reads from that
 * stored list, so a waitRows must run before it. Other tests check result paging, adding a row to
 * the cart, a price sent as a whole number and a stale page from an earlier search.
 */
package com.valretor.android;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URLEncoder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import shop.Shop;

/** Job 7: SearchActivity by typed name, hot category and history; count, paging, add to cart, suggestions. */
public class SearchTest extends ServerTest {

	private SearchActivity search;
	private ListView list;

	private SearchActivity open() {
		search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		return search;
	}

	private void type(String name) {
		((AutoCompleteTextView) search.findViewById(R.id.serach_etSearch)).setText(name);
		// The search button reads the box's text; empty text only shows a toast.
		search.findViewById(R.id.search_TextView).performClick();
	}

	/** Waits until the results list shows count rows (its header and footer not counted). */
	private void waitRows(int count) {
		waitUntil(() -> {
			// The view is looked up on every poll; a throw or a null adapter before results arrive
			// counts as "not yet" in waitUntil.
			list = (ListView) search.findViewById(R.id.search_mListView);
			return list.getAdapter() != null
					&& list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == count
					&& search.findViewById(R.id.search_load_data_progressBar_).getVisibility() == View.GONE;
		});
	}

	private String rowName(int row) {
		ListAdapter a = list.getAdapter();
		// getView with a null convertView inflates a fresh row, so rows that are off screen can be
		// read too.
		return text(a.getView(row + list.getHeaderViewsCount(), null, list), R.id.tab_item_list_item_name_textView);
	}

	@Test
	public void typingSuggestsItemNames() {
		open();
		AutoCompleteTextView box = (AutoCompleteTextView) search.findViewById(R.id.serach_etSearch);
		// Before any text is typed, the suggestion adapter holds every item's name.
		assertEquals(server.shop.items.size(), box.getAdapter().getCount());
		// the box's own filter narrows the names from all-item-name to those starting with the text
		box.requestFocus();
		box.setText("小米");
		waitUntil(() -> box.getAdapter().getCount() == 2);
		assertEquals("小米 Note 2 全网通 6", box.getAdapter().getItem(0));
		assertEquals("小米手环 2 黑色", box.getAdapter().getItem(1));
	}

	@Test
	public void searchByTypedNameShowsCountAndSavesHistory() {
		open();
		type("");
		assertEquals("请输入商品名称", ShadowToast.getTextOfLatestToast());

		type("小米");
		waitRows(2);
		assertEquals("2", text(search, R.id.search_number_textView));
		assertEquals("小米", text(search, R.id.search_item_name_textView));
		assertEquals("小米 Note 2 全网通 6GB+128GB", rowName(0));
		assertEquals("小米手环 2 黑色", rowName(1));
		// History is kept in the network_url preferences as names each followed by a comma, so one
		// search gives "小米,".
		assertEquals("小米,", search.getSharedPreferences("network_url", Context.MODE_PRIVATE).getString("history", ""));
	}

	@Test
	public void historyEntrySearchesAgainAndClearHistoryEmptiesIt() {
		open();
		type("华为");
		waitRows(1);
		type("小米");
		waitRows(2);

		// A new activity reads the saved history; the newest search comes first, so 小米 is at
		// position 0 and 华为 at 1.
		open();
		GridView history = (GridView) search.findViewById(R.id.search_history_GridView);
		assertEquals(2, history.getAdapter().getCount());
		assertEquals("小米", text(history.getAdapter().getView(0, null, history), R.id.search_history_list_item_search_name_textView));
		history.performItemClick(null, 1, 1);
		waitRows(1);
		assertEquals("华为 Mate 9 4GB+64GB 全网通", rowName(0));

		search.findViewById(R.id.search_clear_history_textView_show).performClick();
		assertEquals(View.GONE, search.findViewById(R.id.search_clear_history_textView_show).getVisibility());
		open();
		assertEquals(View.GONE, search.findViewById(R.id.search_history_GridView).getVisibility());
	}

	@Test
	public void hotCategorySearchesByTypeAndPages() {
		open();
		// This search returns a single result, which drops the list's footer; the 11-item category
		// that follows must bring it back, as checked below.
		type("手环"); // a short page first: its list drops the footer
		waitRows(1);
		GridView hot = (GridView) search.findViewById(R.id.search_hot_GridView);
		hot.performItemClick(null, 0, 0);
		waitRows(10);
		assertEquals("11", text(search, R.id.search_number_textView));
		assertEquals(1, list.getFooterViewsCount());
		assertEquals("手机数码", ((AutoCompleteTextView) search.findViewById(R.id.serach_etSearch)).getText().toString());
		// the list's "load more" footer asks for page 2, then page 3 past the last one
		ViewGroup footer = (ViewGroup) SingleLayoutListView.mEndRootView_public;
		// The footer's label is the second child of its first child.
		TextView footerText = (TextView) ((ViewGroup) footer.getChildAt(0)).getChildAt(1);
		// The first click fetches page 2, which brings the 11th row; the second asks for page 3,
		// which adds nothing. Each time the label shows the loading text and then returns to
		// "加载更多", and the count stays 11.
		for (int i = 0; i < 2; i++) {
			footer.performClick();
			assertEquals("正在加载...", footerText.getText().toString());
			waitUntil(() -> footerText.getText().toString().equals("加载更多"));
			waitRows(11);
		}
		assertEquals("佳能 EOS 200D 单反相机套机", rowName(10));
	}

	@Test
	public void addToCartFromAResultRow() throws Exception {
		login("13800000001", "123456");
		open();
		type("小米手环");
		waitRows(1);
		// The button is clicked on the laid-out child, not on a view built from the adapter, so
		// the list's own click handling runs.
		list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.tab_item_list_item_add_cart_imageButton).performClick();
		waitUntil(() -> "已加入购物车".equals(ShadowToast.getTextOfLatestToast()));
		Shop.CartLine line = server.shop.carts.get(0);
		assertEquals("小米手环 2 黑色", line.period.item.name);
	}

	@Test
	public void pricesWrittenAsWholeNumbersShowInTheRow() throws Exception {
		// Dropping ".00" turns "149.00" into "149" in the real answer's JSON; the row must still
		// show the value as ¥149.00 and the price as 149.
		String body = api("GET", "search?name=" + URLEncoder.encode("小米手环", "UTF-8"), null).replace(".00\"", "\"");
		answering(body, () -> {
			open();
			type("小米手环");
			waitRows(1);
			View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
			assertEquals("价值:¥149.00", text(row, R.id.tab_item_list_item_price_textView));
			assertEquals("149", text(row, R.id.tab_item_list_item_last_price_textView));
		});
	}

	@Test
	public void aNewSearchDropsThePageStillLoadingForTheLastOne() throws Exception {
		open();
		((GridView) search.findViewById(R.id.search_hot_GridView)).performItemClick(null, 0, 0);
		waitRows(10);
		SingleLayoutListView.mEndRootView_public.performClick(); // page 2 of 手机数码 is on its way
		type("华为");
		waitRows(1);
		// The sleep gives page 2 of the earlier category search time to arrive; the second
		// waitRows checks that it did not add rows to the 华为 results.
		Thread.sleep(1000); // the page of the last search has come by now
		waitRows(1);
		assertEquals("华为 Mate 9 4GB+64GB 全网通", rowName(0));
	}
}
