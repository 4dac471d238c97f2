/*
 * ImageView that paints a mask drawable on top of its image. With the ignore_padding attribute,
 * the mask fills the whole view. Otherwise it takes the image drawable's size and is shifted by
 * the left and top padding. Mask setting, state and callbacks work the same way as in MaskButton.
 */
package com.ralnoro.iwawahome2.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ralnoro.iwawa.iwawahome_lite.R;

public class MaskImageView extends ImageView {

	private int maskResId;
	private Drawable mask;
	/**
	 * Set only from XML; the one-argument constructor leaves it false.
	 */
	private boolean ignorePadding = false;
	private final Rect maskBounds = new Rect();

	public MaskImageView(Context context) {
		super(context);
	}

	public MaskImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.MaskView);
		Drawable mask = a
				.getDrawable(R.styleable.MaskView_mask);
		ignorePadding = a.getBoolean(
				R.styleable.MaskView_ignore_padding, false);
		a.recycle();

		if (mask != null) {
			setMask(mask);
		}
	}

	public Drawable getMask() {
		return mask;
	}

	public void setMask(int resId) {
		// A nonzero id equal to the current one is ignored; 0 always clears the mask.
		if (resId == 0 || resId != maskResId) {
			setMask(resId != 0 ? getResources().getDrawable(resId) : null);
			maskResId = resId;
		}
	}

	public void setMask(Drawable d) {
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
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		if (mask != null && mask.isStateful()) {
			mask.setState(getDrawableState());
		}
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		return super.verifyDrawable(who) || (who == mask);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mask != null) {
			if (ignorePadding) {
				mask.setBounds(0, 0, getWidth(), getHeight());
				mask.draw(canvas);
			} else {
				// The mask size follows the image drawable's bounds; for example, a 100 x 80
				// drawable gives a 100 x 80 mask even in a larger view. A missing or zero-sized
				// drawable falls back to the full size of the view.
				Drawable d = getDrawable();
				int width = 0, height = 0;
				if (d != null) {
					Rect r = d.getBounds();

					width = r.right - r.left;
					height = r.bottom - r.top;
				}
				if (width == 0 || height == 0) {
					width = getWidth();
					height = getHeight();
				}

				mask.setBounds(0, 0, width, height);
				int top = getPaddingTop();
				int left = getPaddingLeft();
				// The canvas is shifted only when there is padding, so the mask starts at the
				// top-left corner of the content area. It is then restored so later drawing is not
				// offset.
				if (top == 0 && left == 0) {
					mask.draw(canvas);
				} else {
					canvas.save();
					canvas.translate(left, top);
					mask.draw(canvas);
					canvas.restore();
				}
			}
		}
	}
}
