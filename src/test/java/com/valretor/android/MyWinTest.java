/*
 * Runs MyWinActivity under Robolectric after logging in the seed user and checks that it loads
 * my_win.html into its WebView, answers the bridge lookups for token and district name, and turns
 * each options-menu title into a javascript: call on the page. Then it calls each bridge method
 * the page would call and follows the intent that comes out. The address picker and the comment
 * editor hand their results back through the shadow's receiveResult, and each must show up as the
 * last URL loaded into the WebView. All of this happens in one test method on a single activity
 * instance, so the steps share state and run in order.
 */
package com.valretor.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

/** Job 6 on the Java side: MyWinActivity's menu, its `android` bridge and the results it hands to my_win.html. */
public class MyWinTest extends ServerTest {

	@Test
	public void menuFiltersBridgeOpensScreensAndResultsGoBackToThePage() throws Exception {
		// MainActivity is built first because the comment screen's intent is read from main's
		// shadow further down, not from the win activity's.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The login must come before MyWinActivity is built, so that getAppToken has Common's
		// token to match.
		login("13800000001", "123456");
		MyWinActivity a = Robolectric.buildActivity(MyWinActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(a);
		WebView web = (WebView) a.findViewById(R.id.webView);
		assertEquals("file:///android_asset/www/tpl/my_win.html", shadowOf(web).getLastLoadedUrl());
		assertEquals(common().getAppToken(), a.getAppToken());
		assertEquals("北京市", a.getDistrictNameById("1"));

		// each menu title goes to the page's filterChanged
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		String[] titles = { "全部", "待发货", "已发货", "待晒单" };
		assertEquals(titles.length, menu.size());
		for (int i = 0; i < titles.length; i++) {
			MenuItem item = menu.getItem(i);
			assertEquals(titles[i], item.getTitle().toString());
			a.onOptionsItemSelected(item);
			// Each selection loads a javascript: URL, so getLastLoadedUrl holds only the latest
			// call, and it is checked inside the loop.
			assertEquals("javascript:filterChanged('" + titles[i] + "')", shadowOf(web).getLastLoadedUrl());
		}

		// confirm address: MyAddressActivity with the period, its chosen address comes back to updateAddress
		a.openMyAddress("17");
		ShadowActivity.IntentForResult address = shadow.getNextStartedActivityForResult();
		assertEquals(MyAddressActivity.class.getName(), address.intent.getComponent().getClassName());
		assertEquals("17", address.intent.getStringExtra("period_id"));
		MyAddressActivity picker = Robolectric.buildActivity(MyAddressActivity.class, address.intent).setup().get();
		picker.winAddressChanged("王小明 13800000001 北京市北京市朝阳区 幸福路88号3栋501");
		// This feeds the picker's own result code and intent back to the win activity, as the
		// system would once the picker finishes; the activity then passes the address on to
		// updateAddress.
		shadow.receiveResult(address.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals("javascript:updateAddress('王小明 13800000001 北京市北京市朝阳区 幸福路88号3栋501')",
				shadowOf(web).getLastLoadedUrl());

		// 晒单: CommentEditActivity with int extras; its result reloads the page
		a.openCommentEdit("0", "17", "4");
		ShadowActivity.IntentForResult edit = shadow.getNextStartedActivityForResult();
		assertEquals(CommentEditActivity.class.getName(), edit.intent.getComponent().getClassName());
		// The request code and the result code passed back below are the same constant; the reload
		// depends on that result code.
		assertEquals(MyWinActivity.RESULT_COMMENT_UPDATED, edit.requestCode);
		// The bridge takes the ids as strings "17" and "4", but the intent must carry them as
		// ints; a missing extra would read as the default 0 and fail here.
		assertEquals(17, edit.intent.getIntExtra("period_id", 0));
		assertEquals(4, edit.intent.getIntExtra("item_id", 0));
		shadow.receiveResult(edit.intent, MyWinActivity.RESULT_COMMENT_UPDATED, null);
		assertEquals("javascript:updateCommentStatus()", shadowOf(web).getLastLoadedUrl());

		// a shipped win: ShowExpress shows the carrier and the number
		a.openShowExpress("顺丰速运", "SF1029384756");
		// ShowExpress is started without a result, so it comes from the plain started-activity
		// queue.
		Intent express = nextStarted(a);
		ShowExpress shown = Robolectric.buildActivity(ShowExpress.class, express).setup().get();
		assertEquals("快递公司：顺丰速运", text(shown, R.id.show_express_type_textView));
		assertEquals("快递单号：SF1029384756", text(shown, R.id.show_express_number_textView));

		a.openCommentShow("15");
		Intent comment = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(CommentShowActivity.class.getName(), comment.getComponent().getClassName());
		assertEquals("15", comment.getStringExtra("comment_id"));
		a.openWinShow("17");
		Intent win = nextStarted(a);
		assertEquals(WinShowActivity.class.getName(), win.getComponent().getClassName());
		assertEquals("17", win.getStringExtra("period_id"));
	}
}
