/*
 * Runs the my-comment and comment-editor flows in Robolectric against the test server as user
 * 13800000001, logged in before each test. Screens are reached the way the app reaches them: a
 * drawer entry, MyWinActivity.openCommentEdit, or intents started for a result. Each screen is
 * then built from the intent it was started with, so extras and request codes are checked along
 * the way. The review outcome comes back as a toast, and approved comments are then looked for in
 * the item, tab and user lists.
 */
package com.valretor.android;

import static com.valretor.android.CommentTest.row;
import static com.valretor.android.CommentTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import shop.Shop;

/** My comments, and posting a comment from my wins or my comments. */
public class CommentEditTest extends ServerTest {

	@Before
	public void logIn() throws Exception {
		login("13800000001", "123456");
	}

	@Test
	public void myCommentsShowTheirReviewAndOpenTheImagesAndTheEditor() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		MyCommentActivity mine = (MyCommentActivity) drawerOpens(main, "MyCommentActivity");
		ListView list = (ListView) mine.findViewById(R.id.listView);
		waitUntil(() -> list.getAdapter() != null);
		// Rows are found by their content, not by a fixed position, so the server's ordering does
		// not matter.
		int approvedAt = position(list, "等了好几期终于中了一次，坚持就是胜利！"), rejectedAt = position(list, "还不错");
		View approved = list.getAdapter().getView(approvedAt, null, list), rejected = list.getAdapter().getView(rejectedAt, null, list);
		assertEquals("第6期 中国移动话费充值卡 10元", text(approved, R.id.title));
		assertEquals("已审核", text(approved, R.id.status));
		assertEquals("第1期 OPPO R9s 4GB+64GB 全网通", text(rejected, R.id.title));
		// A rejected comment's status carries the review reason after the colon.
		assertEquals("未通过审核:晒单内容不能少于10个字", text(rejected, R.id.status));

		AdapterView<?> images = (AdapterView<?>) approved.findViewById(R.id.images);
		assertEquals(2, images.getAdapter().getCount());
		// Tapping the second image opens the viewer for the whole comment, identified by its id as
		// a string extra.
		images.performItemClick(images.getAdapter().getView(1, null, images), 1, 0);
		Intent all = nextStarted(mine);
		assertEquals(CommentShowImagesActivity.class.getName(), all.getComponent().getClassName());
		assertEquals(String.valueOf(server.shop.commentOf(server.shop.period(6)).id), all.getStringExtra("comment_id"));

		// An approved comment opens nothing; a rejected one closes the list and opens the editor,
		// with the id as an int extra.
		list.performItemClick(approved, approvedAt, 0);
		assertEquals(null, nextStarted(mine));
		list.performItemClick(rejected, rejectedAt, 0);
		assertTrue(mine.isFinishing());
		Intent edit = nextStarted(mine);
		assertEquals(CommentEditActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(server.shop.commentOf(server.shop.period(19)).id, edit.getIntExtra("comment_id", 0));
		CommentEditActivity editor = Robolectric.buildActivity(CommentEditActivity.class, edit).setup().get();
		// The editor fetches its content, so the test waits for the old text to appear.
		waitUntil(() -> text(editor, R.id.comment_edit_content_editText).equals("还不错"));
	}

