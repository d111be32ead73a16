/*
 * Drives RegActivity and ForgetActivity step by step in Robolectric against the test server, and
 * confirms each account at the end through a real login. The outcome of every step is read from
 * the toast that step shows. Which step is current is judged by which relative layout is visible.
 */
package com.valretor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Registration and the forgotten password, each ending with a login through LoginActivity. */
public class AccountTest extends ServerTest {

	private static void type(Activity a, int id, String value) {
		((TextView) a.findViewById(id)).setText(value);
	}

	/** Clicks a step's button and waits for the server's text in the toast. */
	private static void submit(Activity a, int button, String expected) {
		// Clearing the toast first keeps an older toast with the same text from satisfying the
		// wait.
		ShadowToast.reset();
		a.findViewById(button).performClick();
		waitUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static void loginThroughApp(String phone, String password, String expected) {
		// Builds a new LoginActivity for every attempt.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.login_phone_editText, phone);
		type(login, R.id.login_password_editText, password);
		submit(login, R.id.login_button, expected);
	}

	@Test
	public void registerInThreeStepsThenLogIn() throws Exception {
		// Stored user data is cleared first, so the user and token checked after login come from
		// this run.
		common().cleanUserData();
		RegActivity reg = Robolectric.buildActivity(RegActivity.class).setup().get();
		reg.findViewById(R.id.reg_agreement_textView).performClick();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("注册用户应提供真实的手机号码"));

		type(reg, R.id.reg_phone_textView, "13800000002");
		type(reg, R.id.reg_nickname_textView, "新人");
		// 13800000002 is already registered, so step one is refused and its layout stays shown.
		submit(reg, R.id.button_reg1, "该手机号已注册");
		assertTrue(shown(reg, R.id.reg_relativeLayout1));

		type(reg, R.id.reg_phone_textView, "13900000009");
		submit(reg, R.id.button_reg1, "验证码已发送");
		assertTrue(shown(reg, R.id.reg_relativeLayout3));
		// This is the code the server sent to this phone; the wrong guess is chosen so that it can
		// never equal it.
		String code = server.smsCode("13900000009");
		type(reg, R.id.reg_two_code_textView, code.equals("000000") ? "111111" : "000000");
		submit(reg, R.id.button_reg2, "验证码错误");
		type(reg, R.id.reg_two_code_textView, code);
		submit(reg, R.id.button_reg2, "验证成功");
		assertTrue(shown(reg, R.id.reg_relativeLayout5));

		type(reg, R.id.reg_three_password_textView, "secret1");
		type(reg, R.id.reg_three_repeat_password_textView, "secret2");
		// Mismatched passwords are refused; only the matching pair finishes the activity.
		submit(reg, R.id.button_reg3, "两次输入的密码不一致");
		type(reg, R.id.reg_three_repeat_password_textView, "secret1");
		submit(reg, R.id.button_reg3, "注册成功");
		assertTrue(reg.isFinishing());

		loginThroughApp("13900000009", "secret1", "登录成功");
		JSONObject user = common().getUserData();
		assertEquals("新人", user.getString("nickname"));
		// The stored app token must be the one the server issued to the new user.
		assertEquals(server.user("13900000009").token, common().getAppToken());
	}

	@Test
	public void forgetSetsANewPassword() throws Exception {
		ForgetActivity forget = Robolectric.buildActivity(ForgetActivity.class).setup().get();
		type(forget, R.id.forget_phone_textView, "13800000003");
		submit(forget, R.id.button_forget1, "验证码已发送");
		type(forget, R.id.forget_two_code_textView, server.smsCode("13800000003"));
		submit(forget, R.id.button_forget2, "验证成功");
		assertTrue(shown(forget, R.id.forget_relativeLayout5));
		type(forget, R.id.forget_three_password_textView, "newpass1");
		type(forget, R.id.forget_three_repeat_password_textView, "newpass1");
		submit(forget, R.id.button_forget3, "密码已重置，请重新登录");
		assertTrue(forget.isFinishing());

		// 123456 is the old password here, and other tests log in with it, so after the reset it
		// is rejected.
		loginThroughApp("13800000003", "123456", "手机号或密码错误");
		loginThroughApp("13800000003", "newpass1", "登录成功");
	}
}
