/*
 * Robolectric tests of OrderConfirmActivity from a filled cart to a saved order. Receiver fields
 * are checked in a fixed order, each refusal shown as a toast. Region, coupons and address come
 * from picker screens whose started intent is handed back through controller.newIntent, as Android
 * does for a screen already open. Orders are then read back from the test backend; for WeChat pay,
 * WXPayEntryActivity is run with the answer WeChat returns.
 */
package com.brivevel.dyd.shz.activity;

import static com.brivevel.dyd.shz.activity.MendianActivityTest.addAndCheckout;
import static com.brivevel.dyd.shz.activity.MendianActivityTest.confirm;
import static com.brivevel.dyd.shz.activity.MendianActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.brivevel.dyd.shz.AppTestBase;
import com.brivevel.dyd.shz.activity.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class OrderConfirmActivityTest extends AppTestBase {

	/** Builds the started screen, waits for its list, taps the rows (and a menu item); returns what it starts. */
	private static <T extends Activity> Intent pick(Class<T> type, Intent intent, int menuItem, int... rows) {
		T a = Robolectric.buildActivity(type, intent).setup().get();
		ListView list = (ListView) a.findViewById(R.id.listView);
		// No footer means the list has loaded.
		waitFor(() -> list.getFooterViewsCount() == 0);
		for (int row : rows)
			shadowOf(list).performItemClick(row);
		// Zero means no menu item to tap.
		if (menuItem != 0)
			shadowOf(a).clickMenuItem(menuItem);
		return shadowOf(a).getNextStartedActivity();
	}

	private static JSONObject newestOrder() throws Exception {
		JSONArray orders = backend("state?what=orders").getJSONArray("data");
		// Takes the last entry of the orders array; with none, index -1 makes getJSONObject throw.
		return orders.getJSONObject(orders.length() - 1);
	}

	private static void submitRefused(OrderConfirmActivity c, String toast) {
		c.findViewById(R.id.submit).performClick();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void placesCashOrderWithTypedAddressRegionAndCouponsNeverBelowZero() throws Exception {
		login();
		MendianActivity m = MendianActivityTest.openStore(3);
		addAndCheckout(m, 2, 2);
		confirm(ShadowAlertDialog.getLatestAlertDialog()); // paused (or, at night, out of hours): order anyway
		ActivityController<OrderConfirmActivity> controller = Robolectric.buildActivity(OrderConfirmActivity.class, shadowOf(m).getNextStartedActivity()).setup();
		OrderConfirmActivity c = controller.get();
		// 10.00 of goods plus 4.00 delivery, as the saved spze and yf confirm.
		assertEquals("合计：¥14.00", text(c, R.id.totalPrice));
		((EditText) c.findViewById(R.id.confirmName)).setText(" ");
		// A single space counts as no name.
		submitRefused(c, "收货人姓名不能为空");
		((EditText) c.findViewById(R.id.confirmName)).setText("王五");
		((EditText) c.findViewById(R.id.phoneNum)).setText("");
		submitRefused(c, "收货人联系电话不能为空");
		((EditText) c.findViewById(R.id.phoneNum)).setText("13911112222");
		// Refusals come in order: name, phone, region, then address.
		submitRefused(c, "收货地区不能为空");

		c.findViewById(R.id.region).performClick();
		Intent next = shadowOf(c).getNextStartedActivity();
		// Each RegionActivity level takes row 0 and starts the next; the third level's intent
		// carries the result back to c.
		for (int level = 0; level < 3; level++)
			next = pick(RegionActivity.class, next, 0, 0);
		controller.newIntent(next);
		// The label joins all three levels, while the saved order keeps only the last in shrdq.
		assertEquals("北京市北京市东城区", text(c, R.id.region));
		submitRefused(c, "收货详细地址不能为空");
		((EditText) c.findViewById(R.id.sendAddress)).setText("东单北大街5号");

		c.findViewById(R.id.xjqInfo).performClick();
		// Coupon rows 0 and 1 are ticked and the finish menu item returns them.
		controller.newIntent(pick(XianjinquanListEditActivity.class, shadowOf(c).getNextStartedActivity(), R.id.finish, 0, 1));
		assertEquals("现金券：已选2张，抵扣¥15.00", text(c, R.id.xjqInfo));
		// The coupons' 15.00 exceed the 14.00 due, and the total stops at 0.00 rather than -1.00.
		assertEquals("合计：¥0.00", text(c, R.id.totalPrice));
		c.findViewById(R.id.submit).performClick();
		waitFor(() -> c.isFinishing());
		assertEquals("恭喜您，下单成功。", ShadowToast.getTextOfLatestToast());
		assertEquals(OrderListActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
		// The store screen is finished as well once the order succeeds.
		assertTrue(m.isFinishing());

		JSONObject order = newestOrder();
		assertEquals("S003", order.getString("shop"));
		// A cash order goes straight to waiting for the seller; the WeChat order below waits for
		// the buyer's payment.
		assertEquals("WAIT_SELLER_ACCEPT", order.getString("zt"));
		assertEquals("东城区", order.getString("shrdq"));
		assertEquals(10, order.getDouble("spze"), 0.001);
		assertEquals(4, order.getDouble("yf"), 0.001);
		assertEquals(15, order.getDouble("xjqje"), 0.001);
		assertEquals(0, order.getDouble("zje"), 0.001);
		JSONArray coupons = backend("state?what=coupons").getJSONArray("data");
		// optBoolean gives false for a missing flag, so both coupons must be marked used.
		assertTrue(coupons.getJSONObject(0).optBoolean("used") && coupons.getJSONObject(1).optBoolean("used"));
	}

	@Test
	public void weChatOrderWithChosenAddressWaivesDeliveryAndPaysOnlyWhenWeChatSaysSo() throws Exception {
		login();
		MendianActivity m = MendianActivityTest.openStore(1);
		// Rows 14 and 15 pass the free-delivery amount, so the fee shows 0.00.
		addAndCheckout(m, 14, 15);
		ActivityController<OrderConfirmActivity> controller = Robolectric.buildActivity(OrderConfirmActivity.class, shadowOf(m).getNextStartedActivity()).setup();
		OrderConfirmActivity c = controller.get();
		assertEquals("配送费：¥0.00", text(c, R.id.peisongPrice));
		c.findViewById(R.id.addressList).performClick();
		// Address row 0 fills name, street and the phone saved as shrsj.
		controller.newIntent(pick(AddressList2Activity.class, shadowOf(c).getNextStartedActivity(), 0, 0));
		assertEquals("李四", text(c, R.id.confirmName));
		assertEquals("西单北大街100号", text(c, R.id.sendAddress));
		c.findViewById(R.id.wxzf).performClick();
		c.findViewById(R.id.submit).performClick();
		waitFor(() -> c.isFinishing());
		Intent pay = shadowOf(c).getNextStartedActivity();
		JSONObject order = newestOrder();
		// The payment screen gets the backend's order id.
		assertEquals(order.getString("tid"), pay.getStringExtra("orderId"));
		assertEquals("WAIT_BUYER_PAY", order.getString("zt"));
		assertEquals("13900001111", order.getString("shrsj"));
		assertEquals(0, order.getDouble("yf"), 0.001);
		assertEquals(61.9, order.getDouble("zje"), 0.001);

		// While WXAPIFactory.payAnswer is left as it is the answer is a failure; 0 is WeChat's
		// success code.
		assertEquals("使用微信支付失败", payAnswer(pay));
		WXAPIFactory.payAnswer = 0;
		assertEquals("恭喜您，使用微信支付成功!", payAnswer(pay));
	}

	/** Runs WXPayEntryActivity for the order, hands it WeChat's answer, taps 确定 and returns the message it showed. */
	private static String payAnswer(Intent pay) {
		ActivityController<WXPayEntryActivity> controller = Robolectric.buildActivity(WXPayEntryActivity.class, pay).setup();
		WXPayEntryActivity w = controller.get();
		// The intent WXPayEntryActivity starts is reused below as the answer that comes back from
		// WeChat.
		waitFor(() -> shadowOf(w).peekNextStartedActivity() != null);
		Intent answer = shadowOf(w).getNextStartedActivity();
		// Counting shown dialogs lets each delivery be proven to add exactly one.
		int dialogs = ShadowDialog.getShownDialogs().size();
		Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup(); // WeChat starts the screen anew: the answer alone, no new payment
		assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
		controller.pause().newIntent(answer).resume(); // as Android hands a new intent to the top screen
		assertEquals(dialogs + 2, ShadowDialog.getShownDialogs().size());
		// The message is read before confirm, which leads to OrderListActivity and finishes the
		// screen.
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		confirm(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(OrderListActivity.class.getName(), shadowOf(w).getNextStartedActivity().getComponent().getClassName());
		assertTrue(w.isFinishing());
		return message;
	}
}