	@Test
	public void aPostIsReviewedAndAnApprovedOneShowsInTheLists() throws Exception {
		MyWinActivity wins = Robolectric.buildActivity(MyWinActivity.class).setup().get();
		wins.openCommentEdit("0", "17", "4"); // my_win.html's 晒单 on a won period without a comment
		CommentEditActivity edit = editor(wins);
		((EditText) edit.findViewById(R.id.comment_edit_content_editText)).setText("收到了");
		edit.findViewById(R.id.comment_edit_submit_button).performClick();
		waitUntil(edit::isFinishing);
		// A text that is too short is still posted and reviewed: the editor finishes with a
		// rejection toast and RESULT_COMMENT_UPDATED.
		assertEquals("晒单未通过审核：晒单内容不能少于10个字", ShadowToast.getTextOfLatestToast());
		assertEquals(MyWinActivity.RESULT_COMMENT_UPDATED, shadowOf(edit).getResultCode());

		Shop.Comment comment = server.shop.commentOf(server.shop.period(17));
		// The saved comment's id now opens it for editing, and the editor shows its stored text.
		wins.openCommentEdit(String.valueOf(comment.id), "17", "4"); // 修改晒单
		CommentEditActivity again = editor(wins);
		EditText content = (EditText) again.findViewById(R.id.comment_edit_content_editText);
		waitUntil(() -> content.getText().toString().equals("收到了"));
		content.setText("小米手机收到了，运行流畅，拍照清晰！");
		again.findViewById(R.id.comment_edit_pick_button).performClick();
		IntentForResult pick = shadowOf(again).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		// A picked image comes back as a file URI through the GET_CONTENT result, and one
		// thumbnail is added for it.
		Uri picture = Uri.fromFile(new File("stubs/server/uploads/comment/1.png").getAbsoluteFile());
		shadowOf(again).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));
		assertEquals(1, ((ViewGroup) again.findViewById(R.id.comment_edit_images)).getChildCount());
		again.findViewById(R.id.comment_edit_submit_button).performClick();
		waitUntil(again::isFinishing);
		assertEquals("晒单成功，已通过审核", ShadowToast.getTextOfLatestToast());
		assertEquals(MyWinActivity.RESULT_COMMENT_UPDATED, shadowOf(again).getResultCode());

		ItemCommentActivity itemComments = Robolectric.buildActivity(ItemCommentActivity.class,
				new Intent().putExtra("period_id", "17")).setup().get();
		ListView list = (ListView) itemComments.findViewById(R.id.item_comment_mListView);
		// The approved comment is the only one in period 17's list, and it shows the user's name
		// before the text.
		waitUntil(() -> rows(list) == 1);
		View row = row(list, 0);
		assertEquals("小明 小米手机收到了，运行流畅，拍照清晰！", text(row, R.id.tab_comment_comment));
		waitUntil(() -> ((ImageView) row.findViewById(R.id.tab_comment_image)).getDrawable() != null);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tab_comment).performClick();
		CommentTest.settle(main, "TabCommentFragment");
		ListView tab = (ListView) main.findViewById(R.id.tab_comment_mListView);
		// It tops the comment tab's first page of ten.
		waitUntil(() -> rows(tab) == 10);
		assertEquals("小明 小米手机收到了，运行流畅，拍照清晰！", text(row(tab, 0), R.id.tab_comment_comment));

		UserShowActivity user = Robolectric.buildActivity(UserShowActivity.class,
				new Intent().putExtra("user_id", "1")).setup().get();
		user.findViewById(R.id.tab_user_show_comment_radioButton).performClick();
		waitUntil(() -> rows((ListView) user.findViewById(R.id.user_show_comment_mListView)) > 0);
		ListView users = (ListView) user.findViewById(R.id.user_show_comment_mListView);
		assertEquals("小明 小米手机收到了，运行流畅，拍照清晰！", text(row(users, 0), R.id.tab_comment_comment));
	}

	@Test
	public void myCommentsKeepTheirPlaceAsMoreLoadAndTellOfALostNetwork() {
		Shop.User me = server.user("13800000001");
		server.shop.comments.forEach(c -> c.user = me);
		// Every comment is now mine and the list is doubled: 34 rows, paged as 10, 10, 10 and 4.
		server.shop.comments.addAll(List.copyOf(server.shop.comments)); // 34 of mine: four pages
		MyCommentActivity mine = Robolectric.buildActivity(MyCommentActivity.class).setup().get();
		ListView list = (ListView) mine.findViewById(R.id.listView);
		waitUntil(() -> rows(list) == 10);
		// Selecting the last loaded row loads the next page; a first visible position above 0
		// shows that the list kept its place.
		list.setSelection(9);
		waitUntil(() -> rows(list) == 20);
		assertTrue(list.getFirstVisiblePosition() > 0);
		offline(() -> {
			list.setSelection(19);
			// A failed page load removes the footer and shows a network toast; a fresh screen
			// still hides its progress bar after failing.
			waitUntil(() -> list.getFooterViewsCount() == 0);
			assertEquals("网络连接失败,请检查一下网络", ShadowToast.getTextOfLatestToast());
			MyCommentActivity again = Robolectric.buildActivity(MyCommentActivity.class).setup().get();
			waitUntil(() -> again.findViewById(R.id.my_comment_progress).getVisibility() == View.GONE);
		});
	}

	/** A drawer entry, as user.html's go(name) calls it, and the screen MainActivity starts for it. */
	static Activity drawerOpens(MainActivity main, String name) throws Exception {
		((DrawerLeftFragment) main.getFragmentManager().findFragmentById(R.id.left_drawer)).open(name);
		Intent intent = nextStarted(main);
		// The activity class named in the started intent is loaded by name and built with that
		// same intent.
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup().get();
	}

	private static CommentEditActivity editor(MyWinActivity wins) {
		IntentForResult started = shadowOf(wins).getNextStartedActivityForResult();
		// The request code equals RESULT_COMMENT_UPDATED, the same constant the editor returns as
		// its result code.
		assertEquals(MyWinActivity.RESULT_COMMENT_UPDATED, started.requestCode);
		return Robolectric.buildActivity(CommentEditActivity.class, started.intent).setup().get();
	}

	/** The position of my comment with this text. */
	private static int position(ListView list, String content) {
		// Builds each row's view and compares its content text; a comment that is absent fails the
		// test.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (text(list.getAdapter().getView(i, null, list), R.id.content).equals(content))
				return i;
		throw new AssertionError("no comment " + content);
	}
}
