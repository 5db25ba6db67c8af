// Stand-in for AMap's PoiItem: a named place; its string form is the name.
package com.amap.api.services.core;

public class PoiItem {
	private final String name;

	public PoiItem(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
