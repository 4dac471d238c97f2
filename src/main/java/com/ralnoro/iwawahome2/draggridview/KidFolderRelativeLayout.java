/*
 * Root layout of the folder screen that closes its activity when a press lands outside both the
 * folder pager and the folder name view. Every constructor casts the Context to
 * kidFolderAppActivity, so only that activity may inflate it.
 */
package com.ralnoro.iwawahome2.draggridview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.ralnoro.iwawahome2.ui.kidFolderAppActivity;

public class KidFolderRelativeLayout extends RelativeLayout {

	private kidFolderAppActivity activity;

	public KidFolderRelativeLayout(Context context) {
		super(context);
		activity = (kidFolderAppActivity) context;
	}

	public KidFolderRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		activity = (kidFolderAppActivity) context;
	}

	public KidFolderRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		activity = (kidFolderAppActivity) context;
	}
 
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Only the first press of a gesture is tested, so moves and releases of a gesture that
		// began inside reach the children unchanged.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (!(isTouchInView(event, activity.folderViewPager) || isTouchInView(event, activity.folderNameView))) {
				activity.finish();
				return true;
			}
		}
		return super.dispatchTouchEvent(event);
	}
	
	public boolean isTouchInView(MotionEvent event, View view) {
		boolean inView = false;
		int[] location2 = new int[2];
		// Raw screen coordinates are compared with the view's on-screen origin, and the edges
		// count as inside. For example, a view at x 100 with width 50 accepts raw x from 100 to
		// 150.
		view.getLocationOnScreen(location2);
		float toucheRawX = event.getRawX();
		float toucheRawY = event.getRawY();
		if (toucheRawX >= location2[0] && toucheRawX <= location2[0] + view.getWidth()) {
			if (toucheRawY >= location2[1] && toucheRawY <= location2[1] + view.getHeight()) {
				inView = true;
			}
		}
		return inView;
	}

}
