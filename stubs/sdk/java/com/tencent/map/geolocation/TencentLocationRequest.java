// Stand-in for Tencent location SDK's TencentLocationRequest; the stand-in manager always answers at POI level.
package com.tencent.map.geolocation;

public class TencentLocationRequest {
	public static final int REQUEST_LEVEL_POI = 4;

	public static TencentLocationRequest create() {
		return new TencentLocationRequest();
	}

	public TencentLocationRequest setRequestLevel(int level) {
		return this;
	}
}
