/*
 * Exercises the address list reached from AboutActivity. The tests add an address filled in from
 * the device location and delete it by long press, edit one through three levels of
 * RegionActivity, check the guest login prompt, and check the form's validation order. Screens are
 * chained by capturing each started intent and building the next activity from it. Results come
 * back as newIntent on the existing controller. Assertions check both the ListView adapter and the
 * server's address list read through backend.
 */
package com.brivevel.dyd.shz.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import com.brivevel.dyd.shz.AppTestBase;
import com.brivevel.dyd.shz.model.AddressModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AddressListActivityTest extends AppTestBase {

	private ActivityController<AddressListActivity> list;
	private ListView listView;

	private void openList() {
		AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
		about.findViewById(R.id.wddz).performClick();
		list = Robolectric.buildActivity(AddressListActivity.class, shadowOf(about).getNextStartedActivity()).setup();
		listView = (ListView) list.get().findViewById(R.id.listView);
		// Waits until the list has no footer view, which these tests treat as the end of loading.
		waitFor(() -> listView.getFooterViewsCount() == 0);
	}

	private static Intent started(Activity a) {
		// Activities are often started from asynchronous callbacks, so this waits for one to
		// appear before taking it.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	private static void refused(Activity a, String toast) {
		a.findViewById(R.id.submit).performClick();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	private AddressModel row(int i) {
		return (AddressModel) listView.getAdapter().getItem(i);
	}

	/**
	 * Linear search of the server's address list by dzxh. A null result is how a deletion is
	 * confirmed.
	 */
	private static JSONObject address(String dzxh) throws Exception {
		JSONArray all = backend("state?what=addresses").getJSONArray("data");
		for (int i = 0; i < all.length(); i++)
			if (all.getJSONObject(i).getString("dzxh").equals(dzxh))
				return all.getJSONObject(i);
		return null;
	}

	/**
	 * Builds one level of the region picker from the given intent, waits for its list to load, and
	 * taps the row at position.
	 */
	private RegionActivity pick(Intent intent, int position) {
		RegionActivity region = Robolectric.buildActivity(RegionActivity.class, intent).setup().get();
		ListView regions = (ListView) region.findViewById(R.id.listView);
		waitFor(() -> regions.getFooterViewsCount() == 0);
		regions.performItemClick(null, position, 0);
		return region;
	}

	@Test
	public void addsALocatedAddressAndDeletesIt() throws Exception {
		login();
		placeDevice("前门大街");
		openList();
		// The logged-in member starts with two addresses on the server, the first for 李四.
		assertEquals(2, listView.getCount());
		assertEquals("李四", row(0).getName());

		shadowOf(list.get()).clickMenuItem(R.id.insert);
		AddressOperateActivity add = Robolectric.buildActivity(AddressOperateActivity.class, started(list.get())).setup().get();
		// The region text joins province, city and district from the placed Address: 北京市 + 北京市 +
		// 东城区.
		waitFor(() -> text(add, R.id.region).equals("北京市北京市东城区"));
		// The detail address takes the feature name passed to placeDevice, and the recipient
		// defaults to the name login() set.
		assertEquals("前门大街", text(add, R.id.sendAddress));
		assertEquals("张三", text(add, R.id.confirmName));
		add.findViewById(R.id.submit).performClick();
		// Submitting starts the list again; delivering that intent to the existing list makes it
		// reload with the new address as the first of 3 rows.
		list.newIntent(started(add));
		assertEquals(3, listView.getCount());
		String id = row(0).getAid();
		JSONObject saved = address(id);
		assertEquals("东城区", saved.getString("shrdq"));
		assertEquals("前门大街", saved.getString("shrdz"));
		assertEquals("116.3975", saved.getString("longitude"));

		listView.getChildAt(0).performLongClick();
		// Item 0 of the long-press dialog deletes the address.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> listView.getCount() == 2);
		assertEquals("删除收货地址成功。", ShadowToast.getTextOfLatestToast());
		assertEquals(null, address(id));
	}

	@Test
	public void editsAnAddressWithARegionPickedFromTheTree() throws Exception {
		login();
		openList();
		// The first row is the seed address whose dzxh is "2", which opens the editor in edit
		// mode.
		listView.performItemClick(null, 0, 0);
		ActivityController<AddressOperateActivity> edit = Robolectric.buildActivity(AddressOperateActivity.class, started(list.get())).setup();
		AddressOperateActivity e = edit.get();
		assertEquals("修改地址", e.getSupportActionBar().getTitle());
		assertEquals("北京市北京市西城区", text(e, R.id.region));
		type(e, R.id.confirmName, "李四四");
		e.findViewById(R.id.place).performClick();
		// Positions 1, 0 and 1 pick province, city and district in turn, giving the asserted
		// 上海市上海市徐汇区.
		RegionActivity province = pick(started(e), 1);
		RegionActivity city = pick(started(province), 0);
		RegionActivity district = pick(started(city), 1);
		// The last picker's result reaches the same editor as a new intent and replaces 北京市北京市西城区.
		edit.newIntent(started(district));
		assertEquals("上海市上海市徐汇区", text(e, R.id.region));
		e.findViewById(R.id.submit).performClick();
		list.newIntent(started(e));
		assertEquals("李四四", row(0).getName());
		JSONObject saved = address("2");
		assertEquals("李四四", saved.getString("shrxm"));
		assertEquals("上海市", saved.getString("shrsf"));
		assertEquals("徐汇区", saved.getString("shrdq"));
		// Editing updates the address in place, so the list still has two rows.
		assertEquals(2, listView.getCount());
	}

	@Test
	public void guestIsAskedToLogIn() {
		// Without login(), the list shows a login prompt dialog instead of addresses.
		Robolectric.buildActivity(AddressListActivity.class).setup();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("您还未登录，请先登录", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void refusesEmptyFieldsAndABadMobile() throws Exception {
		login();
		openList();
		shadowOf(list.get()).clickMenuItem(R.id.insert);
		AddressOperateActivity add = Robolectric.buildActivity(AddressOperateActivity.class, started(list.get())).setup().get();
		type(add, R.id.confirmName, "");
		refused(add, "收货人姓名不能为空");
		type(add, R.id.confirmName, "张三");
		type(add, R.id.phoneNum, "");
		refused(add, "收货人联系电话不能为空");
		type(add, R.id.phoneNum, "139");
		// Name, phone and region are checked in that order, each refusal appearing as soon as
		// submit is clicked.
		refused(add, "收货地区不能为空");
		placeDevice("前门大街");
		LocationManager lm = (LocationManager) add.getSystemService(Context.LOCATION_SERVICE);
		// The region is filled only when a location update arrives, so the last known fix is
		// delivered to the form's listeners.
		shadowOf(lm).simulateLocation(lm.getLastKnownLocation(LocationManager.GPS_PROVIDER));
		waitFor(() -> text(add, R.id.region).equals("北京市北京市东城区"));
		// A lone space counts as an empty detail address.
		type(add, R.id.sendAddress, " ");
		refused(add, "收货详细地址不能为空");
		type(add, R.id.sendAddress, "前门大街1号");
		add.findViewById(R.id.submit).performClick();
		// The phone format message is awaited rather than read at once, and the server still holds
		// only the two seed addresses afterwards.
		waitFor(() -> "请输入正确的手机号码".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, backend("state?what=addresses").getJSONArray("data").length());
	}
}
