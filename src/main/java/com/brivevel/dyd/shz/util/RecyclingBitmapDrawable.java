/*
 * BitmapDrawable that also carries an isCached flag. The flag starts false and changes only
 * through setIsCached.
 */
package com.brivevel.dyd.shz.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * 记录是否在内存缓存中的BitmapDrawable
 */
public class RecyclingBitmapDrawable extends BitmapDrawable {

	private boolean isCached;

	public RecyclingBitmapDrawable(Resources res, Bitmap bitmap) {
		super(res, bitmap);
	}

	public void setIsCached(boolean isCached) {
		this.isCached = isCached;
	}
}
