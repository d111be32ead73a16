/*
 * Drives LoginActivity through its form. submit builds a fresh activity, fills in phone and
 * password, and clicks the button, keeping the activity in a field so the tests can poll it. The
 * tests check three outcomes: a good login stores user data and the token in common(); a wrong
 * password shows the server's message and leaves user data null; and the two links start
 * registration and password reset.
 */
package com.valretor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Job 6: LoginActivity posts user-login, keeps the user and token in Common and finishes. */
public class LoginTest extends ServerTest {

	/**
	 * Set by submit or by the link test; each call replaces it with a new activity.
	 */
	private LoginActivity login;

	private void submit(String phone, String password) {
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_phone_editText)).setText(phone);
		((EditText) login.findViewById(R.id.login_password_editText)).setText(password);
		login.findViewById(R.id.login_button).performClick();
	}

	@Test
	public void loginKeepsUserAndTokenAndFinishes() throws Exception {
		submit("13800000001", "123456");
		waitUntil(() -> login.isFinishing());
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertEquals("小明", common().getUserData().getString("nickname"));
		assertEquals(server.user("13800000001").token, common().getAppToken());
		assertEquals(5000, common().getUserData().getInt("money"));
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() {
		submit("13800000001", "654321");
		// The toast text is the server's own error message, and the page must neither finish nor
		// store any user data.
		waitUntil(() -> "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		assertNull(common().getUserData());
	}

	@Test
	public void linksOpenRegistrationAndForgottenPassword() {
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_reg_textView).performClick();
		assertEquals(RegActivity.class.getName(), nextStarted(login).getComponent().getClassName());
		login.findViewById(R.id.login_forget_textView).performClick();
		assertEquals(ForgetActivity.class.getName(), nextStarted(login).getComponent().getClassName());
	}
}
