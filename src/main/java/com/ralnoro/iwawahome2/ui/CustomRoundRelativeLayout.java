/*
 * A bordered frame inflates an inner view, pads itself on every side by a styled dimension, and
 * swaps backgrounds between frame and inner view to show a checked or unchecked state. When
 * checked, the frame shows its XML background around the styled checked drawable. When unchecked,
 * the frame background is dropped and the inner view is painted light gray. isSelected reports the
 * last value given to setChecked.
 */
package com.ralnoro.iwawahome2.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.ralnoro.iwawa.iwawahome_lite.R;

public class CustomRoundRelativeLayout extends RelativeLayout {
    private View innerView;
    private Drawable checkedBackground, normalBackground;
    private boolean checked;
    private TypedArray styledAttributes;
    private int padding;

    /**
     * This constructor skips inflation, so innerView stays null and setChecked needs the
     * two-argument constructor.
     */
    public CustomRoundRelativeLayout(Context context) {
        super(context);
    }

    @SuppressLint("NewApi")
    public CustomRoundRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            LayoutInflater.from(context).inflate(R.layout.custom_round_relatelayout, this);
            innerView = findViewById(R.id.v_inner);
            styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.CustomRoundRelativeLayout);
            // Index 1 of R.styleable.CustomRoundRelativeLayout is read as the padding, defaulting to 3 pixels
            // and truncated to int. Index 0 is read as the checked drawable.
            padding = (int) styledAttributes.getDimension(1, 3);
            setPadding(padding, padding, padding, padding);
            checkedBackground = styledAttributes.getDrawable(0);
            if (checkedBackground != null) {
                // setBackground exists from API 16; earlier versions use setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= 16) {
                    innerView.setBackground(checkedBackground);
                } else {
                    innerView.setBackgroundDrawable(checkedBackground);
                }
            } else {
                // With no styled drawable, the inner view starts as shape_darkblue and
                // checkedBackground stays null.
                innerView.setBackgroundResource(R.drawable.shape_darkblue);
            }
            // This is captured after the XML background has been applied, so setChecked(true) can
            // restore it after setChecked(false) has cleared it.
            normalBackground = getBackground();
            styledAttributes.recycle();
        }
    }

    @SuppressLint("NewApi")
    public void setChecked(boolean checked) {
        if (checked) {
            if (Build.VERSION.SDK_INT >= 16) {
                this.setBackground(normalBackground);
                innerView.setBackground(checkedBackground);
            } else {
                this.setBackgroundDrawable(normalBackground);
                innerView.setBackgroundDrawable(checkedBackground);
            }
        } else {
            if (Build.VERSION.SDK_INT >= 16) {
                this.setBackground(null);
            } else {
                this.setBackgroundDrawable(null);
            }
            innerView.setBackgroundResource(R.drawable.shape_lightgray);
        }
        this.checked = checked;
    }

    @Override
    public boolean isSelected() {
        return checked;
    }
}
