/*
 * Draws an optional mask drawable on top of a LinearLayout's children. The mask comes from the
 * `MaskView_mask` styled attribute or from either `setMask` overload, and the resource-id overload
 * resolves the id and delegates to the drawable overload. `onMeasure` records the view's measured
 * size into `maskBounds`. `dispatchDraw` draws the children first and then stretches the mask over
 * those bounds. The layout also forwards drawable state and accepts the mask in `verifyDrawable`,
 * so a stateful or animated mask stays in sync with the view.
 */
package com.ralnoro.iwawahome2.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.ralnoro.iwawa.iwawahome_lite.R;

public class MaskLinearLayout extends LinearLayout {
    /**
     * Drawn over the children on every `dispatchDraw`; when null the layout draws exactly like a
     * plain LinearLayout.
     */
    private Drawable maskDrawable;

    /**
     * Reused across draws to avoid allocation; holds (0, 0, measured width, measured height) from
     * the last measure pass.
     */
    private final Rect maskBounds = new Rect();

    /**
     * Last resource id passed to `setMask(int)`, or 0 when the mask was set from a drawable,
     * letting repeated calls with the same id skip reloading.
     */
    private int maskResId;

    public MaskLinearLayout(Context context) {
        super(context);
    }

    public MaskLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaskView);
        Drawable mask = a.getDrawable(R.styleable.MaskView_mask);
        a.recycle();

        if (mask != null) {
            setMask(mask);
        }
    }

    public Drawable getMask() {
        return maskDrawable;
    }

    /**
     * Sets the mask to a given resource.
     * @param resid The identifier of the resource
     */
    public void setMask(int resid) {
        // Only a nonzero, unchanged id returns early; passing 0 always proceeds and clears the
        // mask.
        if (resid != 0 && resid == maskResId) {
            return;
        }

        Drawable dr = null;
        if (resid != 0) {
            dr = getResources().getDrawable(resid);
        }
        setMask(dr);

        // Assigned after `setMask(Drawable)` because that call resets `maskResId` to 0.
        maskResId = resid;
    }

    /**
     * Sets the mask to a given drawable.
     * If the drawable has multiple states, update its state
     * using the layout's drawableState.
     * @param drawable The drawable to use as the layout's mask
     */
    public void setMask(Drawable drawable) {
        if (drawable == maskDrawable) {
            return;
        }

        maskResId = 0;
        if (maskDrawable != null) {
            // Detaches the old mask so its invalidations and scheduled frames no longer reach this
            // view.
            maskDrawable.setCallback(null);
            unscheduleDrawable(maskDrawable);
        }

        maskDrawable = drawable;
        if (drawable != null) {
            if (drawable.isStateful()) {
                drawable.setState(getDrawableState());
            }

            // With the callback set, the mask's invalidations redraw this view, which
            // `verifyDrawable` accepts.
            drawable.setCallback(this);
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // For a view measured at 200x80 the mask is later drawn into (0, 0, 200, 80), covering the
        // whole layout.
        maskBounds.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        if (maskDrawable != null && maskDrawable.isStateful()) {
            maskDrawable.setState(getDrawableState());
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return super.verifyDrawable(who) || who == maskDrawable;
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        if (maskDrawable == null) {
            super.dispatchDraw(canvas);
        } else {
            // The canvas is saved and restored around drawing, so any state the mask changes does
            // not leak to later drawing; the mask draws after the children and so appears above
            // them.
            int count = canvas.save();
            super.dispatchDraw(canvas);
            maskDrawable.setBounds(maskBounds);
            maskDrawable.draw(canvas);
            canvas.restoreToCount(count);
        }
    }
}
