/*
 * Exercises account creation and password recovery against the test backend, building each screen
 * from the intent its predecessor started and awaiting the server's answers. The helpers type,
 * code, user and alert are shared with the login tests: code gives the verification code issued
 * for a mobile, and user the stored account, or null when none exists. Refusals are checked both
 * on screen and by confirming that no next screen started and no account was made.
 */
package com.brivevel.dyd.shz.activity;

import static com.brivevel.dyd.shz.activity.LoginActivityTest.alert;
import static com.brivevel.dyd.shz.activity.LoginActivityTest.code;
import static com.brivevel.dyd.shz.activity.LoginActivityTest.type;
import static com.brivevel.dyd.shz.activity.LoginActivityTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.brivevel.dyd.shz.AppTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class RegistActivityTest extends AppTestBase {

	/**
	 * A mobile with no account yet; the shared MOBILE already has one.
	 */
	private static final String NEW = "13700003333";

	@Test
	public void registersThroughVerifyAndSetThenLogsIn() throws Exception {
		RegistActivity regist = Robolectric.buildActivity(RegistActivity.class).setup().get();
		type(regist, R.id.phoneNumber, NEW);
		regist.findViewById(R.id.next).performClick();
		// Each step starts its next screen only after the server answers, so the start is awaited
		// with peek, which leaves it in place for getNextStartedActivity.
		waitFor(() -> shadowOf(regist).peekNextStartedActivity() != null);
		VerifyActivity verify = Robolectric.buildActivity(VerifyActivity.class, shadowOf(regist).getNextStartedActivity()).setup().get();
		type(verify, R.id.inputVerification, code(NEW));
		verify.findViewById(R.id.next).performClick();
		waitFor(() -> shadowOf(verify).peekNextStartedActivity() != null);
		SetActivity set = Robolectric.buildActivity(SetActivity.class, shadowOf(verify).getNextStartedActivity()).setup().get();
		type(set, R.id.password, "abc123");
		type(set, R.id.name, "赵六");
		set.findViewById(R.id.finish).performClick();
		waitFor(() -> shadowOf(set).peekNextStartedActivity() != null);
		JSONObject user = user(NEW);
		assertEquals("赵六", user.getString("name"));
		assertEquals("abc123", user.getString("password"));
		Intent back = shadowOf(set).getNextStartedActivity();
		// The last step returns to login with CLEAR_TOP, so newIntent hands the intent to an
		// existing login screen rather than a fresh launch, and the new mobile arrives prefilled.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup().newIntent(back);
		LoginActivity login = controller.get();
		assertEquals(NEW, ((EditText) login.findViewById(R.id.userName)).getText().toString());
		login.findViewById(R.id.login).performClick();
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent sms = shadowOf(login).getNextStartedActivity();
		// Logging in with the new account continues to the code screen, marked as a registration
		// and carrying the chosen name.
		assertEquals(1, sms.getIntExtra("isReg", 0));
		assertEquals("赵六", sms.getStringExtra("nickname"));
	}

	@Test
	public void forgotPasswordSendsACodeAndOpensSmsLogin() throws Exception {
		// The wangjimima extra turns the same screen into the forgot-password flow, which goes
		// straight to the code login screen with the mobile.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegistActivity.class).putExtra("wangjimima", true);
		RegistActivity forgot = Robolectric.buildActivity(RegistActivity.class, intent).setup().get();
		type(forgot, R.id.phoneNumber, MOBILE);
		forgot.findViewById(R.id.next).performClick();
		waitFor(() -> shadowOf(forgot).peekNextStartedActivity() != null);
		Intent sms = shadowOf(forgot).getNextStartedActivity();
		assertEquals(WangjimimaActivity.class.getName(), sms.getComponent().getClassName());
		assertEquals(MOBILE, sms.getStringExtra("phoneNumber"));
		assertEquals(6, code(MOBILE).length());
	}

	@Test
	public void refusesUsedBadAndUnknownMobilesWrongCodeAndShortPassword() throws Exception {
		RegistActivity regist = Robolectric.buildActivity(RegistActivity.class).setup().get();
		type(regist, R.id.phoneNumber, MOBILE);
		regist.findViewById(R.id.next).performClick();
		waitFor(() -> "该手机号已注册".equals(alert()));
		// A six-digit number fails the format check and starts no screen.
		type(regist, R.id.phoneNumber, "139123");
		regist.findViewById(R.id.next).performClick();
		waitFor(() -> "请输入正确的手机号码".equals(alert()));
		assertNull(shadowOf(regist).getNextStartedActivity());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegistActivity.class).putExtra("wangjimima", true);
		RegistActivity forgot = Robolectric.buildActivity(RegistActivity.class, intent).setup().get();
		type(forgot, R.id.phoneNumber, NEW);
		forgot.findViewById(R.id.next).performClick();
		// In forgot-password mode the check is reversed: an unknown mobile is refused.
		waitFor(() -> "该手机号未注册".equals(alert()));
		assertNull(shadowOf(forgot).getNextStartedActivity());

		// Later screens are built directly from a hand-made intent carrying only the mobile.
		intent = new Intent().putExtra("phoneNumber", NEW);
		VerifyActivity verify = Robolectric.buildActivity(VerifyActivity.class, intent).setup().get();
		type(verify, R.id.inputVerification, "1234567");
		verify.findViewById(R.id.next).performClick();
		waitFor(() -> "验证码错误".equals(alert()));
		assertNull(shadowOf(verify).getNextStartedActivity());
		// putExtra changes the same intent, so SetActivity gets both the mobile and a code.
		SetActivity set = Robolectric.buildActivity(SetActivity.class, intent.putExtra("code", "123456")).setup().get();
		type(set, R.id.password, "abc12");
		type(set, R.id.name, "赵六");
		set.findViewById(R.id.finish).performClick();
		// A five-character password is refused at once by a toast, so no wait is needed, and no
		// account is created.
		assertEquals("密码必须大于等于6位", ShadowToast.getTextOfLatestToast());
		assertNull(user(NEW));
	}
}
