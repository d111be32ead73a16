/*
 * Exercises the profile editors as a logged-in user. Nickname, email, sex and district are changed
 * through the edit screen's dialogs, then checked on screen, on the server's user record and in
 * the locally cached user data. The avatar is set from the gallery or the camera, and each path
 * passes through a crop request before the upload. Password and phone changes run through their
 * own activities and end in a logout. Rows and form buttons are reached by layout position, as a
 * view's parent or that parent's last child, and every server round trip is awaited by polling for
 * a toast or a field value.
 */
package com.valretor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import shop.Shop;

/** UserEditActivity (profile and avatar), UserEditPasswordActivity and UserEditPhoneActivity, opened as the drawer does. */
public class UserEditTest extends ServerTest {

	/**
	 * Logs in first so the edit screen is created with a stored session. Every user used here has
	 * the same password.
	 */
	private static UserEditActivity openEdit(String phone) throws Exception {
		login(phone, "123456");
		return Robolectric.buildActivity(UserEditActivity.class).setup().get();
	}

	/** The row (its android:onClick) that holds a view. */
	private static View row(Activity a, int id) {
		// Assumes the view sits directly inside its clickable row. If a layout change nested it
		// deeper, the click would land on the wrong view.
		return (View) a.findViewById(id).getParent();
	}

