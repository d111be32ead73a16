/*
 * Loads my_address.html in HtmlUnit with a script bridge object that records each call in a
 * JavaScript array. The tests then check the page's fields and the address the shop server ends up
 * holding. Native callbacks are replayed by calling page functions such as districtSelected and
 * onBackPressed directly.
 */
package com.valretor.android;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlInput;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.html.HtmlTextArea;
import org.junit.Test;

import shop.Shop;

/**
 * The address page (www/tpl/my_address.html) in HtmlUnit against the shop server, with a
 * test-side stand-in for the `android` bridge that MyAddressActivity offers.
 */
public class AddressPageTest extends PageTest {

	/** Opens the page as the user of phone; the bridge stand-in records its calls in `calls`. */
	private HtmlPage open(String phone, String periodId) throws IOException {
		// Passed to load as a script defining window.android. The user's token is spliced in as a
		// string, and periodId as null or a quoted string. getDistrictNameById knows only the six
		// ids these tests use.
		String bridge = "<script>var calls = []; window.android = {"
				+ " getAppToken: function () { return '" + server.user(phone).token + "'; },"
				+ " getPeriodId: function () { return " + (periodId == null ? "null" : "'" + periodId + "'") + "; },"
				+ " getDistrictNameById: function (id) { return {1: '北京市', 32: '北京市', 96: '朝阳区',"
				+ "   19: '广东省', 69: '深圳市', 198: '福田区'}[id]; },"
				+ " openSelectProvince: function () { calls.push('openSelectProvince'); },"
				+ " alert: function (text) { calls.push('alert:' + text); },"
				+ " close: function () { calls.push('close'); },"
				+ " winAddressChanged: function (address) { calls.push('winAddressChanged:' + address); } };</script>";
		return load("my_address.html", bridge);
	}

	private String calls(HtmlPage page) {
		// Returns the recorded calls joined with ' | ', e.g. 'openSelectProvince | alert:保存成功 |
		// close'.
		return String.valueOf(page.executeJavaScript("calls.join(' | ')").getJavaScriptResult());
	}

	private static String value(HtmlPage page, String id) {
		HtmlElement field = page.getHtmlElementById(id);
		// A textarea holds its value as text and an input in its value attribute, so both kinds
		// are read here.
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
		// Replays the native picker's callback with province, city and county ids 19, 69 and 198.
		page.executeJavaScript("districtSelected('19', '69', '198')");
		assertEquals("广东省深圳市福田区", page.getHtmlElementById("region").asNormalizedText());
		((HtmlInput) page.getHtmlElementById("name")).setValue("王大明");
		((HtmlElement) page.getHtmlElementById("save")).click();
		// Saving goes through a background request, and up to 5 seconds are allowed for it before
		// the calls are read.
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
		// This user has no saved address, so the fields start empty and the region shows its
		// prompt.
		assertEquals("", value(page, "name"));
		assertEquals("请选择省、市、区", page.getHtmlElementById("region").asNormalizedText());
		((HtmlInput) page.getHtmlElementById("name")).setValue("张三");
		((HtmlElement) page.getHtmlElementById("save")).click();
		client.waitForBackgroundJavaScript(5000);
		assertEquals("alert:请填写完整的收货信息", calls(page));
		// The refused save never reached the server: the stored name is still empty.
		assertEquals("", server.user("13800000003").address.name);

		page.executeJavaScript("onBackPressed()");
		assertEquals("alert:请填写完整的收货信息 | close", calls(page));
	}

	@Test
	public void withAPeriodTheSavedAddressGoesBackToTheWin() throws Exception {
		HtmlPage page = open("13800000002", "17");
		// With a period id the save button is relabelled, and a successful save passes the
		// formatted address to winAddressChanged instead of calling close.
		assertEquals("保存并使用此地址", page.getHtmlElementById("save").asNormalizedText());
		((HtmlElement) page.getHtmlElementById("save")).click();
		client.waitForBackgroundJavaScript(5000);
		assertEquals("alert:保存成功 | winAddressChanged:李小红 13800000002 广东省深圳市福田区 人民路12号", calls(page));
	}
}
