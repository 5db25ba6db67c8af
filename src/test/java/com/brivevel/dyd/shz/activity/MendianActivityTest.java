/*
 * Robolectric tests of MendianActivity, the screen of one store: notice and minimum order, goods
 * loaded page by page, the category tree and search, a cart with a daily limit on offers, and the
 * checkout rules before OrderConfirmActivity is started. openStore reaches a store through
 * MainActivity's list as a user would. Tests that change the default time zone or locale are reset
 * by restoreZone after each one.
 */
package com.brivevel.dyd.shz.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brivevel.dyd.shz.AppTestBase;
import com.brivevel.dyd.shz.model.MendianCategoryListModel;
import com.brivevel.dyd.shz.model.MendianShopListModel;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Locale;
import java.util.TimeZone;

public class MendianActivityTest extends AppTestBase {
	/**
	 * JUnit makes a new instance per test, so this holds the locale in force when the test
	 * started.
	 */
	private final Locale locale = Locale.getDefault();

	/** Opens the store in the given row of MainActivity's list (1 = S001, 2 = S002, 3 = S003) as a tap does. */
	static MendianActivity openStore(int row) {
		placeDevice("前门大街");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView stores = ((PullToRefreshListView) main.findViewById(R.id.listView)).getRefreshableView();
		waitFor(() -> stores.getAdapter().getCount() > 4);
		shadowOf(stores).performItemClick(row);
		MendianActivity m = Robolectric.buildActivity(MendianActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// No footer on the category list is taken as the categories having loaded, and more than
		// one goods row as the first page having arrived.
		waitFor(() -> goods(m).getCount() > 1 && ((ListView) m.findViewById(R.id.categoryListView)).getFooterViewsCount() == 0);
		return m;
	}

	private static ListView goods(MendianActivity m) {
		return (ListView) m.findViewById(R.id.shopListView);
	}

	/** Taps goods rows, then the checkout bar; returns the total shown. */
	static String addAndCheckout(MendianActivity m, int... rows) {
		for (int row : rows)
			shadowOf(goods(m)).performItemClick(row);
		// The cart is not emptied between calls, so goods added in earlier calls stay in the
		// total.
		m.findViewById(R.id.tempJiesuan).performClick();
		return text(m, R.id.totalPrice);
	}

	/** Local time at the given hour, so the store-hours check is fixed. */
	private static void localHour(int hour) {
		// Offset is the target hour minus the UTC hour, moved into -12..11; the +36 keeps the
		// dividend positive. E.g. at 20 UTC for hour 3: (3 - 20 + 36) % 24 - 12 = 7, and 20 + 7 =
		// 27, which is 3 the next day.
		int offset = (hour - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 36) % 24 - 12;
		TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset)));
	}

	/** Taps the dialog's positive button; AlertDialog delivers the tap through the main looper. */
	static void confirm(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void restoreZone() {
		// A null zone resets TimeZone's default to the one the JVM started with.
		TimeZone.setDefault(null);
		Locale.setDefault(locale);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String name(ListView list, int row) {
		Object item = list.getAdapter().getItem(row);
		return item instanceof MendianShopListModel ? ((MendianShopListModel) item).getName() : ((MendianCategoryListModel) item).getName();
	}

	@Test
	public void showsNoticeAndPagesGoods() {
		MendianActivity m = openStore(1);
		assertEquals("邻家便利店(前门店)", m.getSupportActionBar().getTitle().toString());
		assertEquals("满49元免配送费，特价商品每日限购", text(m, R.id.gonggaoInfo));
		assertEquals("起送：20.00", text(m, R.id.peisongInfo));
		// The first page holds 21 rows; moving the selection to row 19, near its end, loads the
		// next page, giving 26.
		assertEquals(21, goods(m).getCount());
		goods(m).setSelection(19);
		waitFor(() -> goods(m).getCount() == 26);
		assertEquals("5号电池", name(goods(m), 24));
		m.findViewById(R.id.closeGonggao).performClick();
		assertEquals(View.GONE, m.findViewById(R.id.tempGonggao).getVisibility());
	}

	@Test
	public void categoryTreeOffersAndSearchFilterGoods() {
		MendianActivity m = openStore(1);
		ListView cats = (ListView) m.findViewById(R.id.categoryListView);
		assertEquals(5, cats.getCount());
		// Tapping a parent category opens its children beneath it, as row 2 shows; tapping a child
		// filters the goods.
		shadowOf(cats).performItemClick(1);
		assertEquals("碳酸饮料", name(cats, 2));
		shadowOf(cats).performItemClick(3);
		waitFor(() -> goods(m).getCount() == 4);
		assertEquals("矿泉水", name(goods(m), 0));
		shadowOf(cats).performItemClick(4);
		assertEquals(7, cats.getCount());
		assertEquals("膨化食品", name(cats, 3));
		shadowOf(cats).performItemClick(3);
		waitFor(() -> goods(m).getCount() == 5);
		assertEquals("薯片原味", name(goods(m), 0));
		shadowOf(cats).performItemClick(0);
		waitFor(() -> goods(m).getCount() == 4);
		assertEquals("桶装纯净水", name(goods(m), 1));

		shadowOf(m).clickMenuItem(R.id.sssp);
		AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) search.findViewById(R.id.searchEditText)).setText("饼干");
		search.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> goods(m).getCount() == 3);
		assertEquals("夹心饼干", name(goods(m), 1));
	}

	@Test
	public void cartKeepsDailyOfferLimitAndTotals() {
		MendianActivity m = openStore(1);
		ListView cart = (ListView) m.findViewById(R.id.shopcarListView);
		// Row 0 is an offer limited per day: the third tap is refused, so two units are in the
		// cart.
		for (int i = 0; i < 3; i++)
			shadowOf(goods(m)).performItemClick(0);
		assertEquals("亲，该特价商品已到今天购买上限啦，明天再来哦", ShadowToast.getTextOfLatestToast());
		shadowOf(goods(m)).performItemClick(1);
		// Two units of row 0 at 2.00 plus one of row 1 at 3.00 make 7.00; the prices follow from
		// the totals after the removals below.
		assertEquals("¥7.00", text(m, R.id.totalPrice));
		shadowOf(cart).populateItems();
		assertEquals("2罐", ((TextView) cart.getChildAt(0).findViewById(R.id.quantity)).getText().toString());
		// Tapping the cart line of row 1 removes it and leaves 4.00; tapping the row 0 line then
		// takes off one unit, leaving 2.00.
		shadowOf(cart).performItemClick(1);
		waitFor(() -> cart.getCount() == 1);
		assertEquals("¥4.00", text(m, R.id.totalPrice));
		shadowOf(cart).performItemClick(0);
		assertEquals("¥2.00", text(m, R.id.totalPrice));

		// A back key with goods in the cart only asks; the screen finishes after the positive
		// button.
		m.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog back = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("购物车中有商品，返回将清除，是否继续？", shadowOf(back).getMessage().toString());
		assertFalse(m.isFinishing());
		confirm(back);
		assertTrue(m.isFinishing());
	}

	@Test
	public void checkoutRefusesEmptyCartAndMinimumThenHandsOverTheCart() throws Exception {
		Locale.setDefault(Locale.GERMANY); // a comma decimal separator
		MendianActivity m = openStore(1);
		addAndCheckout(m);
		assertEquals("请先选择要购买的商品", ShadowToast.getTextOfLatestToast());
		addAndCheckout(m, 0);
		assertEquals("购买的商品价格必须大于起送金额", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(m).getNextStartedActivity());
		// Under the German locale the total still uses a dot, and the earlier row 0 at 2.00 plus
		// row 14 at 32.00 gives 34.00.
		assertEquals("¥34.00", addAndCheckout(m, 14));
		Intent order = shadowOf(m).getNextStartedActivity();
		assertEquals(OrderConfirmActivity.class.getName(), order.getComponent().getClassName());
		assertEquals("S001", order.getStringExtra("shopid"));
		assertEquals(34f, order.getFloatExtra("ordersPrice", 0), 0);
		// Below the free-delivery amount the fee of 5.00 is passed on; row 15 next lifts the total
		// over it, and -1 as default tells a missing extra from zero.
		assertEquals(5f, order.getFloatExtra("peisongPrice", 0), 0);
		// The goods extra is a JSON array with one object per cart line, in the order they were
		// added.
		JSONArray lines = new JSONArray(order.getStringExtra("goods"));
		assertEquals("6900000001015", lines.getJSONObject(1).getString("sptm"));
		assertEquals(2.0, lines.getJSONObject(0).getDouble("spje"), 0.001);
		addAndCheckout(m, 15);
		assertEquals("免配送费", text(m, R.id.peisongInfo));
		assertEquals(0f, shadowOf(m).getNextStartedActivity().getFloatExtra("peisongPrice", -1), 0);
	}

	@Test
	public void asksBeforeOrderingOutOfHoursOrFromAPausedStore() {
		// At 3 in the morning S002 is shut, so checkout asks first and starts nothing until
		// confirmed.
		localHour(3);
		MendianActivity m = openStore(2);
		addAndCheckout(m, 2, 3);
		AlertDialog hours = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("亲，已经过了本店营业时间了，有可能要营业后送货，是否继续下单？", shadowOf(hours).getMessage().toString());
		assertNull(shadowOf(m).getNextStartedActivity());
		confirm(hours);
		assertEquals(22.5f, shadowOf(m).getNextStartedActivity().getFloatExtra("ordersPrice", 0), 0);

		localHour(12);
		m = openStore(3);
		addAndCheckout(m, 2, 2);
		AlertDialog paused = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("亲，本店暂停营业中，有可能要营业后送货，是否继续下单？", shadowOf(paused).getMessage().toString());
		confirm(paused);
		assertEquals("S003", shadowOf(m).getNextStartedActivity().getStringExtra("shopid"));
	}
}
