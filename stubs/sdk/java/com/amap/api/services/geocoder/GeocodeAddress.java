// Stand-in for AMap's GeocodeAddress: read from an android.location.Address.
package com.amap.api.services.geocoder;

import android.location.Address;

import com.amap.api.services.core.LatLonPoint;

public class GeocodeAddress {
	private final Address address;

	GeocodeAddress(Address address) {
		this.address = address;
	}

	/** The first address line, else the feature name. */
	public String getFormatAddress() {
		return address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : address.getFeatureName();
	}

	public LatLonPoint getLatLonPoint() {
		return new LatLonPoint(address.getLatitude(), address.getLongitude());
	}
}
