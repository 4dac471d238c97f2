/*
 * Lets the active kid pick one of up to three home layouts, shown as cards in a grid, and switch
 * background music and sound effects on or off for each layout. onCreate loads the kid and the
 * per-theme flags, binds the views and sets the column count, then attaches ThemeAdapter. Each tap
 * in the adapter changes selectedTheme or a flag array, updates the shared SoundPlayer, and calls
 * saveThemeSettings, so the stored settings follow the screen at once. Leaving through back saves
 * again and restarts into the chosen home.
 */
package com.ralnoro.iwawahome2.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.beans.Kid;
import com.ralnoro.iwawahome2.utils.KidPreferences;
import com.ralnoro.iwawahome2.utils.SoundPlayer;
import com.ralnoro.iwawahome2.utils.SystemSettingsUtils;
import com.ralnoro.iwawahome2.utils.UiUtils;

@SuppressLint("NewApi")
public class KidThemeSelectActivity extends ThemedHomeActivity implements TitleBar.OnBackClickListener {

	private TitleBar titleBar;
	private GridView gridView;

	private Kid activeKid;
	protected SoundPlayer audioPlayer;

	/**
	 * Indexed by theme position 0..2, in step with themeIcons, themeNames, the two key arrays and
	 * backgroundMusicRes, so adding a theme means growing every one of these arrays together.
	 */
	private boolean musicEnabled[] = { false, false, false };
	private boolean soundEnabled[] = { false, false, false };

	/**
	 * Seeded from the kid's stored choice; the shown code never writes activeKid's theme, so
	 * comparing against activeKid.getThemeSelect() tells whether the choice changed since
	 * activeKid was last loaded.
	 */
	private int selectedTheme = 0;
	/**
	 * The theme in force when this screen opened, whose home activity is still running.
	 */
	private int homeTheme = 0;
	private int[] themeIcons = { R.drawable.ic_zhuti_yulantu, R.drawable.ic_zhuti_suoluetu, R.drawable.ic_zhuti_suoluetu01 };
	private int[] themeNames = { R.string.standard, R.string.ferris_wheel, R.string.card };
	private String[] soundEffectKeys = { "sound_effect", "wheel_sound_effect", "card_sound_effect" };
	private String[] musicKeys = { "background_music", "wheel_background_music", "card_background_music" };

	private int[] backgroundMusicRes = { R.raw.bg_kid_home_3, R.raw.mp3_wheel_bg, R.raw.iwawa_card_bg };

	private ThemeAdapter adapter;
	private DisplayMetrics displayMetrics;

	private int screenWidth;
	private int screenHeight;

