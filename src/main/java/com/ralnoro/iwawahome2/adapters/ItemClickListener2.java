/*
 * Callback that carries only the position of the chosen item.
 */
package com.ralnoro.iwawahome2.adapters;

public interface ItemClickListener2 {
    public void onItemClick(int position);
}
