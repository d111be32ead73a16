package com.valretor.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import com.readystatesoftware.viewbadger.BadgeView;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import shop.Shop;
import shop.ShopServer;

/** Base of the app's tests: a fresh shop server stand-in per test class, and waits on the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
	protected static ShopServer server;

	@BeforeClass
	public static void startServer() {
		server = ShopServer.start();
		server.setDrawWait(0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** MainActivity, which the app always starts first, owns the cart badge that setCartNumber updates. */
	@Before
	public void giveBadge() {
		MainActivity.badge = new BadgeView(common(), new View(common()));
	}

	protected static Common common() {
		return (Common) RuntimeEnvironment.getApplication();
	}

	/** Idles the main looper until the condition holds, as the app's answers arrive from other threads. */
	protected static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				if (condition.getAsBoolean()) {
					return;
				}
				Thread.sleep(20);
			} catch (RuntimeException | InterruptedException e) {
				// not there yet
			}
		}
		fail("timed out");
	}

	/** Logs the seed user in as LoginActivity does: the user JSON with its token goes to Common. */
	protected static void login(String phone, String password) throws Exception {
		JSONObject user = new JSONObject(api("POST", "user-login", "phone=" + phone + "&password=" + password))
				.getJSONObject("result");
		common().setUserData(user);
	}

	/** Buys every share left in the item's selling period as the logged-in user; with no wait it is drawn at once. */
	protected static Shop.Period buyOut(Shop.Item item) throws Exception {
		String token = common().getAppToken();
		Shop.Period p = server.shop.selling(item);
		api("POST", "cart", "app_token=" + token + "&period_id=" + p.id);
		int cartId = server.shop.carts.get(server.shop.carts.size() - 1).id;
		api("PUT", "cart", "app_token=" + token + "&cart_id=" + cartId + "&quantity=" + p.unsold());
		api("POST", "cart-checkout", "app_token=" + token);
		return p;
	}

	/** One request to the server stand-in, as a page or a second client would make it. */
	protected static String api(String method, String action, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(Common.getApiUrl() + action).openConnection();
		c.setRequestMethod(method);
		if (form != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Runs the steps with the shop server stopped, as when the network is lost, then starts a fresh one. */
	protected static void offline(Runnable steps) {
		server.stop();
		try {
			steps.run();
		} finally {
			server = ShopServer.start();
			server.setDrawWait(0);
		}
	}

	/** Runs the steps while every request gets the body as its answer, as from a server that writes its answers so. */
	protected static void answering(String body, Runnable steps) {
		offline(() -> {
			try {
				HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", ShopServer.PORT), 0);
				http.createContext("/", ex -> {
					byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
					ex.sendResponseHeaders(200, bytes.length);
					ex.getResponseBody().write(bytes);
					ex.close();
				});
				http.start();
				try {
					steps.run();
				} finally {
					http.stop(0);
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
	}

	/** Waits until the home tab has its page, as a user sees it before tapping another tab. */
	protected static void homeShown(MainActivity main) {
		waitUntil(() -> main.findViewById(R.id.home_fragment_progressBar_).getVisibility() == View.GONE);
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	protected static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}
}
