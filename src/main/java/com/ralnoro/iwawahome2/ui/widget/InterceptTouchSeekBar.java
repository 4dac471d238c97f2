/*
 * A SeekBar that keeps its drag when it sits inside a scrolling or paging parent: on every touch
 * it asks the parent not to intercept the touch events, so dragging the thumb sideways inside a
 * ViewPager moves the bar instead of the page.
 */
package com.ralnoro.iwawahome2.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.SeekBar;

public class InterceptTouchSeekBar extends SeekBar {

    public InterceptTouchSeekBar(Context context) {
        super(context);
    }

    public InterceptTouchSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InterceptTouchSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
        return super.onTouchEvent(event);
    }
}
