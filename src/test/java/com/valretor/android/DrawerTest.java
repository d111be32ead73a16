/*
 * Tests DrawerLeftFragment's bridge methods called straight from Java, and how MainActivity
 * handles keys while the drawer is open. The bridge keeps the user as JSON text through common(),
 * reads the token from its app_token field, and starts screens by class name for a result from
 * main. For keys, a focused view receives ordinary keys, and back closes an open drawer before
 * later presses finish the activity.
 */
package com.valretor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** DrawerLeftFragment's `android` bridge, as the drawer page user.html calls it inside MainActivity; and MainActivity's keys with the drawer. */
public class DrawerTest extends ServerTest {

	@Test
	public void bridgeOpensScreensByNameAndKeepsTheUser() throws Exception {
		// Clearing first makes the bridge start logged out: getUserData gives the string "null"
		// and the token is null.
		common().cleanUserData();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		DrawerLeftFragment drawer = (DrawerLeftFragment) main.getFragmentManager().findFragmentById(R.id.left_drawer);
		assertEquals("null", drawer.getUserData());
		assertNull(drawer.getAppToken());

		// The token comes from the stored JSON's app_token field.
		drawer.setUserData("{\"id\":1,\"phone\":\"13800000001\",\"money\":5000,\"app_token\":\"t1\"}");
		assertEquals("t1", drawer.getAppToken());
		assertEquals(5000, new JSONObject(drawer.getUserData()).getInt("money"));

		drawer.open("MyOrderActivity");
		Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(MyOrderActivity.class.getName(), started.getComponent().getClassName());

		drawer.cleanUserData();
		assertNull(common().getUserData());
	}

	@Test
	public void keysReachTheViewsAndBackClosesTheDrawerBeforeItExits() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View tab = main.findViewById(R.id.tab_home);
		// A one-element array lets the key listener lambda record the key code.
		int[] typed = { 0 };
		tab.setFocusableInTouchMode(true);
		tab.requestFocus();
		tab.setOnKeyListener((v, keyCode, event) -> {
			typed[0] = keyCode;
			return true;
		});
		press(main, KeyEvent.KEYCODE_A);
		assertEquals(KeyEvent.KEYCODE_A, typed[0]);

		DrawerLayout drawer = MainActivity.mDrawerLayout_public;
		// The drawer opens without animation, but back closes it with one, so the loop idles the
		// looper and steps the drawer's scroll until it is shut.
		drawer.openDrawer(Gravity.START, false);
		press(main, KeyEvent.KEYCODE_BACK);
		for (int i = 0; i < 2; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			drawer.computeScroll();
		}
		assertFalse(drawer.isDrawerOpen(Gravity.START));
		// The first back press only closes the drawer; the activity stays open.
		assertFalse(main.isFinishing());
		// Two more presses are needed before the activity finishes.
		press(main, KeyEvent.KEYCODE_BACK);
		press(main, KeyEvent.KEYCODE_BACK);
		assertTrue(main.isFinishing());
	}

	private static void press(Activity activity, int keyCode) {
		// Each key is sent as a down and up pair, as a real press would be.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}
}