	private int columnCount = 0;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kid_theme_select);

		displayMetrics = getResources().getDisplayMetrics();
		// On API 10 and below only the standard name remains, so getCount returns 1 and only the
		// first card is shown, while the other arrays keep three entries.
		if (Build.VERSION.SDK_INT <= 10) {
			themeNames = new int[] { R.string.standard };
		}

		int screen[] = SystemSettingsUtils.getWindowScreen(this);
		screenWidth = screen[0];
		screenHeight = screen[1];

		// Order matters: the first helper loads selectedTheme and the flags the adapter reads, the
		// second assigns gridView, and the third calls setAdapter on it, which would fail on a
		// null gridView if run earlier.
		startHideBarsTimer();
		showPermissionDialog();
		stopHideBarsTimer();
	}

	/**
	 * Builds the player with the click sound and the stored theme's track, then copies each
	 * theme's music and sound flags from per-kid preferences, defaulting to off. A stored theme
	 * outside 0..2 would make the backgroundMusicRes index throw.
	 */
	private void startHideBarsTimer() {
		activeKid = getDatabase().loadActiveKid();
		selectedTheme = activeKid.getThemeSelect();
		homeTheme = selectedTheme;
		audioPlayer = new SoundPlayer(this, true, true, new int[] { R.raw.app_click }, new int[] { backgroundMusicRes[selectedTheme] });

		for (int i = 0; i < soundEffectKeys.length; i++) {
			musicEnabled[i] = KidPreferences.getBooleanPreference(this, activeKid, musicKeys[i], false);
			soundEnabled[i] = KidPreferences.getBooleanPreference(this, activeKid, soundEffectKeys[i], false);
		}
	}

	private void stopHideBarsTimer() {
		adapter = new ThemeAdapter();
		gridView.setAdapter(adapter);
	}

	/**
	 * Sets the title from the "app_name" extra through getName, makes this activity the back
	 * listener, and uses one column in portrait or two in landscape.
	 */
	private void showPermissionDialog() {
		gridView = (GridView) findViewById(R.id.kid_hometheme_gallery);
		titleBar = (TitleBar) findViewById(R.id.title_bar);
		titleBar.setTitleText(getName(getIntent().getStringExtra("app_name")));
		titleBar.setOnBackClickListener(this);

		updateColumnCount();

		gridView.setNumColumns(columnCount);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStop releases the player, so each visit re-initializes the same instance with music
		// enabled, then applies the selected theme's real sound and music flags.
		activeKid = getDatabase().loadActiveKid();
		//sound
		audioPlayer.setEnable(soundEnabled[selectedTheme], true);
		audioPlayer.initialize();
		audioPlayer.setEnable(soundEnabled[selectedTheme], musicEnabled[selectedTheme]);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (audioPlayer != null) {
			// Pairs with onPause, which pauses this track, so returning to the screen resumes the
			// current theme's music.
			audioPlayer.playMusic(backgroundMusicRes[selectedTheme]);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i("KidThemeSelectActivity", "onPause");
		if (audioPlayer != null) {
			audioPlayer.pauseMusic();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (audioPlayer != null) {
			audioPlayer.release();
		}
	}

	@Override
	public boolean onBackClick() {
		// Title-bar back shares the save-and-restart path of the system back key.
		onBackPressed();
		return false;
	}

	@Override
	public void onBackPressed() {
		// Saving first means the new theme is already stored before any home screen is restarted.
		saveThemeSettings();

		// A launch carrying parent_applications equal to 1043 goes to the parent_application
		// restart instead of the kid home.
		if (getIntent().getIntExtra("parent_applications", 0) == 1043) {
			restartWithTheme("parent_application");
		} else {

			// homeTheme holds the theme in force when this screen opened, so when the choice
			// differs, the old layout's home activity is finished through its static reference
			// before the new home starts.
			if (selectedTheme != homeTheme) {
				switch (homeTheme) {
					case 0:
						if (KidHomePageActivity.instance != null) {
							KidHomePageActivity.instance.finish();
						}
						break;

					case 1:
						if (KidHomePageWheelActivity.currentActivity != null) {
							KidHomePageWheelActivity.currentActivity.finish();
						}
						break;

					case 2:
						if (KidHomePageCardActivity.currentActivity != null) {
							KidHomePageCardActivity.currentActivity.finish();
						}
						break;
				}
			}

			restartWithTheme("kid_home_page");
		}
	}

	/**
	 * When the theme changes, the current frame and background strings are kept under the old
	 * theme's keys, and the new theme's kept strings are loaded. Only standard (0) and card (2)
	 * keep or load anything, so a move to wheel (1) carries the old strings over.
	 */
	private void saveThemeSettings() {

		String desktopTheme = activeKid.getDesktopTheme();
		String background = activeKid.getBackground();

		if (selectedTheme != activeKid.getThemeSelect()) {
			if (activeKid.getThemeSelect() == 0) {
				KidPreferences.setStringPreference(this, activeKid, "desktop_theme", desktopTheme);
				KidPreferences.setStringPreference(this, activeKid, "background", background);
			} else if (activeKid.getThemeSelect() == 2) {
				KidPreferences.setStringPreference(this, activeKid, "card_desktop_theme", desktopTheme);
				KidPreferences.setStringPreference(this, activeKid, "card_background", background);
			}

			// Example: going from standard (0) to card (2) writes desktop_theme and background,
			// then reads card_desktop_theme and card_background, falling back to the card_theme
			// skin_default paths.
			if (selectedTheme == 2) {
				desktopTheme = KidPreferences.getStringPreference(this, activeKid, "card_desktop_theme", "card_theme/frame/skin_default");
				background = KidPreferences.getStringPreference(this, activeKid, "card_background", "card_theme/bg/skin_default");

			} else if (selectedTheme == 0) {
				desktopTheme = KidPreferences.getStringPreference(this, activeKid, "desktop_theme", "frame/skin_default");
				background = KidPreferences.getStringPreference(this, activeKid, "background", "bg/skin_default");

			}

			switch (selectedTheme) {
				case 1:
					break;
			}

		}

		// Runs on every call. Repeated calls before activeKid is reloaded compare against the same
		// original theme, so they redo the same store and load.
		getDatabase().saveKidThemeSelect(activeKid.getId(), background, selectedTheme);
		getDatabase().saveKidAppIconTheme(activeKid.getId(), desktopTheme);
		for (int i = 0; i < soundEffectKeys.length; i++) {
			KidPreferences.setBooleanPreference(this, activeKid, soundEffectKeys[i], soundEnabled[i]);
			KidPreferences.setBooleanPreference(this, activeKid, musicKeys[i], musicEnabled[i]);
		}

		switch (selectedTheme) {
			case 1:
				break;
		}

	}

	private void playClickSound() {
		// Whether the click is heard depends on the flags last passed to setEnable.
		if (audioPlayer != null) {
			audioPlayer.playSound(R.raw.app_click);
		}
	}

	/**
	 * One card per themeNames entry, with recycled views found through a ThemeViewHolder tag.
	 * getView rebinds images, state and every listener, because a recycled view may have served
	 * another position.
	 */
	class ThemeAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		class ThemeViewHolder {
			RelativeLayout itemFrame;
			LinearLayout themeContainer;
			ImageView icon;
			ImageView checkMark;
			TextView title;
			CheckBox musicCheck;
			CheckBox soundCheck;
			ImageButton settingButton;
		}

		public ThemeAdapter() {
			inflater = LayoutInflater.from(KidThemeSelectActivity.this);
		}

		@Override
		public int getCount() {
			return themeNames.length;
		}

		@Override
		public Object getItem(final int position) {
			return themeNames[position];
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public View getView(final int position, View view, final ViewGroup arg2) {
			final ThemeViewHolder holder;
			if (view == null) {
				view = inflater.inflate(R.layout.gridview_kid_theme_select_item, null);
				holder = new ThemeViewHolder();
				holder.itemFrame = (RelativeLayout) view.findViewById(R.id.hometheme_gv_kuang);
				holder.themeContainer = (LinearLayout) view.findViewById(R.id.hometheme);
				holder.icon = (ImageView) view.findViewById(R.id.hometheme_gv_icon);
				holder.checkMark = (ImageView) view.findViewById(R.id.hometheme_gv_check);
				holder.title = (TextView) view.findViewById(R.id.hometheme_gv_title);
				holder.musicCheck = (CheckBox) view.findViewById(R.id.hometheme_gv_music);
				holder.soundCheck = (CheckBox) view.findViewById(R.id.hometheme_gv_sound);
				holder.settingButton = (ImageButton) view.findViewById(R.id.hometheme_gv_setting);
				view.setTag(holder);
			} else {
				holder = (ThemeViewHolder) view.getTag();
			}

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.themeContainer.getLayoutParams();
			// The margin is changed on the container's existing params, and nothing here resets it
			// when isGamedroid() is false.
			if (isGamedroid()) {
				params.rightMargin = 11;
			}
			holder.icon.setImageResource(themeIcons[position]);

			holder.title.setText(themeNames[position]);

			// Only the selected card gets active art and its saved checked states; the other
			// cards' toggles are greyed out and made non-clickable further down.
			if (selectedTheme == position) {
				holder.checkMark.setBackgroundResource(R.drawable.home_theme_item_select_pressed);//选中态
				holder.musicCheck.setBackgroundResource(R.drawable.checkbox_home_theme_music);
				holder.soundCheck.setBackgroundResource(R.drawable.checkbox_home_theme_sound);
				holder.settingButton.setImageResource(R.drawable.home_theme_setting_pressed);
				holder.musicCheck.setChecked(musicEnabled[position]);
				holder.soundCheck.setChecked(soundEnabled[position]);

			} else {
				holder.checkMark.setBackgroundResource(R.drawable.home_theme_item_select_normal);//未选中态
				holder.musicCheck.setBackgroundResource(R.drawable.home_theme_music_unavailable);
				holder.soundCheck.setBackgroundResource(R.drawable.home_theme_sound_unavailable);
				holder.settingButton.setImageResource(R.drawable.home_theme_setting_unavailable);
			}

			//**所有态的点击事件**//
			//点击背景
			holder.itemFrame.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Taps that UiUtils.isFastDoubleClick(100) reports as too quick are dropped.
					// Tapping the card that is already selected returns without redrawing or
					// saving.
					if (UiUtils.isFastDoubleClick(100)) {
						return;
					}
					if (selectedTheme != position) {
						// Switches the player's flags and track to the new theme, redraws every
						// card so the highlight moves, then saves.
						selectedTheme = position;
						playClickSound();
						audioPlayer.setEnable(soundEnabled[selectedTheme], musicEnabled[selectedTheme]);
						if (audioPlayer != null) {
							audioPlayer.playMusic(backgroundMusicRes[selectedTheme]);
						}
					} else {
						return;
					}
					notifyDataSetChanged();
					saveThemeSettings();
				}
			});
			//check未选中态
			holder.checkMark.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (UiUtils.isFastDoubleClick(100)) {
						return;
					}
					if (selectedTheme != position) {
						selectedTheme = position;
						playClickSound();
						audioPlayer.setEnable(soundEnabled[selectedTheme], musicEnabled[selectedTheme]);
						if (audioPlayer != null) {
							audioPlayer.playMusic(backgroundMusicRes[selectedTheme]);
						}
					} else {
						return;
					}
					notifyDataSetChanged();
					saveThemeSettings();
				}
			});
			//选中态下的音乐开关点击事件
			holder.musicCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
					if (UiUtils.isFastDoubleClick(100)) {
						return;
					}
					// Stores the flag for this card, applies both flags, then plays this card's
					// track when checked or stops it when unchecked, and saves.
					musicEnabled[position] = isChecked;
					audioPlayer.setEnable(soundEnabled[position], musicEnabled[position]);
					playClickSound();
					if (isChecked) {
						if (audioPlayer != null) {
							audioPlayer.playMusic(backgroundMusicRes[position]);
						}
					} else {
						if (audioPlayer != null) {
							audioPlayer.stopMusic();
						}
					}
					saveThemeSettings();
				}
			});

			//选中态下的开关点击事件
			holder.soundCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
					if (UiUtils.isFastDoubleClick(100)) {
						return;
					}
					// setEnable runs before playClickSound, so the click itself already follows
					// the new sound setting.
					soundEnabled[position] = isChecked;
					audioPlayer.setEnable(soundEnabled[position], musicEnabled[position]);
					playClickSound();
					saveThemeSettings();
				}
			});

			//点击选中态下的setting
			holder.settingButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// Standard (0) opens the frame-skin chooser and card (2) the card-skin
					// chooser, both with skinType 1; the wheel (1) does nothing and its button is
					// hidden.
					switch (position) {
						case 0:
							playClickSound();
							Intent intent1 = new Intent(KidThemeSelectActivity.this, KidChangeThemeActivity.class);
							intent1.putExtra("skinType", 1);
							startActivity(intent1);
							transitionAnimation();

							saveThemeSettings();
							break;

						case 1:
							// 摩天轮
							break;

						case 2:
							playClickSound();
							Intent intent2 = new Intent(KidThemeSelectActivity.this, KidChangeCardThemeActivity.class);
							intent2.putExtra("skinType", 1);
							startActivity(intent2);
							transitionAnimation();

							saveThemeSettings();
							break;
					}
				}
			});

			// Tapping a non-selected card's toggles does nothing; selecting the card first is
			// required.
			if (selectedTheme == position) {
				holder.settingButton.setClickable(true);
				holder.musicCheck.setClickable(true);
				holder.soundCheck.setClickable(true);
			} else {
				holder.settingButton.setClickable(false);
				holder.musicCheck.setClickable(false);
				holder.soundCheck.setClickable(false);
			}

			if (position == 0 || position == 2) {
				holder.settingButton.setVisibility(View.VISIBLE);
			} else {
				holder.settingButton.setVisibility(View.INVISIBLE);
			}

			return view;
		}
	}

	private void updateColumnCount() {
		// Used only to set the grid's column count, once, in showPermissionDialog.
		if (isPortrait())
			columnCount = 1;
		else
			columnCount = 2;
	}
}
