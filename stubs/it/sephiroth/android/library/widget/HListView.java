/*
 * Stand-in for it.sephiroth.android.library.widget.HListView of the HListView library (not
 * served by Maven Central): a horizontal list. The adapter's views sit side by side in a
 * LinearLayout inside the scroll view; they are rebuilt (reusing the old views as convertView)
 * whenever the adapter's data changes. A tap on an item reports an item click; setSelection
 * marks an item selected, scrolls it into view and reports the new selection.
 */
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class HListView extends AdapterView<ListAdapter> {

    private final LinearLayout strip;
    /** View type of each child of strip, so a child is only reused for an item of its type. */
    private final List<Integer> viewTypes = new ArrayList<Integer>();
    private ListAdapter adapter;
    private int selectedPosition = -1;
    /** Set when the selected item must be scrolled into view once it has been laid out. */
    private boolean scrollToSelectionPending;

    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }

        @Override
        public void onInvalidated() {
            populate();
        }
    };

    private final OnClickListener itemClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            int position = strip.indexOfChild(view);
            if (position >= 0 && adapter != null) {
                performItemClick(view, position, adapter.getItemId(position));
            }
        }
    };

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        strip = new LinearLayout(context);
        strip.setOrientation(LinearLayout.HORIZONTAL);
        addView(strip, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
        }
        strip.removeAllViews();
        viewTypes.clear();
        selectedPosition = -1;
        populate();
    }

    /** Builds one child per adapter item, passing the old child at that index as convertView. */
    private void populate() {
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            int type = adapter.getItemViewType(i);
            View old = i < strip.getChildCount() ? strip.getChildAt(i) : null;
            View convertView = old != null && viewTypes.get(i) == type ? old : null;
            View view = adapter.getView(i, convertView, strip);
            if (view != old) {
                if (old != null) {
                    strip.removeViewAt(i);
                    viewTypes.remove(i);
                }
                strip.addView(view, i);
                viewTypes.add(i, type);
            } else {
                viewTypes.set(i, type);
            }
            view.setOnClickListener(itemClickListener);
            view.setSelected(i == selectedPosition);
        }
        while (strip.getChildCount() > count) {
            strip.removeViewAt(count);
            viewTypes.remove(count);
        }
        if (selectedPosition >= count) {
            selectedPosition = -1;
            fireNothingSelected();
        }
    }

    public void setSelection(int position) {
        setSelectionInt(position);
    }

    /**
     * Selects the item at the position and scrolls it into view. The selection listener hears of
     * it when the selected item changes.
     */
    public void setSelectionInt(int position) {
        if (adapter == null || position < 0 || position >= strip.getChildCount()) {
            return;
        }
        int oldPosition = selectedPosition;
        selectedPosition = position;
        for (int i = 0; i < strip.getChildCount(); i++) {
            strip.getChildAt(i).setSelected(i == position);
        }
        requestSelectionOnScreen();
        if (position != oldPosition) {
            fireItemSelected(strip.getChildAt(position), position, adapter.getItemId(position));
        }
    }

    /** Scrolls so that the selected item is fully visible, now or after the next layout. */
    public void requestSelectionOnScreen() {
        if (selectedPosition < 0 || selectedPosition >= strip.getChildCount()) {
            return;
        }
        if (isLayoutRequested() || strip.getChildAt(selectedPosition).isLayoutRequested()) {
            scrollToSelectionPending = true;
            return;
        }
        scrollToSelection();
    }

    private void scrollToSelection() {
        if (selectedPosition < 0 || selectedPosition >= strip.getChildCount()) {
            return;
        }
        View child = strip.getChildAt(selectedPosition);
        requestChildRectangleOnScreen(child, new Rect(0, 0, child.getWidth(), child.getHeight()), true);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (scrollToSelectionPending) {
            scrollToSelectionPending = false;
            scrollToSelection();
        }
    }

    /**
     * Also takes the item views, which are children of the inner strip: their rectangle is moved
     * into the strip's coordinates first.
     */
    @Override
    public boolean requestChildRectangleOnScreen(View child, Rect rectangle, boolean immediate) {
        if (child != strip && child.getParent() == strip) {
            Rect inStrip = new Rect(rectangle);
            inStrip.offset(child.getLeft(), child.getTop());
            return super.requestChildRectangleOnScreen(strip, inStrip, immediate);
        }
        return super.requestChildRectangleOnScreen(child, rectangle, immediate);
    }
}
