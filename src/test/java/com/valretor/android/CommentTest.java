/*
 * Drives the comment screens in Robolectric against the test server's shop data: the comment tab,
 * the single comment page, and the item and user comment lists. Each test builds its activities,
 * waits through waitUntil for the asynchronous loads, then checks row text against values read
 * from server.shop. Two tests post a new comment through server.shop and pull to refresh, and the
 * last test edits a comment in place and restores it in a finally block. The static helpers count
 * and inflate list rows through the adapter, skipping header views. They also fake a pull gesture,
 * and settle steps MainActivity's pager until a fragment with a given tag exists.
 */
package com.valretor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.test.platform.app.InstrumentationRegistry;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import shop.Shop;

/** The comment tab, the comment page, and the comments of a period and of a user. */
public class CommentTest extends ServerTest {

	/** A finger on the screen, as the pull-to-refresh lists expect. */
	@Before
	public void touchMode() {
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
	}

	@Test
	public void commentTabShowsApprovedCommentsRefreshesPagesAndOpensTheCommentPage() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		homeShown(main);
		main.findViewById(R.id.tab_comment).performClick();
		settle(main, "TabCommentFragment");
		ListView list = (ListView) main.findViewById(R.id.tab_comment_mListView);
		// The first page is ten rows; rows() leaves out the list's header and footer views, so
		// this counts comments only.
		waitUntil(() -> rows(list) == 10);
		// Only status 2 comments are expected in the tab, newest first, so row 0 must be the one
		// with the greatest createdAt; these strings compare by text, which matches time order for
		// the "yyyy-MM-dd HH:mm:ss" form used in this file.
		Shop.Comment newest = server.shop.comments.stream().filter(c -> c.status == 2)
				.max(Comparator.comparing((Shop.Comment c) -> c.createdAt)).get();
		View row = row(list, 0);
		assertEquals(newest.period.item.name, text(row, R.id.tab_comment_title));
		assertEquals(newest.createdAt, text(row, R.id.tab_comment_time));
		assertEquals(newest.user.nickname + " " + newest.content, text(row, R.id.tab_comment_comment));
		// The picture loads asynchronously, so the drawable is waited for rather than checked at
		// once.
		waitUntil(() -> ((ImageView) row.findViewById(R.id.tab_comment_image)).getDrawable() != null);

		// Selecting the last position makes the list ask for the next page; the wait ends once
		// more than ten rows exist.
		list.setSelection(list.getAdapter().getCount() - 1);
		waitUntil(() -> rows(list) > 10);
		// After paging, the list must hold every approved comment the shop has, not just some
		// pages of them.
		assertEquals(server.shop.comments.stream().filter(c -> c.status == 2).count(), rows(list));

		// The new comment becomes the newest, so after the refresh it must head the list.
		Shop.Comment posted = server.shop.postComment(server.user("13800000001"), 0, 17, "小米手机到了，运行很流畅！", List.of("uploads/comment/1.png"));
		pullToRefresh(list);
		// The count dropping back to 10 shows that the refresh replaced the paged rows with a
		// fresh first page instead of appending to them.
		waitUntil(() -> rows(list) == 10 && text(row(list, 0), R.id.tab_comment_comment).equals("小明 小米手机到了，运行很流畅！"));

		// The click goes through the list's item listener, which starts CommentShowActivity for a
		// result from main. The intent carries the comment id as a string and MainActivity's
		// request code.
		list.performItemClick(row(list, 0), 1, 0);
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(CommentShowActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(String.valueOf(posted.id), started.intent.getStringExtra("comment_id"));
		assertEquals(MainActivity.COMMENT_SHOW_REQUESCODE, started.requestCode);
	}

