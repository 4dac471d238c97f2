package com.ralnoro.iwawahome2.adapters;

import android.view.View;

/**
 * Click listener for the adapters
 *
 */
public interface ItemClickListener {
    /**
     * Click event for the items in the adapter
     * @param view
     * @param position The position of items clicked
     */
    public void onItemClick(View view,int position);
    
    /**
     * Long click event for the items in the adapter
     * @param view
     * @param position The position of items clicked
     */
    public void onItemLongClick(View view,int position);

}
