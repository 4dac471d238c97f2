/*
 * Stand-in for com.tonicartos.superslim.LayoutManager of the superslim library (not served by
 * Maven Central): a vertical RecyclerView.LayoutManager that lays the items out in sections. Each
 * item's LayoutParams name its section by the adapter position of the section's first entry
 * (setFirstPosition) and the section's layout (setSlm). The entry at that first position is the
 * section's header, a full-width row, when its view type differs from the next entry's (a header
 * has a layout of its own); else the section has no header. The other entries follow as
 * full-width rows (LinearSLM) or as a grid of GridSLM.LayoutParams.setNumColumns columns
 * (GridSLM). Only the rows on screen are laid out; scrolling adds rows at one edge and recycles
 * those that left at the other.
 */
package com.tonicartos.superslim;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class LayoutManager extends RecyclerView.LayoutManager {

    /** Position asked for by scrollToPosition, laid out at the top on the next layout pass. */
    private int pendingPosition = RecyclerView.NO_POSITION;

    private final Rect insets = new Rect();

    /** The view this manager lays out, whose adapter tells the entries' view types. */
    private RecyclerView recyclerView;

    public LayoutManager(Context context) {
    }

    public static class LayoutParams extends RecyclerView.LayoutParams {

        int slm = LinearSLM.ID;
        int firstPosition;

        LayoutParams(int width, int height) {
            super(width, height);
        }

        LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            if (source instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) source;
                leftMargin = margins.leftMargin;
                topMargin = margins.topMargin;
                rightMargin = margins.rightMargin;
                bottomMargin = margins.bottomMargin;
            }
            if (source instanceof LayoutParams) {
                slm = ((LayoutParams) source).slm;
                firstPosition = ((LayoutParams) source).firstPosition;
            }
        }

        /**
         * Returns the given params when they are this manager's params already, else params that
         * copy their size and margins.
         */
        public static LayoutParams from(ViewGroup.LayoutParams other) {
            if (other instanceof LayoutParams) {
                return (LayoutParams) other;
            }
            return new LayoutParams(other);
        }

        /** The section layout: LinearSLM.ID or GridSLM.ID. */
        public void setSlm(int slm) {
            this.slm = slm;
        }

        /** Adapter position of the section's first entry, its header. */
        public void setFirstPosition(int firstPosition) {
            this.firstPosition = firstPosition;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        recyclerView = view;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(Context c, AttributeSet attrs) {
        return new LayoutParams(c, attrs);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        return LayoutParams.from(lp);
    }

    @Override
    public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
        return lp instanceof LayoutParams;
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public void scrollToPosition(int position) {
        pendingPosition = position;
        requestLayout();
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int itemCount = state.getItemCount();
        if (itemCount == 0) {
            removeAndRecycleAllViews(recycler);
            return;
        }

        // Keep the first row where it was, or start at the position asked for.
        int anchorPosition = 0;
        int anchorOffset = 0;
        if (pendingPosition != RecyclerView.NO_POSITION) {
            anchorPosition = pendingPosition;
        } else if (getChildCount() > 0) {
            View first = getChildAt(0);
            anchorPosition = getPosition(first);
            anchorOffset = Math.min(0, slotTop(first) - getPaddingTop());
        }
        anchorPosition = Math.max(0, Math.min(anchorPosition, itemCount - 1));

        detachAndScrapAttachedViews(recycler);

        // The anchor may sit inside a grid row now; start at the beginning of that row.
        View anchor = recycler.getViewForPosition(anchorPosition);
        int column = columnInRow(anchorPosition, (LayoutParams) anchor.getLayoutParams());
        if (column > 0) {
            recycler.recycleView(anchor);
            anchor = null;
        }
        int rowStart = anchorPosition - column;

        int top = getPaddingTop() + anchorOffset;
        fillDown(recycler, state, rowStart, top, getHeight() - getPaddingBottom(), anchor);
        fillUp(recycler, rowStart, top, getPaddingTop());

        // Close a gap under the last row by moving the rows down, as far as there is content above.
        int gap = getHeight() - getPaddingBottom() - contentBottom();
        if (gap > 0) {
            scrollBy(-gap, recycler, state);
        }
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        pendingPosition = RecyclerView.NO_POSITION;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return scrollBy(dy, recycler, state);
    }

    private int scrollBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getChildCount() == 0 || dy == 0) {
            return 0;
        }
        int limitTop = getPaddingTop();
        int limitBottom = getHeight() - getPaddingBottom();
        if (dy > 0) {
            int lastPosition = getPosition(getChildAt(getChildCount() - 1));
            fillDown(recycler, state, lastPosition + 1, contentBottom(), limitBottom + dy, null);
            dy = Math.min(dy, Math.max(0, contentBottom() - limitBottom));
        } else {
            int firstPosition = getPosition(getChildAt(0));
            fillUp(recycler, firstPosition, contentTop(), limitTop + dy);
            dy = Math.max(dy, Math.min(0, contentTop() - limitTop));
        }
        offsetChildrenVertical(-dy);
        recycleOutside(recycler, limitTop, limitBottom);
        return dy;
    }

    /**
     * Lays out rows from the given position downward, the first one at the given top, until a row
     * reaches the limit or the items run out. next is the view of the first position if it was
     * fetched already, else null.
     */
    private void fillDown(RecyclerView.Recycler recycler, RecyclerView.State state, int position,
            int top, int limit, View next) {
        int itemCount = state.getItemCount();
        while (top < limit && position < itemCount) {
            View first = next != null ? next : recycler.getViewForPosition(position);
            next = null;
            LayoutParams lp = (LayoutParams) first.getLayoutParams();
            int capacity = columnsOf(position, lp) - columnInRow(position, lp);

            List<View> row = new ArrayList<View>();
            row.add(first);
            while (row.size() < capacity && position + row.size() < itemCount) {
                int p = position + row.size();
                View view = recycler.getViewForPosition(p);
                if (inGridOf(p, (LayoutParams) view.getLayoutParams(), lp)) {
                    row.add(view);
                } else {
                    // It starts the next row.
                    next = view;
                    break;
                }
            }
            top += layoutRow(row, position, lp, top, false);
            position += row.size();
        }
        if (next != null) {
            recycler.recycleView(next);
        }
    }

    /**
     * Lays out rows upward, the last one ending just above the given position with its bottom at
     * the given bottom, until a row reaches the limit or position 0 is placed.
     */
    private void fillUp(RecyclerView.Recycler recycler, int endPosition, int bottom, int limit) {
        int position = endPosition - 1;
        while (bottom > limit && position >= 0) {
            View last = recycler.getViewForPosition(position);
            LayoutParams lp = (LayoutParams) last.getLayoutParams();
            int rowStart = position - columnInRow(position, lp);

            List<View> row = new ArrayList<View>();
            row.add(last);
            for (int p = position - 1; p >= rowStart; p--) {
                View view = recycler.getViewForPosition(p);
                if (!inGridOf(p, (LayoutParams) view.getLayoutParams(), lp)) {
                    recycler.recycleView(view);
                    rowStart = p + 1;
                    break;
                }
                row.add(0, view);
            }
            LayoutParams firstLp = (LayoutParams) row.get(0).getLayoutParams();
            bottom -= layoutRow(row, rowStart, firstLp, bottom, true);
            position = rowStart - 1;
        }
    }

    /**
     * Adds, measures and places one row. Returns its height. With fromBottom the row goes above
     * the given edge and is added before the present children, else below it and after them.
     */
    private int layoutRow(List<View> row, int rowStart, LayoutParams lp, int edge, boolean fromBottom) {
        int columns = columnsOf(rowStart, lp);
        int firstColumn = columnInRow(rowStart, lp);
        int totalWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int columnWidth = totalWidth / columns;

        int height = 0;
        for (int i = 0; i < row.size(); i++) {
            View child = row.get(i);
            if (fromBottom) {
                addView(child, i);
            } else {
                addView(child);
            }
            measureCell(child, columns == 1 ? totalWidth : columnWidth, columns > 1);
            LayoutParams childLp = (LayoutParams) child.getLayoutParams();
            height = Math.max(height, getDecoratedMeasuredHeight(child) + childLp.topMargin
                    + childLp.bottomMargin);
        }

        int top = fromBottom ? edge - height : edge;
        for (int i = 0; i < row.size(); i++) {
            View child = row.get(i);
            LayoutParams childLp = (LayoutParams) child.getLayoutParams();
            int left = getPaddingLeft() + (firstColumn + i) * columnWidth;
            int width = columns == 1
                    ? getDecoratedMeasuredWidth(child) + childLp.leftMargin + childLp.rightMargin
                    : columnWidth;
            layoutDecoratedWithMargins(child, left, top, left + width,
                    top + getDecoratedMeasuredHeight(child) + childLp.topMargin + childLp.bottomMargin);
        }
        return height;
    }

    /**
     * Measures a child within the width of its cell: the full cell width for grid cells, the width
     * its params ask for in full-width rows. The height is the one its params ask for.
     */
    private void measureCell(View child, int cellWidth, boolean fillCell) {
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        calculateItemDecorationsForChild(child, insets);
        int used = insets.left + insets.right + lp.leftMargin + lp.rightMargin;
        int widthSpec = fillCell
                ? View.MeasureSpec.makeMeasureSpec(Math.max(0, cellWidth - used), View.MeasureSpec.EXACTLY)
                : getChildMeasureSpec(cellWidth, View.MeasureSpec.EXACTLY, used, lp.width, false);
        int heightSpec = getChildMeasureSpec(getHeight(), getHeightMode(),
                getPaddingTop() + getPaddingBottom() + insets.top + insets.bottom + lp.topMargin
                        + lp.bottomMargin, lp.height, true);
        child.measure(widthSpec, heightSpec);
    }

    /** True if the item is its section's header: its first entry, of another view type than the next. */
    private boolean isHeader(int position, LayoutParams lp) {
        if (position != lp.firstPosition) {
            return false;
        }
        RecyclerView.Adapter<?> adapter = recyclerView == null ? null : recyclerView.getAdapter();
        return adapter == null || position + 1 >= adapter.getItemCount()
                || adapter.getItemViewType(position) != adapter.getItemViewType(position + 1);
    }

    /** Columns of the row holding the item: 1 for headers and linear sections. */
    private int columnsOf(int position, LayoutParams lp) {
        if (isHeader(position, lp) || lp.slm != GridSLM.ID || !(lp instanceof GridSLM.LayoutParams)) {
            return 1;
        }
        return Math.max(1, ((GridSLM.LayoutParams) lp).numColumns);
    }

    /** Column of the item in its row; grid rows are counted from the first entry after any header. */
    private int columnInRow(int position, LayoutParams lp) {
        int columns = columnsOf(position, lp);
        int contentStart = lp.firstPosition + (isHeader(lp.firstPosition, lp) ? 1 : 0);
        if (columns == 1 || position < contentStart) {
            return 0;
        }
        return (position - contentStart) % columns;
    }

    /** True if the item at the position is a grid entry of the same section as rowLp. */
    private boolean inGridOf(int position, LayoutParams lp, LayoutParams rowLp) {
        return lp.slm == GridSLM.ID && lp.firstPosition == rowLp.firstPosition
                && !isHeader(position, lp);
    }

    private int slotTop(View child) {
        return getDecoratedTop(child) - ((LayoutParams) child.getLayoutParams()).topMargin;
    }

    private int slotBottom(View child) {
        return getDecoratedBottom(child) + ((LayoutParams) child.getLayoutParams()).bottomMargin;
    }

    private int contentTop() {
        int top = Integer.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            top = Math.min(top, slotTop(getChildAt(i)));
        }
        return top;
    }

    private int contentBottom() {
        int bottom = Integer.MIN_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            bottom = Math.max(bottom, slotBottom(getChildAt(i)));
        }
        return bottom;
    }

    /** Recycles whole rows that lie above limitTop or below limitBottom. */
    private void recycleOutside(RecyclerView.Recycler recycler, int limitTop, int limitBottom) {
        // Rows are the runs of children sharing a top.
        while (getChildCount() > 0) {
            int rowTop = slotTop(getChildAt(0));
            int end = 0;
            int rowBottom = rowTop;
            while (end < getChildCount() && slotTop(getChildAt(end)) == rowTop) {
                rowBottom = Math.max(rowBottom, slotBottom(getChildAt(end)));
                end++;
            }
            if (rowBottom > limitTop || end == getChildCount()) {
                break;
            }
            for (int i = end - 1; i >= 0; i--) {
                removeAndRecycleViewAt(i, recycler);
            }
        }
        while (getChildCount() > 0) {
            int last = getChildCount() - 1;
            int rowTop = slotTop(getChildAt(last));
            int start = last;
            while (start > 0 && slotTop(getChildAt(start - 1)) == rowTop) {
                start--;
            }
            if (rowTop < limitBottom || start == 0) {
                break;
            }
            for (int i = last; i >= start; i--) {
                removeAndRecycleViewAt(i, recycler);
            }
        }
    }

    // Scroll bar and canScrollVertically figures, estimated from the average item height on screen.

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        return getChildCount() == 0 ? 0 : getHeight() - getPaddingTop() - getPaddingBottom();
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        if (getChildCount() == 0) {
            return 0;
        }
        return Math.round(getPosition(getChildAt(0)) * averageItemHeight())
                + getPaddingTop() - contentTop();
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        if (getChildCount() == 0) {
            return 0;
        }
        return Math.round(state.getItemCount() * averageItemHeight());
    }

    private float averageItemHeight() {
        int first = getPosition(getChildAt(0));
        int last = getPosition(getChildAt(getChildCount() - 1));
        return (contentBottom() - contentTop()) / (float) (last - first + 1);
    }
}
