// Stand-in for AMap's RegeocodeAddress: read from an android.location.Address.
package com.amap.api.services.geocoder;

import android.location.Address;

import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

public class RegeocodeAddress {
	private final Address address;

	RegeocodeAddress(Address address) {
		this.address = address;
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

	/** Android's Address has no township level. */
	public String getTownship() {
		return "";
	}

	public StreetNumber getStreetNumber() {
		return new StreetNumber(address.getThoroughfare(), address.getSubThoroughfare());
	}

	public List<PoiItem> getPois() {
		List<PoiItem> pois = new ArrayList<PoiItem>();
		// At most one POI, built from the Android address's feature name; AMap's RegeocodeAddress
		// lists the POIs around the point.
		if (address.getFeatureName() != null)
			pois.add(new PoiItem(address.getFeatureName()));
		return pois;
	}
}
