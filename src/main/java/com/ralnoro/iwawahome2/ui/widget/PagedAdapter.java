/*
 * Base class of the paged adapters shown in VerticalViewPager; it is the support library's
 * PagerAdapter under the name the browser uses.
 */
package com.ralnoro.iwawahome2.ui.widget;

import android.support.v4.view.PagerAdapter;

public abstract class PagedAdapter extends PagerAdapter {
}
