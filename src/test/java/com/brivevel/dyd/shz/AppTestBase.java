/*
 * Base for Robolectric tests of the app against the BackendServer. Before each test, the server is
 * reset and the WeChat stub's pay answer and sent-share list are restored. waitFor runs the main
 * looper in 20 ms steps so that callbacks from Volley's network threads reach the UI. placeDevice
 * makes both the GPS fix and the geocoder answer point at one fixed place. login writes the member
 * into SQLite and into the application's static memberModel. backend reads test-only state from
 * the server, and dispatchers lists live Volley threads.
 */
package com.brivevel.dyd.shz;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.brivevel.dyd.shz.activity.DianyadianApplication;
import com.brivevel.dyd.shz.model.MemberModel;
import com.brivevel.dyd.shz.sqlite.MyDatabaseOpenHelper;
import com.brivevel.dyd.shz.sqlite.operate.MemberSqliteOperate;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.Callable;

import stubs.server.BackendServer;

/** Starts the backend replacement once, resets its data per test, and waits for Volley's answers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	public static final String MOBILE = "13912345678";
	public static final String TOKEN = "member-token-0001";
	/**
	 * The single point placeDevice uses for both the GPS fix and the Address; address tests expect
	 * LONGITUDE back from the server as "116.3975".
	 */
	public static final double LATITUDE = 39.9087, LONGITUDE = 116.3975;

	@Before
	public void resetBackend() {
		BackendServer.start().reset();
		// These are static fields on the stub factory and survive from one test to the next within
		// the JVM, so they are put back here.
		WXAPIFactory.payAnswer = -2;
		WXAPIFactory.sentShares.clear();
	}

	/** Idles the main looper until the condition holds (Volley answers on background threads). */
	public static void waitFor(Callable<Boolean> condition) {
		// Deadline of 15 s of real time. Each pass advances the looper clock by 20 ms, checks the
		// condition, then sleeps 20 ms of real time so background threads can make progress.
		long end = System.currentTimeMillis() + 15000;
		try {
			while (true) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
				if (condition.call())
					return;
				if (System.currentTimeMillis() > end)
					fail("condition not met in time");
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Puts the device at the seed stores: a GPS fix and what the Geocoder answers for it. */
	public static void placeDevice(String placeName) {
		Application app = RuntimeEnvironment.getApplication();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(LATITUDE);
		fix.setLongitude(LONGITUDE);
		// Both the last known location and the Geocoder answer are set, so code that reads either
		// one sees the same point.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		Address address = new Address(Locale.CHINA);
		address.setFeatureName(placeName);
		address.setThoroughfare("前门大街");
		address.setSubThoroughfare("1");
		address.setAdminArea("北京市");
		address.setLocality("北京市");
		address.setSubLocality("东城区");
		address.setAddressLine(0, "北京市东城区前门大街1号");
		address.setLatitude(LATITUDE);
		address.setLongitude(LONGITUDE);
		Geocoder geocoder = new Geocoder(app);
		// This Geocoder now answers any lookup with this one address. The same instance is stored
		// in both the GeocodeSearch and TencentLocationManager static fields, so both lookup paths
		// agree.
		shadowOf(geocoder).setFromLocation(Collections.singletonList(address));
		GeocodeSearch.geocoder = TencentLocationManager.geocoder = geocoder;
	}

	/** Logs the seed member in as the app does after an SMS login: SQLite row and memberModel. */
	public static MemberModel login() throws Exception {
		MemberModel member = new MemberModel(MOBILE, "", TOKEN, true);
		member.setName("张三");
		MyDatabaseOpenHelper helper = new MyDatabaseOpenHelper(RuntimeEnvironment.getApplication());
		// The row is written and the helper closed before memberModel is set, leaving the activity
		// under test to open its own database connection.
		new MemberSqliteOperate(helper.getWritableDatabase()).insert(member);
		helper.close();
		DianyadianApplication.memberModel = member;
		return member;
	}

	/** Volley's dispatcher threads now running. */
	public static Set<Thread> dispatchers() {
		Set<Thread> running = new HashSet<Thread>();
		// Matches on the thread's class name prefix, so only threads whose class lies in Volley's
		// packages count.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.isAlive() && t.getClass().getName().startsWith("com.android.volley."))
				running.add(t);
		return running;
	}

	/** A test-only call of the backend (/test/...), answered as JSON. */
	public static JSONObject backend(String pathAndQuery) {
		try (InputStream in = new URL("http://localhost/test/" + pathAndQuery).openStream()) {
			// The \A delimiter makes the Scanner return the whole stream as one token; an empty
			// body makes next() throw, which surfaces as an AssertionError.
			return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
