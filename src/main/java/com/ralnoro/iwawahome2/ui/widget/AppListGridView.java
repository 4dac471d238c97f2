/*
 * Grid page for a ViewPager that fixes how D-pad, page and launch keys move the selection within
 * the grid and between pager pages. setmPager must be called before a page key, or Left at
 * position 0, reaches this grid, since both use pager directly. The first-grid and last-grid flags
 * change the result of Left at position 0 and of a launch that fails. Launching plays a sound on
 * the hosting KidHomePageActivity, then opens a folder's pages over the home, opens
 * KidAllAppsActivity for a group or starts the app's main component.
 */
package com.ralnoro.iwawahome2.ui.widget;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.Toast;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.beans.KidHomeAppInfo;
import com.ralnoro.iwawahome2.ui.BaseActivity;
import com.ralnoro.iwawahome2.ui.HomeBaseActivity;
import com.ralnoro.iwawahome2.ui.KidAllAppsActivity;
import com.ralnoro.iwawahome2.ui.KidHomePageActivity;
import com.ralnoro.iwawahome2.utils.HomeApplication;
import com.ralnoro.iwawahome2.utils.PrefsUtils;
import com.ralnoro.iwawahome2.utils.UiUtils;

public class AppListGridView extends GridView {

	private Context context;
	private ViewPager pager;
	private boolean firstGridView = false;// 是否第一个界面的GridView
	private boolean lastGridView = false;// 是否最后一个界面的Gridview

	public boolean isLastGridView() {
		return lastGridView;
	}

	public void setLastGridView(boolean lastGridView) {
		this.lastGridView = lastGridView;
	}

	public boolean isFirstGridview() {
		return firstGridView;
	}

	public void setFirstGridview(boolean firstGridView) {
		this.firstGridView = firstGridView;
	}

	public void setmPager(ViewPager pager) {
		this.pager = pager;
	}

	public AppListGridView(Context context) {
		super(context);
		this.context = context;
	}

	public AppListGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public AppListGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// result starts as true, so every key handled here without calling super is reported as
		// consumed.
		boolean result = true;
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			// Right from 4 goes straight to 5. In a two-item grid, Right from either item selects
			// item 1.
			if (getSelectedItemPosition() == 4) {
				setSelection(5);
			} else if (getSelectedItemPosition() == getCount() - 1
					&& getCount() == 2) {
				setSelection(1);
			} else if (getSelectedItemPosition() == getCount() - 2
					&& getCount() == 2) {
				setSelection(1);
			} else {
				result = super.onKeyDown(keyCode, event);
			}
			break;
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_BUTTON_A:
		case KeyEvent.KEYCODE_BUTTON_X:
		case KeyEvent.KEYCODE_BUTTON_START:
			KidHomeAppInfo info = (KidHomeAppInfo) getItemAtPosition(getSelectedItemPosition());
			if (info != null) {
				launchApp(info);
			}
			break;
		case KeyEvent.KEYCODE_PAGE_UP:
		case KeyEvent.KEYCODE_PAGE_DOWN:
			// Page keys only switch the pager between items 0 and 1, and reset the selection to
			// the first item.
			if (pager.getCurrentItem() == 0) {
				pager.setCurrentItem(1);
			} else {
				pager.setCurrentItem(0);
			}
			setSelection(0);
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			// Up is passed on only from positions above 4; from positions 0 to 4 it is consumed
			// and nothing moves.
			if (getSelectedItemPosition() > 4) {
				result = super.onKeyDown(keyCode, event);
			}
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			// Down is swallowed when five or fewer items remain from the selection. For example, 8
			// items at position 3 gives 5, so the selection stays where it is.
			if (getCount() - getSelectedItemPosition() <= 5) {
				// 让ViewPager消费,不允许点击后，内部重新定位Item
			} else {
				result = super.onKeyDown(keyCode, event);
			}
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			// Left from 5 returns to 4. From 0, the first grid keeps focus and consumes the key,
			// while any other grid returns false so the key propagates; in both cases the pager is
			// set to page 0.
			if (getSelectedItemPosition() == 5) {
				setSelection(4);
			} else if (getSelectedItemPosition() == 0) {
				if (firstGridView) {
					result = true;
					setSelection(0);
				} else {
					result = false;
				}
				pager.setCurrentItem(0);
			} else {
				result = super.onKeyDown(keyCode, event);
			}
			break;
		default:
			// Any other key first restores the selection saved under the "position" preference,
			// defaulting to 0, and then lets GridView handle the key.
			setSelection(PrefsUtils.loadIntData(context, "position", 0));
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Does nothing when UiUtils reports a fast double click. An item with a null or empty package
	 * name only shows the "not available" toast.
	 */
	private void launchApp(KidHomeAppInfo info) {
		if (!UiUtils.isFastDoubleClick()) {
			((KidHomePageActivity) context).playSound(R.raw.app_click);
			if (info.isFolder()) {
				((HomeBaseActivity) context).openFolder(HomeApplication.installedApps.indexOf(info));
			} else if (info.isAppGroup()) {
				Intent intent = new Intent(context, KidAllAppsActivity.class);
				intent.putExtra("type", info.getAppType());
				intent.putExtra("name", info.getAppName());
				context.startActivity(intent);
			} else {
				if (info.getAppPackageName() == null
						|| info.getAppPackageName().length() == 0) {
					Toast.makeText(
							context,
							context.getResources().getString(
									R.string.the_application_does_not),
							Toast.LENGTH_LONG).show();
					return;
				}
				try {
					final Intent intent = new Intent(Intent.ACTION_MAIN);
					if (!info.getAppPackageName().equals(
							context.getPackageName())) {
						intent.addCategory(Intent.CATEGORY_LAUNCHER);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					}
					intent.setComponent(new ComponentName(info
							.getAppPackageName(), info.getAppMainClassName()));
					context.startActivity(intent);
					((BaseActivity) context).transitionAnimation();
				} catch (Exception e) {
					if (lastGridView) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri
								.parse("https://play.google.com/store/apps/details?id="
										+ info.getAppPackageName()));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
						context.startActivity(intent);
					} else {// 当该项不是每一屏中最后一个应用时，仅做提示
						Toast.makeText(
								context,
								context.getResources().getString(
										R.string.the_application_does_not),
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
}
