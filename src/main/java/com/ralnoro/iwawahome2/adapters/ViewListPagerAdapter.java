/*
 * Pages a fixed list of prebuilt views. instantiateItem attaches the view at a position and
 * returns it as the page key, destroyItem detaches it, and isViewFromObject matches by identity.
 * Every page reports the same indicator icon.
 */
package com.ralnoro.iwawahome2.adapters;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.viewpagerindicator.IconPagerAdapter;

import java.util.List;

public class ViewListPagerAdapter extends PagerAdapter implements IconPagerAdapter {
	private List<View> pages;

	public ViewListPagerAdapter(List<View> pages) {
		this.pages = pages;
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Works because instantiateItem returns the view itself as the key.
		return view == object;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView(pages.get(position));
	}

	@Override
	public Object instantiateItem(View container, int position) {
		((ViewPager) container).addView(pages.get(position));
		return pages.get(position);
	}

	@Override
	public int getIconResId(int index) {
		// The index is ignored, so every indicator uses the same drawable.
		return R.drawable.circle_folder_indicator;
	}
}
