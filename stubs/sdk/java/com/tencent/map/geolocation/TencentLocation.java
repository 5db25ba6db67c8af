// Stand-in for Tencent location SDK's TencentLocation: an Android fix with the Address Geocoder found for it.
package com.tencent.map.geolocation;

import android.location.Address;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class TencentLocation {
	public static final int ERROR_OK = 0;
	private final Location location;
	private final Address address;

	TencentLocation(Location location, Address address) {
		this.location = location;
		this.address = address;
	}

	public double getLatitude() {
		return location.getLatitude();
	}

	public double getLongitude() {
		return location.getLongitude();
	}

	public String getProvince() {
		return address.getAdminArea();
	}

	public String getCity() {
		return address.getLocality();
	}

	public String getDistrict() {
		return address.getSubLocality();
	}

	public String getStreet() {
		return address.getThoroughfare();
	}

	public String getStreetNo() {
		return address.getSubThoroughfare();
	}

	public List<TencentPoi> getPoiList() {
		List<TencentPoi> pois = new ArrayList<TencentPoi>();
		// At most one POI, made from the geocoded feature name; the Tencent SDK lists the nearby
		// POIs when POI level is requested.
		if (address.getFeatureName() != null)
			pois.add(new TencentPoi(address));
		return pois;
	}
}
