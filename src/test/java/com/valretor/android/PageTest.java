package com.valretor.android;

import java.io.File;
import java.io.IOException;

import org.htmlunit.BrowserVersion;
import org.htmlunit.StringWebResponse;
import org.htmlunit.WebClient;
import org.htmlunit.WebRequest;
import org.htmlunit.WebResponse;
import org.htmlunit.html.HtmlPage;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;

import shop.ShopServer;

/**
 * The base of the page tests: a page of www/tpl in HtmlUnit against the shop server. WithoutAndroid
 * loads it beside each test class, apart from the Android classes.
 */
@RunWith(WithoutAndroid.class)
public abstract class PageTest {
	protected static ShopServer server;
	protected WebClient client;

	@BeforeClass
	public static void startServer() {
		server = ShopServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@After
	public void closeClient() {
		client.close();
	}

	/** Loads src/main/assets/www/tpl/name with the bridge script first in its head, before the page's own scripts run. */
	protected HtmlPage load(String name, String bridge) throws IOException {
		String url = new File("src/main/assets/www/tpl/" + name).toURI().toString();
		client = new WebClient(BrowserVersion.CHROME) {
			@Override
			public WebResponse loadWebResponse(WebRequest request) throws IOException {
				WebResponse response = super.loadWebResponse(request);
				if (!request.getUrl().toString().equals(url)) {
					return response;
				}
				return new StringWebResponse(response.getContentAsString().replace("<head>", "<head>" + bridge),
						request.getUrl());
			}
		};
		HtmlPage page = client.getPage(url);
		client.waitForBackgroundJavaScript(5000);
		return page;
	}
}
