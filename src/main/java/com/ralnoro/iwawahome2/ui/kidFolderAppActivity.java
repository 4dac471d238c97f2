/*
 * Shows the apps inside one home-screen folder as pages of a ViewPager, with the folder's name
 * above them. onCreate takes the folder index from the "index" extra and copies that folder's
 * entries out of HomeApplication.installedApps. It then measures the screen and sizes the pager.
 * Only after that does it build the grid pages, because each grid's size comes from screenHeight.
 * Every page gets its own KidClickAppsAdapter, bound to the active kid loaded from the database.
 */
package com.ralnoro.iwawahome2.ui;

import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.adapters.KidClickAppsAdapter;
import com.ralnoro.iwawahome2.adapters.ViewListPagerAdapter;
import com.ralnoro.iwawahome2.beans.FolderAppInfo;
import com.ralnoro.iwawahome2.beans.Kid;
import com.ralnoro.iwawahome2.beans.KidHomeAppInfo;
import com.ralnoro.iwawahome2.utils.HomeApplication;
import com.viewpagerindicator.IconPageIndicator;

import java.util.ArrayList;
import java.util.List;

public class kidFolderAppActivity extends ThemedHomeActivity implements
		View.OnClickListener {

	public TextView folderNameView;
	private IconPageIndicator pageIndicator;
	public ViewPager folderViewPager;
	private List<KidHomeAppInfo> folderApps;// 装所有文件夹内的应用
	private List<View> pageViews;

	private int screenHeight;
	private int screenWidth;
	private Kid kid;
	private KidClickAppsAdapter appAdapter;
	/**
	 * With columnCount at 3, a full page is three rows of three.
	 */
	private int pageSize = 9;// 一页的数量
	private int columnCount = 3;// 一行的个数

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kid_folder_apps);
		kid = getDatabase().loadActiveKid();
		folderViewPager = (ViewPager) findViewById(R.id.vp_folder_apps);
		folderNameView = (TextView) findViewById(R.id.tv_folder_name);
		pageIndicator = (IconPageIndicator) findViewById(R.id.kid_folder_indicator);
		// The caller must pass a valid folder index, because the default of -1 is handed to
		// installedApps.get without being special-cased.
		int position = getIntent().getIntExtra("index", -1);
		folderApps = buildFolderApps(position);
		String name = HomeApplication.installedApps.get(position)
				.getAppFolderName();
		if ("".equals(name) || name == null) {
			folderNameView.setText(getString(R.string.untitled_folder));
		} else {
			folderNameView.setText(name);
		}
		// This call must come first: it fills screenHeight, which the page-building call on the
		// next line uses for every grid's size. In the other order, every grid would be sized 0 x
		// 0.
		stopHideBarsTimer();
		startHideBarsTimer();
	}

	/**
	 * Copies the icon, icon URL, name, package and main class of each entry in the folder at
	 * position into a new list, so the grid adapters can work with KidHomeAppInfo. Other
	 * KidHomeAppInfo fields keep their defaults.
	 */
	private List<KidHomeAppInfo> buildFolderApps(int position) {
		List<FolderAppInfo> infos = HomeApplication.installedApps
				.get(position).getData().getInfoList();
		List<KidHomeAppInfo> folderApps = new ArrayList<KidHomeAppInfo>();
		for (FolderAppInfo folderAppInfo : infos) {
			KidHomeAppInfo KidHomeAppInfo = new KidHomeAppInfo();
			KidHomeAppInfo.setAppIcon(folderAppInfo.getAppIcon());
			KidHomeAppInfo.setAppIconUrl(folderAppInfo.getAppIconUrl());
			KidHomeAppInfo.setAppName(folderAppInfo.getAppName());
			KidHomeAppInfo.setAppPackageName(folderAppInfo.getAppPackageName());
			KidHomeAppInfo.setAppMainClassName(folderAppInfo
					.getAppMainClassName());
			folderApps.add(KidHomeAppInfo);
		}
		return folderApps;
	}

	/**
	 * Cuts folderApps into consecutive pages of pageSize apps, each a centered GridView, then
	 * gives the pages to the pager and refreshes the indicator. For example, with 20 apps, items
	 * 0-8 and 9-17 become full pages; then end is 27, which is more than 20, so the final page
	 * gets items 18-19 and the loop stops. An empty folder still yields one empty page.
	 */
	private void startHideBarsTimer() {
		// 根据应用程序数量分页
		boolean morePage = true;
		int start = 0;
		pageViews = new ArrayList<View>();
		while (morePage) {
			int end = start + pageSize;
			if (HomeApplication.installedApps.size() == 0
					|| end > folderApps.size()) {
				// 最后一页
				if (end - folderApps.size() <= pageSize) {
					List<KidHomeAppInfo> pageAppList = new ArrayList<KidHomeAppInfo>();
					for (int i = start; i < folderApps.size(); i++) {
						pageAppList.add(folderApps.get(i));
					}
					GridView appListGrid = new GridView(this);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							screenHeight / 3 * 2, screenHeight / 3 * 2);
					params.addRule(RelativeLayout.CENTER_IN_PARENT);
					appListGrid.setLayoutParams(params);
					appListGrid.setNumColumns(columnCount);
					// appAdapter is replaced for each page, so afterwards it refers to the last
					// page's adapter.
					appAdapter = new KidClickAppsAdapter(pageAppList, this,
							kid);
					appListGrid
							.setVerticalSpacing(getResources()
									.getDimensionPixelSize(
											R.dimen.kid_gridview_verticalSpacing));
					appListGrid.setAdapter(appAdapter);
					pageViews.add(appListGrid);
					morePage = false;
					start = HomeApplication.installedApps.size() - 1;
				} else {
					morePage = false;
				}
			} else {
				List<KidHomeAppInfo> pageAppList = new ArrayList<KidHomeAppInfo>();
				for (int j = start; j < end; j++) {
					pageAppList.add(folderApps.get(j));
				}
				// When the size is an exact multiple of pageSize, the loop ends here, so no empty
				// trailing page is added. For example, 18 apps give two pages.
				if (end == folderApps.size()) {
					morePage = false;
				}
				start = end;
				GridView appListGrid = new GridView(this);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenHeight / 3 * 2,
						screenHeight / 3 * 2);
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
				appListGrid.setLayoutParams(params);
				appListGrid.setNumColumns(columnCount);

				appAdapter = new KidClickAppsAdapter(pageAppList, this, kid);

				appListGrid
						.setVerticalSpacing(getResources()
								.getDimensionPixelSize(
										R.dimen.kid_gridview_verticalSpacing));
				appListGrid.setAdapter(appAdapter);
				pageViews.add(appListGrid);
			}
		}
		ViewListPagerAdapter adapter = new ViewListPagerAdapter(pageViews);
		folderViewPager.setAdapter(adapter);
		pageIndicator.setViewPager(folderViewPager);
		pageIndicator.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * Reads the display size, using DisplayMetrics below API 16 and Display.getSize from API 16
	 * on. It then makes the pager a centered square with sides two thirds of the screen height,
	 * and gives the folder name a bottom margin of one twelfth of that height.
	 */
	@SuppressWarnings("deprecation")
	private void stopHideBarsTimer() {
		if (Build.VERSION.SDK_INT < 16) {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			screenHeight = dm.heightPixels;
			screenWidth = dm.widthPixels;
		} else {
			Point outSize = new Point();
			getWindowManager().getDefaultDisplay().getSize(outSize);
			screenHeight = outSize.y;
			screenWidth = outSize.x;
		}
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenHeight / 3 * 2, screenHeight / 3 * 2);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		folderViewPager.setLayoutParams(params);
		RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) folderNameView
				.getLayoutParams();
		params2.setMargins(0, 0, 0, screenHeight / 12);
	}
}
