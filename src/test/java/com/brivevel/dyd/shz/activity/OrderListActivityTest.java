/*
 * Drives the order list against the test backend: each test logs in, opens the list from the
 * drawer's orders entry, waits for rows to load, then checks rows, tabs, the detail and payment
 * screens, rating, paging and an expired token. The list and listView fields are filled by
 * openList, so it must run before tab or row. Backend state is read back through order and the
 * ratings query to confirm what the screens did. placeOrders is static so the coupon test can also
 * create orders through the app's own request class.
 */
package com.brivevel.dyd.shz.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.brivevel.dyd.shz.AppTestBase;
import com.brivevel.dyd.shz.activity.wxapi.WXPayEntryActivity;
import com.brivevel.dyd.shz.model.OrdersListModel;
import com.brivevel.dyd.shz.sqlite.MyDatabaseOpenHelper;
import com.brivevel.dyd.shz.sqlite.operate.MemberSqliteOperate;
import com.brivevel.dyd.shz.util.AuthUtil;
import com.brivevel.dyd.shz.util.CustomRequest;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

public class OrderListActivityTest extends AppTestBase {

	/**
	 * Set only by openList; the other instance helpers read it, so they fail until openList has
	 * run.
	 */
	private OrderListActivity list;
	private ListView listView;

	private void openList(int rows) {
		// Starts from the About screen so the list is opened by the same intent the drawer's
		// orders entry builds.
		AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
		about.findViewById(R.id.wddd).performClick();
		list = Robolectric.buildActivity(OrderListActivity.class, shadowOf(about).getNextStartedActivity()).setup().get();
		listView = (ListView) list.findViewById(R.id.listView);
		// One counted row is not an order, hence the minus one: openList(3) waits for a count of
		// 4.
		waitFor(() -> listView.getCount() - 1 == rows);
	}

	private void tab(int i, int rows) {
		// Selecting a tab reloads the list, so the count is awaited again; tab(1, 4) waits until 5
		// rows are counted.
		list.getSupportActionBar().selectTab(list.getSupportActionBar().getTabAt(i));
		waitFor(() -> listView.getCount() - 1 == rows);
	}

