// Stand-in for AMap's LocationManagerProxy: hands location requests on to Android's LocationManager.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class LocationManagerProxy {
	private final LocationManager manager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<AMapLocationListener, LocationListener> listeners = new HashMap<AMapLocationListener, LocationListener>();

	private LocationManagerProxy(Context context) {
		manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	/** Any provider name ("lbs") is served by GPS when enabled, else by the network provider; the last known fix comes first. */
	public void requestLocationUpdates(String provider, long minTime, float minDistance, final AMapLocationListener listener) {
		removeUpdates(listener);
		final LocationListener forward = new LocationListener() {
			public void onLocationChanged(Location location) {
				if (listeners.get(listener) == this)
					listener.onLocationChanged(new AMapLocation(location));
			}
		};
		listeners.put(listener, forward);
		// Whatever provider name is passed, this stub uses Android's GPS provider when it is
		// enabled, else Android's network provider; AMap's own "lbs" provider locates through
		// AMap's network positioning service instead.
		String source = manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
		manager.requestLocationUpdates(source, minTime, minDistance, forward, Looper.getMainLooper());
		final Location last = manager.getLastKnownLocation(source);
		if (last != null)
			handler.post(() -> forward.onLocationChanged(last));
	}

	public void removeUpdates(AMapLocationListener listener) {
		LocationListener forward = listeners.remove(listener);
		if (forward != null)
			manager.removeUpdates(forward);
	}

	public void destroy() {
		for (LocationListener forward : listeners.values())
			manager.removeUpdates(forward);
		listeners.clear();
	}
}
