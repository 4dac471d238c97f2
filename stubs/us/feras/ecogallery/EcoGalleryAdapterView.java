/*
 * Stand-in for us.feras.ecogallery.EcoGalleryAdapterView of the EcoGallery library (not served by
 * Maven Central). The adapter-view type that EcoGallery reports to its listeners, with the
 * listener types the gallery's callers implement.
 */
package us.feras.ecogallery;

import android.view.View;
import android.widget.Adapter;

public interface EcoGalleryAdapterView<T extends Adapter> {

    interface OnItemClickListener {
        void onItemClick(EcoGalleryAdapterView<?> parent, View view, int position, long id);
    }

    interface OnItemLongClickListener {
        /** Returns true if the long click was consumed. */
        boolean onItemLongClick(EcoGalleryAdapterView<?> parent, View view, int position, long id);
    }

    interface OnItemSelectedListener {
        void onItemSelected(EcoGalleryAdapterView<?> parent, View view, int position, long id);

        void onNothingSelected(EcoGalleryAdapterView<?> parent);
    }
}
