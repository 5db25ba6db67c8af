/*
 * Volley image callback that puts the loaded bitmap into one ImageView and fades it in; failures
 * are ignored, so the view keeps whatever it showed.
 */
package com.brivevel.dyd.shz.util;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

public class MyImageListener implements ImageLoader.ImageListener
{
	private ImageView mImageView;
	private Interpolator accelerator = new AccelerateInterpolator();

	public MyImageListener(ImageView mImageView)
	{
		this.mImageView = mImageView;
	}

	@Override
	public void onErrorResponse(VolleyError error)
	{
	}

	@Override
	@SuppressLint("NewApi")
	public void onResponse(ImageLoader.ImageContainer response, boolean isCached)
	{

		// Volley may call this with a null bitmap before loading ends; only the bitmap fades in.
		if (response.getBitmap() != null)
		{
			mImageView.setImageBitmap(response.getBitmap());
			ObjectAnimator fadeIn = ObjectAnimator.ofFloat(mImageView,
					"alpha", 0f, 1f);
			fadeIn.setInterpolator(accelerator);
			// Alpha goes from 0 to 1 over 300 ms, accelerating, so the image starts faint and
			// brightens faster toward the end.
			fadeIn.setDuration(300);
			fadeIn.start();
		}

	}
}
