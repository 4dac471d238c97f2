/*
 * Shows the active kid's apps in a grid: either the whole app list, or the apps of one folder
 * chosen by the intent extras "type" and "index". onCreate calls startHideBarsTimer. It sets the
 * column count from the orientation, picks the list source and attaches a KidAppsAdapter.
 * onConfigurationChanged repeats the column and adapter steps. onStart turns on click sounds from
 * the kid's preference and refreshes the grid, and onStop releases the player. Back from the key
 * or the title bar closes an open folder layout first, otherwise it restarts into "kid_home_page".
 */
package com.ralnoro.iwawahome2.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.adapters.ItemClickListener2;
import com.ralnoro.iwawahome2.adapters.KidAppsAdapter;
import com.ralnoro.iwawahome2.beans.FolderAppInfo;
import com.ralnoro.iwawahome2.beans.Kid;
import com.ralnoro.iwawahome2.beans.KidHomeAppInfo;
import com.ralnoro.iwawahome2.draggridview.AppGridUtils;
import com.ralnoro.iwawahome2.ui.widget.AllAppGridView;
import com.ralnoro.iwawahome2.ui.widget.AppFolderLayout;
import com.ralnoro.iwawahome2.utils.HomeApplication;
import com.ralnoro.iwawahome2.utils.KidPreferences;
import com.ralnoro.iwawahome2.utils.SoundPlayer;

import java.util.ArrayList;
import java.util.List;

