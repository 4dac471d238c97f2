/*
 * Children are placed into fixed-size cells, two columns in portrait and four in landscape, with
 * the block of cells centered using the screen size read at construction. onMeasure measures each
 * child at no more than the cell size. onLayout picks the column count, gets the starting corner
 * from centerChildren, then places children left to right, wrapping to a new row after the last
 * column. Cell sizes come only from the setters, which request a new layout; until then cells are
 * 0 by 0.
 */
package com.ralnoro.iwawahome2.ui;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class FixGridLayout extends LinearLayout {
    private int cellWidth;
    private int cellHeight;

    private int offsetX = 0;
    private int offsetY = 0;
    private int columnCount;
    private int startX;
    private int screenWidth;
    private int screenHeight;
    private Context context;

    public FixGridLayout(Context context) {
        super(context);
        // From API 16 the context must be a ThemedHomeActivity, because getWidthHeight casts it.
        this.context = context;
        getWidthHeight(context);
    }

    public FixGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        getWidthHeight(context);
    }

    public void setmCellWidth(int mCellWidth) {
        this.cellWidth = mCellWidth;
        requestLayout();
    }

    public void setmCellHeight(int mCellHeight) {
        this.cellHeight = mCellHeight;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Each child is centered in its cell; for example, a 100-pixel child in a 120-pixel cell
        // is offset by 10. Orientation 1 is Configuration.ORIENTATION_PORTRAIT and 2 is
        // ORIENTATION_LANDSCAPE. offsetX and offsetY are fields, so only one to four children get
        // a fresh start corner from centerChildren.
        int cellWidth = this.cellWidth;
        int cellHeight = this.cellHeight;
        int offsetNum = 0;
        int count = getChildCount();
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == 1) {
            columnCount = 2;
            centerChildren(count, true);
        } else if (orientation == 2) {
            columnCount = 4;
            centerChildren(count, false);
        }
        for (int i = 0; i < count; ++i) {
            View childViews = getChildAt(i);
            int childWidth = childViews.getMeasuredWidth();
            int childHeight = childViews.getMeasuredHeight();
            int offsetLeft = offsetX + (cellWidth - childWidth) / 2;
            int offsetTop = offsetY + (cellHeight - childHeight) / 2;
            childViews.layout(offsetLeft, offsetTop, offsetLeft + childWidth, offsetTop + childHeight);
            // After the last column (offsetNum equal to columnCount - 1) the cursor returns to
            // startX and moves down one cell height. In portrait with 3 children, two go on the
            // first row and one on the second.
            if (offsetNum >= columnCount - 1) {
                offsetNum = 0;
                offsetX = startX;
                offsetY = offsetY + cellHeight;
            } else {
                offsetNum++;
                offsetX = offsetX + cellWidth;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST lets a child be smaller than a cell but never larger.
        int cellWidth = MeasureSpec.makeMeasureSpec(this.cellWidth, MeasureSpec.AT_MOST);
        int cellHeight = MeasureSpec.makeMeasureSpec(this.cellHeight, MeasureSpec.AT_MOST);
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            child.measure(cellWidth, cellHeight);
        }
        // The requested size is the cell size times the child count in each direction, reconciled
        // with the parent's spec by resolveSize.
        setMeasuredDimension(resolveSize(this.cellWidth * count, widthMeasureSpec),
                resolveSize(this.cellHeight * count, heightMeasureSpec));
    }

    /**
     * Sets the top-left of the cell block so it sits in the middle of the screen. Portrait, 3
     * children, a 1080 by 1920 screen and 400 by 300 cells give offsetX = (1080 - 800) / 2 = 140
     * and offsetY = (1920 - 600) / 2 = 660. Portrait also records startX as the row start used on
     * wrap; landscape uses one row for up to four children and leaves startX as it was.
     */
    private void centerChildren(int childCount, boolean isPortrait) {

        switch (childCount) {
            case 1:
                if (isPortrait) {
                    offsetX = (screenWidth - this.cellWidth) / 2;
                    startX = (screenWidth - this.cellWidth) / 2;
                    offsetY = (screenHeight - this.cellHeight) / 2;
                } else {
                    offsetX = (screenWidth - cellWidth) / 2;
                    offsetY = (screenHeight - this.cellHeight) / 2;
                }
                break;
            case 2:
                if (isPortrait) {
                    offsetX = (screenWidth - this.cellWidth * 2) / 2;
                    startX = (screenWidth - this.cellWidth * 2) / 2;
                    offsetY = (screenHeight - this.cellHeight) / 2;
                } else {
                    offsetX = (screenWidth - cellWidth * 2) / 2;
                    offsetY = (screenHeight - this.cellHeight) / 2;
                }
                break;
            case 3:
                if (isPortrait) {
                    offsetX = (screenWidth - cellWidth * 2) / 2;
                    startX = (screenWidth - cellWidth * 2) / 2;
                    offsetY = (screenHeight - this.cellHeight * 2) / 2;
                } else {
                    offsetX = (screenWidth - cellWidth * 3) / 2;
                    offsetY = (screenHeight - this.cellHeight) / 2;
                }
                break;
            case 4:
                if (isPortrait) {
                    offsetX = (screenWidth - cellWidth * 2) / 2;
                    startX = (screenWidth - cellWidth * 2) / 2;
                    offsetY = (screenHeight - this.cellHeight * 2) / 2;
                } else {
                    offsetX = (screenWidth - cellWidth * 4) / 2;
                    offsetY = (screenHeight - this.cellHeight) / 2;
                }
                break;
        }
    }

    /**
     * Below API 16 the display metrics size is used. Otherwise getRealSize, which includes the
     * area behind navigation bars, is used when the activity runs immersive on KitKat or later; in
     * other cases getSize excludes that area.
     */
    public void getWidthHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (Build.VERSION.SDK_INT < 16) {
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            screenHeight = dm.heightPixels;
            screenWidth = dm.widthPixels;
        } else {
            Point outPoint = new Point();
            if (((ThemedHomeActivity) context).immersiveEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // 可能有虚拟按键的情况
                wm.getDefaultDisplay().getRealSize(outPoint);
            } else {
                // 不可能有虚拟按键
                wm.getDefaultDisplay().getSize(outPoint);
            }
            screenHeight = outPoint.y;
            screenWidth = outPoint.x;
        }
    }
}
