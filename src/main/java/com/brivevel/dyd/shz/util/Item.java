/*
 * Pairs a title with the int iconRes, both set once in the package-private constructor.
 */
package com.brivevel.dyd.shz.util;

public class Item {
	String mTitle;
	int mIconRes;
	Item(String title, int iconRes) {
		mTitle = title;
		mIconRes = iconRes;
	}
}