public class KidAllAppsActivity extends ThemedHomeActivity implements TitleBar.OnBackClickListener {
	private Kid kid;
	private String type;
	/**
	 * Position in HomeApplication.installedApps of the folder being shown; it is 0 when the intent
	 * has no "index" extra.
	 */
	private int folderIndex;
	/**
	 * 3 in portrait and 5 in landscape, set by stopHideBarsTimer.
	 */
	private int columnCount;
	private TitleBar titleBar;
	private AllAppGridView gridView;
	private List<KidHomeAppInfo> appList;
	private KidAppsAdapter adapter;
	private AppFolderLayout folderLayout;
	private ItemClickListener2 folderListener;
	private SoundPlayer soundPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kid_allapps);
		startHideBarsTimer();
		// Only the click sound is loaded; the player is enabled and initialized in onStart and
		// released in onStop.
		soundPlayer = new SoundPlayer(this, false, false,
				new int[] { R.raw.click }, null);
	}

	public void setSelectFolderListener(ItemClickListener2 folderListener) {
		this.folderListener = folderListener;
	}

	private void startHideBarsTimer() {
		// Must run before setNumColumns below, because it is what fills columnCount.
		stopHideBarsTimer();
		kid = getDatabase().loadActiveKid();
		Intent intent = getIntent();
		type = intent.getStringExtra("type");
		folderIndex = intent.getIntExtra("index", 0);
		intent.getBooleanExtra("isFolder", false);
		titleBar = (TitleBar) findViewById(R.id.title_bar);
		titleBar.setMode(9);
		// When the shared installed list is empty, it is filled first, so that getFolderInof has
		// folders to index into.
		if (HomeApplication.installedApps.size() == 0) {
			HomeApplication.isStarted = true;
			AppGridUtils.getDataAndSorting(this,getDatabase().loadActiveKid().getId());
		}

		// A null type means all-apps mode, which uses the shared list of the kid's enabled apps
		// directly.
		if (type == null) {
			titleBar.setTitleText(getResources().getString(R.string.all_apps));
			appList = com.ralnoro.iwawahome2.ui.HomeApplication.kidHomeApps;

		} else {
			titleBar.setTitleText(type);
			appList = getFolderInof();
			// folderLayout is only looked up in folder mode, so longApp and hiddenProgress depend
			// on a non-null type.
			folderLayout = (AppFolderLayout) findViewById(R.id.appfoldername_layout);

		}
		titleBar.setOnBackClickListener(this);
		gridView = (AllAppGridView) findViewById(R.id.gv_kid_apps);
		gridView.setGravity(Gravity.CENTER_HORIZONTAL);
		gridView.setNumColumns(columnCount);
		// The adapter is only built for a non-null list, which is why onStart null-checks it.
		if (appList != null) {
			adapter = new KidAppsAdapter(appList, this, kid, type);
			gridView.setVerticalSpacing(getResources().getDimensionPixelSize(
					R.dimen.kid_gridview_verticalSpacing));
			gridView.setHorizontalSpacing(getResources().getDimensionPixelSize(
					R.dimen.kid_gridview_verticalSpacing1));
			gridView.setAdapter(adapter);
		}
	}

	public String getPackage(String entry, SharedPreferences sp) {
		return sp.getString(entry, "");
	}

	public void playSound(int raw) {
		soundPlayer.playSound(raw);
	}

	@Override
	protected void onStart() {
		boolean isEnable = KidPreferences.getBooleanPreference(this, kid,
				"sound_effect", false);
		soundPlayer.setEnable(isEnable, false);
		soundPlayer.initialize();
		if(adapter != null){
			adapter.notifyDataSetChanged();
		}
		// An empty but non-null list makes the global data reload and the list source be picked
		// again: the shared all-apps list, or a fresh folder copy.
		if(appList!=null&&appList.size() == 0){
			HomeApplication.isStarted = true;
			AppGridUtils.getDataAndSorting(this,kid.getId());
			if (type == null) {
				appList = com.ralnoro.iwawahome2.ui.HomeApplication.kidHomeApps;
			} else {
				appList = getFolderInof();
			}
			adapter.setList(appList);
		}
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		soundPlayer.release();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Drops the adapter and grid and swaps in empty_layout before super.onDestroy, so the
		// grid's views leave the window.
		adapter = null;
		gridView.destroyDrawingCache();
		gridView = null;
		setContentView(R.layout.empty_layout);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The first back press closes an open folder layout, and a later one leaves for the
			// home page.
			if (folderLayout != null && folderLayout.isShowing()) {
				folderLayout.hide();
			} else {
				soundPlayer.playSound(R.raw.click);
				restartWithTheme("kid_home_page");
			}
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	public boolean onBackClick() {
		soundPlayer.playSound(R.raw.click);
		restartWithTheme("kid_home_page");
		return false;
	}

	private void stopHideBarsTimer() {
		if (isPortrait()) {
			columnCount = 3;
		} else {
			columnCount = 5;
		}
	}

	/**
	 * Builds new KidHomeAppInfo objects by copying six fields from each FolderAppInfo of folder
	 * folderIndex, so edits to the result never touch the folder entries.
	 */
	public List<KidHomeAppInfo> getFolderInof() {
		List<FolderAppInfo> list = HomeApplication.installedApps.get(folderIndex)
				.getData().getInfoList();
		
		List<KidHomeAppInfo> appLists = new ArrayList<KidHomeAppInfo>();
		for (FolderAppInfo appInfo : list) {
			KidHomeAppInfo info = new KidHomeAppInfo();
			info.setAppIcon(appInfo.getAppIcon());
			info.setAppIconUrl(appInfo.getAppIconUrl());
			info.setAppName(appInfo.getAppName());
			info.setmEntry(appInfo.getmEntry());
			info.setAppPackageName(appInfo.getAppPackageName());
			info.setAppMainClassName(appInfo.getAppMainClassName());
			appLists.add(info);
		}
		return appLists;
	}

	/**
	 * Passes folderListener, which stays null unless setSelectFolderListener was called, together
	 * with both the item index and the folder index.
	 */
	public void longApp(KidHomeAppInfo info, int index) {
		folderLayout.setVisibility(View.VISIBLE);
		folderLayout.setListFolder(info, folderListener, index, folderIndex);
	}

	/**
	 * Rebuilds the folder copy from the shared data, hands it to the adapter through setList, then
	 * clears the folder layout's progress.
	 */
	public void hiddenProgress() {
		appList = getFolderInof();
		adapter.setList(appList);
		folderLayout.hiddenProgress();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Recomputes columnCount for the new orientation, then rebuilds the adapter the same way
		// startHideBarsTimer does.
		stopHideBarsTimer();
		gridView.setGravity(Gravity.CENTER_HORIZONTAL);
		gridView.setNumColumns(columnCount);
		if (appList != null) {
			adapter = new KidAppsAdapter(appList, this, kid, type);
			gridView.setVerticalSpacing(getResources().getDimensionPixelSize(
					R.dimen.kid_gridview_verticalSpacing));
			gridView.setHorizontalSpacing(getResources().getDimensionPixelSize(
					R.dimen.kid_gridview_verticalSpacing1));
			gridView.setAdapter(adapter);
		}

	}

}
