/*
 * Sort orders for website lists.
 */
package com.ralnoro.iwawahome2.utils;

import com.ralnoro.iwawahome2.beans.Favorite;

import java.text.Collator;
import java.util.Comparator;

public class WebsiteComparators {

    /**
     * By name in the current locale's alphabetical order; websites without a name come first.
     */
    public static final Comparator<Favorite> FAVORITE_COMPARATOR = new Comparator<Favorite>() {
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(Favorite a, Favorite b) {
            String nameA = a.getName() == null ? "" : a.getName();
            String nameB = b.getName() == null ? "" : b.getName();
            return collator.compare(nameA, nameB);
        }
    };
}