	@Test
	public void commentPageShowsTheCommentLinksOnAndItsPopupReturnsToMainActivity() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		CommentShowActivity show = openComment(main, "3");
		assertEquals("中国移动话费充值卡 10元", text(show, R.id.comment_show_award));
		Shop.Period period = server.shop.period(3);
		assertEquals(period.winAt, text(show, R.id.comment_show_award_time));
		assertEquals(server.shop.comment(3).createdAt, text(show, R.id.comment_show_time));
		assertEquals("第一次中奖，没想到真的能中，感谢平台！", text(show, R.id.comment_show_comment));
		// The page shows the winning number offset by 80000000; for example a winNumber of 15 must
		// read "80000015".
		assertEquals(String.valueOf(80000000 + period.winNumber), text(show, R.id.comment_show_number));
		// The count is the number of shares the winner holds in that period, as the server's
		// quantity() computes it.
		assertEquals(String.valueOf(server.shop.quantity(period.winner(), period)), text(show, R.id.comment_show_count));
		assertEquals("阿强", text(show, R.id.comment_show_name));
		ViewGroup images = (ViewGroup) show.findViewById(R.id.comment_image_container);
		assertEquals(2, images.getChildCount());

		show.findViewById(R.id.comment_show_award).performClick();
		// Each tappable part of the page starts its own screen: the award opens the win page for
		// period 3, the name opens user 4, and the image strip opens every picture of comment 3.
		assertStarted(nextStarted(show), WinShowActivity.class, "period_id", "3");
		show.findViewById(R.id.comment_show_name).performClick();
		assertStarted(nextStarted(show), UserShowActivity.class, "user_id", "4");
		images.performClick();
		Intent all = nextStarted(show);
		assertStarted(all, CommentShowImagesActivity.class, "comment_id", "3");
		// The intent the page started is used to build the images activity; Robolectric records a
		// started intent but does not launch it.
		CommentShowImagesActivity allImages = Robolectric.buildActivity(CommentShowImagesActivity.class, all).setup().get();
		waitUntil(() -> ((ViewGroup) allImages.findViewById(R.id.show_images_container)).getChildCount() == 2);

		// The share row (index 2) only shows a toast in this environment and leaves the page open.
		popup(show, 2);
		assertEquals("未安装微信", ShadowToast.getTextOfLatestToast());
		// The first popup row sets GOTO_CART_FRAMGENT as the result and finishes the page.
		popup(show, 0);
		assertEquals(MainActivity.GOTO_CART_FRAMGENT, shadowOf(show).getResultCode());
		assertTrue(show.isFinishing());
		// Robolectric does not deliver the result on its own, so it is handed to main here, and
		// MainActivity then switches its pager.
		shadowOf(main).receiveResult(show.getIntent(), shadowOf(show).getResultCode(), null);
		settle(main, "TabCartFragment");
		// The cart is page 3 of the pager.
		assertEquals(3, MainActivity.pub_vPager.getCurrentItem());

