package com.valretor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.List;

import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlPage;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import shop.Shop;

/**
 * Job 6 on the page's side: my wins (www/tpl/my_win.html) in HtmlUnit against the shop server, with
 * a test-side stand-in for the `android` bridge that MyWinActivity offers.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the last test ships a win and comments on it
public class MyWinPageTest extends PageTest {
	private HtmlPage page;

	/** Opens the page with the token given; the bridge stand-in records its calls in `calls`. */
	private void open(String token) throws IOException {
		String bridge = "<script>var calls = []; function call(s) { calls.push(s); } window.android = {"
				+ " getAppToken: function () { return '" + token + "'; },"
				+ " getDistrictNameById: function (id) { return {1: '北京市', 32: '北京市'}[id]; },"
				+ " alert: function (t) { call('alert:' + t); },"
				+ " openWinShow: function (p) { call('openWinShow:' + p); },"
				+ " openMyAddress: function (p) { call('openMyAddress:' + p); },"
				+ " openShowExpress: function (t, n) { call('openShowExpress:' + t + ',' + n); },"
				+ " openCommentEdit: function (c, p, i) { call('openCommentEdit:' + c + ',' + p + ',' + i); },"
				+ " openCommentShow: function (c) { call('openCommentShow:' + c); } };</script>";
		page = load("my_win.html", bridge);
	}

	private void js(String script) {
		page.executeJavaScript(script);
		client.waitForBackgroundJavaScript(5000);
	}

	private String calls() {
		String c = String.valueOf(page.executeJavaScript("calls.join(' | ')").getJavaScriptResult());
		page.executeJavaScript("calls = []");
		return c;
	}

	private List<HtmlElement> rows() {
		return page.getByXPath("//div[@class='row']");
	}

	/** The row's button with that label. */
	private static void tap(HtmlElement row, String label) throws IOException {
		for (HtmlElement b : row.getElementsByTagName("span")) {
			if (b.asNormalizedText().equals(label)) {
				b.click();
				return;
			}
		}
		throw new AssertionError("no button " + label + " in " + row.asNormalizedText());
	}

	@Test
	public void listsWinsFiltersByMenuTitleAndOpensScreens() throws Exception {
		Shop.User u = server.user("13800000001");
		open(u.token);
		// 小明's six wins, newest first: period 19 (OPPO R9s), whose comment was rejected
		assertEquals(6, rows().size());
		HtmlElement first = rows().get(0);
		String text = first.asNormalizedText();
		assertTrue(text, text.contains("第1期 OPPO R9s 4GB+64GB 全网通"));
		assertTrue(text, text.contains("幸运号码: " + (80000000 + server.shop.period(19).winNumber)));
		assertTrue(text, text.contains("晒单未通过审核: 晒单内容不能少于10个字"));
		tap(first, "修改晒单");
		((HtmlElement) first.getFirstElementChild()).click();
		assertEquals("openCommentEdit:" + server.shop.commentOf(server.shop.period(19)).id + ",19,5 | openWinShow:19", calls());

		js("filterChanged('待发货')");
		assertEquals(5, rows().size());
		js("filterChanged('待晒单')");
		assertEquals(3, rows().size());
		js("filterChanged('已发货')");
		assertEquals(1, rows().size());
		HtmlElement shipped = rows().get(0);
		assertTrue(shipped.asNormalizedText().contains("已发货 顺丰速运 单号: SF1029384756"));
		tap(shipped, "查看物流");
		tap(shipped, "查看晒单");
		assertEquals("openShowExpress:顺丰速运,SF1029384756 | openCommentShow:"
				+ server.shop.commentOf(server.shop.period(23)).id, calls());
		js("filterChanged('全部')");
		assertEquals(6, rows().size());
	}

	@Test
	public void updatedAddressIsStoredAndShippedAndACommentReloads() throws Exception {
		Shop.User u = server.user("13800000001");
		open(u.token);
		js("filterChanged('待晒单')");
		HtmlElement row = rows().get(1); // period 17, 小米 Note 2: no address, no comment
		assertTrue(row.asNormalizedText().contains("小米 Note 2"));
		tap(row, "确认收货地址");
		tap(row, "晒单");
		assertEquals("openMyAddress:17 | openCommentEdit:0,17,4", calls());

		// MyWinActivity hands back the address MyAddressActivity returned
		js("updateAddress('王小明 13800000001 北京市北京市朝阳区 幸福路88号3栋501')");
		Shop.Period p = server.shop.period(17);
		assertEquals("王小明 13800000001 北京市北京市朝阳区 幸福路88号3栋501", p.address);
		String text = rows().get(1).asNormalizedText();
		assertTrue(text, text.contains("收货地址: 王小明 13800000001 北京市北京市朝阳区 幸福路88号3栋501"));
		assertTrue(text, text.contains("已发货 顺丰速运 单号: " + p.expressNumber));

		// a comment written in CommentEditActivity: updateCommentStatus reloads, the row is no longer 待晒单
		server.shop.postComment(u, 0, 17, "手环很好用，续航也很长，推荐", List.of("uploads/item/9.png"));
		js("updateCommentStatus()");
		assertEquals(2, rows().size());
		js("filterChanged('全部')");
		assertTrue(rows().get(1).asNormalizedText().contains("晒单已审核"));
	}

	@Test
	public void unknownTokenShowsTheServersReason() throws Exception {
		open("none");
		assertEquals("alert:请先登录", calls());
		assertEquals(0, rows().size());
	}
}