	private View row(int i) {
		return listView.getAdapter().getView(i, null, listView);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String order(String tid) throws Exception {
		// Returns the state field of the backend order with this id, or null when no order has it.
		JSONArray orders = backend("state?what=orders").getJSONArray("data");
		for (int i = 0; i < orders.length(); i++)
			if (orders.getJSONObject(i).getString("tid").equals(tid))
				return orders.getJSONObject(i).getString("zt");
		return null;
	}

	private PingjiaActivity rate(Intent intent, String content) {
		// Each call builds a new rating screen from the given intent, so one intent can be
		// replayed to rate the same order twice; the rating is always four stars.
		PingjiaActivity pingjia = Robolectric.buildActivity(PingjiaActivity.class, intent).setup().get();
		((RatingBar) pingjia.findViewById(R.id.ratingBar)).setRating(4);
		((TextView) pingjia.findViewById(R.id.pingjiaContent)).setText(content);
		pingjia.findViewById(R.id.submit).performClick();
		return pingjia;
	}

	/** Places n cash orders of one bag of rice through the app's request, spending the given coupons. */
	static void placeOrders(int n, String coupons) {
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("shopid", "S001");
		p.put("goods", "[{\"sptm\":\"6900000001015\",\"spsl\":1}]");
		p.put("rname", "张三");
		p.put("rmobile", MOBILE);
		p.put("rstate", "北京市");
		p.put("raddress", "前门大街1号");
		p.put("yhqbh", coupons);
		p.put("fkfs", "1");
		RequestQueue queue = Volley.newRequestQueue(RuntimeEnvironment.getApplication());
		// A new queue is built per call, and the one-element array lets the success callbacks
		// count answers from inside the lambdas; no error listener is given, so only successes
		// count.
		final int[] placed = { 0 };
		for (int i = 0; i < n; i++)
			queue.add(new CustomRequest(Request.Method.POST, "https://api.shop-order.example/order/Add", AuthUtil.convertAuth(p), r -> placed[0]++, null));
		// Returns once all n orders have been answered, so callers can read the state those orders
		// changed.
		waitFor(() -> placed[0] == n);
	}

	@Test
	public void listsOrdersOpensDetailAndRatesADeliveredOrder() throws Exception {
		login();
		openList(3);
		View first = row(0);
		assertEquals("邻家便利店(前门店)", text(first, R.id.name));
		assertEquals("洗衣粉,牙膏", text(first, R.id.productName));
		assertEquals("共2件 ¥32.50", text(first, R.id.totalPrice));
		assertEquals("等待付款", text(first, R.id.ordersState));
		assertEquals(View.GONE, first.findViewById(R.id.pingjia).getVisibility());

		listView.performItemClick(first, 0, 0);
		Intent detailIntent = shadowOf(list).getNextStartedActivity();
		final OrdersDetailActivity detail = Robolectric.buildActivity(OrdersDetailActivity.class, detailIntent).setup().get();
		final View d = detail.getWindow().getDecorView();
		// The detail loads its order asynchronously, so the order number is awaited before the
		// other fields are read.
		waitFor(() -> text(d, R.id.ordersId).equals("订单号：2024050700007"));
		assertEquals("合计：¥32.50", text(d, R.id.totalPrice));
		assertEquals("支付方式：微信支付", text(d, R.id.fkfs));
		View pay = detail.findViewById(R.id.pay);
		assertEquals(View.VISIBLE, pay.getVisibility());
		pay.performClick();
		Intent payIntent = shadowOf(detail).getNextStartedActivity();
		assertEquals(WXPayEntryActivity.class.getName(), payIntent.getComponent().getClassName());
		assertEquals("2024050700007", payIntent.getStringExtra("orderId"));

		// The second tab holds four orders; the one at index 2 offers no rating while index 0
		// does.
		tab(1, 4);
		assertEquals("2024050400004", ((OrdersListModel) listView.getAdapter().getItem(0)).getOrdersId());
		assertEquals(View.GONE, row(2).findViewById(R.id.pingjia).getVisibility());
		row(0).findViewById(R.id.pingjia).performClick();
		ShadowActivity.IntentForResult forResult = shadowOf(list).getNextStartedActivityForResult();
		final PingjiaActivity pingjia = rate(forResult.intent, "送得很快");
		waitFor(pingjia::isFinishing);
		assertEquals("恭喜您，已评价成功。", ShadowToast.getTextOfLatestToast());
		// The result is delivered by hand because the list and the rating screen are separate
		// controllers; the list then marks the row finished.
		shadowOf(list).receiveResult(forResult.intent, Activity.RESULT_OK, shadowOf(pingjia).getResultIntent());
		assertEquals("交易完成", text(row(0), R.id.ordersState));
		assertEquals(View.GONE, row(0).findViewById(R.id.pingjia).getVisibility());
		// Confirms the same change on the backend: the order's state and the newest stored rating
		// text.
		assertEquals("TRADE_FINISHED", order("2024050400004"));
		JSONArray ratings = backend("state?what=ratings").getJSONArray("data");
		assertEquals("送得很快", ratings.getJSONObject(ratings.length() - 1).getString("pjnr"));
	}

	@Test
	public void ratingRefusesEmptyTextAndAnOrderAlreadyRated() throws Exception {
		login();
		openList(3);
		tab(1, 4);
		row(1).findViewById(R.id.pingjia).performClick();
		Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
		// Empty text is refused on the device, so the screen stays open.
		PingjiaActivity empty = rate(intent, "");
		assertEquals("评价内容不能为空！", ShadowToast.getTextOfLatestToast());
		assertFalse(empty.isFinishing());
		final PingjiaActivity first = rate(intent, "不错");
		waitFor(first::isFinishing);
		// Replaying the intent of an order already rated is refused by the server with a toast,
		// and that screen also stays open.
		final PingjiaActivity again = rate(intent, "再评一次");
		waitFor(() -> "该订单不能评价".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(again.isFinishing());
		// The backend's ratings are counted to show that neither refused attempt was stored.
		assertEquals(8, backend("state?what=ratings").getJSONArray("data").length());
	}

	@Test
	public void pagesTwentyOrdersAtATimeUntilTheLastPage() throws Exception {
		login();
		// With 18 new orders added to the 3 already on the first tab, it holds 21, more than one
		// page of 20.
		placeOrders(18, "");
		openList(20);
		View footerButton = list.findViewById(R.id.footerButton);
		// The footer button stays hidden while a further page may follow, and shows once the last
		// page has loaded.
		assertEquals(View.GONE, footerButton.getVisibility());
		// Building the last loaded row brings in the next page, which holds the one remaining
		// order.
		row(19);
		waitFor(() -> listView.getCount() - 1 == 21);
		assertEquals("2024050500005", ((OrdersListModel) listView.getAdapter().getItem(20)).getOrdersId());
		assertEquals(View.VISIBLE, footerButton.getVisibility());
		tab(1, 4);
		// Coming back to the first tab starts again from a single page of 20.
		tab(0, 20);
	}

	@Test
	public void anUnknownTokenSendsTheUserToLogIn() throws Exception {
		// The token is replaced after login so the server no longer recognises it.
		login().setToken("expired-token");
		openList(0);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您还未登录，请先登录", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The button's handler runs on the main looper, so the looper is idled before the started
		// activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LoginActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		// Logging out clears both the in-memory member and the one saved as last logged in.
		assertNull(DianyadianApplication.memberModel);
		assertNull(new MemberSqliteOperate(new MyDatabaseOpenHelper(list).getReadableDatabase()).findByLastLogin(true));
	}
}
