/*
 * A full-screen overlay on a home activity with three sections: a child-lock prompt listing setup
 * steps, a grid of kid avatars for switching users, and a management panel whose clicks are passed
 * to a ManagementListener. The context must be a BaseActivity, because kids are loaded through
 * its database and avatar cells are inflated with its inflater. onFinishInflate builds the kid
 * grid and fills the prompt texts; the show methods then choose which sections are visible. A
 * touch outside the visible kid grid hides the whole overlay.
 */
package com.ralnoro.iwawahome2.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.beans.Kid;
import com.ralnoro.iwawahome2.services.TimeLimitService;
import de.hdodenhof.circleimageview.CircleImageView;
import com.ralnoro.iwawahome2.utils.AvatarUtils;

import java.util.List;

public class ManagementLayout extends RelativeLayout implements View.OnClickListener {

	private LinearLayout childLockPrompt;
	private RelativeLayout switchChildLayout;
	private LinearLayout accessUnapprovedLayout;
	private LinearLayout settingLauncherLayout;
	private TextView accessUnapproved1;
	private TextView accessUnapproved2;
	private TextView settingLauncher1;
	private TextView settingLauncher2;
	/**
	 * onClick checks for null, but the kid-grid item click calls it directly, so it must be set
	 * before a kid can be tapped.
	 */
	private ManagementListener listener;
	private Button activateButton;
	/**
	 * Reloaded by setupChildGrid, showManagement and showPartManagement; ChildAdapter reads this
	 * field directly, so a reload changes what an existing grid shows at its next redraw.
	 */
	private List<Kid> kids;
	private Context context;

