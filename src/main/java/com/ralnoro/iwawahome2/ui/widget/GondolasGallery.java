/*
 * Gallery built on EcoGallery that raises each child's top edge by an amount that grows with its
 * distance from the center. It also takes drags of more than 20 pixels away from its children.
 * Only the two-argument constructor, used when inflating from XML, reads the display size and sets
 * spacing, a 2000 ms animation and galleryHeight. The other constructors leave galleryHeight at 0.
 */
package com.ralnoro.iwawahome2.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.ralnoro.iwawa.iwawahome_lite.R;

import us.feras.ecogallery.EcoGallery;

public class GondolasGallery extends EcoGallery {
	/**
	 * Copy of the latest ACTION_DOWN, kept to measure how far a later move has traveled.
	 */
	private MotionEvent lastDownEvent;
	private int coverflowCenter;
	private float galleryHeight;
	int displayWidth;
	int displayHeight;

	public GondolasGallery(Context context) {
		super(context);
	}

	public GondolasGallery(Context context, AttributeSet attrs) {
		super(context, attrs);

		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		displayWidth = wm.getDefaultDisplay().getWidth();
		displayHeight = wm.getDefaultDisplay().getHeight();

		setStaticTransformationsEnabled(true);
		setSpacing(50);
		setUnselectedAlpha(1f);
		setAnimationDuration(2000);
		// A display height of exactly 720 pixels selects its own dimension resource; every other
		// height uses the default one.
		if (displayHeight == 720) {
			galleryHeight = getResources().getDimension(
					R.dimen.theme_gondolas_gallery_height_720);
		} else {
			galleryHeight = getResources().getDimension(
					R.dimen.theme_gondolas_gallery_height);
		}
	}

	public GondolasGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (Build.VERSION.SDK_INT <= 15) {
			this.setStaticTransformationsEnabled(true);
		}
	}

	// 拦截事件处理掉！！！
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean result = super.onInterceptTouchEvent(ev);
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			lastDownEvent = MotionEvent.obtain(ev);
			// The down is also fed to the gallery's own onTouchEvent, so its gesture handling has
			// a starting point if a later move is intercepted.
			super.onTouchEvent(ev);// 处理DOWN事件 （我们需要继续触发ACTION_DOWN事件）
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			// A move more than 20 pixels from the down on either axis is intercepted. This
			// requires that a down was seen first, because lastDownEvent is read directly.
			if (Math.abs(ev.getX() - lastDownEvent.getX()) > 20
					|| Math.abs(ev.getY() - lastDownEvent.getY()) > 20) {
				result = true;
			}
		}
		return result;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Reports single taps as not handled by the gallery.
		return false;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		coverflowCenter = getCenterOfCoverflow();
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@SuppressLint("NewApi")
	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		/***
		 * 
		 * 通过动态修改child的top坐标Y 让对应的Y达到终点,并且消除了画布可能需要增长的高度
		 * 只需要注意改了Top后,bottom会同时增加,这样child的高度会发生变化,但是图片大小没变,只是被修改了裁剪区域top的上移而导致bottom在底部的
		 * 当咱们把top、bottom居中或者其他位置时, child的高度会自加长,而此时图片的高也没被改变,只是Child的高度增高了。 所以,我们可以看到图片明显有被裁剪的情况。
		 * 
		 ***/
		if (Build.VERSION.SDK_INT >= 14) {
			// The top is set to -140 times (galleryHeight + distance ratio). For example, a
			// galleryHeight of 1.0 and a child halfway to the edge (ratio 0.5) gives -210, and
			// children farther out get more negative tops.
			child.setTop((int) (-140 * (galleryHeight + getItemScale(child,
					canvas))));
			super.drawChild(canvas, child, drawingTime);
		} else {
			super.drawChild(canvas, child, drawingTime);
		}
		return super.drawChild(canvas, child, drawingTime);
	}

	/**
	 * Returns the distance between the child's center and the gallery's center, divided by the
	 * gallery's center offset: 0 in the middle, 1 at the edge, above 1 beyond it.
	 */
	protected float getItemScale(View child, Canvas canvas) {

		int coverflowCenter = getCenterOfCoverflow();
		int childCenter = getViewCenter(child);
		int diff = Math.abs(childCenter - coverflowCenter);
		float percenteDiff = (diff / (coverflowCenter * 1.0f));
		return percenteDiff;
	}

	private int getCenterOfCoverflow() {
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2
				+ getPaddingLeft();
	}

	private static int getViewCenter(View view) {
		return view.getLeft() + view.getWidth() / 2;
	}
}
