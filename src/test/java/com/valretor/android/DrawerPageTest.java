/*
 * Loads the drawer page from the app's assets in HtmlUnit, with script errors thrown as
 * exceptions. It injects a JavaScript object named android that records each bridge call in a
 * calls array, then calls updateUi(). Tests check which section shows for a missing, unknown or
 * valid token and what the page does through the bridge. With a valid token the page shows the
 * server's balances instead of the zeros it was handed and writes the fuller user back through
 * setUserData.
 */
package com.valretor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.htmlunit.BrowserVersion;
import org.htmlunit.WebClient;
import org.htmlunit.html.DomElement;
import org.htmlunit.html.HtmlPage;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import shop.ShopServer;

/**
 * The drawer page www/tpl/user.html in HtmlUnit, with a stand-in for DrawerLeftFragment's `android` bridge.
 * Runs without android classes, as HtmlUnit's JavaScript engine looks for android.os.Build.
 */
public class DrawerPageTest extends PageTest {
	private HtmlPage page;

	@Before
	public void openBrowser() {
		// A script error fails the test at once rather than being logged.
		client = new WebClient(BrowserVersion.CHROME);
		client.getOptions().setThrowExceptionOnScriptError(true);
	}

	/** Loads the page, gives it a bridge holding the token and user text, and calls updateUi() as the fragment does. */
	private void open(String token, String userData) throws Exception {
		page = client.getPage(new File("src/main/assets/www/tpl/user.html").toURI().toURL());
		// The token is pasted in as JavaScript source, so "null" gives null and "'expired'" a
		// string, while the user text goes in as a quoted string. cleanUserData leaves the user as
		// the string 'null', as on a logged-out device.
		page.executeJavaScript("var calls = [], android = { token: " + token + ", user: " + JSONObject.quote(userData)
				+ ", getAppToken: function () { return this.token; }, getUserData: function () { return this.user; },"
				+ " setUserData: function (s) { calls.push('setUserData'); this.user = s; },"
				+ " cleanUserData: function () { calls.push('cleanUserData'); this.token = null; this.user = 'null'; },"
				+ " open: function (name) { calls.push(name); }, alert: function (m) { calls.push('alert ' + m); } };");
		run("updateUi()");
	}

	private Object run(String js) {
		// The result is read first; the wait then lets the page's background requests and timers
		// finish before the next step.
		Object result = page.executeJavaScript(js).getJavaScriptResult();
		client.waitForBackgroundJavaScript(5000);
		return result;
	}

	private String calls() {
		return (String) run("calls.join(',')");
	}

	private void click(DomElement e) throws Exception {
		e.click();
		client.waitForBackgroundJavaScript(5000);
	}

	@Test
	public void loggedOutOrUnknownTokenOffersLoginAndRegistration() throws Exception {
		open("null", "null");
		assertTrue(page.getHtmlElementById("guest").isDisplayed());
		assertFalse(page.getHtmlElementById("member").isDisplayed());
		click(page.getHtmlElementById("login"));
		click(page.getHtmlElementById("reg"));
		assertEquals("LoginActivity,RegActivity", calls());

		// An unknown token with saved user data makes the page clear the data through the bridge
		// and fall back to the guest section.
		open("'expired'", "{\"id\":1,\"phone\":\"13800000001\",\"nickname\":\"小明\"}");
		assertEquals("cleanUserData", calls());
		assertTrue(page.getHtmlElementById("guest").isDisplayed());
	}

	@Test
	public void loggedInShowsTheFreshUserAndOpensEveryScreen() throws Exception {
		// A real token from the server's login lets the page fetch fresh user data: 5000 coins and
		// 5130 credits, not the zeros passed in.
		String token = server.shop.login("13800000001", "123456").token;
		open("'" + token + "'", "{\"id\":1,\"phone\":\"13800000001\",\"nickname\":\"小明\",\"avatar\":\"uploads/avatar/1.png\","
				+ "\"money\":0,\"credit\":0,\"app_token\":\"" + token + "\"}");
		assertFalse(page.getHtmlElementById("guest").isDisplayed());
		assertEquals("小明", page.getHtmlElementById("name").asNormalizedText());
		assertEquals("5000", page.getHtmlElementById("money").asNormalizedText());
		assertEquals("5130", page.getHtmlElementById("credit").asNormalizedText());
		// The avatar path is resolved against the local server's address and port.
		assertEquals("http://127.0.0.1:" + ShopServer.PORT + "/uploads/avatar/1.png", page.getHtmlElementById("avatar").getAttribute("src"));
		assertEquals("setUserData", calls());
		JSONObject handedBack = new JSONObject((String) run("android.user"));
		assertEquals(5000, handedBack.getInt("money"));
		assertEquals(token, handedBack.getString("app_token"));

		// The log is reset, then each li is clicked in document order; the expected names follow
		// that order.
		run("calls = []");
		for (DomElement li : page.getElementsByTagName("li")) {
			click(li);
		}
		assertEquals("MyOrderActivity,MyWinActivity,MyCommentActivity,MyMessageActivity,MyCreditActivity,"
				+ "CreditExchangeActivity,MyMoneyActivity,MoneyActivity,MyAddressActivity,UserEditActivity,SettingActivity",
				calls());
	}
}
