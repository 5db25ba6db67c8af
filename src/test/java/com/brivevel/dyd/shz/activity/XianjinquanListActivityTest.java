/*
 * Opens the coupon list from the drawer and checks each coupon's row and validity label, then
 * shows that the drawer's red dot tracks whether the member still holds a usable coupon.
 */
package com.brivevel.dyd.shz.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brivevel.dyd.shz.AppTestBase;
import com.brivevel.dyd.shz.util.MenuDrawerUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

public class XianjinquanListActivityTest extends AppTestBase {

	@Test
	public void listsAllCouponsAndTheDrawerDotShowsWhetherAnyIsUsable() throws Exception {
		login();
		AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
		about.findViewById(R.id.wdxjq).performClick();
		XianjinquanListActivity coupons = Robolectric.buildActivity(XianjinquanListActivity.class, shadowOf(about).getNextStartedActivity()).setup().get();
		final ListView listView = (ListView) coupons.findViewById(R.id.listView);
		// The list's footer is present until loading ends, so its removal marks the list as
		// loaded.
		waitFor(() -> listView.getFooterViewsCount() == 0);
		assertEquals(4, listView.getCount());
		View expired = listView.getAdapter().getView(2, null, listView);
		assertEquals("Y003", ((TextView) expired.findViewById(R.id.xjqbh)).getText().toString());
		assertEquals("¥20", ((TextView) expired.findViewById(R.id.xjqje)).getText().toString());
		assertEquals("2020-01-01", ((TextView) expired.findViewById(R.id.xjqrq)).getText().toString());
		// Both this expired coupon and the spent one at index 3 read as no longer valid.
		assertEquals("已失效", ((TextView) expired.findViewById(R.id.xjqyxq)).getText().toString());
		View spent = listView.getAdapter().getView(3, null, listView);
		assertEquals("已失效", ((TextView) spent.findViewById(R.id.xjqyxq)).getText().toString());
		View usable = listView.getAdapter().getView(0, null, listView);
		assertEquals("可使用", ((TextView) usable.findViewById(R.id.xjqyxq)).getText().toString());

		assertEquals(View.GONE, MenuDrawerUtil.hongdian.getVisibility());
		MenuDrawerUtil.mDrawer.openMenu(false);
		// Opening the menu checks coupons; the dot shows because at least one is usable.
		waitFor(() -> MenuDrawerUtil.hongdian.getVisibility() == View.VISIBLE);
		// After Y001 and Y002 are spent on an order, the dot is hidden once the menu has closed.
		OrderListActivityTest.placeOrders(1, "Y001,Y002");
		MenuDrawerUtil.mDrawer.closeMenu(false);
		waitFor(() -> MenuDrawerUtil.hongdian.getVisibility() == View.GONE);
	}
}
