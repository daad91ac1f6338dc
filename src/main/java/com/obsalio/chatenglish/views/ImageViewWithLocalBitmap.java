/*
 * A NetworkImageView that can show a locally supplied bitmap in place of its URL image.
 * setLocalImageBitmap stores the bitmap and requests a layout, and each onLayout applies it again
 * after Volley's own image handling, until setImageUrl clears the flag.
 */
package com.obsalio.chatenglish.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

public class ImageViewWithLocalBitmap extends NetworkImageView {

	private Bitmap localBitmap;
	private boolean hasLocalBitmap;

	public ImageViewWithLocalBitmap(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ImageViewWithLocalBitmap(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setImageUrl(String url, ImageLoader imageLoader) {
		hasLocalBitmap = false;
		super.setImageUrl(url, imageLoader);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (hasLocalBitmap) {
			setImageBitmap(localBitmap);
		}
	}

	/**
	 * A null bitmap leaves the flag unchanged, so after a non-null one has been set, the next
	 * layout shows a null image.
	 */
	public void setLocalImageBitmap(Bitmap bitmap) {
		if (bitmap != null) {
			hasLocalBitmap = true;
		}
		localBitmap = bitmap;
		requestLayout();
	}
}
