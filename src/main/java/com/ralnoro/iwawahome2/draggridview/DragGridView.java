/*
 * A GridView whose items can be long-pressed and dragged as a translucent, 10% enlarged copy
 * floating in its own window. Dropping on another item's middle third asks the adapter for a
 * folder; crossing an item's outer thirds reorders the data and animates the shifted cells.
 * ACTION_DOWN in dispatchTouchEvent captures the bitmap and schedules longPressRunnable, which
 * shows the overlay. onTouchEvent then moves it through moveDragImage or moveDragImageRaw, which
 * call checkReorderTarget and autoScrollRunnable. State is shared with the hosting activity
 * (editMode, pendingRefresh, folderDragging, folderGrid, folderAdapter), and when folderDragging
 * is set the drag is handed to folderGrid.
 */
package com.ralnoro.iwawahome2.draggridview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.utils.HomeApplication;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.List;

@SuppressLint("NewApi")
@TargetApi(11)
public class DragGridView extends GridView {

	/**
	 * Assumed to equal the grid's real column count: animateReorder uses it to detect row wraps,
	 * and longPressRunnable uses it to detect first-row items.
	 */
	private int columnCount = 5; //列数
	/**
	 * Delay before longPressRunnable fires; moving off the item or lifting the finger first
	 * cancels it.
	 */
	private long dragResponseMs = 500; //长按时间

	/**
	 * Set by longPressRunnable or createDragImage and cleared on the drop in onTouchEvent;
	 * onTouchEvent consumes events only while this is true and the overlay exists.
	 */
	public boolean dragging = false;  //记录是否拖住

	/**用于拖拽的view：在手指点击处的item*/
	private View dragItemView = null;
	/**按下点所对应的position*/
	private int dragPosition;
	/**拖动时手指的坐标*/
	private int moveX;
	private int moveY;

	/**手指按下的坐标*/
	private int touchDownX;
	private int touchDownY;

	/** 拖拽的item的镜像图片*/
	private Bitmap dragBitmap;
	private ImageView dragImageView;
	private WindowManager windowManager;
	private WindowManager.LayoutParams dragLayoutParams;

	private int statusBarHeight;  // 状态栏的高度

	/**这个是处于按下点的Y坐标距离item顶部的偏移量，为了更加真实的感觉*/
	private int touchOffsetY;
	/**这个是处于按下点的Y坐标距离item左部的偏移量，为了更加真实的感觉*/ 
	private int touchOffsetX;

	/**
	 * Raw minus local coordinate at touch-down, i.e. where the grid sits on screen; added to grid
	 * coordinates to place the overlay window. Example: raw Y 400 and local Y 150 give 250.
	 */
	private int screenOffsetY;
	private int screenOffsetX;

	/**
	 * Extra vertical shift read from dimension resources in longPressRunnable; first-row items get
	 * an additional top offset.
	 */
	private int dragOffsetY;

	/**GridView可自动拉动的上边界*/
	private int scrollUpBound;
	/**GridView可自动拉动的下边界*/
	private int scrollDownBound;

	/**
	 * Runs both the delayed long-press and the repeating auto-scroll on the thread that built the
	 * view.
	 */
	private Handler handler = new Handler(); //用与触发长时间点击事件

	/**
	 * Set when the long press fires and cleared by the first drag move, so on ACTION_UP in
	 * dispatchTouchEvent a still-true value means the item was held without moving.
	 */
	private boolean isDragStarted; // 标记拖动是否已开始

	/**
	 * True only when the drag was handed in through createDragImage; hit-testing then uses raw
	 * screen coordinates, taken relative to this grid's place on screen.
	 */
	private boolean useRawCoordinates;

	private boolean reorderToTarget;

	private boolean reorderToNeighbor;

	private int neighborOffset;

	/**
	 * True while the finger is over the middle third of another item; the drop uses it to decide
	 * whether newFolder is called.
	 */
	private boolean folderTargetValid;

