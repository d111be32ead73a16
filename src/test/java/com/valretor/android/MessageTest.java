/*
 * Checks the drawer's message list and a message's page against the logged-in user's messages on
 * the server. The list loads ten rows per page, newest id first. Opening a message must clear its
 * unread mark in the list and set its server status. The mark must also stay cleared after the
 * screen is closed and opened again through the drawer.
 */
package com.valretor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;

import shop.Shop;

/** My messages and a message's page. */
public class MessageTest extends ServerTest {

	@Test
	public void myMessagesListPageAndOpenOneWhichLosesItsUnreadMark() throws Exception {
		login("13800000001", "123456");
		Shop.User me = server.user("13800000001");
		// Sorts by id descending to match the list order. The size check of 11 to 20 messages
		// guarantees exactly two pages, so one paging step must load all of them.
		List<Shop.Message> mine = server.shop.messages.stream().filter(m -> m.user == me)
				.sorted(Comparator.comparingInt((Shop.Message m) -> m.id).reversed()).collect(Collectors.toList());
		assertTrue(mine.size() > 10 && mine.size() <= 20);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		MyMessageActivity messages = (MyMessageActivity) CommentEditTest.drawerOpens(main, "MyMessageActivity");
		ListView list = (ListView) messages.findViewById(R.id.listView);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
		Shop.Message newest = mine.get(0);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(newest.title, text(row, R.id.title));
		assertEquals(newest.createdAt, text(row, R.id.time));
		assertEquals(newest.content, text(row, R.id.content));
		// The light view is the unread mark, visible for a message not yet opened.
		assertEquals(View.VISIBLE, row.findViewById(R.id.light).getVisibility());

		// Selecting row 9, the last row of the first page, must fetch the second page without
		// jumping back to the top.
		list.setSelection(9);
		waitUntil(() -> list.getAdapter().getCount() == mine.size());
		assertTrue(list.getFirstVisiblePosition() > 0); // the list stays where it was scrolled to

		// The row bound earlier serves as the clicked view. After the click, a fresh binding of
		// row 0 must show no mark.
		list.performItemClick(row, 0, 0);
		Intent show = nextStarted(messages);
		assertEquals(MyMessageShowActivity.class.getName(), show.getComponent().getClassName());
		assertEquals(newest.id, show.getIntExtra("message_id", 0));
		assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.light).getVisibility());

		MyMessageShowActivity page = Robolectric.buildActivity(MyMessageShowActivity.class, show).setup().get();
		waitUntil(() -> page.findViewById(R.id.my_message_show_view).getVisibility() == View.VISIBLE);
		assertEquals(newest.title, text(page, R.id.my_message_show_title_textView));
		assertEquals(newest.createdAt, text(page, R.id.my_message_show_time_textView));
		assertEquals(newest.content, text(page, R.id.my_message_show_content_textView));
		// Opening the message page must have set the server's status for it to 1.
		assertEquals(1, newest.status);

		messages.finish(); // back to the drawer, which opens a screen only when none of its kind is open
		MyMessageActivity reopened = (MyMessageActivity) CommentEditTest.drawerOpens(main, "MyMessageActivity");
		ListView again = (ListView) reopened.findViewById(R.id.listView);
		waitUntil(() -> again.getAdapter() != null && again.getAdapter().getCount() == 10);
		// After reopening, row 0 stays marked read while row 1, never opened, keeps its mark.
		assertEquals(View.GONE, again.getAdapter().getView(0, null, again).findViewById(R.id.light).getVisibility());
		assertEquals(View.VISIBLE, again.getAdapter().getView(1, null, again).findViewById(R.id.light).getVisibility());
	}
}
