/*
 * Tests ChangeLocationActivity and SearchAddressActivity, both opened from MainActivity once its
 * store data has loaded. Each way of choosing a place should write it into the locationhistroy
 * table and return to MainActivity with a CLEAR_TOP intent: locating now, picking a history row,
 * or picking a searched address. MainActivity's index menu title then reads the place followed by
 * a down arrow. history() renders the table through LocationHistorySqliteOperate so that whole
 * rows can be compared as one string.
 */
package com.brivevel.dyd.shz.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.services.geocoder.GeocodeSearch;
import com.brivevel.dyd.shz.AppTestBase;
import com.brivevel.dyd.shz.sqlite.MyDatabaseOpenHelper;
import com.brivevel.dyd.shz.sqlite.operate.LocationHistorySqliteOperate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

public class ChangeLocationActivityTest extends AppTestBase {
	private ActivityController<MainActivity> main;

	private ChangeLocationActivity open() {
		main = Robolectric.buildActivity(MainActivity.class).setup();
		// Waits until MainActivityTest.stores, applied to the main screen, reports length 16
		// before the menu is used.
		waitFor(() -> MainActivityTest.stores(main.get()).length() == 16);
		shadowOf(main.get()).clickMenuItem(R.id.my);
		return Robolectric.buildActivity(ChangeLocationActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
	}

	private void backToMain(Activity from, String place) {
		Intent back = shadowOf(from).getNextStartedActivity();
		// Masking checks that CLEAR_TOP is set whatever other flags the intent carries.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		main.newIntent(back);
		assertEquals(place + "\u2193", DianyadianApplication.indexMenuItem.getTitle().toString());
	}

	private static String history() {
		MyDatabaseOpenHelper helper = new MyDatabaseOpenHelper(RuntimeEnvironment.getApplication());
		String rows = new LocationHistorySqliteOperate(helper.getReadableDatabase()).findAllHistory().toString();
		helper.close();
		return rows;
	}

	@Test
	public void locateNowReturnsThePlace() {
		placeDevice("前门大街");
		ChangeLocationActivity change = open();
		// The geocoder answer changes after the screen has opened, so seeing the new name proves
		// that a fresh lookup ran.
		placeDevice("天安门广场");
		TextView name = (TextView) change.findViewById(R.id.locationName);
		change.findViewById(R.id.changeLocation).performClick();
		assertEquals("正在定位中...", name.getText().toString());
		waitFor(() -> "天安门广场".equals(name.getText().toString()));
		// A second click, once a name is shown, picks it, adding one history row with the fix's
		// coordinates.
		change.findViewById(R.id.changeLocation).performClick();
		assertEquals("[{latitude=39.9087, title=天安门广场, longitude=116.3975}]", history());
		backToMain(change, "天安门广场");
	}

	@Test
	public void locateNowGivesUpWithoutAFix() {
		placeDevice("前门大街");
		ChangeLocationActivity change = open();
		// With no last known fix, locating cannot produce a place.
		shadowOf((LocationManager) change.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		TextView name = (TextView) change.findViewById(R.id.locationName);
		change.findViewById(R.id.changeLocation).performClick();
		// After 12 s of looper time without a fix, the label has returned to its idle text.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
		assertEquals("定位到当前位置", name.getText().toString());
		change.findViewById(R.id.changeLocation).performClick();
		assertEquals("正在定位中...", name.getText().toString());
		// Clicking while locating has started nothing.
		assertNull(shadowOf(change).getNextStartedActivity());

		placeDevice("前门大街"); // a fix whose place no geocoder names
		shadowOf(GeocodeSearch.geocoder).setErrorMessage("no address");
		// A fix now exists, but the geocoder fails, so the label again falls back once the time
		// has passed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
		change.findViewById(R.id.changeLocation).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
		assertEquals("定位到当前位置", name.getText().toString());
	}

	@Test
	public void historyRowsDeleteAndPick() {
		SQLiteDatabase db = new MyDatabaseOpenHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		String[][] rows = { { "三里屯", "2024-01-01 08:00:00", "39.933", "116.454" }, { "西单", "2024-01-02 08:00:00", "39.906", "116.38" },
				{ "王府井", "2024-01-03 08:00:00", "39.915", "116.408" } };
		// Rows are written straight into the table before the activity opens, so its list loads
		// them on start.
		for (String[] r : rows) {
			ContentValues v = new ContentValues();
			v.put("name", r[0]);
			v.put("lastUpdate", r[1]);
			v.put("latitude", Double.valueOf(r[2]));
			v.put("longitude", Double.valueOf(r[3]));
			db.insert("locationhistroy", null, v);
		}
		db.close();
		placeDevice("前门大街");
		ChangeLocationActivity change = open();
		ListView list = (ListView) change.findViewById(R.id.listView);
		// Child 1 holds the row with the latest lastUpdate, so the list shows history newest
		// first.
		assertEquals("王府井", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());
		list.showContextMenuForChild(list.getChildAt(1));
		// Item 0 of the row's context menu deletes it, leaving 西单 and then 三里屯 in the table.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		assertEquals(3, list.getCount());
		assertEquals("[{latitude=39.906, title=西单, longitude=116.38}, {latitude=39.933, title=三里屯, longitude=116.454}]", history());

		// After the deletion, position 2 is 三里屯; picking it moves it ahead of 西单 in the history.
		list.performItemClick(null, 2, 0);
		assertEquals("[{latitude=39.933, title=三里屯, longitude=116.454}, {latitude=39.906, title=西单, longitude=116.38}]", history());
		backToMain(change, "三里屯");
		// Main reloads its stores around the picked point, and the list then begins with S004.
		waitFor(() -> MainActivityTest.stores(main.get()).startsWith("S004"));
	}

	@Test
	public void searchedAddressReturnsThePlace() {
		placeDevice("前门大街");
		ChangeLocationActivity change = open();
		shadowOf(change).clickMenuItem(R.id.search);
		SearchAddressActivity search = Robolectric.buildActivity(SearchAddressActivity.class, shadowOf(change).getNextStartedActivity()).setup().get();
		search.findViewById(R.id.search).performClick();
		assertEquals("请输入要搜索的地址", ShadowToast.getTextOfLatestToast());
		((EditText) search.findViewById(R.id.searchEditText)).setText("前门");
		// An empty geocoder answer produces the not-found toast.
		shadowOf(GeocodeSearch.geocoder).setFromLocation(Collections.emptyList());
		search.findViewById(R.id.search).performClick();
		waitFor(() -> "没有找到相关地址".equals(ShadowToast.getTextOfLatestToast()));

		// Placing the device again restores the single-address answer for the next search.
		placeDevice("前门大街");
		search.findViewById(R.id.search).performClick();
		ListView list = (ListView) search.findViewById(R.id.listView);
		waitFor(() -> list.getCount() == 1);
		list.performItemClick(null, 0, 0);
		// A searched place is stored under its full address line, not under its feature name.
		assertEquals("[{latitude=39.9087, title=北京市东城区前门大街1号, longitude=116.3975}]", history());
		backToMain(search, "北京市东城区前门大街1号");
	}
}
