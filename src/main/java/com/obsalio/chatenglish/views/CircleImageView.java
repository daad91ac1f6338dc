/*
 * Avatar view that records each URL it loads, also keeps any image resource it is given as its
 * default, and clips every draw to a circle centred in the view.
 */
package com.obsalio.chatenglish.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import com.android.volley.toolbox.ImageLoader;

/**
 * An avatar: a network image drawn inside a circle. It remembers the last URL it was given.
 */
public class CircleImageView extends ImageViewWithLocalBitmap {

	private final Path clip = new Path();
	/**
	 * Null until a URL is set; loadImage and setImageUrl both pass through the override below, so
	 * getImageURL returns the last URL given either way.
	 */
	private String imageUrl;

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadImage(String url, ImageLoader imageLoader) {
		setImageUrl(url, imageLoader);
	}

	@Override
	public void setImageUrl(String url, ImageLoader imageLoader) {
		imageUrl = url;
		super.setImageUrl(url, imageLoader);
	}

	/**
	 * Also kept as the default image: with no URL, NetworkImageView replaces the image by its
	 * default (none unless set) at every layout, and the lists show a blank avatar this way.
	 */
	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		setDefaultImageResId(resId);
	}

	public String getImageURL() {
		return imageUrl;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		clip.reset();
		// The radius is half the shorter side, so a 100 by 60 view gets a circle of radius 30 at
		// (50, 30) and the ends of the wider side are cut off. The path is rebuilt on every draw
		// because the size can change, and the clip must come before super.onDraw for the image to
		// fall inside it.
		clip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
		canvas.clipPath(clip);
		super.onDraw(canvas);
	}
}
