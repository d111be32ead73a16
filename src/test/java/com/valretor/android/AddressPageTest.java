package com.valretor.android;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;

import org.htmlunit.BrowserVersion;
import org.htmlunit.StringWebResponse;
import org.htmlunit.WebClient;
import org.htmlunit.WebRequest;
import org.htmlunit.WebResponse;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlInput;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.html.HtmlTextArea;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import shop.Shop;
import shop.ShopServer;

/**
 * The address page (www/tpl/my_address.html) in HtmlUnit against the shop server, with a
 * test-side stand-in for the `android` bridge that MyAddressActivity offers.
 */
@RunWith(WithoutAndroid.class)
public class AddressPageTest {
	private static final String PAGE = new File("src/main/assets/www/tpl/my_address.html").toURI().toString();
	private static ShopServer server;
	private WebClient client;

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

	/** Opens the page as the user of phone; the bridge stand-in records its calls in `calls`. */
	private HtmlPage open(String phone, String periodId) throws IOException {
		String bridge = "<script>var calls = []; window.android = {"
				+ " getAppToken: function () { return '" + server.user(phone).token + "'; },"
				+ " getPeriodId: function () { return " + (periodId == null ? "null" : "'" + periodId + "'") + "; },"
				+ " getDistrictNameById: function (id) { return {1: '北京市', 32: '北京市', 96: '朝阳区',"
				+ "   19: '广东省', 69: '深圳市', 198: '福田区'}[id]; },"
				+ " openSelectProvince: function () { calls.push('openSelectProvince'); },"
				+ " alert: function (text) { calls.push('alert:' + text); },"
				+ " close: function () { calls.push('close'); },"
				+ " winAddressChanged: function (address) { calls.push('winAddressChanged:' + address); } };</script>";
		client = new WebClient(BrowserVersion.CHROME) {
			@Override
			public WebResponse loadWebResponse(WebRequest request) throws IOException {
				WebResponse response = super.loadWebResponse(request);
				if (!request.getUrl().toString().equals(PAGE)) {
					return response;
				}
				return new StringWebResponse(response.getContentAsString().replace("<head>", "<head>" + bridge),
						request.getUrl());
			}
		};
		HtmlPage page = client.getPage(PAGE);
		client.waitForBackgroundJavaScript(5000);
		return page;
	}

	private String calls(HtmlPage page) {
		return String.valueOf(page.executeJavaScript("calls.join(' | ')").getJavaScriptResult());
	}

	private static String value(HtmlPage page, String id) {
		HtmlElement field = page.getHtmlElementById(id);
		return field instanceof HtmlTextArea ? ((HtmlTextArea) field).getText() : ((HtmlInput) field).getValue();
	}

	@Test
	public void showsTheAddressPicksRegionSavesAndCloses() throws Exception {
		HtmlPage page = open("13800000001", null);
		assertEquals("王小明", value(page, "name"));
		assertEquals("13800000001", value(page, "phone"));
		assertEquals("幸福路88号3栋501", value(page, "detail"));
		assertEquals("北京市北京市朝阳区", page.getHtmlElementById("region").asNormalizedText());

		((HtmlElement) page.getHtmlElementById("region")).click();
		assertEquals("openSelectProvince", calls(page));
		page.executeJavaScript("districtSelected('19', '69', '198')");
		assertEquals("广东省深圳市福田区", page.getHtmlElementById("region").asNormalizedText());
		((HtmlInput) page.getHtmlElementById("name")).setValue("王大明");
		((HtmlElement) page.getHtmlElementById("save")).click();
		client.waitForBackgroundJavaScript(5000);

		assertEquals("openSelectProvince | alert:保存成功 | close", calls(page));
		Shop.Address saved = server.user("13800000001").address;
		assertEquals("王大明", saved.name);
		assertEquals(19, saved.provinceId);
		assertEquals(69, saved.cityId);
		assertEquals(198, saved.countyId);
	}

	@Test
	public void incompleteAddressIsNotSavedAndBackCloses() throws Exception {
		HtmlPage page = open("13800000003", null);
		assertEquals("", value(page, "name"));
		assertEquals("请选择省、市、区", page.getHtmlElementById("region").asNormalizedText());
		((HtmlInput) page.getHtmlElementById("name")).setValue("张三");
		((HtmlElement) page.getHtmlElementById("save")).click();
		client.waitForBackgroundJavaScript(5000);
		assertEquals("alert:请填写完整的收货信息", calls(page));
		assertEquals("", server.user("13800000003").address.name);

		page.executeJavaScript("onBackPressed()");
		assertEquals("alert:请填写完整的收货信息 | close", calls(page));
	}

	@Test
	public void withAPeriodTheSavedAddressGoesBackToTheWin() throws Exception {
		HtmlPage page = open("13800000002", "17");
		assertEquals("保存并使用此地址", page.getHtmlElementById("save").asNormalizedText());
		((HtmlElement) page.getHtmlElementById("save")).click();
		client.waitForBackgroundJavaScript(5000);
		assertEquals("alert:保存成功 | winAddressChanged:李小红 13800000002 广东省深圳市福田区 人民路12号", calls(page));
	}
}
