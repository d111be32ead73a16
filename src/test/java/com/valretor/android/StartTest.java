/*
 * Starts the app the way a launcher does. It resolves the package's launch intent, loads the class
 * that intent names and builds that activity through Robolectric. It then waits for the home grid
 * to fill from the server and checks the tabs, the home fragment and the drawer. Finally it
 * renders the decor view into a PNG under target/, and the native graphics mode is what gives that
 * bitmap real pixels.
 */
package com.valretor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The host's part: starts the app through its launcher intent, with the server stand-in, and writes a screenshot to target/. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends ServerTest {

	@Test
	public void startOpensMainActivityWithHomeTabAndDrawer() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.valretor.android");
		// The class comes from the launch intent rather than a literal, so the test also checks
		// which activity the manifest marks for launch. The instanceof assertion below pins that
		// activity to MainActivity.
		Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
		GridView grid = activity.findViewById(R.id.home_MainGridViewGrid);
		// If the layout had no grid, the null check makes the wait time out instead of throwing a
		// NullPointerException inside the lambda.
		waitUntil(() -> grid != null && grid.getAdapter().getCount() > 0);

		assertTrue(activity instanceof MainActivity);
		for (int id : new int[] { R.id.tab_home, R.id.tab_win, R.id.tab_comment, R.id.tab_cart }) {
			assertNotNull(activity.findViewById(id));
		}
		assertEquals(0, MainActivity.pub_vPager.getCurrentItem());
		assertNotNull(activity.getFragmentManager().findFragmentByTag("TabHomeFragment"));
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.left_drawer) instanceof DrawerLeftFragment);

		View root = activity.getWindow().getDecorView();
		// The size is that of the window laid out by setup(). A zero width or height would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// A non-empty file shows that the compression actually wrote bytes.
		assertTrue(file.length() > 0);
	}
}
