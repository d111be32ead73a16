// Stand-in for the Umeng update SDK's UmengUpdateAgent: no update service is rebuilt, so every check answers "no update" (status 1) on the main thread.
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {

	/** Status passed to the listener when the installed version is the newest. */
	private static final int STATUS_NO_UPDATE = 1;

	private static boolean updateAutoPopup = true;
	private static boolean updateOnlyWifi = true;
	private static UmengUpdateListener updateListener;

	private UmengUpdateAgent() {
	}

	public static void setUpdateAutoPopup(boolean autoPopup) {
		updateAutoPopup = autoPopup;
	}

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
		updateOnlyWifi = onlyWifi;
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		updateListener = listener;
	}

	/**
	 * Checks for a newer version. There is none to find, so the listener set at call time (if
	 * any) hears status 1 with no response, posted to the main looper like an answer coming back
	 * from the network.
	 */
	public static void update(Context context) {
		final UmengUpdateListener listener = updateListener;
		if (listener == null) {
			// Nothing to pop up either: there is no update.
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onUpdateReturned(STATUS_NO_UPDATE, null);
			}
		});
	}

	/** Shows the dialog for an available update; with no update there is nothing to show. */
	public static void showUpdateDialog(Context context, UpdateResponse response) {
	}
}
