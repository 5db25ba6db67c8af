/*
 * A Volley ImageCache that keeps nothing: lookups return null and puts are dropped.
 */
package com.brivevel.dyd.shz.util;

import android.graphics.Bitmap;

import com.android.volley.toolbox.ImageLoader;

public class BitmapCache implements ImageLoader.ImageCache{

	@Override
    public Bitmap getBitmap(String url) {
        return null;
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
    }
}
