/*
 * Spaces the cells of a RecyclerView grid. With a known column count the horizontal gap is shared
 * out so that every column gets the same width, and each row after the first gets the vertical
 * gap above it. With a column count of 0 (unknown, e.g. a sectioned list with headers) every item
 * gets half of each gap on every side.
 */
package com.ralnoro.iwawa.util;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private int spanCount;
    private int horizontalSpacing;
    private int verticalSpacing;

    public GridSpacingDecoration(int spanCount, int horizontalSpacing, int verticalSpacing) {
        this.spanCount = spanCount;
        this.horizontalSpacing = horizontalSpacing;
        this.verticalSpacing = verticalSpacing;
    }

    public void setSpanCount(int spanCount) {
        this.spanCount = spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (spanCount <= 0 || position == RecyclerView.NO_POSITION) {
            outRect.set(horizontalSpacing / 2, verticalSpacing / 2,
                    horizontalSpacing / 2, verticalSpacing / 2);
            return;
        }
        int column = position % spanCount;
        outRect.left = column * horizontalSpacing / spanCount;
        outRect.right = horizontalSpacing - (column + 1) * horizontalSpacing / spanCount;
        outRect.top = position >= spanCount ? verticalSpacing : 0;
        outRect.bottom = 0;
    }
}
