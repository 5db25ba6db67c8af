// Stand-in for Tencent location SDK's TencentLocationManager: the fix from Android's LocationManager, its POI and street from Geocoder.
package com.tencent.map.geolocation;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TencentLocationManager {
	/** The Geocoder every fix is looked up with, made on first use; a test or run may set (and shadow) its own. */
	public static Geocoder geocoder;
	private static final int ERROR_NETWORK = 1;
	private final LocationManager manager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<TencentLocationListener, LocationListener> listeners = new HashMap<TencentLocationListener, LocationListener>();

	private TencentLocationManager(Context context) {
		manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		if (geocoder == null)
			geocoder = new Geocoder(context.getApplicationContext());
	}

	public static TencentLocationManager getInstance(Context context) {
		// Each call builds a new manager with its own listener map, whereas the Tencent SDK hands
		// back one shared instance, so a listener registered through one manager is unknown to
		// another here.
		return new TencentLocationManager(context);
	}

	/** GPS when enabled, else the network provider; the last known fix comes first. */
	public int requestLocationUpdates(TencentLocationRequest request, final TencentLocationListener listener) {
		removeUpdates(listener);
		final LocationListener forward = new LocationListener() {
			public void onLocationChanged(final Location location) {
				final LocationListener self = this;
				geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1, new Geocoder.GeocodeListener() {
					public void onGeocode(List<Address> addresses) {
						answer(addresses.isEmpty() ? new Address(Locale.getDefault()) : addresses.get(0), TencentLocation.ERROR_OK, "");
					}

					public void onError(String message) {
						answer(new Address(Locale.getDefault()), ERROR_NETWORK, message);
					}

					void answer(Address address, int error, String reason) {
						handler.post(() -> {
							if (listeners.get(listener) == self)
								listener.onLocationChanged(new TencentLocation(location, address), error, reason);
						});
					}
				});
			}
		};
		listeners.put(listener, forward);
		String source = manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
		// The request's level and interval are ignored: the 0 ms and 0 m here take fixes as often
		// as Android sends them, while the Tencent SDK spaces updates by the request's interval.
		manager.requestLocationUpdates(source, 0, 0, forward, Looper.getMainLooper());
		final Location last = manager.getLastKnownLocation(source);
		if (last != null)
			handler.post(() -> forward.onLocationChanged(last));
		return 0;
	}

	public void removeUpdates(TencentLocationListener listener) {
		LocationListener forward = listeners.remove(listener);
		if (forward != null)
			manager.removeUpdates(forward);
	}
}
