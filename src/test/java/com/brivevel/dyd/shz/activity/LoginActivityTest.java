/*
 * Robolectric tests of signing in by mobile number and of signing out. LoginActivity checks the
 * number and starts WangjimimaActivity, where the code from the test backend's outbox is typed. A
 * match finishes that screen, stores the member in SQLite and in the static
 * DianyadianApplication.memberModel, and refreshes drawer views that are already open. Assertions
 * compare the screen, the backend's user records and the local row. The public static helpers are
 * reused by other tests in this package.
 */
package com.brivevel.dyd.shz.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brivevel.dyd.shz.AppTestBase;
import com.brivevel.dyd.shz.model.MemberModel;
import com.brivevel.dyd.shz.sqlite.MyDatabaseOpenHelper;
import com.brivevel.dyd.shz.sqlite.operate.MemberSqliteOperate;
import com.brivevel.dyd.shz.util.MenuDrawerUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginActivityTest extends AppTestBase {

	@Test
	public void newUserLogsInBySmsAndTheDrawerShowsHim() throws Exception {
		// The screen that starts the flow stays open, so the end of the test can check that its
		// name and phone views were filled in after login.
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		about.findViewById(R.id.userCenter).performClick();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(about).getNextStartedActivity()).setup().get();
		type(login, R.id.userName, "13700001111");
		login.findViewById(R.id.login).performClick();
		// peek leaves the intent queued, so getNextStartedActivity on the following step can still
		// take it.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertTrue(login.isFinishing());
		WangjimimaActivity sms = Robolectric.buildActivity(WangjimimaActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		// content3 is shown for a new number and hidden for MOBILE in the next test.
		assertEquals(View.VISIBLE, sms.findViewById(R.id.content3).getVisibility());
		Button resend = (Button) sms.findViewById(R.id.resend);
		// Right after sending, the label counts down from the fifties, e.g. 重新发送(59); the pattern
		// escapes the brackets and accepts 50 to 59, so it matches during the first ten ticks.
		waitFor(() -> resend.getText().toString().matches("重新发送\\(5\\d\\)"));
		assertFalse(resend.isEnabled());
		// The code is read from the backend's outbox for this number, so no real SMS is involved.
		type(sms, R.id.inputVerification, code("13700001111"));
		// The password field carries the display name here: it comes back as the user's name, and
		// the next test finds it prefilled with an existing member's name.
		type(sms, R.id.password, "王五");
		type(sms, R.id.yqm, "Y123");
		sms.findViewById(R.id.next).performClick();
		waitFor(sms::isFinishing);
		JSONObject user = user("13700001111");
		assertEquals("王五", user.getString("name"));
		assertEquals("Y123", user.getString("invitecode"));
		MemberModel saved = member("13700001111");
		assertEquals(user.getString("token"), saved.getToken());
		assertTrue(saved.isLogin());
		assertEquals("王五", ((TextView) about.findViewById(R.id.name)).getText().toString());
		assertEquals("13700001111", ((TextView) about.findViewById(R.id.phone)).getText().toString());
	}

	@Test
	public void refusesBadMobileAndWrongCodeThenResendsAndLogsIn() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Ten digits, one fewer than a valid number such as 13700001111, so the number check
		// refuses it.
		type(login, R.id.userName, "1391234567");
		login.findViewById(R.id.login).performClick();
		waitFor(() -> "请输入正确的手机号码".equals(alert()));
		assertNull(shadowOf(login).getNextStartedActivity());
		type(login, R.id.userName, MOBILE);
		login.findViewById(R.id.login).performClick();
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		WangjimimaActivity sms = Robolectric.buildActivity(WangjimimaActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		assertEquals(View.GONE, sms.findViewById(R.id.content3).getVisibility());
		assertEquals("张三", ((EditText) sms.findViewById(R.id.password)).getText().toString());
		// One extra digit makes the code wrong while keeping the real one in front.
		type(sms, R.id.inputVerification, code(MOBILE) + "0");
		sms.findViewById(R.id.next).performClick();
		waitFor(() -> "验证码错误".equals(alert()));
		assertFalse(sms.isFinishing());
		assertNull(DianyadianApplication.memberModel);
		// Calling run() directly 61 times drives the resend countdown through all its ticks
		// without waiting real time; afterwards the label is the plain text without a count.
		for (int i = 0; i <= 60; i++)
			sms.run();
		// Draining the main looper applies any pending main-thread work before the label is read.
		shadowOf(Looper.getMainLooper()).idle();
		Button resend = (Button) sms.findViewById(R.id.resend);
		assertEquals("重新发送", resend.getText().toString());
		resend.performClick();
		waitFor(() -> !resend.isEnabled());
		type(sms, R.id.inputVerification, code(MOBILE));
		sms.findViewById(R.id.next).performClick();
		waitFor(sms::isFinishing);
		assertEquals("张三", DianyadianApplication.memberModel.getName());
		assertEquals(user(MOBILE).getString("token"), member(MOBILE).getToken());
	}

	@Test
	public void closedScreenShowsNoLateAnswer() {
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
		type(controller.get(), R.id.userName, "1391234567");
		controller.get().findViewById(R.id.login).performClick();
		controller.pause().stop().destroy();
		// The condition becomes true only after two seconds of wall-clock time, giving a late
		// answer to the destroyed screen time to arrive.
		long end = System.currentTimeMillis() + 2000;
		waitFor(() -> System.currentTimeMillis() > end);
		assertEquals("正在登录中...", alert()); // no answer dialog after the progress one
	}

	@Test
	public void logsOutFromUserCenterAndMine() throws Exception {
		login();
		UserCenterActivity center = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
		// The finish menu item asks for confirmation first; confirm() taps the positive button.
		shadowOf(center).clickMenuItem(R.id.finish);
		confirm();
		assertNull(DianyadianApplication.memberModel);
		assertFalse(member(MOBILE).isLogin());
		// MenuDrawerUtil.mDrawer is static, so the shared drawer header is checked; after logout
		// it shows the placeholder text again instead of a name.
		assertEquals("个人中心", ((TextView) MenuDrawerUtil.mDrawer.getMenuView().findViewById(R.id.name)).getText().toString());
		Intent main = shadowOf(center).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(center.isFinishing());

		login();
		MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
		assertEquals("张三", ((TextView) mine.findViewById(R.id.detail)).getText().toString());
		assertEquals(MOBILE, ((TextView) mine.findViewById(R.id.phoneTextView)).getText().toString());
		shadowOf(mine).clickMenuItem(R.id.logout);
		confirm();
		assertNull(DianyadianApplication.memberModel);
		assertFalse(member(MOBILE).isLogin());
		assertTrue(mine.isFinishing());
	}

	/**
	 * Clicks the positive button of the latest dialog, then drains the main looper so the click's
	 * handler has run before the caller asserts.
	 */
	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Returns the message of whichever dialog was shown last, progress dialogs included, or null
	 * when none was shown, so an equals check inside waitFor stays false instead of throwing.
	 */
	public static String alert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	public static String code(String mobile) throws Exception {
		return backend("outbox?mobile=" + mobile).getJSONObject("data").getString("code");
	}

	/**
	 * Scans every user record the backend reports and returns the first with this mobile, or null
	 * when none matches.
	 */
	public static JSONObject user(String mobile) throws Exception {
		JSONArray users = backend("state?what=users").getJSONArray("data");
		for (int i = 0; i < users.length(); i++)
			if (mobile.equals(users.getJSONObject(i).getString("mobile")))
				return users.getJSONObject(i);
		return null;
	}

	public static MemberModel member(String mobile) {
		MyDatabaseOpenHelper helper = new MyDatabaseOpenHelper(RuntimeEnvironment.getApplication());
		MemberModel model = new MemberSqliteOperate(helper.getReadableDatabase()).findByUsername(mobile);
		helper.close();
		return model;
	}
}
