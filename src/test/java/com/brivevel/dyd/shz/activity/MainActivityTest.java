/*
 * Robolectric tests of MainActivity's list of nearby stores. placeDevice sets where the device is;
 * the place is named on DianyadianApplication.indexMenuItem with a trailing down arrow, and the
 * stores come from the test backend as S001 to S004. The tests cover ordering, sort tabs, the
 * delivery-range check on tap, start-up, the failure button and pull-to-refresh. stores and
 * openWithStores are shared with other tests in this package.
 */
package com.brivevel.dyd.shz.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.amap.api.services.geocoder.GeocodeSearch;
import com.brivevel.dyd.shz.AppTestBase;
import com.brivevel.dyd.shz.adapter.IndexListAdapter;
import com.brivevel.dyd.shz.model.IndexListViewModel;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.map.geolocation.TencentLocationManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class MainActivityTest extends AppTestBase {

	@Test
	public void showsNearbyStoresNearestFirst() {
		placeDevice("前门大街");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final PullToRefreshListView list = (PullToRefreshListView) main.findViewById(R.id.listView);
		// Row 0 of the adapter is a header, so more than four rows means the stores are in and row
		// 1 is the nearest.
		waitFor(() -> list.getRefreshableView().getAdapter().getCount() > 4);
		assertEquals("前门大街\u2193", DianyadianApplication.indexMenuItem.getTitle().toString());
		assertEquals(4, main.getSupportActionBar().getTabCount());
		assertEquals("邻家便利店(前门店)", ((IndexListViewModel) list.getRefreshableView().getAdapter().getItem(1)).getName());
	}

	@Test
	public void fixThatNoGeocoderNamesLoadsTheListAfterTheTimeout() {
		placeDevice("前门大街");
		// With the geocoder failing, no place name arrives, and the list must still load once
		// MainActivity stops waiting for one.
		shadowOf(GeocodeSearch.geocoder).setErrorMessage("no address");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> {
			// Each check moves the main looper's clock on by a second, so delayed fallbacks fire
			// without real waiting.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return stores(main).equals("S001S002S003S004");
		});
	}

	/** The stores' ids in list order. */
	static String stores(MainActivity main) {
		ListView rows = ((PullToRefreshListView) main.findViewById(R.id.listView)).getRefreshableView();
		StringBuilder ids = new StringBuilder();
		// Unwrapping the HeaderViewListAdapter leaves out header and footer rows; each id has four
		// characters, so four stores give 16.
		for (IndexListViewModel m : ((IndexListAdapter) ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter()).getAll())
			ids.append(m.getMid());
		return ids.toString();
	}

	static MainActivity openWithStores() {
		placeDevice("前门大街");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> stores(main).length() == 16);
		return main;
	}

	@Test
	public void startLoadsMemberPicksProviderAndOffersUpdate() throws Exception {
		login();
		// Clearing the member and the image loader, then rerunning the application's onCreate,
		// checks that start-up restores both after login().
		DianyadianApplication.memberModel = null;
		ImageLoader.getInstance().destroy();
		RuntimeEnvironment.getApplication().onCreate();
		assertEquals(TOKEN, DianyadianApplication.memberModel.getToken());
		assertTrue(ImageLoader.getInstance().isInited());

		DianyadianApplication.isTencentMap = true; // the server answers AMap: the first fix must not go through Tencent
		placeDevice("腾讯定位点");
		// placeDevice also sets TencentLocationManager.geocoder; the one naming 腾讯定位点 is kept and
		// put back after the second call, so only a location taken through Tencent would show that
		// name instead of 前门大街.
		Geocoder tencent = TencentLocationManager.geocoder;
		placeDevice("前门大街");
		TencentLocationManager.geocoder = tencent;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The store list and the update dialog arrive separately, so the wait covers both.
		waitFor(() -> stores(main).length() == 16 && ShadowAlertDialog.getLatestAlertDialog() != null);
		assertFalse(DianyadianApplication.isTencentMap);
		assertEquals("前门大街\u2193", DianyadianApplication.indexMenuItem.getTitle().toString());
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本", shadowOf(update).getTitle());
		assertEquals("1.新增订单评价\n2.优化附近门店列表", shadowOf(update).getMessage());
		assertFalse(main.isFinishing());
		assertEquals(TOKEN, DianyadianApplication.memberModel.getToken());
	}

	@Test
	public void outOfRangeStoreIsRefused() {
		MainActivity main = openWithStores();
		ListView rows = ((PullToRefreshListView) main.findViewById(R.id.listView)).getRefreshableView();
		// Positions count the header row, so 4 is S004, the store outside delivery range, and 1 is
		// S001.
		rows.performItemClick(null, 4, 0);
		assertEquals("你不在该店铺配送范围内", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
		rows.performItemClick(null, 1, 0);
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(MendianActivity.class.getName(), store.getComponent().getClassName());
		assertEquals("S001", ((IndexListViewModel) store.getSerializableExtra("mendianModel")).getMid());
	}

	@Test
	public void sortTabsReorderStores() {
		placeDevice("前门大街");
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location fix = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		// The GPS location is kept and the last-known one cleared, so MainActivity starts without
		// a place and gets the location only when simulateLocation delivers it.
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.getSupportActionBar().getTabAt(1).select(); // tapped while still locating: the first list comes in this order
		shadowOf(manager).simulateLocation(fix);
		waitFor(() -> stores(main).equals("S003S002S001S004"));
		// Each tab gives its own order; tab 0 returns to the nearest-first order seen in the other
		// tests.
		main.getSupportActionBar().getTabAt(2).select();
		waitFor(() -> stores(main).equals("S002S001S003S004"));
		main.getSupportActionBar().getTabAt(0).select();
		waitFor(() -> stores(main).equals("S001S002S003S004"));
	}

	@Test
	public void reloadsAfterFailureThenEndsAndRefreshes() {
		// Routing HTTPS through a proxy on localhost port 1 makes requests fail; the finally block
		// removes it so the retry and later tests reach the backend.
		System.setProperty("https.proxyHost", "localhost");
		System.setProperty("https.proxyPort", "1");
		MainActivity main;
		try { // no fix in 12 s: the list is asked for without a place, and fails
			main = Robolectric.buildActivity(MainActivity.class).setup().get();
			waitFor(() -> {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
				return main.findViewById(R.id.failedButton) != null;
			});
		} finally {
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
		}
		// The failure button exists only after the failed load; tapping it asks again, and it is
		// gone once the stores arrive.
		main.findViewById(R.id.failedButton).performClick();
		waitFor(() -> stores(main).length() == 16);
		assertNull(main.findViewById(R.id.failedButton));
		// All four stores fit one page, so the footer shows its no-more-data text.
		Button end = (Button) main.findViewById(R.id.footerButton);
		assertEquals(View.VISIBLE, end.getVisibility());
		assertEquals("没有更多数据了", end.getText().toString());

		placeDevice("前门大街"); // the pull locates, and the first list for the place starts at page 1
		PullToRefreshListView list = (PullToRefreshListView) main.findViewById(R.id.listView);
		long t = SystemClock.uptimeMillis();
		// A synthetic drag: down at y 50, moves to 150, 160 and 600, up at 600, all at x 100,
		// pulling the list 550 px downwards to start a refresh.
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 50 }, { MotionEvent.ACTION_MOVE, 150 }, { MotionEvent.ACTION_MOVE, 160 }, { MotionEvent.ACTION_MOVE, 600 }, { MotionEvent.ACTION_UP, 600 } })
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
		// Refreshing is already set when the finger lifts; the wait then lets the reload finish.
		assertTrue(list.isRefreshing());
		waitFor(() -> !list.isRefreshing());
		assertEquals("S001S002S003S004", stores(main));
		assertEquals("前门大街\u2193", DianyadianApplication.indexMenuItem.getTitle().toString());
	}
}
