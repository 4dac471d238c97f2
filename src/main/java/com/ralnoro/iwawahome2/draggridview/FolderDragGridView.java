/*
 * Runs a grid of the items inside an open folder in which a held press turns into a drag of a
 * translucent floating copy of the item. On touch-down, dispatchTouchEvent captures a bitmap and
 * the offsets, then posts startDragRunnable after dragDelayMs. While dragging, onTouchEvent moves
 * the overlay window and calls handleDragOver, which reorders adapter items and animates the cells
 * that shift. Moving out of the grid's screen bounds arms deleteRunnable, which removes the item
 * from the folder, hands the bitmap to the activity's appGrid and sets inFolderGrid to false, so
 * later move and up events are forwarded to appGrid. The Context must be a
 * KidDesktopManageMenticonActivity, whose public fields are read and written throughout, and the
 * adapter must implement DragOperations.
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
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.utils.HomeApplication;

import java.util.LinkedList;
import java.util.List;

@SuppressLint("NewApi")
@TargetApi(11)
public class FolderDragGridView extends GridView
{
	private KidDesktopManageMenticonActivity folderActivity;
	private DragOperations dragAdapter;
	/**
	 * Time in milliseconds a press must stay on an item before startDragRunnable runs; it can be
	 * changed with setDragResponseMS.
	 */
	private long dragDelayMs = 500;
	private WindowManager windowManager;
	/**
	 * Shared by the add, create and update methods; updateDragImage and updateDragImageOffset
	 * assume addDragImage or createDragImage has already filled it.
	 */
	private WindowManager.LayoutParams dragLayoutParams;
	
	private Bitmap dragBitmap;		//bitmap of view being dragged
	private ImageView dragImageView; //imageview of view being dragged
	
	private int touchOffsetX;	 //offsets between pointer and top-left of view when dragging starts
	private int touchOffsetY;
	private int dragOffsetX;	 //window params are relative to screen, so we need this offset for every drag image update
	private int dragOffsetY;
	/**
	 * Extra size, 10% of the captured bitmap, added when scaling; half of it is folded into the
	 * touch offsets. For example, a 100x80 capture gives pads 10 and 8, a 110x88 bitmap, and touch
	 * offsets shifted by 5 and 4.
	 */
	private int dragBitmapPadX;
	private int dragBitmapPadY;
	
	private int dragPosition;	 //view's current position while dragging
	private int scrollBottomThreshold;
	private int scrollTopThreshold;
	
	private int lastTouchY;	 //Y coordinate of the last touch event
	private int autoScrollSpeed = 30;
	
	private Handler handler = new Handler();
	public boolean dragging = false;	//whether we're in this object's dragging mode
	private View dragChildView = null; //item we're dragging
	private int statusBarHeight;

	/**
	 * Down point in view coordinates; startDragRunnable uses it to place the first overlay.
	 */
	private int downX;
	private int downY;
	/**
	 * Last move point; deleteRunnable passes it to appGrid so the overlay reappears where the
	 * pointer was.
	 */
	private int moveX;
	private int moveY;
	
	//turn on/off reordering
	private boolean reorderEnabled = true;

	/**
	 * Concrete column count used by animateReorder for row wrapping; onMeasure replaces AUTO_FIT
	 * here with a computed value.
	 */
	private int numColumns;
	private int horizontalSpacing;
	private int columnWidth;
	private boolean numColumnsSet;
	/**
	 * Set by setListSize; the move handler falls back to the child at listSize-1 when no drag
	 * child was captured.
	 */
	private int listSize;
	
	public FolderDragGridView(Context context)
	{
		this(context, null);
		// Each chained constructor repeats the cast, so a Context of any other type throws
		// ClassCastException.
		folderActivity = (KidDesktopManageMenticonActivity) context;
		
	}
	
	public FolderDragGridView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
		folderActivity = (KidDesktopManageMenticonActivity) context;
	}
	
	/**
	 * getStatusBarHeight also casts the Context to Activity, so this view cannot be built outside
	 * an activity.
	 */
	public FolderDragGridView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		folderActivity = (KidDesktopManageMenticonActivity) context;
		windowManager = (WindowManager) context.getSystemService("window");
		statusBarHeight = getStatusBarHeight(context);
		
		// Fields without initializers keep any value an overridden setter stored during super();
		// if setNumColumns was never called, the count stays AUTO_FIT and onMeasure resolves it.
		if (!numColumnsSet)
			numColumns = AUTO_FIT;
	}
	
	/**
	 * dragAdapter is what the reorder, hide and stop-drag code calls, so any adapter that does not
	 * implement DragOperations is rejected with an exception.
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		
		if (!(adapter instanceof DragOperations))
			throw new IllegalStateException("the adapter must be implements DragGridAdapter");
		
		this.dragAdapter = (DragOperations) adapter;
		
	}
	
	/**
	 * Records the count for animateReorder and marks it explicit so the constructor does not reset
	 * it to AUTO_FIT.
	 */
	@Override
	public void setNumColumns(int numColumns) {
		super.setNumColumns(numColumns);
		
		this.numColumnsSet = true;
		this.numColumns = numColumns;
	}
	
	/**
	 * Cached so onMeasure can compute the column count itself.
	 */
	@Override
	public void setColumnWidth(int columnWidth) {
		super.setColumnWidth(columnWidth);
		
		this.columnWidth = columnWidth;
	}
	
	@Override
	public void setHorizontalSpacing(int horizontalSpacing) {
		super.setHorizontalSpacing(horizontalSpacing);
		
		this.horizontalSpacing = horizontalSpacing;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Fits as many columnWidth columns as the padded width allows, then drops columns until
		// spacing fits, never going below 1; with no column width it uses 2. Example: width 500,
		// column width 120 and spacing 20 give 4 columns, which need 560 px, so it drops to 3 (100
		// px left over).
		if (numColumns == AUTO_FIT) {
			if (this.columnWidth > 0) {
				int parentWidth = Math.max(MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight(), 0);
				numColumns = parentWidth / columnWidth;
				
				if (numColumns > 0) {
					int availableSpace = parentWidth - (numColumns * columnWidth) - ((numColumns - 1) * horizontalSpacing);
					
					while (numColumns != 1 && availableSpace < 0) {
						numColumns--;
						availableSpace = parentWidth - (numColumns * columnWidth) - ((numColumns - 1) * horizontalSpacing);
					}
				}
				else {
					numColumns = 1;
				}
			}
			else {
				numColumns = 2;
			}
		}
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	public void setDragResponseMS(long dragDelayMs) {
		this.dragDelayMs = dragDelayMs;
	}
	
	boolean touchConsumed;
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()){
			case MotionEvent.ACTION_DOWN:
				// Every gesture starts out owned by this grid; only deleteRunnable hands it to
				// appGrid.
				inFolderGrid=true;
				touchConsumed=false;
				
				downX = (int) ev.getX();
				downY = (int) ev.getY();
				
				//checks we have an item to drag
				dragPosition=pointToPosition(downX,downY);
				dragChildView=getChildAt(dragPosition-getFirstVisiblePosition());
				
				if (dragPosition==INVALID_POSITION) {	//if we didn't touch an item, we don't want to drag it.
					return super.dispatchTouchEvent(ev);
				}
				
				
				// A drag can only start when the down lands on the item's vp_kid_apps subview;
				// other touches follow normal grid handling.
				if(!isTouchInView(ev, dragChildView.findViewById(R.id.vp_kid_apps))){
					return super.dispatchTouchEvent(ev);
				}
				
				dragging = false;
				// The drag only begins if the press lasts dragDelayMs; leaving the item on move,
				// or lifting the finger, cancels it.
				handler.postDelayed(startDragRunnable, dragDelayMs);
				
				//get offsets
				dragOffsetY = (int) (ev.getRawY() - downY);
				dragOffsetX = (int) (ev.getRawX() - downX);
				
				//sets the auto-scrolling thresholds (to 1/5 and 4/5 of the view height)
				scrollTopThreshold = getHeight()/5;
				scrollBottomThreshold = getHeight() * 4/5;
				
				//get the Bitmap of the view we're dragging
				dragChildView.findViewById(R.id.rl_drag).setDrawingCacheEnabled(true);
				// The drawing cache is copied into a new bitmap so the image outlives the cache
				// that is destroyed a few lines below.
				Bitmap temp = Bitmap.createBitmap(dragChildView.findViewById(R.id.rl_drag).getDrawingCache());
				dragBitmapPadX=(int) (temp.getWidth()*0.1F);
				dragBitmapPadY=(int) (temp.getHeight()*0.1F);
				dragBitmap = Bitmap.createScaledBitmap(temp,temp.getWidth()+dragBitmapPadX,temp.getHeight()+dragBitmapPadY,true);
				//calculate touch offsets
				touchOffsetY = downY - dragChildView.getTop()+dragBitmapPadY/2;
				touchOffsetX = downX - dragChildView.getLeft()+dragBitmapPadX/2;
				
				dragChildView.destroyDrawingCache();
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				// Lifting the finger, or a gesture taken away, cancels any pending delete, drag
				// start or scroll, so a quick release never starts or deletes anything.
				handler.removeCallbacks(deleteRunnable);
				handler.removeCallbacks(startDragRunnable);
				handler.removeCallbacks(autoScrollRunnable);
				deletePending=false;
				// After the item has left the folder, the release belongs to appGrid, which
				// finishes the drop there; the flags are reset for the next gesture.
				if(!inFolderGrid){
					folderActivity.appGrid.dispatchTouchEvent(ev);
					inFolderGrid=true;
					dragging=false;
					return true;
				}
				
				break;
			case MotionEvent.ACTION_MOVE:
				if(!inFolderGrid){
					
					// While appGrid is visible, or the pointer is outside folderLayout, moves go
					// to appGrid; otherwise the pointer is back inside a visible folder and the
					// drag is taken back here.
					if(folderActivity.appGrid.getVisibility()==VISIBLE||!isTouchInView(ev, folderActivity.folderLayout)){
						folderActivity.appGrid.onTouchEvent(ev);
						return true;
					}
					else{
						folderActivity.folderDragging=false;
						inFolderGrid=true;
						// Staying true until the release keeps the grid from arming another
						// deletion during this gesture.
						deletePending=true;
						handler.removeCallbacks(deleteRunnable);
						this.addDragImage(dragBitmap, (int)ev.getX(), (int)ev.getY());
						
						//end the drag in the outer grid
						folderActivity.appGrid.onStopDrag();
						
						return true;
					}
				}
				else{
				
					int posY=(int)ev.getY();
					int posX=(int)ev.getX();
					
					// Falls back to the child of the last item (listSize-1) when the down did not
					// capture one.
					if(dragChildView==null){
						dragChildView=getChildAt((listSize-1) - getFirstVisiblePosition());
					}
					if(dragChildView!=null){
						
						// Moving off the item before the delay ends cancels the pending drag
						// start; one check uses parent coordinates and the other screen
						// coordinates.
						if(!isPointInView(dragChildView, posX, posY)){
							handler.removeCallbacks(startDragRunnable);
						}
						
						if(!isTouchInView(ev, dragChildView)){
							handler.removeCallbacks(startDragRunnable);
						}
					}
					
					// Only a drag that started in this grid and is still running here can delete;
					// leaving the grid arms deletion after 500 ms, and deletePending stops it from
					// being posted again on every move.
					if(!deletePending && dragging  && inFolderGrid && dragPosition!=INVALID_POSITION && !folderActivity.folderDragging){
						if (!isTouchInView(ev, this)){
							deletePending=true;
							handler.postDelayed(deleteRunnable, 500);
						}
					}
					break;
				}
		}
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * Compares against the child's left and top in this grid's coordinates; the edges count as
	 * inside.
	 */
	private boolean isPointInView(final View target, final int x, final int y) {
	    boolean res = false;
	    if (target != null) {
	        final int left = target.getLeft();
	        final int top = target.getTop();
	        if ((x >= left) && (x <= left + target.getWidth()) && (y >= top) && (y <= top + target.getHeight())) {
	            res = true;
	        }
	    }
	    return res;
	}
	
	/**
	 * Removes the dragged item from the folder, saves the trimmed folder name, and moves the drag
	 * into appGrid with the same offsets at the last move point. It then removes this grid's
	 * overlay and hides the folder layout; inFolderGrid is set to false first so that the
	 * following events are forwarded.
	 */
	private Runnable deleteRunnable = new Runnable() {
		
		@Override
		public void run() {
			folderActivity.folderAdapter.deleteFolderItem(dragPosition, inFolderGrid); //initiate deletion
			folderActivity.apps.get(folderActivity.folderIndex).setAppFolderName(folderActivity.folderNameInput.getText().toString().trim());
			inFolderGrid=false;
			
			folderActivity.folderAdapter.setShowBgItem(-2, -1);
			
			folderActivity.appGrid.createDragImage(dragBitmap, moveX, moveY, touchOffsetX, touchOffsetY, dragOffsetX, dragOffsetY, false);
			onStopDrag();
			
			handler.removeCallbacks(startDragRunnable);
			handler.removeCallbacks(autoScrollRunnable);
			
			folderActivity.appGrid.setVisibility(VISIBLE);
			folderActivity.folderLayout.setVisibility(GONE);
			
			folderActivity.backButton.setVisibility(View.VISIBLE);
			
			
		}
	};
	boolean deletePending;
	/**
	 * False while an item that left the folder is being dragged in appGrid.
	 */
	boolean inFolderGrid = true;
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Events are consumed here only while a drag overlay exists; otherwise normal grid
		// scrolling and clicks apply.
		if (dragging && dragImageView != null) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				moveX=(int)ev.getX();
				moveY=(int)ev.getY();
				// For a drag taken over through createDragImage, this grid's own x and y are
				// subtracted for hit-testing, and the kid_applayout_top dimension is subtracted
				// again for the auto-scroll coordinate.
				if(folderActivity.folderDragging){
					//calculate the position of the image to be dragged
					updateDragImageOffset(moveX,moveY, moveX-(int)this.getX(), moveY-(int)this.getY());
					int padding=folderActivity.getResources().getDimensionPixelSize(R.dimen.kid_applayout_top);
					lastTouchY=moveY-(int)this.getY()-padding;
					break;
				}
				else{
					// Calculate the position of the image to be dragged
					updateDragImage(moveX, moveY);
					lastTouchY = moveY;
					break;
				}
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				onStopDrag();
				dragging=false;
				//delete old drag_db
				folderActivity.getDatabase().deleteKidAppsDrag(folderActivity.getDatabase().loadActiveKid().getId());
				//insert app info again
				folderActivity.getDatabase().insertApps3(folderActivity.getDatabase().loadActiveKid().getId(), HomeApplication.installedApps);
				break;
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}
	
	/**
	 * The overlay's screen x is the pointer minus the touch offset, plus the grid origin, plus
	 * rl_drag's x inside the child. For example, 150 - 55 + 200 + 10 gives 305. The not-touchable
	 * flag lets events keep reaching this grid.
	 */
	private void addDragImage(Bitmap dragBitmap, int x, int y) {
		
		dragLayoutParams = new WindowManager.LayoutParams();
		dragLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
		dragLayoutParams.format = PixelFormat.TRANSLUCENT;
		dragLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		dragLayoutParams.x = x - touchOffsetX + dragOffsetX+(int)dragChildView.findViewById(R.id.rl_drag).getX();
		dragLayoutParams.y = y - touchOffsetY + dragOffsetY;
		
		dragLayoutParams.alpha=0.55f;
		
		dragLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		dragLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dragLayoutParams.flags=WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
								|WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		ImageView v = new ImageView(getContext());
		v.setImageBitmap(dragBitmap);

		dragImageView = v;
		windowManager.addView(v, dragLayoutParams);
	}
	
	/**
	 * Takes over a drag started elsewhere using the caller's offsets; dragging is set first so
	 * onTouchEvent starts moving the overlay at once. Unlike addDragImage, it adds no rl_drag
	 * shift.
	 */
	public void createDragImage(Bitmap bitmap, int x, int y, int touchOffsetX, int touchOffsetY, int dragOffsetX, int dragOffsetY) {
		dragging=true;
		
		this.touchOffsetX=touchOffsetX;
		this.touchOffsetY=touchOffsetY;
		this.dragOffsetX=dragOffsetX;
		this.dragOffsetY=dragOffsetY;
		
		dragLayoutParams = new WindowManager.LayoutParams();
		dragLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
		dragLayoutParams.format = PixelFormat.TRANSLUCENT;
		dragLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		dragLayoutParams.x = x - this.touchOffsetX + this.dragOffsetX;
		dragLayoutParams.y = y - this.touchOffsetY + this.dragOffsetY;
		dragLayoutParams.alpha=0.55f;
		
		dragLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		dragLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dragLayoutParams.flags=WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
								|WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		
		ImageView v = new ImageView(getContext());
				
		v.setImageBitmap(bitmap);

		dragImageView = v;
		windowManager.addView(v, dragLayoutParams);
	}
	
	/**
	 * The null check makes repeated calls harmless, since onStopDrag can run more than once per
	 * gesture.
	 */
	private void removeDragImage() {
		if (dragImageView != null) {
			windowManager.removeView(dragImageView);
			dragImageView = null;
		}
	}
	
	/**
	 * Same position formula as addDragImage; each move also checks for a swap and restarts
	 * auto-scroll.
	 */
	private void updateDragImage(int x, int y) {
		dragLayoutParams.x = x - touchOffsetX + dragOffsetX+(int)dragChildView.findViewById(R.id.rl_drag).getX();
		dragLayoutParams.y = y - touchOffsetY + dragOffsetY;
		windowManager.updateViewLayout(dragImageView, dragLayoutParams);
		handleDragOver(x, y);
		
		handler.post(autoScrollRunnable);
	}
	
	/**
	 * The overlay follows x and y, while hit-testing uses touchX and touchY, which the caller has
	 * already shifted.
	 */
	private void updateDragImageOffset(int x, int y, int touchX, int touchY) {
		dragLayoutParams.x = x - touchOffsetX + dragOffsetX;
		dragLayoutParams.y = y - touchOffsetY + dragOffsetY;
		windowManager.updateViewLayout(dragImageView, dragLayoutParams);
		handleDragOver(touchX, touchY);
		
		handler.post(autoScrollRunnable);
	}
	
	@SuppressLint("NewApi")
	@TargetApi(11)
	private void handleDragOver(int x,int y) {
		//position of the item under the pointer, or INVALID_POSITION if there is none
		final int overPosition = pointToPosition(x, y);
		
		//if valid
		if (overPosition != dragPosition && overPosition != INVALID_POSITION && reorderEnabled) {
			//doing the swap
			dragAdapter.reorderItems(dragPosition, overPosition);
			
			dragAdapter.setShowBgItem(-1, -1);
			// Hides the cell that now holds the dragged item so only the floating copy shows.
			dragAdapter.setHideItem(overPosition);
			
			final ViewTreeObserver observer = getViewTreeObserver();
			
			// The animation waits until the next pre-draw so the cells already have their new
			// layout; the listener removes itself so it runs once.
			observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				
				@Override
				public boolean onPreDraw() {
					observer.removeOnPreDrawListener(this);
					animateReorder(dragPosition, overPosition);
					
					dragPosition = overPosition;
					return true;
				}
			});
		}
	}
	
	/**
	 * Each view starts at the given offset and moves back to zero, so it slides from its old slot
	 * into its new one.
	 */
	private AnimatorSet createTranslateAnimator(View item, float x1, float x2, float y1, float y2) {
		ObjectAnimator animatorX = ObjectAnimator.ofFloat(item, "translationX", x1, x2);
	    ObjectAnimator animatorY = ObjectAnimator.ofFloat(item, "translationY", y1, y2);
	    
	    AnimatorSet animatorSet = new AnimatorSet();
	    animatorSet.playTogether(animatorX, animatorY);
	    return animatorSet;
	}
	
	/**
	 * After the adapter moves one item, every cell between the old and new positions shifts by one
	 * slot, and each is animated from its former spot. With 3 columns, moving from 1 to 4: cell 1
	 * starts one width to the right, cell 2 (end of a row) starts two widths left and one height
	 * down, and cell 3 starts one width right.
	 */
	private void animateReorder(int oldPosition, int newPosition) {
		boolean isForward = newPosition > oldPosition;
		List<Animator> resultList = new LinkedList<Animator>();
		
		if (isForward) {
			for (int pos = oldPosition; pos < newPosition; pos++) {
				View view = getChildAt(pos - getFirstVisiblePosition());
				
				// If any affected cell is off screen, the whole animation is skipped.
				if (view == null) return;
				
				if ((pos + 1) % numColumns == 0) {
					resultList.add(createTranslateAnimator(view, -view.getWidth() * (numColumns - 1), 0, view.getHeight(), 0));
				}
				else {
					resultList.add(createTranslateAnimator(view, view.getWidth(), 0, 0, 0));
				}
			}
		}
		else {
			for (int pos = oldPosition; pos > newPosition; pos--) {
				View view = getChildAt(pos - getFirstVisiblePosition());
				
				if (view == null) return;
				// For non-negative positions this is pos % numColumns; a cell in the first column
				// came from the last column of the row above.
				if ((pos + numColumns) % numColumns == 0) {
					resultList.add(createTranslateAnimator(view, view.getWidth() * (numColumns - 1), 0, -view.getHeight(), 0));
				}
				else {
					resultList.add(createTranslateAnimator(view, -view.getWidth(), 0, 0, 0));
				}
			}
		}
		
		AnimatorSet resultSet = new AnimatorSet();
		resultSet.playTogether(resultList);
		resultSet.setDuration(300);
		resultSet.setInterpolator(new AccelerateDecelerateInterpolator());
		// Turning reordering off for the 300 ms run stops handleDragOver from starting overlapping
		// swaps.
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
	 * Hides the original cell so only the overlay is visible, sets both HomeApplication switches,
	 * and shows the overlay at the down point.
	 */
	private Runnable startDragRunnable = new Runnable() {
		
		@Override
		public void run() {
			dragging = true;
			
			dragChildView.setVisibility(View.INVISIBLE);
			
			HomeApplication.switches[0]=true;
			HomeApplication.switches[1]=true;
			
			addDragImage(dragBitmap, downX, downY);
		}
	};
	
	
	private Runnable autoScrollRunnable = new Runnable() {
		
		@Override
		public void run() {
			// Each move posts a run; dropping the queued copies keeps one chain running.
			handler.removeCallbacks(autoScrollRunnable);
			// Reaching either end clears queued copies before the threshold check below decides
			// whether to post again.
			if (getFirstVisiblePosition() == 0 || getLastVisiblePosition() == getCount() - 1) {
				handler.removeCallbacks(autoScrollRunnable);
			}
			
			int speed = 0;
			// Scrolls 20 px about every 25 ms while the pointer is in the bottom or top fifth; in
			// the middle band the chain stops.
			if (lastTouchY > scrollBottomThreshold) {
				speed = 20;
				handler.postDelayed(autoScrollRunnable, 25);
			}
			else if (lastTouchY < scrollTopThreshold) {
				speed = -20;
				handler.postDelayed(autoScrollRunnable, 25);
			}
			else {
				speed = 0;
				handler.removeCallbacks(autoScrollRunnable);
			}
			
			smoothScrollBy(speed, 10);
		}
	};
	
	/**
	 * Makes the cell at the current dragPosition visible again, clears the hidden item and removes
	 * the overlay; it is called on release and on delete.
	 */
	public void onStopDrag() {
		View view = getChildAt(dragPosition - getFirstVisiblePosition());
		
		if (view != null) {
			view.setVisibility(View.VISIBLE);
		}
		
		dragAdapter.setHideItem(-1);
		
		removeDragImage();
	}
	
	private static int getStatusBarHeight(Context context) {
		Rect rect = new Rect();
		Window window = ((Activity) context).getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rect);
		// The top of the visible frame is the status bar height; it can read as 0, in which case
		// the internal status_bar_height dimension is read by reflection and any failure is
		// printed, returning 0.
		int statusBarHeight = rect.top;
		if (statusBarHeight == 0) {
			try {
				Class<?> dimenClass = Class.forName("com.android.internal.R$dimen");
				Object dimenInstance = dimenClass.newInstance();
				int statusBarResId = Integer.parseInt(dimenClass.getField("status_bar_height")
						.get(dimenInstance).toString());
				statusBarHeight = context.getResources().getDimensionPixelSize(statusBarResId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return statusBarHeight;
	}
	
	public void setListSize(int size) {
		listSize=size;
		// Also makes the last item the drag position, which matches the move handler's fallback
		// child.
		dragPosition=listSize-1;
	}
	
	/**
	 * Uses screen coordinates for both the view and the raw touch point, so it works for views in
	 * any parent; the edges count as inside.
	 */
	public boolean isTouchInView(MotionEvent event, View view) {

	    int[] location = new int[2];
	    view.getLocationOnScreen(location);

	    float touchX = event.getRawX();
	    float touchY = event.getRawY();

	    if (touchX >= location[0] && touchX <= location[0] + view.getWidth() &&
	    		touchY >= location[1] && touchY <= location[1] + view.getHeight())
	    return true;

	    return false;
	
	}
	
}
