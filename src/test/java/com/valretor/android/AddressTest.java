/*
 * Builds MyAddressActivity in Robolectric and calls its JavaScript interface methods directly. The
 * tests check what the activity loads into the WebView and what result it finishes with.
 */
package com.valretor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** MyAddressActivity: the `android` bridge it offers to the address page. */
public class AddressTest extends ServerTest {

	private static void pick(int index) {
		// Clicks an item in whichever alert dialog is newest, so successive calls walk through
		// successive picker dialogs.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(index);
	}

	@Test
	public void bridgePicksDistrictAndHandsTheAddressBackToTheWin() throws Exception {
		login("13800000001", "123456");
		Intent intent = new Intent(common(), MyAddressActivity.class).putExtra("period_id", "17");
		MyAddressActivity activity = Robolectric.buildActivity(MyAddressActivity.class, intent).setup().get();
		ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.webView));
		assertEquals("file:///android_asset/www/tpl/my_address.html", web.getLastLoadedUrl());
		// The object registered as `android` is the activity itself.
		MyAddressActivity bridge = (MyAddressActivity) web.getJavascriptInterface("android");
		assertEquals(common().getAppToken(), bridge.getAppToken());
		assertEquals("17", bridge.getPeriodId());
		assertEquals("朝阳区", bridge.getDistrictNameById("96"));

		// Province, city and county are picked in three dialogs; items 0, 0 and 2 end up as ids 1,
		// 32 and 96.
		bridge.openSelectProvince();
		pick(0);
		pick(0);
		pick(2);
		// The result reaches the page later through a javascript: URL, so the test waits for it.
		waitUntil(() -> web.getLastLoadedUrl().startsWith("javascript:districtSelected"));
		assertEquals("javascript:districtSelected('1', '32', '96')", web.getLastLoadedUrl());

		activity.onBackPressed();
		assertEquals("javascript:onBackPressed()", web.getLastLoadedUrl());
		// Back is handed to the page's onBackPressed instead of finishing the activity.
		assertFalse(activity.isFinishing());

		bridge.winAddressChanged("王小明 13800000001 北京市北京市朝阳区 幸福路88号3栋501");
		assertEquals(1, shadowOf(activity).getResultCode());
		assertEquals("王小明 13800000001 北京市北京市朝阳区 幸福路88号3栋501",
				shadowOf(activity).getResultIntent().getStringExtra("win_address"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void closeFinishesWithoutResult() throws Exception {
		login("13800000003", "123456");
		MyAddressActivity activity = Robolectric.buildActivity(MyAddressActivity.class).setup().get();
		activity.close();
		assertTrue(activity.isFinishing());
		// Closing through the bridge finishes with no result set, which reads as RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}
}
