// Stand-in for AMap's GeocodeQuery: a place name to find, within a city.
package com.amap.api.services.geocoder;

public class GeocodeQuery {
	final String name;

	public GeocodeQuery(String locationName, String city) {
		name = city == null ? locationName : city + locationName;
	}
}
