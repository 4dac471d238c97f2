/*
 * Grid that adds D-pad steps across positions that are multiples of five, and launches the
 * selected app on Enter or on gamepad A, X or Start. Launching uses the hosting activity for the
 * click sound and the transition.
 */
package com.ralnoro.iwawahome2.ui.widget;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.GridView;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.beans.KidHomeAppInfo;
import com.ralnoro.iwawahome2.ui.BaseActivity;
import com.ralnoro.iwawahome2.ui.KidAllAppsActivity;
import com.ralnoro.iwawahome2.utils.UiUtils;

public class AllAppGridView extends GridView {

	private Context context;

	public AllAppGridView(Context context) {
		super(context);
		this.context = context;
	}

	public AllAppGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public AllAppGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The position is read once, before any change, so both arrow cases compare against the
		// selection as it was when the key arrived.
		int position = getSelectedItemPosition();
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			if (getCount() - 1 != position) {
				// Right from 4, 9, 14 and so on selects the next item, unless that item is the
				// last one. The key still falls through to GridView's own handling below.
				if ((position + 1) % 5 == 0) {
					position++;
					setSelection(position);
				}
			}
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			if (position != 0) {
				// Left from 5, 10 and so on selects the item before it, then also falls through to
				// super.
				if (position % 5 == 0) {
					position--;
					setSelection(position);
				}
			}
			break;
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_BUTTON_A:
		case KeyEvent.KEYCODE_BUTTON_X:
		case KeyEvent.KEYCODE_BUTTON_START:
			// A launch key is reported as consumed only when an item was found; otherwise GridView
			// handles it.
			KidHomeAppInfo info = (KidHomeAppInfo) getItemAtPosition(getSelectedItemPosition());
			if (info != null) {
				launchApp(info);
				return true;
			}
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Does nothing when UiUtils reports a fast double click. An app from another package starts as
	 * a launcher entry in a new task; this app's own package keeps a plain ACTION_MAIN. The
	 * context is cast to KidAllAppsActivity and BaseActivity, so the grid only works inside an
	 * activity of both types.
	 */
	private void launchApp(KidHomeAppInfo info) {
		if (!UiUtils.isFastDoubleClick()) {
			((KidAllAppsActivity) context).playSound(R.raw.click);
			final Intent intent = new Intent(Intent.ACTION_MAIN);
			if (!info.getAppPackageName().equals(context.getPackageName())) {
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			}
			intent.setComponent(new ComponentName(info.getAppPackageName(), info
					.getAppMainClassName()));
			context.startActivity(intent);
			((BaseActivity) context).transitionAnimation();
		}
	}
}
