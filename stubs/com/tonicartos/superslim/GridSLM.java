/*
 * Stand-in for com.tonicartos.superslim.GridSLM of the superslim library (not served by Maven
 * Central). The id that marks a section as a grid, and the layout params that carry its column
 * count; the grid itself is laid out by LayoutManager.
 */
package com.tonicartos.superslim;

import android.view.ViewGroup;

public class GridSLM {

    public static final int ID = 2;

    public static class LayoutParams extends LayoutManager.LayoutParams {

        int numColumns = 1;

        LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            if (source instanceof LayoutParams) {
                numColumns = ((LayoutParams) source).numColumns;
            }
        }

        /**
         * Returns the given params when they are grid params already, else grid params that copy
         * their size, margins and section settings.
         */
        public static LayoutParams from(ViewGroup.LayoutParams other) {
            if (other instanceof LayoutParams) {
                return (LayoutParams) other;
            }
            return new LayoutParams(other);
        }

        public void setNumColumns(int numColumns) {
            this.numColumns = numColumns;
        }
    }
}
