/*
 * Coverflow gallery built on EcoGallery that keeps unselected items fully opaque. From API 14, it
 * shrinks each child image the farther it sits from the horizontal center. On API 15 and lower,
 * static transformations are also turned on.
 */
package com.ralnoro.iwawahome2.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import us.feras.ecogallery.EcoGallery;

public class CardGallery extends EcoGallery {

	public CardGallery(Context context) {
		super(context);
		setupGallery();
	}

	public CardGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupGallery();
	}

	public CardGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupGallery();
	}

	private void setupGallery() {
		if (Build.VERSION.SDK_INT <= 15) {
			this.setStaticTransformationsEnabled(true);
		}
		setUnselectedAlpha(1.0f);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	private int getCenterOfCoverflow() {
		// Horizontal midpoint of the area between the left and right padding.
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2
				+ getPaddingLeft();
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		// Children must be ImageViews, because the scale is applied through the image matrix,
		// pivoting at the bottom center of the child.
		if (Build.VERSION.SDK_INT >= 14) {
			// Scale the item based on its distance from the center
			float scale = getItemScale(child, canvas);
			Matrix matrix = new Matrix();
			matrix.setScale(scale, scale, child.getWidth() / 2,
					child.getHeight());

			((ImageView) child).setImageMatrix(matrix);
		}

		// Draw the item
		return super.drawChild(canvas, child, drawingTime);
	}

	@SuppressLint("NewApi")
	protected float getItemScale(View child, Canvas canvas) {
		float minZoom = 0.8f;

		int coverflowCenter = getCenterOfCoverflow();
		int childCenter = getViewCenter(child);
		int diff = Math.abs(childCenter - coverflowCenter);
		float percenteDiff = 1 - ((float) diff / (coverflowCenter * 1.0f));

		if (percenteDiff > 0.6f) {
			float picutre = percenteDiff / 0.85f;
			float multiplier = picutre;
			if (multiplier > 1) {
				multiplier = 1;
			}
			if (multiplier < minZoom) {
				multiplier = minZoom;
			}
			return multiplier;
		} else {
			return minZoom;
		}
	}

	private static int getViewCenter(View view) {
		return view.getLeft() + view.getWidth() / 2;
	}
}
