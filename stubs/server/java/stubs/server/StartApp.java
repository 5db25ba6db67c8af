// The start command (mvn test -Pstart): the backend, then the app's launcher under Robolectric at -Dstart.latitude/longitude; prints the screen, draws it to target/start.png.
package stubs.server;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.services.geocoder.GeocodeSearch;
import com.brivevel.dyd.shz.activity.DianyadianApplication;
import com.brivevel.dyd.shz.activity.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tencent.map.geolocation.TencentLocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void run() throws Exception {
		BackendServer.start();
		Application app = RuntimeEnvironment.getApplication();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(Double.parseDouble(System.getProperty("start.latitude")));
		fix.setLongitude(Double.parseDouble(System.getProperty("start.longitude")));
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		Address place = new Address(Locale.CHINA);
		place.setFeatureName(System.getProperty("start.place", "前门大街"));
		Geocoder geocoder = new Geocoder(app);
		shadowOf(geocoder).setFromLocation(Collections.singletonList(place));
		GeocodeSearch.geocoder = TencentLocationManager.geocoder = geocoder;

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		PullToRefreshListView list = (PullToRefreshListView) activity.findViewById(R.id.listView);
		for (long end = System.currentTimeMillis() + 20000; list.isRefreshing() && System.currentTimeMillis() < end; )
			idle();
		for (int i = 0; i < 50; i++)
			idle();

		System.out.println("\nplace: " + DianyadianApplication.indexMenuItem.getTitle() + (list.isRefreshing() ? " (the store list did not load in 20 s)" : ""));
		ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
		StringBuilder tabs = new StringBuilder("tabs:");
		for (int i = 0; i < bar.getTabCount(); i++)
			tabs.append(bar.getSelectedNavigationIndex() == i ? " [" + bar.getTabAt(i).getText() + "]" : " " + bar.getTabAt(i).getText());
		System.out.println(tabs);
		System.out.println("stores:");
		ListView rows = list.getRefreshableView();
		for (int i = 0; i < rows.getChildCount(); i++)
			if (rows.getChildAt(i).findViewById(R.id.name) != null)
				System.out.println("  " + texts(rows.getChildAt(i), new StringBuilder()).toString().trim());

		View window = activity.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		try (OutputStream out = new FileOutputStream("target/start.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("window drawn to target/start.png\n");
	}

	private static void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		Thread.sleep(20);
	}

	/** The row's visible texts, and what its visible badges (images but the shop's picture) say. */
	private static StringBuilder texts(View view, StringBuilder row) {
		if (view.getVisibility() != View.VISIBLE)
			return row;
		if (view instanceof TextView)
			row.append(row.length() == 0 ? "" : " | ").append(((TextView) view).getText().toString().trim());
		else if (view instanceof ImageView && view.getId() != R.id.img && view.getContentDescription() != null)
			row.append(" [").append(view.getContentDescription()).append("]");
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), row);
		return row;
	}
}