		// The first page has finished, so a new comment page is opened for the home row.
		CommentShowActivity again = openComment(main, "3");
		popup(again, 1);
		assertEquals(MainActivity.GOTO_HOME_FRAMGENT, shadowOf(again).getResultCode());
		shadowOf(main).receiveResult(again.getIntent(), shadowOf(again).getResultCode(), null);
		settle(main, "TabHomeFragment");
		assertEquals(0, MainActivity.pub_vPager.getCurrentItem());
	}

	@Test
	public void itemCommentsFromTheItemPageListPageAndOpenTheCommentPage() {
		ItemShowActivity item = Robolectric.buildActivity(ItemShowActivity.class,
				new Intent().putExtra("period_id", "14")).setup().get();
		View comments = item.findViewById(R.id.item_show_relativeLayout6);
		// The click is made only once the comments row carries a tag.
		waitUntil(() -> comments.getTag() != null);
		comments.performClick();
		ItemCommentActivity itemComments = Robolectric.buildActivity(ItemCommentActivity.class, nextStarted(item)).setup().get();
		ListView list = (ListView) itemComments.findViewById(R.id.item_comment_mListView);
		waitUntil(() -> rows(list) == 10);
		View row = row(list, 0);
		assertEquals("中国移动话费充值卡 10元", text(row, R.id.tab_comment_title));
		assertEquals("小红 充值秒到账，一元夺宝真靠谱，还会再来。", text(row, R.id.tab_comment_comment));

		list.setSelection(list.getAdapter().getCount() - 1);
		// This item's comments span two pages: ten rows, then one more.
		waitUntil(() -> rows(list) == 11);

		// The click goes to the row's inner view, whose own listener starts the comment page; row
		// 0 belongs to the comment of period 12.
		row.findViewById(R.id.tab_comment_item).performClick();
		assertStarted(nextStarted(itemComments), CommentShowActivity.class, "comment_id",
				String.valueOf(server.shop.commentOf(server.shop.period(12)).id));
	}

	@Test
	public void userCommentsListRefreshAndOpenTheCommentPage() {
		// The click on a user-page row is looked up among main's started activities, so
		// MainActivity must exist first.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		UserShowActivity user = Robolectric.buildActivity(UserShowActivity.class,
				new Intent().putExtra("user_id", "1")).setup().get();
		user.findViewById(R.id.tab_user_show_comment_radioButton).performClick();
		waitUntil(() -> rows((ListView) user.findViewById(R.id.user_show_comment_mListView)) > 0);
		ListView list = (ListView) user.findViewById(R.id.user_show_comment_mListView);
		// The count is kept so that the refresh can be shown to add exactly one row.
		int before = rows(list);
		assertEquals("小明 东西很好，家里人都很喜欢，继续支持！", text(row(list, 0), R.id.tab_comment_comment));

		Shop.Comment edited = server.shop.postComment(server.user("13800000001"), 16, 0, "还不错，拍照清晰，电池也耐用。", List.of());
		pullToRefresh(list);
		waitUntil(() -> rows(list) == before + 1);
		View row = row(list, 0);
		assertEquals("OPPO R9s 4GB+64GB 全网通", text(row, R.id.tab_comment_title));
		assertEquals("小明 还不错，拍照清晰，电池也耐用。", text(row, R.id.tab_comment_comment));

		row.findViewById(R.id.tab_comment_item).performClick();
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertStarted(started.intent, CommentShowActivity.class, "comment_id", String.valueOf(edited.id));
	}

	@Test
	public void commentPageTellsOfAMissingCommentAndOfALostNetwork() {
		CommentShowActivity missing = Robolectric.buildActivity(CommentShowActivity.class,
				new Intent().putExtra("comment_id", "999")).setup().get();
		// The hidden progress bar marks the end of the load, after which the toast for the unknown
		// id is checked.
		waitUntil(() -> missing.findViewById(R.id.comment_item_progress_).getVisibility() == View.GONE);
		assertEquals("晒单不存在", ShadowToast.getTextOfLatestToast());
		// Inside offline the same page for an existing comment must end in the network error toast
		// instead.
		offline(() -> {
			CommentShowActivity show = Robolectric.buildActivity(CommentShowActivity.class,
					new Intent().putExtra("comment_id", "3")).setup().get();
			waitUntil(() -> show.findViewById(R.id.comment_item_progress_).getVisibility() == View.GONE);
			assertEquals("网络连接失败,请检查一下网络", ShadowToast.getTextOfLatestToast());
		});
	}

	@Test
	public void aCommentWithoutPicturesClearsTheRecycledRowsPicture() {
		// 小明's comment on period 1 (item 1), made the newest and without pictures
		Shop.Comment bare = server.shop.commentOf(server.shop.period(1));
		List<String> images = bare.images;
		String createdAt = bare.createdAt;
		// An empty picture list and a far-future createdAt put this comment first in each
		// newest-first list, with no picture of its own.
		bare.images = new ArrayList<>();
		bare.createdAt = "2099-01-01 00:00:00";
		// The original fields go back in finally, so the shop data is left as found even when an
		// assertion fails.
		try {
			ItemCommentActivity itemComments = Robolectric.buildActivity(ItemCommentActivity.class,
					new Intent().putExtra("period_id", "14")).setup().get();
			// The same recycled-row check runs on all three lists that use these comment rows: the
			// item's, the user's and the tab's.
			bareInARecycledRow((ListView) itemComments.findViewById(R.id.item_comment_mListView));
			UserShowActivity user = Robolectric.buildActivity(UserShowActivity.class,
					new Intent().putExtra("user_id", "1")).setup().get();
			user.findViewById(R.id.tab_user_show_comment_radioButton).performClick();
			waitUntil(() -> rows((ListView) user.findViewById(R.id.user_show_comment_mListView)) > 1);
			bareInARecycledRow((ListView) user.findViewById(R.id.user_show_comment_mListView));
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			homeShown(main);
			main.findViewById(R.id.tab_comment).performClick();
			settle(main, "TabCommentFragment");
			bareInARecycledRow((ListView) main.findViewById(R.id.tab_comment_mListView));
		} finally {
			bare.images = images;
			bare.createdAt = createdAt;
		}
	}

	/** The second row, once its picture shows, bound again to the first, as a list reuses a row scrolled out. */
	private static void bareInARecycledRow(ListView list) {
		// Row 1 is a comment with a picture; its loaded drawable is the stale state that reuse
		// must clear.
		waitUntil(() -> rows(list) > 1);
		View row = row(list, 1);
		ImageView image = (ImageView) row.findViewById(R.id.tab_comment_image);
		waitUntil(() -> image.getDrawable() != null);
		// Position getHeaderViewsCount() is the first data row, the bare comment, bound into row
		// 1's view; if binding skipped the picture when a comment has none, row 1's old drawable
		// would stay.
		list.getAdapter().getView(list.getHeaderViewsCount(), row, list);
		assertEquals(null, image.getDrawable());
	}

	/** Opens a comment page the way every list does, through Common and MainActivity (for its result). */
	private static CommentShowActivity openComment(MainActivity main, String commentId) {
		// The intent is passed both to common().gotoCommentShow and to the activity built here, so
		// both share the same extras.
		Intent intent = new Intent(main, CommentShowActivity.class).putExtra("comment_id", commentId);
		common().gotoCommentShow(intent);
		CommentShowActivity show = Robolectric.buildActivity(CommentShowActivity.class, intent).setup().get();
		// The scroll view turns visible once the comment has loaded, so the callers can read its
		// fields at once.
		waitUntil(() -> show.findViewById(R.id.comment_scroll_view).getVisibility() == View.VISIBLE);
		return show;
	}

	/** The "more" menu's popup, and a tap on one of its rows (清单, 首页, 分享). */
	private static void popup(CommentShowActivity show, int position) {
		// The menu item opens the popup, and the application shadow returns the latest popup
		// window shown.
		shadowOf(show).clickMenuItem(R.id.menu_comment_more);
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		ListView rows = (ListView) pop.getContentView().findViewById(R.id.pop_window_list_view);
		// The row view comes straight from the adapter because the popup's list may not be laid
		// out; the position and the id passed are both the row index.
		rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
	}

	private static void assertStarted(Intent intent, Class<?> cls, String extra, String value) {
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		assertEquals(value, intent.getStringExtra(extra));
	}

	/** Lets MainActivity's pager finish its scroll, which adds the page's fragment. */
	static void settle(MainActivity main, String tag) {
		// Each pass idles 500 ms of main-looper time and steps the pager's scroller, until the
		// fragment for the target page has been added.
		waitUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			MainActivity.pub_vPager.computeScroll();
			return main.getFragmentManager().findFragmentByTag(tag) != null;
		});
	}

	/** Rows of a list, less its header and footer views. */
	static int rows(ListView list) {
		// When there is no adapter yet the result is -1, so a wait for a count of 0 cannot pass
		// early. For example, 12 adapter items with 1 header and 1 footer give 10 rows.
		return list.getAdapter() == null ? -1
				: list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	static View row(ListView list, int index) {
		// A null convertView makes the adapter inflate a fresh row; the index is shifted past the
		// header views.
		return list.getAdapter().getView(index + list.getHeaderViewsCount(), null, list);
	}

	/** A finger pulls the list down from its top and lets go. */
	static void pullToRefresh(ListView list) {
		// The list is put at its top and the looper idled, so the selection has taken effect
		// before the gesture.
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		// The three events share one timestamp and x of 10; y goes from 10 down to 800, a drag of
		// 790 pixels, then the finger lifts.
		long t = SystemClock.uptimeMillis();
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 800 }, { MotionEvent.ACTION_UP, 800 } })
			list.onTouchEvent(MotionEvent.obtain(t, t, e[0], 10, e[1], 0));
	}
}
