// Stand-in for Tencent location SDK's TencentLocationListener: receives fixes (error 0 = ok).
package com.tencent.map.geolocation;

public interface TencentLocationListener {
	void onLocationChanged(TencentLocation location, int error, String reason);

	void onStatusUpdate(String name, int status, String desc);
}
