/*
 * Holds a title string, set once by the package-private constructor.
 */
package com.brivevel.dyd.shz.util;

public class Category {
	String mTitle;

	Category(String title) {
		mTitle = title;
	}
}