	/** The last child of the group holding a view: the rows' last entry, the forms' button. */
	private static View lastBeside(Activity a, int id) {
		ViewGroup group = (ViewGroup) a.findViewById(id).getParent();
		// The last child sits at count - 1. For example, a form group holding an input and its
		// button gives index 1, which is the button.
		return group.getChildAt(group.getChildCount() - 1);
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Clicks a dialog button; the dialog hands the click on through the main looper. */
	private static void press(int button) {
		dialog().getButton(button).performClick();
		// Without idling, the button's listener would not yet have run when the caller looks for a
		// started activity or a new dialog.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void submit(View button, String expected) {
		// Clears the latest toast, so the same text from an earlier step cannot end the wait
		// early, as when two "更新成功" steps follow each other.
		ShadowToast.reset();
		button.performClick();
		waitUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Fails unless the next started intent targets cls, then builds that activity from that exact
	 * intent so its extras reach it.
	 */
	private static <T extends Activity> T started(Activity from, Class<T> cls) {
		Intent intent = nextStarted(from);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	@Test
	public void profileFieldsArePushedAndShownAgain() throws Exception {
		UserEditActivity edit = openEdit("13800000002");
		// Keeps the server's live user object, so the assertions at the end read the values the
		// app actually pushed.
		Shop.User user = server.user("13800000002");
		assertEquals("小红", text(edit, R.id.textView_nickname));
		assertEquals("广东省-深圳市", text(edit, R.id.textView_district));

		row(edit, R.id.textView_nickname).performClick();
		((EditText) dialog().findViewById(R.id.editText_nickname)).setText("红红");
		submit(dialog().getButton(AlertDialog.BUTTON_POSITIVE), "更新成功");
		assertEquals("红红", text(edit, R.id.textView_nickname));

		// The email dialog is filled through the same editText_nickname id that the nickname
		// dialog uses.
		row(edit, R.id.textView_email).performClick();
		((EditText) dialog().findViewById(R.id.editText_nickname)).setText("red@example.com");
		submit(dialog().getButton(AlertDialog.BUTTON_POSITIVE), "更新成功");
		assertEquals("red@example.com", text(edit, R.id.textView_email));

		row(edit, R.id.textView_sex).performClick();
		// Picks from a list dialog. Item 0 is expected to show as "男".
		shadowOf(dialog()).clickOnItem(0);
		waitUntil(() -> "男".equals(text(edit, R.id.textView_sex)));

		row(edit, R.id.textView_district).performClick();
		shadowOf(dialog()).clickOnItem(2); // 河北省
		// Choosing a province opens a city list as a new dialog, so this second dialog() call
		// returns that newer dialog.
		shadowOf(dialog()).clickOnItem(0); // its first city
		waitUntil(() -> text(edit, R.id.textView_district).startsWith("河北省-"));

		// Compares all four server fields in one string. Sex 1 results from item 0 and province 3
		// from item 2 of the lists picked above.
		assertEquals("红红 red@example.com 1 3", user.nickname + " " + user.email + " " + user.sex + " " + user.provinceId);
		JSONObject cached = common().getUserData();
		// city_id is compared with whatever the server stored, since the first city's id is not
		// fixed here.
		assertEquals(user.cityId, cached.getInt("city_id"));
		assertEquals("红红", cached.getString("nickname"));
	}

	@Test
	public void aPickedPictureIsCroppedOnceThenUploaded() throws Exception {
		UserEditActivity edit = openEdit("13800000001");
		row(edit, R.id.imageView_avatar).performClick();
		press(AlertDialog.BUTTON_POSITIVE); // 相册
		// The gallery choice starts a GET_CONTENT request for a result. The test plays the picker
		// by answering that request with a media uri.
		IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		// The picked uri goes to a crop request instead of being uploaded directly.
		IntentForResult crop = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals("content://media/external/images/media/7", crop.intent.getData().toString());
		// a crop that hands back no bitmap uploads nothing
		shadowOf(edit).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("return-data", false));
		// Checked right after the empty crop result: no new request is started.
		assertNull(shadowOf(edit).getNextStartedActivityForResult());

		Bitmap picture = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		shadowOf(edit).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture));
		// Answering the same crop request again with a data bitmap starts no second crop, so each
		// picture is cropped once.
		assertNull(shadowOf(edit).getNextStartedActivityForResult());
		// The server stores uploaded avatars under an uploads/up/ path, so the prefix shows the
		// upload arrived. The toast and the cached copy are then checked against the same value.
		waitUntil(() -> server.user("13800000001").avatar.startsWith("uploads/up/"));
		waitUntil(() -> "更新成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(server.user("13800000001").avatar, common().getUserData().getString("avatar"));
	}

	@Test
	public void aCameraPictureIsCroppedThenUploaded() throws Exception {
		UserEditActivity edit = openEdit("13800000002");
		row(edit, R.id.imageView_avatar).performClick();
		press(AlertDialog.BUTTON_NEGATIVE); // 拍照
		IntentForResult camera = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera intent names an output uri. The test writes a JPEG there itself, as a camera
		// app would.
		Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (OutputStream out = edit.getContentResolver().openOutputStream(photo)) { // the camera app
			Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Null data means the result carries nothing, so the activity must read the uri it handed
		// out. The crop request is expected to receive that same uri.
		shadowOf(edit).receiveResult(camera.intent, Activity.RESULT_OK, null);
		IntentForResult crop = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(photo, crop.intent.getData());

		Bitmap cropped;
		// Decodes the stored photo so it can be returned as the crop's data bitmap.
		try (InputStream in = edit.getContentResolver().openInputStream(photo)) { // the crop app
			cropped = BitmapFactory.decodeStream(in);
		}
		shadowOf(edit).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		waitUntil(() -> server.user("13800000002").avatar.startsWith("uploads/up/"));
	}

	@Test
	public void changingThePasswordLogsOut() throws Exception {
		UserEditActivity edit = openEdit("13800000005");
		// The password entry is reached as the last child of the container that holds the phone
		// row.
		ViewGroup rows = (ViewGroup) row(edit, R.id.textView_phone).getParent();
		rows.getChildAt(rows.getChildCount() - 1).performClick();
		UserEditPasswordActivity change = started(edit, UserEditPasswordActivity.class);

		((TextView) change.findViewById(R.id.editText_password)).setText("654321");
		((TextView) change.findViewById(R.id.editText_new_password)).setText("abcdef");
		((TextView) change.findViewById(R.id.editText_repeat_new_password)).setText("abcdef");
		// A wrong old password is tried first. The server rejects it with "原密码错误", and the screen
		// must stay open for the retry.
		submit(lastBeside(change, R.id.editText_password), "原密码错误");
		((TextView) change.findViewById(R.id.editText_password)).setText("123456");
		submit(lastBeside(change, R.id.editText_password), "修改成功");
		assertTrue(change.isFinishing());
		assertNull(common().getAppToken());
		// After the change, a direct login with the old password gets code -1 and one with the new
		// password gets code 0.
		assertEquals(-1, new JSONObject(api("POST", "user-login", "phone=13800000005&password=123456")).getInt("code"));
		assertEquals(0, new JSONObject(api("POST", "user-login", "phone=13800000005&password=abcdef")).getInt("code"));
	}

	@Test
	public void changingThePhoneTakesCodesToBothPhones() throws Exception {
		UserEditActivity edit = openEdit("13800000004");
		row(edit, R.id.textView_phone).performClick();
		UserEditPhoneActivity change = started(edit, UserEditPhoneActivity.class);
		assertEquals("13800000004", text(change, R.id.input_phone));

		submit(lastBeside(change, R.id.input_phone), "验证码已发送到原手机");
		// The wrong code must differ from the real one, so the next line picks "111111" whenever
		// the real code happens to be "000000".
		String code = server.smsCode("13800000004");
		((TextView) change.findViewById(R.id.input_code)).setText(code.equals("000000") ? "111111" : "000000");
		submit(lastBeside(change, R.id.input_code), "验证码错误");
		((TextView) change.findViewById(R.id.input_code)).setText(code);
		submit(lastBeside(change, R.id.input_code), "验证成功");

		((TextView) change.findViewById(R.id.input_new_phone)).setText("13800000001");
		// 13800000001 already belongs to another user, so the server refuses it before sending any
		// code.
		submit(lastBeside(change, R.id.input_new_phone), "该手机号已被使用");
		((TextView) change.findViewById(R.id.input_new_phone)).setText("13900000004");
		submit(lastBeside(change, R.id.input_new_phone), "验证码已发送到新手机");
		// The step-4 layout for entering the new phone's code shows only after that code has been
		// sent.
		assertEquals(View.VISIBLE, change.findViewById(R.id.layout_step4).getVisibility());
		((TextView) change.findViewById(R.id.input_new_code)).setText(server.smsCode("13900000004"));
		submit(lastBeside(change, R.id.input_new_code), "手机号修改成功，请重新登录");
		assertTrue(change.isFinishing());
		assertNull(common().getAppToken());
		// The phone change also logs out. A login with the new number and the unchanged password
		// returns code 0.
		assertEquals(0, new JSONObject(api("POST", "user-login", "phone=13900000004&password=123456")).getInt("code"));
	}
}
