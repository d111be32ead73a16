/*
 * Serves as the application object shared by every screen. onCreate fills the static instance,
 * restores the saved token and user JSON from the "user" preferences, sets up the image loader,
 * and tracks every activity between creation and destruction. Static helpers build server URLs, do
 * blocking fetches and format text, so they depend on onCreate having run. Screens reach
 * MainActivity through setActivity, and also share the activity lists and timer tasks here.
 */
package com.valretor.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

public class Common extends Application {

	/**
	 * Set in onCreate; getUrl and so every API URL read the server address through it.
	 */
	private static Common instance;
	/**
	 * Must be set through setActivity before tabCartChange, gotoCommentShow or gotoOrderActivity,
	 * which call it directly.
	 */
	public MainActivity activity;
	private SharedPreferences preferences;
	private JSONObject userData;
	private String appToken;
	/**
	 * Kept in memory only; it is not saved with the user data.
	 */
	private int money;
	private DisplayImageOptions options;
	/**
	 * Every activity from creation to destruction, used by isContainActy.
	 */
	private List<Activity> liveActivities = new ArrayList<Activity>();
	/**
	 * Only the activities passed to addActivity. They leave on destruction or when
	 * finishAddActivity finishes them as a group.
	 */
	private List<Activity> addedActivities = new ArrayList<Activity>();
	private List<TimerTask> timerTasks = new ArrayList<TimerTask>();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		preferences = getSharedPreferences("user", Context.MODE_PRIVATE);
		appToken = preferences.getString("app_token", null);
		String stored = preferences.getString("user_data", null);
		if (stored != null) {
			try {
				// If the stored JSON is malformed, userData stays null while the token is still
				// restored.
				userData = new JSONObject(stored);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity a, Bundle b) {
				liveActivities.add(a);
			}
			public void onActivityDestroyed(Activity a) {
				liveActivities.remove(a);
				addedActivities.remove(a);
			}
			public void onActivityStarted(Activity a) {}
			public void onActivityResumed(Activity a) {}
			public void onActivityPaused(Activity a) {}
			public void onActivityStopped(Activity a) {}
			public void onActivitySaveInstanceState(Activity a, Bundle b) {}
		});
	}

	public static String getUrl() {
		return instance.getString(R.string.server_url);
	}

	public static String getApiUrl() {
		return getUrl() + "api/";
	}

	/**
	 * Runs the request on a new thread but joins it, so the caller blocks for up to two 8-second
	 * timeouts. Callers in this code call it from their own worker threads.
	 */
	public static String getStringHttpByAction(final String action) {
		// The default "{}" is returned when the request fails. Callers then hit a JSONException on
		// "code", which they catch.
		final String[] body = { "{}" };
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(getApiUrl() + action).openConnection();
					conn.setConnectTimeout(8 * 1000);
					conn.setReadTimeout(8 * 1000);
					BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
					StringBuilder sb = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null) {
						sb.append(line).append("\n");
					}
					reader.close();
					body[0] = sb.toString();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		thread.start();
		try {
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return body[0];
	}

	public static String formatNickname(String nickname, String phone) {
		// A non-empty nickname wins. Otherwise digits 4 to 7 of the phone are masked, so
		// "13800001111" becomes "138****1111".
		if (nickname.length() > 0) {
			return nickname;
		}
		return phone.replaceAll("^(\\d{3})\\d{4}", "$1****");
	}

	public static String formatNumber(String num) {
		return CommentShowActivity.formatNumber(num);
	}

	public static String formatUnsold(String item_price, String period_selled) {
		// Drops the decimal part of the price: "100.00" with "37" sold gives "63".
		int price = Integer.parseInt(item_price.split("\\.")[0]);
		return String.valueOf(price - Integer.parseInt(period_selled));
	}

	public static String formatSex(String sex) {
		// Only "1" and "2" map to a label; any other code gives an empty string.
		if (sex.equals("1")) {
			return "男";
		} else if (sex.equals("2")) {
			return "女";
		}
		return "";
	}

	public static String formatEmail(String email) {
		return email.replaceAll("^(.{1,2})[^@]*(@.*)$", "$1****$2");
	}

	/** Shows the text in the toast from the main thread, as the pages are read on loader threads. */
	public static void showToast(final Toast toast, final String text) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				toast.setText(text);
				toast.show();
			}
		});
	}

	/**
	 * Appends b's elements to a and returns a itself, so the first array is changed in place.
	 */
	public static JSONArray concatArray(JSONArray a, JSONArray b) throws JSONException {
		for (int i = 0; i < b.length(); i++) {
			a.put(b.get(i));
		}
		return a;
	}

	public boolean isNetworkAvailable() {
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public String getAppToken() {
		return appToken;
	}

	public JSONObject getUserData() {
		return userData;
	}

	public void setUserData(JSONObject userData) {
		this.userData = userData;
		// optString keeps the current token when the new data has no "app_token".
		appToken = userData.optString("app_token", appToken);
		// commit writes synchronously, so the saved token and data match memory before the method
		// returns.
		preferences.edit().putString("user_data", userData.toString()).putString("app_token", appToken).commit();
	}

	public void setRefreshUserData() {
		// Saves only the current user JSON; the stored token is left as is.
		preferences.edit().putString("user_data", userData.toString()).commit();
	}

	public void cleanUserData() {
		userData = null;
		appToken = null;
		// Clears every key in the "user" preferences, not just the two written here.
		preferences.edit().clear().commit();
	}

	public void setMoney(int money) {
		this.money = money;
	}

	public int getMoney() {
		return money;
	}

	public int getAppVersionCode() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// 0 stands for a package lookup that failed.
			return 0;
		}
	}

	public DisplayImageOptions getDisplayImageOptions() {
		return options;
	}

	public void setCartNumber() {
		RequestParams params = new RequestParams();
		// Reads the current token, so after a login it must run after setUserData.
		params.put("app_token", getAppToken());
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(getApiUrl() + "cart-count", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					if (response.getInt("code") == 0) {
						final String respon = response.getString("result");
						// A positive count is shown on MainActivity's badge; zero or less hides
						// it.
						if (Integer.parseInt(respon) > 0) {
							MainActivity.badge.post(new Runnable() {
								@Override
								public void run() {
									MainActivity.badge.setText(respon);
									MainActivity.badge.show();
								}
							});
						} else {
							MainActivity.badge.hide();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void setActivity(MainActivity activity) {
		this.activity = activity;
	}

	public void tabCartChange() {
		activity.tabCartChange();
	}

	public void gotoCommentShow(Intent intent) {
		activity.goToCommentShow(intent);
	}

	public void gotoOrderActivity(Intent intent) {
		activity.goToOrderActivity(intent);
	}

	public void addActivity(Activity activity) {
		addedActivities.add(activity);
	}

	/**
	 * Finishes every registered activity, then empties the list so a later call does not finish
	 * them again.
	 */
	public void finishAddActivity() {
		for (Activity a : addedActivities) {
			a.finish();
		}
		addedActivities.clear();
	}

	public boolean isContainActy(String simpleClassName) {
		for (Activity a : liveActivities) {
			// Matches by simple class name and skips activities already finishing, so a screen
			// that is closing counts as absent.
			if (a.getClass().getSimpleName().equals(simpleClassName) && !a.isFinishing()) {
				return true;
			}
		}
		return false;
	}

	public void addTimerTask(TimerTask task) {
		timerTasks.add(task);
	}

	/**
	 * Cancels every registered task and forgets them.
	 */
	public void deleteTimerTask() {
		for (TimerTask task : timerTasks) {
			task.cancel();
		}
		timerTasks.clear();
	}
}