	/**
	 * Cleared while a reorder animation runs, so checkReorderTarget starts no new reorder
	 * mid-animation.
	 */
	private boolean reorderEnabled = true;

	private float targetX;

	private float targetY;

	/**
	 * Ten percent of the captured bitmap's size, used to enlarge the drag image and recentre it
	 * under the finger.
	 */
	private int scaleWidthDelta;
	private int scaleHeightDelta;

	/**
	 * Supplied by setListSize; createDragImage treats position listSize-1 as the item being
	 * dragged.
	 */
	private int listSize;

	private KidDesktopManageMenticonActivity activity;

	private DragOperations dragAdapter;

	/**
	 * Time of the last drop; isFastDoubleClick rejects downs within 500 ms of it.
	 */
	private long lastClickTime;

	public DragGridView(Context context) {
		this(context, null);
		// The context must be a KidDesktopManageMenticonActivity, or the cast throws
		// ClassCastException.
		activity = (KidDesktopManageMenticonActivity) context;
	}

	public DragGridView(Context context, AttributeSet attrs) {
		this(context,attrs,0);
		activity = (KidDesktopManageMenticonActivity) context;
	}

	public DragGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		activity = (KidDesktopManageMenticonActivity) context;
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// getStatusBarHeight casts the context to Activity as well.
		statusBarHeight = getStatusBarHeight(context);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The superclass is given the adapter before the check, so the grid already holds it when
		// the exception is thrown.
		super.setAdapter(adapter);
		if(!(adapter instanceof DragOperations)) {
			throw new IllegalStateException("the adapter must be implements DragGridAdapter");
		} else {
			dragAdapter = (DragOperations) adapter;
		}
	}

	/**
	 * 设置响应拖拽的毫秒数，默认是500毫秒
	 */
	public void setDragResponseMS(long dragResponseMS) {
		this.dragResponseMs = dragResponseMS;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:

			// Returning true consumes the down, so neither the grid nor its children react to a
			// tap right after a drop.
			if (isFastDoubleClick()) return true;

			// editMode is set while a reorder or folder change is being applied, and new touches
			// are swallowed until it clears.
			if (activity.editMode) return true;

			dragging = false;
			activity.pendingRefresh = false;
			touchDownX = (int) ev.getX();
			touchDownY = (int) ev.getY();
			invalidate();
			dragPosition = pointToPosition(touchDownX,touchDownY);
			if(dragPosition == AdapterView.INVALID_POSITION) {
				return super.dispatchTouchEvent(ev);
			}
			// Child indexes count only visible rows, so the adapter position is shifted by the
			// first visible position.
			dragItemView = getChildAt(dragPosition - getFirstVisiblePosition());
			
			// If the finger is not within the item's on-screen bounds, the down is handled
			// normally and no long press is scheduled.
			if (!isTouchInView(ev, dragItemView)) {
				return super.dispatchTouchEvent(ev);
			}

			// Enables the drawing cache on the rl_drag subview so getDrawingCache below returns
			// its image; only that subview, not the whole cell, is captured.
			dragItemView.findViewById(R.id.rl_drag).setDrawingCacheEnabled(true);

			//使用Handler延迟dragResponseMs执行mLongClickRunnable
			handler.postDelayed(longPressRunnable, dragResponseMs);

			screenOffsetY = (int) (ev.getRawY() - touchDownY);
			screenOffsetX = (int) (ev.getRawX() - touchDownX);

			// Auto-scroll zones are the top and bottom fifths; for a height of 1000 the bounds are
			// 200 and 800.
			scrollUpBound = getHeight() / 5;
			scrollDownBound = getHeight() * 4 /5;

			Bitmap bm = Bitmap.createBitmap(dragItemView.findViewById(R.id.rl_drag).getDrawingCache());

			// Example: a 100x120 bitmap gives deltas 10 and 12, so the drag image is scaled to
			// 110x132.
			scaleWidthDelta = (int)(bm.getWidth() * 0.1f);
			scaleHeightDelta = (int)(bm.getHeight() * 0.1f);
			dragBitmap = Bitmap.createScaledBitmap(bm, bm.getWidth()+ scaleWidthDelta, bm.getHeight()+ scaleHeightDelta, true);
			// Finger offset from the item's top; half of scaleWidthDelta is added to both offsets
			// to shift the overlay by half the enlargement.
			touchOffsetY = touchDownY - dragItemView.getTop() + scaleWidthDelta/2;
			// rl_drag's left inside the cell is subtracted because the bitmap starts at that
			// subview, not at the cell edge.
			touchOffsetX = touchDownX - dragItemView.getLeft() - dragItemView.findViewById(R.id.rl_drag).getLeft() + scaleWidthDelta/2; 
			// The bitmap was copied and scaled above, so the caches can be released now.
			dragItemView.findViewById(R.id.rl_drag).destroyDrawingCache();
			dragItemView.destroyDrawingCache();
			break;

		case MotionEvent.ACTION_MOVE:

			int x = (int) ev.getX();
			int y = (int) ev.getY();
			// When the activity reports a folder drag, the overlay is handed over once: this
			// grid's drag stops and folderGrid recreates the image with the same bitmap and
			// offsets. Every later move is then forwarded to folderGrid and consumed here.
			if (activity.folderDragging) {
				if (dragImageHandoffPending) {
					onStopDrag();
					activity.folderGrid.createDragImage(dragBitmap, x, y, touchOffsetX,touchOffsetY,screenOffsetX,screenOffsetY);
					dragImageHandoffPending = false;
				}
				activity.folderGrid.dispatchTouchEvent(ev);
				return true;
			} else {
				// Leaving the pressed item before the delay ends cancels the pending long press;
				// isPointInView uses grid-local bounds, matching getX and getY.
				if (!isPointInView(dragItemView, x, y)) {
					handler.removeCallbacks(longPressRunnable);
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			activity.folderDragging = false;
			// After a handoff the up belongs to folderGrid: it is forwarded, the flag is reset for
			// the next drag, and this grid does no cleanup.
			if (!dragImageHandoffPending) {
				activity.folderGrid.dispatchTouchEvent(ev);
				dragImageHandoffPending = true;
				return true;
			}
			if(activity.folderAdapter.folderAdapter != null) {
				activity.folderAdapter.folderAdapter.hideLastItem = false;
				activity.folderAdapter.folderAdapter.notifyDataSetChanged();
			}
			handler.removeCallbacks(longPressRunnable);
			handler.removeCallbacks(autoScrollRunnable);
			// Either the item was held without moving, or a refresh is pending; the overlay is
			// removed here. The drop branch of onTouchEvent is then skipped because dragImageView
			// is already null.
			if (isDragStarted || activity.pendingRefresh) {
				onStopDrag();
				isDragStarted = false;
				activity.folderAdapter.init();
			}
			break;
		}
		// Events that reach here continue through normal dispatch, which is how onTouchEvent
		// receives the moves and the up during a drag.
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Inclusive bounds check in grid-local coordinates; a null view always gives false.
	 */
	private boolean isPointInView(View dragItemView2, int x, int y) {
		if (dragItemView2!= null) {
			int left = dragItemView2.getLeft();
			int top = dragItemView2.getTop();
			if (x>= left && x <= left + dragItemView2.getWidth() && y >= top && y <= top + dragItemView2.getHeight()) {
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragging && dragImageView != null) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				// The first move clears isDragStarted, so ACTION_UP in dispatchTouchEvent leaves
				// the drop to the branch below.
				isDragStarted = false;
				if (useRawCoordinates) {
					moveX = (int) ev.getRawX();
					moveY = (int) ev.getRawY();
					moveDragImageRaw(moveX, moveY, (int) ev.getX(), (int) ev.getY());
				} else {
					moveX = (int) ev.getX();
					moveY = (int) ev.getY();
					moveDragImage(moveX, moveY);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				dragAdapter.setShowBgItem(-2, -1);
				onStopDrag();
				dragging = false;
				int x = (int) ev.getX();
				int y = (int) ev.getY();
				// 获取ev所对应的item位置  
				int dropPosition;
				// A drag received through createDragImage hit-tests with raw coordinates taken
				// relative to this grid, matching what was passed to checkReorderTarget.
				if (useRawCoordinates) {
					int[] location = new int[2];
					getLocationOnScreen(location);
					dropPosition = pointToPosition((int) ev.getRawX() - location[0], (int) ev.getRawY() - location[1]);
				} else {
					dropPosition = pointToPosition(x, y);
				}
				// A folder is requested only when both positions are valid, the finger last
				// hovered over a middle third, and no refresh is pending; dropping on the item's
				// own cell does nothing.
				if (dropPosition != AdapterView.INVALID_POSITION && dragPosition != AdapterView.INVALID_POSITION && folderTargetValid && !activity.pendingRefresh) {
					if (dragPosition!= dropPosition) {
						activity.editMode = true;
						// newFolder runs before deleteOldItem so that dragPosition still refers to
						// the dragged item when the folder is built.
						dragAdapter.newFolder(dragPosition,dropPosition);
						dragAdapter.deleteOldItem(dragPosition);
					}
				}

				activity.folderAdapter.dragPosition = -1;
				// The active kid's stored order is replaced wholesale: existing rows are deleted,
				// then the full installed app list is inserted.
				activity.getDatabase().deleteKidAppsDrag(activity.getDatabase().loadActiveKid().getId());
				activity.getDatabase().insertApps3(activity.getDatabase().loadActiveKid().getId(), HomeApplication.installedApps);
				activity.editMode = false;

				lastClickTime = System.currentTimeMillis();
				break;
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * Create item dragging animation.
	 * @param bm 待拖拽的Bitmap对象
	 * @param x 手指点击处的X坐标
	 * @param y 手指点击处的Y坐标
	 */
	//显示拖动图标
	private void showDragImage(Bitmap bm, int x, int y) {
		dragLayoutParams = new WindowManager.LayoutParams();
		// The window cannot be touched or focused, so touches keep reaching the grid underneath
		// while the image follows the finger.
		dragLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;  
		dragLayoutParams.format = PixelFormat.TRANSLUCENT;
		dragLayoutParams.gravity = Gravity.TOP|Gravity.LEFT;

		// Example: x 150, touchOffsetX 40 and screenOffsetX 20 put the image's left edge at 130 on
		// screen.
		dragLayoutParams.x = x - touchOffsetX + screenOffsetX;
		dragLayoutParams.y = y - touchOffsetY + screenOffsetY + dragOffsetY;

		dragLayoutParams.alpha = 0.55f;

		dragLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;  
		dragLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;  
		dragLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

		dragImageView = new ImageView(activity);
		dragImageView.setImageBitmap(bm);         
		windowManager.addView(dragImageView,dragLayoutParams);
		useRawCoordinates = false;
	}

	/**
	 * Receiving side of a handoff. It treats the last list item as dragged and switches to raw
	 * coordinates. dragItemView must already be set by an earlier ACTION_DOWN on this grid,
	 * because its rl_drag X is added to the position.
	 */
	public void createDragImage(Bitmap bitmap, int x, int y, int touchOffsetX,int touchOffsetY, int screenOffsetX, int screenOffsetY, boolean useRawCoordinates) {
		dragPosition = listSize-1;
		this.useRawCoordinates = true;
		this.touchOffsetX = touchOffsetX;
		this.touchOffsetY = touchOffsetY;
		this.screenOffsetX = screenOffsetX;
		this.screenOffsetY = screenOffsetY;

		dragging = true;

		dragLayoutParams = new WindowManager.LayoutParams();
		dragLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
		dragLayoutParams.format = PixelFormat.TRANSLUCENT;
		dragLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;

		dragLayoutParams.x = x - touchOffsetX + screenOffsetX + (int)dragItemView.findViewById(R.id.rl_drag).getX();
		dragLayoutParams.y = y - touchOffsetY + screenOffsetY;

		dragLayoutParams.alpha = 0.55f;

		dragLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		dragLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dragLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

		dragImageView = new ImageView(activity);
		dragImageView.setImageBitmap(bitmap);
		windowManager.addView(dragImageView,dragLayoutParams);         
	}

	/**
	 * Repeated calls do nothing after the first because the reference is cleared.
	 */
	public void removeDragImage() {
		if(dragImageView != null) {
			windowManager.removeView(dragImageView);
			dragImageView = null;
		}    	
	}

	/**
	 * Moves the overlay, checks the cell under the finger in grid coordinates, then posts
	 * auto-scroll.
	 */
	private void moveDragImage(int x, int y) {
		dragLayoutParams.x = screenOffsetX + x - touchOffsetX;
		dragLayoutParams.y = y - touchOffsetY + screenOffsetY + dragOffsetY;
		windowManager.updateViewLayout(dragImageView, dragLayoutParams);
		checkReorderTarget(x, y);
		handler.post(autoScrollRunnable);
	}

	/**
	 * The overlay is positioned from local coordinates, while reorder hit-testing uses the raw
	 * ones, taken relative to this grid's place on screen.
	 */
	private void moveDragImageRaw(int rawX, int rawY, int x, int y) {
		dragLayoutParams.x = x - touchOffsetX + screenOffsetX + (int)dragItemView.findViewById(R.id.rl_drag).getX();
		dragLayoutParams.y = y - touchOffsetY + screenOffsetY;
		windowManager.updateViewLayout(dragImageView, dragLayoutParams);
		int[] location = new int[2];
		getLocationOnScreen(location);
		checkReorderTarget(rawX - location[0], rawY - location[1]);
		handler.post(autoScrollRunnable);
	}

	@SuppressLint("NewApi")
	@TargetApi(11)
	private void checkReorderTarget(int x, int y) {
		final int position = pointToPosition(x, y);
		if(position == AdapterView.INVALID_POSITION) {
			activity.folderAdapter.cancelFlicker();
			dragAdapter.setShowBgItem(position, dragPosition);
		}
		// Ignores the item's own cell and any move made while an animation is running.
		if(position != dragPosition && position != AdapterView.INVALID_POSITION && reorderEnabled) {
			View targetView = getChildAt(position - getFirstVisiblePosition());
			if(null == targetView) {
				//do nothing
			} else {
				targetX = targetView.getX();
				targetY = targetView.getY();
				int targetWidth = targetView.getWidth() / 3;
				boolean cond1 = x >= (int) targetX + targetWidth;
				boolean cond2 = x <= (int) targetX + targetWidth * 2;
				if (cond1 && cond2) {
					dragAdapter.setShowBgItem(position, dragPosition);
					folderTargetValid = true;
					return;
				} else {
					activity.folderAdapter.cancelFlicker();
					folderTargetValid = false;
					if(dragPosition > position) {
						if (x < (int) targetX + targetWidth) {
							reorderToTarget = true;
						} else {
							reorderToTarget = false;
						}
						if (x > (int) targetX + 2 * targetWidth) {
							neighborOffset = 1;
							reorderToNeighbor = true;
						} else {
							reorderToNeighbor = false;
						}
					} else if(dragPosition < position) {
						if (x > (int) targetX + 2 * targetWidth) {
							reorderToTarget = true;
						} else {
							reorderToTarget = false;
						}
						if (x < (int) targetX + targetWidth) {
							neighborOffset = -1;
							reorderToNeighbor = true;
						} else {
							reorderToNeighbor = false;
						}
					}
				}
			}

			// The adapter changes the data immediately, but the animation waits for the next
			// pre-draw, when the children already show the new order. dragPosition moves to the
			// new cell only inside that listener, and editMode stays true until it runs.
			final ViewTreeObserver observer = getViewTreeObserver();
			if (reorderToTarget) {
				activity.editMode = true;
				dragAdapter.reorderItems(dragPosition, position);
				dragAdapter.setHideItem(position);

				observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						observer.removeOnPreDrawListener(this);
						if (dragPosition == AdapterView.INVALID_POSITION || position == AdapterView.INVALID_POSITION) {
							activity.editMode = false;
							// Returning false cancels the current frame's drawing.
							return false;
						}
						animateReorder(dragPosition, position);
						activity.folderAdapter.cancelFlicker();
						DragGridView.this.dragPosition = position;
						activity.editMode = false;
						return true;
					}
				});
			}
			if (reorderToNeighbor) {
				dragAdapter.reorderItems(dragPosition, neighborOffset + position);
				dragAdapter.setHideItem(neighborOffset + position);
				activity.editMode = true;
				observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						observer.removeOnPreDrawListener(this);
						if (dragPosition == AdapterView.INVALID_POSITION || position == AdapterView.INVALID_POSITION) {
							activity.editMode = false;
							return false;
						}
						animateReorder(dragPosition, position + neighborOffset);
						activity.folderAdapter.cancelFlicker();
						dragPosition = position + neighborOffset;
						activity.editMode = false;
						return true;
					}
				});
			}
		}
	}

	private AnimatorSet createTranslateAnimator(View targetView, float startX, float endX, float startY, float endY) {
		ObjectAnimator animWidth = ObjectAnimator.ofFloat(targetView, "translationX", startX, endX);
		ObjectAnimator animHeight = ObjectAnimator.ofFloat(targetView, "translationY", startY, endY);

		AnimatorSet animSetXY = new AnimatorSet();
		animSetXY.playTogether(animWidth, animHeight);
		return animSetXY;
	}

	/**
	 * After a reorder, each cell between the two positions holds an item that was one cell away,
	 * so the cell is translated from that old spot back to zero. Forward: the item came from the
	 * right, or, in the last column, from the first column one row below; with 5 columns, position
	 * 4 starts 4 widths left and one row down. Backward: the item came from the left, or, in the
	 * first column, from the last column one row above.
	 */
	private void animateReorder(int oldPosition, int newPosition) {
		boolean isForward = newPosition > oldPosition;
		List<Animator> resultList = new LinkedList<Animator>();
		if (isForward) {
			for (int pos = oldPosition; pos < newPosition; pos++) {
				View view = getChildAt(pos - getFirstVisiblePosition());
				// If any affected cell is off screen the whole animation is skipped, and
				// reorderEnabled is left unchanged.
				if (null == view) {
					return;
				}
				if ((pos + 1) % columnCount == 0) {
					resultList.add(createTranslateAnimator(view, -view.getWidth() * (columnCount - 1), 0,
							view.getHeight(), 0));
				} else {
					resultList.add(createTranslateAnimator(view, view.getWidth(), 0, 0, 0));
				}
			}
		} else {
			for (int pos = oldPosition; pos > newPosition; pos--) {
				View view = getChildAt(pos - getFirstVisiblePosition());
				if (null == view) {
					return;
				}
				if ((pos + columnCount) % columnCount == 0) {
					resultList.add(createTranslateAnimator(view, view.getWidth() * (columnCount - 1), 0,
							-view.getHeight(), 0));
				} else {
					resultList.add(createTranslateAnimator(view, -view.getWidth(), 0, 0, 0));
				}
			}
		}
		AnimatorSet resultSet = new AnimatorSet();
		resultSet.playTogether(resultList);
		resultSet.setDuration(300);
		resultSet.setInterpolator(new AccelerateDecelerateInterpolator());
		// Blocks further reorders for the 300 ms of the animation.
		resultSet.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				reorderEnabled = false;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				reorderEnabled = true;
			}
		});
		resultSet.start();
	}

	/**
	 * Scrolls 20 pixels every 25 ms while the finger is past either bound and stops once it
	 * returns between them. Each move posts another run, and each run first drops every queued
	 * copy, so one chain runs at a time.
	 */
	private Runnable autoScrollRunnable = new Runnable() {
		@Override
		public void run() {
			handler.removeCallbacks(autoScrollRunnable);

			if (getFirstVisiblePosition() == 0 || getLastVisiblePosition() == getCount() - 1) {
				handler.removeCallbacks(autoScrollRunnable);
			}

			int speed = 0;
			if(moveY > scrollDownBound) {
				speed = 20;
				handler.postDelayed(autoScrollRunnable, 25);
			} else if(moveY < scrollUpBound) {
				speed = -20;
				handler.postDelayed(autoScrollRunnable, 25);
			} else {
				speed = 0;
				handler.removeCallbacks(autoScrollRunnable);
			}

			smoothScrollBy(speed, 10);
		}

	};

	/**
	 * Makes the hidden item visible again if it is on screen and otherwise re-initialises the
	 * folder adapter. It then clears the adapter's hidden item and removes the overlay.
	 */
	public void onStopDrag() {
		View view = getChildAt(dragPosition - getFirstVisiblePosition());
		if (view != null) {
			view.setVisibility(View.VISIBLE);
		} else {
			activity.folderAdapter.init();
		}

		dragAdapter.setHideItem(-1);
		removeDragImage();
	}

	/**
	 * get status bar height
	 */
	private static int getStatusBarHeight(Context context){
		Rect frame = new Rect();
		((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);

		int statusBarHeight = frame.top;
		if (statusBarHeight == 0) {
			try {
				Class<?> c = Class.forName("com.android.internal.R$dimen");
				Object obj = c.newInstance();
				Field field = c.getField("status_bar_height");
				int x = Integer.parseInt(field.get(obj).toString());
				statusBarHeight = context.getResources().getDimensionPixelSize(x);
			} catch(Exception e1){
				e1.printStackTrace();
			}
		}
		return statusBarHeight;
	}

	public void setListSize(int currentListSize) {
		this.listSize = currentListSize;
	}

	/**
	 * Runs only if neither a move off the item nor an up cancelled it. It hides the real item,
	 * reports the position to folderAdapter, computes dragOffsetY (first-row items get the extra
	 * top dimension) and shows the overlay at the touch-down point.
	 */
	private Runnable longPressRunnable = new Runnable() {
		@Override
		public void run() {
			dragging = true;
			dragItemView.setVisibility(View.INVISIBLE);
			activity.folderAdapter.setDragPosition(dragPosition);
			
			HomeApplication.switches[0] = true;
			HomeApplication.switches[1] = true;
			
			isDragStarted = true;
			dragOffsetY = 0;
			if (dragPosition < columnCount){
				dragOffsetY = activity.getResources().getDimensionPixelSize(R.dimen.kid_applayout_top);
			}
			dragOffsetY += activity.getResources().getDimensionPixelSize(R.dimen.kid_app_folder_difference_value);
			showDragImage(dragBitmap, touchDownX, touchDownY);

		}

	};
	
	/**
	 * True until a move hands the drag image to folderGrid; the next ACTION_UP sets it back.
	 */
	public boolean dragImageHandoffPending = true;

	/**
	 * Inclusive bounds test in screen coordinates, comparing the raw touch point with the view's
	 * on-screen location.
	 */
	public boolean isTouchInView(MotionEvent ev, View view) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		float x2 = ev.getRawX();
		float y2 = ev.getRawY();
		boolean res = x2 >= location[0] && x2 <= location[0] + view.getWidth()
				&& y2 >= location[1] && y2 <= location[1]	+ view.getHeight();
		return res;
	}

	/**
	 * Compares against the last drop time; with the initial value of 0 the first press is never
	 * rejected.
	 */
	public boolean isFastDoubleClick() {
		long time = System.currentTimeMillis();
		long timeD = time - lastClickTime;
		return timeD < 500;
	}

}
