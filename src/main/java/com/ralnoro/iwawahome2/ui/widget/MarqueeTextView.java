/*
 * TextView that always reports itself focused and ignores focus changes, so text set to scroll as
 * a marquee keeps scrolling without real focus.
 */
package com.ralnoro.iwawahome2.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class MarqueeTextView extends TextView {
	public MarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MarqueeTextView(Context con) {
		super(con);
	}

	@Override
	public boolean isFocused() {
		return true;
	}

	/**
	 * The empty body stops focus changes from reaching TextView's handling.
	 */
	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
	}
}
