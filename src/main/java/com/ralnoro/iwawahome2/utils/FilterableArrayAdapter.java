/*
 * An ArrayAdapter for address suggestions whose list given to the constructor stays the backing
 * list: add and insert write to it, and filtering only chooses which of its items are shown.
 * The filter compares the text without its scheme and leading "www.", ignoring case, so typing
 * "exa" offers "http://www.example.com/".
 */
package com.ralnoro.iwawahome2.utils;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FilterableArrayAdapter<T> extends ArrayAdapter<T> {

    /**
     * The constructor's list; ArrayAdapter's own add and insert change it, since its built-in
     * filter, which would swap in a copy, is never used.
     */
    private final List<T> allItems;
    /**
     * The items matching the last filter, or allItems before any filtering.
     */
    private List<T> shownItems;
    private Filter filter;

    public FilterableArrayAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
        allItems = objects;
        shownItems = objects;
    }

    @Override
    public int getCount() {
        return shownItems.size();
    }

    @Override
    public T getItem(int position) {
        return shownItems.get(position);
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new SuggestionFilter();
        }
        return filter;
    }

    /**
     * "HTTPS://www.Example.com/a" gives "example.com/a".
     */
    private static String stripAddress(String text) {
        String s = text.trim().toLowerCase(Locale.US);
        int scheme = s.indexOf("://");
        if (scheme >= 0) {
            s = s.substring(scheme + 3);
        }
        if (s.startsWith("www.")) {
            s = s.substring(4);
        }
        return s;
    }

    private class SuggestionFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Runs on a worker thread, so it works on a copy of the backing list.
            List<T> items = new ArrayList<T>(allItems);
            List<T> matches;
            if (constraint == null || constraint.length() == 0) {
                matches = items;
            } else {
                String typed = stripAddress(constraint.toString());
                matches = new ArrayList<T>();
                for (T item : items) {
                    if (item != null && stripAddress(item.toString()).startsWith(typed)) {
                        matches.add(item);
                    }
                }
            }
            FilterResults results = new FilterResults();
            results.values = matches;
            results.count = matches.size();
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            shownItems = (List<T>) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}