	public ManagementLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/**
	 * Shows the lock prompt and hides the kid grid; type sets step emphasis: 1 hides the
	 * usage-access step, 2 also turns the launcher step red, 3 makes usage-access red and launcher
	 * blue, 4 the reverse, 5 both blue. Nothing here shows the usage-access step again, and other
	 * types leave colors as they were.
	 */
	public void showWelcomeRoot(int type) {
		setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.animation_fade_in));
		setVisibility(View.VISIBLE);
		switchChildLayout.setVisibility(View.GONE);
		childLockPrompt.setVisibility(View.VISIBLE);
		if (type == 1) {
			accessUnapprovedLayout.setVisibility(View.GONE);
		} else if (type == 2) {
			accessUnapprovedLayout.setVisibility(View.GONE);
			settingLauncher1.setTextColor(getResources().getColor(R.color.red));
			settingLauncher2.setTextColor(getResources().getColor(R.color.red));
		} else if (type == 3) {
			accessUnapproved1.setTextColor(getResources().getColor(R.color.red));
			accessUnapproved2.setTextColor(getResources().getColor(R.color.red));
			settingLauncher1.setTextColor(getResources().getColor(R.color.blue));
			settingLauncher2.setTextColor(getResources().getColor(R.color.blue));
		} else if (type == 4) {
			accessUnapproved1.setTextColor(getResources().getColor(R.color.blue));
			accessUnapproved2.setTextColor(getResources().getColor(R.color.blue));
			settingLauncher1.setTextColor(getResources().getColor(R.color.red));
			settingLauncher2.setTextColor(getResources().getColor(R.color.red));
		} else if (type == 5) {
			accessUnapproved1.setTextColor(getResources().getColor(R.color.blue));
			accessUnapproved2.setTextColor(getResources().getColor(R.color.blue));
			settingLauncher1.setTextColor(getResources().getColor(R.color.blue));
			settingLauncher2.setTextColor(getResources().getColor(R.color.blue));
		}
	}

	/**
	 * The grid is rebuilt from fresh data before showing, so added or removed kids appear.
	 */
	public void showSwitchChild() {
		setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.animation_fade_in));
		setVisibility(View.VISIBLE);
		setupChildGrid();
		switchChildLayout.setVisibility(View.VISIBLE);
		childLockPrompt.setVisibility(View.GONE);
	}

	/**
	 * Unlike showPartManagement, this leaves the kid grid's visibility as it was.
	 */
	public void showManagement() {
		kids = ((BaseActivity) context).getDatabase().loadKids();
		setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.animation_fade_in));
		setVisibility(View.VISIBLE);
		childLockPrompt.setVisibility(View.GONE);
	}

	public void showPartManagement() {
		kids = ((BaseActivity) context).getDatabase().loadKids();
		setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.animation_fade_in));
		setVisibility(View.VISIBLE);
		switchChildLayout.setVisibility(View.GONE);
		childLockPrompt.setVisibility(View.GONE);
	}

	/**
	 * Leaves every section's visibility as it was.
	 */
	public void show() {
		setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.animation_fade_in));
		setVisibility(View.VISIBLE);
	}

	public boolean isShowing() {
		return getVisibility() == View.VISIBLE;
	}

	/**
	 * Checks only the prompt itself, so this can be true while the overlay is hidden.
	 */
	public boolean isShowingChildLock() {
		return childLockPrompt.getVisibility() == View.VISIBLE;
	}

	public void hide() {
		setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.animation_fade_out));
		// INVISIBLE still counts as not showing for isShowing.
		setVisibility(View.INVISIBLE);
	}

	public void setOnManagementListener(final ManagementListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(final View v) {
		// Every action except switching users hides the overlay after notifying the listener;
		// onSwitchUser leaves it as it is.
		switch (v.getId()) {
			case R.id.ll_management_application:
				if (listener != null) {
					listener.onManagementApplication();
				}
				hide();
				break;
			case R.id.ll_parental_control:
				if (listener != null) {
					listener.onParentalControl();
				}
				hide();
				break;
			case R.id.ll_back_to_android:
				if (listener != null) {
					listener.onBackToAndroid();
				}
				hide();
				break;
			case R.id.ll_switch_users:
				if (listener != null) {
					listener.onSwitchUser();
				}
				break;
			case R.id.btn_activate:
				if (listener != null) {
					listener.onOpenLocklication();
				}
				hide();
				break;
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Skips view lookups in the layout editor. The grid is built first because setupChildGrid
		// also assigns switchChildLayout, which the show methods and dispatchTouchEvent read.
		if (!isInEditMode()) {
			setupChildGrid();
			childLockPrompt = (LinearLayout) findViewById(R.id.ll_child_lock_prompt);
			accessUnapprovedLayout = (LinearLayout) findViewById(R.id.ll_access_unapproved);
			accessUnapproved1 = (TextView) findViewById(R.id.tv_access_unapproved1);
			accessUnapproved2 = (TextView) findViewById(R.id.tv_access_unapproved2);
			settingLauncherLayout = (LinearLayout) findViewById(R.id.ll_setting_launcher);
			settingLauncher1 = (TextView) findViewById(R.id.tv_setting_launcher1);
			settingLauncher2 = (TextView) findViewById(R.id.tv_setting_launcher2);
			// Every step text is formatted with the app's label. The usage-access step is always
			// numbered "1." and the launcher step "1." below API 21, else "2.". Any exception is
			// swallowed, leaving whatever text was already set.
			try {
				String firstString = Build.VERSION.SDK_INT < 21 ? "1." : "2.";
				String text = context.getString(R.string.set_iwawa_usage_access_on, context.getString(context.getApplicationInfo().labelRes));
				accessUnapproved1.setText("1." + text);
				String text1 = context.getString(R.string.set_iwawa_usage_access_on_note, context.getString(context.getApplicationInfo().labelRes));
				accessUnapproved2.setText(text1);
				String text2 = context.getString(R.string.set_iwawa_default_launcher_always, context.getString(context.getApplicationInfo().labelRes));
				settingLauncher1.setText(firstString + text2);
				String text3 = context.getString(R.string.set_iwawa_default_launcher_always_note, context.getString(context.getApplicationInfo().labelRes));
				settingLauncher2.setText(text3);
			} catch (Exception e) {
			}
			activateButton = (Button) findViewById(R.id.btn_activate);
			activateButton.setOnClickListener(this);
			findViewById(R.id.ll_management_application).setOnClickListener(this);
			findViewById(R.id.ll_parental_control).setOnClickListener(this);
			findViewById(R.id.ll_back_to_android).setOnClickListener(this);
			findViewById(R.id.ll_switch_users).setOnClickListener(this);
		}
	}

	@SuppressLint("NewApi")
	private void setupChildGrid() {
		// Removing index 0 childCount times empties the container without index shifts; with no
		// kids it is left empty.
		switchChildLayout = (RelativeLayout) findViewById(R.id.rl_switch_child_layout);
		int childCount = switchChildLayout.getChildCount();
		for (int i = 0; i < childCount; i++) {
			switchChildLayout.removeViewAt(0);
		}

		GridView gridView = new GridView(context);
		int sidePadding = getResources().getDimensionPixelSize(R.dimen.avatar_select_horizontal_padding);
		int topPadding = getResources().getDimensionPixelSize(R.dimen.avatar_select_vertical_padding);
		gridView.setPadding(sidePadding, topPadding, sidePadding, topPadding);
		int paddingHorizontal = getResources().getDimensionPixelSize(R.dimen.avatar_select_character_gridview_hspacing);
		gridView.setHorizontalSpacing(paddingHorizontal);
		gridView.setVerticalSpacing(getResources().getDimensionPixelSize(R.dimen.avatar_select_character_gridview_vspacing));
		gridView.setGravity(Gravity.CENTER);
		gridView.setSelector(android.R.color.transparent);

		kids = ((BaseActivity) context).getDatabase().loadKids();
		if (kids != null && kids.size() != 0) {
			// Example: with topPadding 10, hspacing 8 and avatar 100, three kids give 20+16+300 =
			// 336 px, and two give 20+8+200 = 228 px. A single kid keeps the default params.
			if (kids.size() > 1) {
				int width = getResources().getDimensionPixelSize(R.dimen.avatar_size2);
				if (kids.size() == 3) {
					width = topPadding * 2 + paddingHorizontal * 2 + width * 3;
				} else {
					width = topPadding * 2 + paddingHorizontal + width * 2;
				}

				LayoutParams params = new LayoutParams(width, LayoutParams.WRAP_CONTENT);
				gridView.setLayoutParams(params);
			}

			// Exactly three kids get three columns; any other count gets two.
			if (kids.size() == 3) {
				gridView.setNumColumns(3);
			} else {
				gridView.setNumColumns(2);
			}

			gridView.setAdapter(new ChildAdapter());
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
					// Reports the id of the tapped kid from the current kids list.
					listener.onClickChild(kids.get(position).getId());
				}
			});
			switchChildLayout.addView(gridView);
		}
	}

	@Override
	public boolean dispatchTouchEvent(final MotionEvent ev) {
		// On ACTION_DOWN outside the visible kid grid, the overlay hides,
		// TimeLimitService.setInterval(false) is called, and the touch is consumed. Any other case
		// falls through to normal dispatch.
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (switchChildLayout.getVisibility() == VISIBLE) {
					if (!isTouchInView(ev, switchChildLayout)) {
						hide();
						TimeLimitService.setInterval(false);
						return true;
					}
				}
			default:
				return super.dispatchTouchEvent(ev);
		}
	}

	/**
	 * Compares raw screen coordinates with v's on-screen rectangle, edges included. Example: a
	 * 300x400 view at (100,200) accepts x 100..400 and y 200..600.
	 */
	public boolean isTouchInView(final MotionEvent ev, final View v) {
		int[] x = new int[2];
		v.getLocationOnScreen(x);
		float xr = ev.getRawX();
		float yr = ev.getRawY();
		return xr >= x[0] && xr <= x[0] + v.getWidth() && yr >= x[1] && yr <= x[1] + v.getHeight();
	}

	private class ChildAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return kids == null ? 0 : kids.size();
		}

		@Override
		public Object getItem(final int position) {
			// Returns null, so the kid is read from kids by position, as the grid's click listener
			// does.
			return null;
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			ChildViewHolder holder;
			if (convertView == null) {
				convertView = ((BaseActivity) context).getLayoutInflater().inflate(R.layout.profile, parent, false);
				holder = new ChildViewHolder();
				holder.avatar = (CircleImageView) convertView.findViewById(R.id.civ_avatar);
				holder.name = (TextView) convertView.findViewById(R.id.txt_name);
				convertView.setTag(holder);
			} else {
				holder = (ChildViewHolder) convertView.getTag();
			}

			Kid kid = kids.get(position);
			holder.avatar.setImageBitmap(AvatarUtils.getAvatar(context, kid.getAvatar()));
			holder.name.setText(kid.getName());

			return convertView;
		}
	}

	private class ChildViewHolder {
		CircleImageView avatar;
		TextView name;
	}

	public interface ManagementListener {
		void onManagementApplication();

		void onParentalControl();

		void onBackToAndroid();

		void onSwitchUser();

		void onClickChild(String childId);

		void onOpenLocklication();
	}
}
