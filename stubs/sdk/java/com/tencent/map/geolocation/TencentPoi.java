// Stand-in for Tencent location SDK's TencentPoi: read from an android.location.Address.
package com.tencent.map.geolocation;

import android.location.Address;

public class TencentPoi {
	private final Address address;

	TencentPoi(Address address) {
		this.address = address;
	}

	public String getName() {
		return address.getFeatureName();
	}

	public String getAddress() {
		return address.getAddressLine(0);
	}

	/** Android's Address has no place category. */
	public String getCatalog() {
		return "";
	}
}
