/*
 * Button that draws a mask drawable over its normal content, stretched to its measured size. The
 * mask comes from the MaskView mask attribute when inflated, or from setMask. It follows the
 * button's drawable state and animation callbacks.
 */
package com.ralnoro.iwawahome2.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.ralnoro.iwawa.iwawahome_lite.R;

public class MaskButton extends Button {

	/**
	 * Resource id of the current mask when it was set by id; 0 when it was set as a Drawable or
	 * cleared.
	 */
	private int maskResId;
	private Drawable mask;
	private final Rect maskBounds = new Rect();

	public MaskButton(Context context) {
		super(context);
	}

	public MaskButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.MaskView);
		Drawable mask = a
				.getDrawable(R.styleable.MaskView_mask);
		a.recycle();

		if (mask != null) {
			setMask(mask);
		}
	}

	public Drawable getMask() {
		return mask;
	}

	public void setMask(int resId) {
		// A nonzero id equal to the current one is ignored, while 0 always clears the mask.
		// maskResId is written after the Drawable overload, which resets it to 0.
		if (resId == 0 || resId != maskResId) {
			setMask(resId != 0 ? getResources().getDrawable(resId) : null);
			maskResId = resId;
		}
	}

	public void setMask(Drawable d) {
		// Replacing the mask detaches the old one's callback and pending animations, then gives
		// the new one the current state and this view as its callback.
		if (d != mask) {
			maskResId = 0;
			if (mask != null) {
				mask.setCallback(null);
				unscheduleDrawable(mask);
			}
			mask = d;
			if (d != null) {
				if (d.isStateful()) {
					d.setState(getDrawableState());
				}
				d.setCallback(this);
			}
			invalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Bounds are taken here, so the mask covers the full measured size, including padding.
		maskBounds.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		if (mask != null && mask.isStateful()) {
			mask.setState(getDrawableState());
		}
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		// Accepting the mask lets its own invalidations and animations redraw this button.
		return super.verifyDrawable(who) || (who == mask);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mask == null) {
			super.onDraw(canvas);
			return;
		}
		if (mask != null) {
			// The mask is drawn after the button's content, so it lies on top.
			final int count = canvas.save();
			super.onDraw(canvas);

			mask.setBounds(maskBounds);
			mask.draw(canvas);
			canvas.restoreToCount(count);
		}
	}
}
