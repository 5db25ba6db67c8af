// Stand-in for AMap's GeocodeSearch: geocoding handed on to Android's Geocoder, answered on the main thread (rCode 0 = done).
package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class GeocodeSearch {
	public static final String AMAP = "autonavi";
	/** The Geocoder every search asks, made on first use; a test or run may set (and shadow) its own. */
	public static Geocoder geocoder;
	/**
	 * This stub reports every Geocoder error with this one code and a null result, whereas AMap's
	 * SDK gives different error codes for different kinds of failure.
	 */
	private static final int FAILED = 1;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGeocodeSearchListener listener;

	public interface OnGeocodeSearchListener {
		void onRegeocodeSearched(RegeocodeResult result, int rCode);

		void onGeocodeSearched(GeocodeResult result, int rCode);
	}

	public GeocodeSearch(Context context) {
		if (geocoder == null)
			geocoder = new Geocoder(context.getApplicationContext());
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		this.listener = listener;
	}

	public void getFromLocationAsyn(RegeocodeQuery query) {
		geocoder.getFromLocation(query.point.getLatitude(), query.point.getLongitude(), 1, new Geocoder.GeocodeListener() {
			public void onGeocode(List<Address> addresses) {
				final RegeocodeResult result = new RegeocodeResult(addresses.isEmpty() ? null : new RegeocodeAddress(addresses.get(0)));
				handler.post(() -> listener.onRegeocodeSearched(result, 0));
			}

			public void onError(String message) {
				handler.post(() -> listener.onRegeocodeSearched(null, FAILED));
			}
		});
	}

	public void getFromLocationNameAsyn(GeocodeQuery query) {
		geocoder.getFromLocationName(query.name, 10, new Geocoder.GeocodeListener() {
			public void onGeocode(List<Address> addresses) {
				final List<GeocodeAddress> found = new ArrayList<GeocodeAddress>();
				for (Address address : addresses)
					found.add(new GeocodeAddress(address));
				handler.post(() -> listener.onGeocodeSearched(new GeocodeResult(found), 0));
			}

			public void onError(String message) {
				handler.post(() -> listener.onGeocodeSearched(null, FAILED));
			}
		});
	}
}
