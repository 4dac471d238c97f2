/*
 * An ImageView whose content and background are clipped to a rectangle with rounded corners of
 * the radius given by setRectAdius (in pixels; 0 draws plain corners).
 */
package com.ralnoro.iwawahome2.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Clips every draw, background included, because it overrides draw rather than onDraw.
 * setRectAdius stores the radius and invalidates the view, so the next draw picks up the change.
 */
public class RoundImageView extends ImageView {

    private float rectRadius;
    /**
     * Kept as fields and rebuilt on each draw from the current width and height, so no objects are
     * made per frame and a size change is picked up.
     */
    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();

    public RoundImageView(Context context) {
        super(context);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setRectAdius(float radius) {
        rectRadius = radius;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        if (rectRadius > 0) {
            bounds.set(0, 0, getWidth(), getHeight());
            clipPath.reset();
            clipPath.addRoundRect(bounds, rectRadius, rectRadius, Path.Direction.CW);
            // Saving before clipping and restoring to that exact count afterwards keeps the clip
            // from spilling into whatever is drawn after this view.
            int save = canvas.save();
            canvas.clipPath(clipPath);
            super.draw(canvas);
            canvas.restoreToCount(save);
        } else {
            super.draw(canvas);
        }
    }
}
