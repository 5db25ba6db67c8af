/*
 * Helpers for Universal Image Loader display options and for a flip-in animation on an ImageView.
 */
package com.brivevel.dyd.shz.util;

import android.animation.ObjectAnimator;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class ImageUtil {

	/**
	 * 加载中、空地址和加载失败时都显示drawableId，并缓存到内存和磁盘
	 */
	public static DisplayImageOptions getImageOptions(int drawableId) {
		return new DisplayImageOptions.Builder()
				.showImageOnLoading(drawableId)
				.showImageForEmptyUri(drawableId)
				.showImageOnFail(drawableId)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
	}

	/**
	 * 图片翻转动画
	 */
	public void animFlip(ImageView imageView) {
		// Turns the view about its Y axis from 90 degrees, edge-on, back to 0 over 300 ms, so it
		// appears to swing into view. This is an instance method, so callers need an ImageUtil
		// object.
		ObjectAnimator.ofFloat(imageView, "rotationY", 90f, 0f).setDuration(300).start();
	}
}
