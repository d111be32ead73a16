/*
 * Drives SettingActivity under Robolectric against the test server. One test logs in, then clicks
 * the cache, version, hotline and logout entries, checking each one by its toast, by the CALL
 * intent or by the cleared session. The other test clicks every help entry and checks the category
 * id that each HelpActivity intent carries, then opens the last of those intents and waits for its
 * articles. Both tests use the inherited login, waitUntil and nextStarted helpers.
 */
package com.valretor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** SettingActivity as the drawer opens it, and HelpActivity from its help entries. */
public class SettingTest extends ServerTest {

	/**
	 * Resets the toast shadow before clicking, so a toast left by an earlier click cannot end the
	 * wait. The wait then polls until the latest toast text equals expectedToast.
	 */
	private static void click(SettingActivity s, int id, String expectedToast) {
		ShadowToast.reset();
		s.findViewById(id).performClick();
		waitUntil(() -> expectedToast.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void cacheUpdateHotlineAndLogout() throws Exception {
		login("13800000001", "123456");
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		click(setting, R.id.btn_clean_date, "删除成功");
		click(setting, R.id.btn_version_change, "已经是最新版本了");

		setting.findViewById(R.id.btn_service_phone).performClick();
		AlertDialog hotline = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("客服热线", shadowOf(hotline).getTitle().toString());
		// The positive button only posts its handling to the main looper. Idling the looper on the
		// next line is what lets the activity start the call before nextStarted reads it.
		hotline.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent call = nextStarted(setting);
		assertEquals("android.intent.action.CALL", call.getAction());
		assertEquals("tel:400-000-0000", call.getDataString());
		// Reads the permissions that the manifest requests instead of granting one, since a CALL
		// action is allowed only with CALL_PHONE declared.
		String[] asked = setting.getPackageManager().getPackageInfo(setting.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions;
		assertTrue(Arrays.asList(asked).contains(Manifest.permission.CALL_PHONE)); // a call needs it

		click(setting, R.id.btn_ese_login, "已退出");
		assertNull(common().getUserData());
		assertNull(common().getAppToken());
		assertTrue(setting.isFinishing());
	}

	@Test
	public void helpEntriesOpenTheirCategoryArticles() throws Exception {
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// Pairs of {button id, expected category_id}. The loop keeps only the last intent, so the
		// page opened after the loop is the one for category 11.
		int[][] entries = { { R.id.btn_send_item, 9 }, { R.id.btn_service_safe, 10 }, { R.id.btn_about_app, 12 },
				{ R.id.btn_commercal, 13 }, { R.id.btn_people_help, 11 } };
		Intent help = null;
		for (int[] entry : entries) {
			setting.findViewById(entry[0]).performClick();
			help = nextStarted(setting);
			assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
			assertEquals(entry[1], help.getIntExtra("category_id", 0));
		}
		HelpActivity page = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
		// The page hides help_progress once its articles have arrived, and that is when the
		// container is filled.
		waitUntil(() -> page.findViewById(R.id.help_progress).getVisibility() == View.GONE);
		LinearLayout container = (LinearLayout) page.findViewById(R.id.help_container);
		// Children 0 and 2 are checked as titles and child 3 as the text under the second title,
		// so the container must hold exactly four views.
		assertEquals(4, container.getChildCount());
		assertEquals("新手指南", ((TextView) container.getChildAt(0)).getText().toString());
		assertEquals("积分规则", ((TextView) container.getChildAt(2)).getText().toString());
		assertTrue(((TextView) container.getChildAt(3)).getText().toString().startsWith("每消费1元得1积分"));
	}
}
