/*
 * Feeds broadcasts to the push receiver as the push service would deliver them and checks what
 * each does: a bind answer stores the push user and channel ids, which are then sent to the
 * backend at login, a notification click opens either an offer page or the order list, and a plain
 * message starts nothing. push sends one broadcast, runs the main looper so the receiver finishes,
 * and returns the activity it started from the application, or null.
 */
package com.brivevel.dyd.shz.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.brivevel.dyd.shz.AppTestBase;
import com.brivevel.dyd.shz.activity.DianyadianApplication;
import com.brivevel.dyd.shz.activity.LoginActivity;
import com.brivevel.dyd.shz.activity.MainActivity;
import com.brivevel.dyd.shz.activity.MendianActivity;
import com.brivevel.dyd.shz.activity.OrderListActivity;
import com.brivevel.dyd.shz.activity.R;
import com.brivevel.dyd.shz.activity.WangjimimaActivity;
import com.brivevel.dyd.shz.activity.YouhuiWebViewActivity;
import com.brivevel.dyd.shz.model.IndexListViewModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MyPushMessageReceiverTest extends AppTestBase {
	/**
	 * Prefix of the action names the push service broadcasts; each test appends the event.
	 */
	private static final String PUSH = "com.baidu.android.pushservice.action.";
	private final Application app = RuntimeEnvironment.getApplication();

	private Intent push(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void bindAnswerIsSentAtLogin() throws Exception {
		assertNull(push(new Intent(PUSH + "RECEIVE").putExtra("method", "set_tags"))); // an answer with no content is passed over
		byte[] bind = "{\"response_params\":{\"user_id\":\"u100\",\"channel_id\":\"c200\"}}".getBytes("UTF-8");
		// The bind content arrives as UTF-8 JSON bytes, and the two ids from response_params end
		// up in the application's static fields.
		assertNull(push(new Intent(PUSH + "RECEIVE").putExtra("method", "bind").putExtra("content", bind)));
		assertEquals("u100", DianyadianApplication.bUserId);
		assertEquals("c200", DianyadianApplication.channelId);

		Robolectric.buildActivity(MainActivity.class).setup();
		// Logs in with the SMS code read from the backend's outbox.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.userName)).setText(MOBILE);
		login.findViewById(R.id.login).performClick();
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		WangjimimaActivity code = Robolectric.buildActivity(WangjimimaActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		((EditText) code.findViewById(R.id.inputVerification)).setText(backend("outbox?mobile=" + MOBILE).getJSONObject("data").getString("code"));
		code.findViewById(R.id.next).performClick();
		waitFor(code::isFinishing);
		JSONArray users = backend("state?what=users").getJSONArray("data");
		// The backend keeps the two ids for the member, user id then channel id, joined by a
		// comma; index 1 is the entry checked.
		assertEquals("u100,c200", users.getJSONObject(1).getString("serial"));
	}

	@Test
	public void notificationClickOpensOfferOrOrders() throws Exception {
		// The custom content names the store, its hours and fees, and the offer page URL.
		JSONObject offer = new JSONObject().put("shzh", "S001").put("shmc", "邻家便利店(前门店)").put("yykssj", "00:00").put("yyjssj", "23:59")
				.put("yf", 5).put("meby", 49).put("sjgg", "特价商品每日限购").put("data", "http://capi.example/youhui/S001.html");
		Intent page = push(new Intent(PUSH + "notification.CLICK").putExtra("extra_extra_custom_content", offer.toString()));
		YouhuiWebViewActivity youhui = Robolectric.buildActivity(YouhuiWebViewActivity.class, page).setup().get();
		assertEquals("邻家便利店(前门店)", youhui.getSupportActionBar().getTitle().toString());
		assertEquals("http://capi.example/youhui/S001.html", shadowOf((WebView) youhui.findViewById(R.id.webView)).getLastLoadedUrl());
		// From the offer page the enter button opens the store it named.
		youhui.findViewById(R.id.enter).performClick();
		Intent store = shadowOf(youhui).getNextStartedActivity();
		assertEquals(MendianActivity.class.getName(), store.getComponent().getClassName());
		assertEquals("S001", ((IndexListViewModel) store.getSerializableExtra("mendianModel")).getMid());

		// A click without custom content opens the order list instead.
		assertEquals(OrderListActivity.class.getName(), push(new Intent(PUSH + "notification.CLICK")).getComponent().getClassName());
		assertNull(push(new Intent(PUSH + "MESSAGE").putExtra("message_string", "hello")));
	}
}
