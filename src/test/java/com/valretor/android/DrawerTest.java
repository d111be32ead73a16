package com.valretor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** DrawerLeftFragment's `android` bridge, as the drawer page user.html calls it inside MainActivity. */
public class DrawerTest extends ServerTest {

	@Test
	public void bridgeOpensScreensByNameAndKeepsTheUser() throws Exception {
		common().cleanUserData();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		DrawerLeftFragment drawer = (DrawerLeftFragment) main.getFragmentManager().findFragmentById(R.id.left_drawer);
		assertEquals("null", drawer.getUserData());
		assertNull(drawer.getAppToken());

		drawer.setUserData("{\"id\":1,\"phone\":\"13800000001\",\"money\":5000,\"app_token\":\"t1\"}");
		assertEquals("t1", drawer.getAppToken());
		assertEquals(5000, new JSONObject(drawer.getUserData()).getInt("money"));

		drawer.open("MyOrderActivity");
		Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(MyOrderActivity.class.getName(), started.getComponent().getClassName());

		drawer.cleanUserData();
		assertNull(common().getUserData());
	}
}
