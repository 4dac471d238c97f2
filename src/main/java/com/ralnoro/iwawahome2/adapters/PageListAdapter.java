/*
 * Feeds a ViewPager from a fixed list of prebuilt page views and uses each view itself as its page
 * key. The same circle indicator icon is supplied for every page.
 */
package com.ralnoro.iwawahome2.adapters;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.viewpagerindicator.IconPagerAdapter;

import java.util.List;

public class PageListAdapter extends PagerAdapter  implements IconPagerAdapter{

    private List<View> pages;

    public PageListAdapter(List<View> pages) {
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return (arg0 == arg1);
    }

    /**
     * Removes the page only if its index still exists in the list, which guards against a list
     * that has shrunk.
     */
    @Override
    public void destroyItem( View container , int position, Object object) {
        if (pages.size() > position) {
            ((ViewPager) container).removeView(pages.get(position));
        }
    }

    @Override
    public Object instantiateItem( View container, int position) {
        ((ViewPager) container).addView(pages.get(position));
        return pages.get(position);
    }

    @Override
    public int getIconResId(int index) {
        return R.drawable.circle_indicator;
    }



}
