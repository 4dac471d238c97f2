/*
 * The round avatar view of the kid forms, the served de.hdodenhof CircleImageView (attributes
 * civ_border_width, civ_border_color, civ_border_overlay, civ_fill_color).
 */
package com.ralnoro.iwawahome2.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

public class CircleImageView extends de.hdodenhof.circleimageview.CircleImageView {

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
