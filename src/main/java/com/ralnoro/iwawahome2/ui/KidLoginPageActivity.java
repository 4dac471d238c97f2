/*
 * Runs the kid login screen: it shows up to four kid avatars, lets a kid be chosen by touch or by
 * keys, and sends that kid to the kid home, to a password prompt or to a rest page, depending on
 * time limits. onCreate and onNewIntent rebuild the avatar grid through startHideBarsTimer, and
 * checkTime later marks each head as allowed or out of time. The arrays kids and kidHeadViews are
 * indexed in parallel, and selectedIndex tracks the key-driven highlight. A Handler runs three
 * self-rescheduling animation loops between onResume and onPause, and onActivityResult finishes
 * the password flows started here.
 */
package com.ralnoro.iwawahome2.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnoro.appupdater.UpdateManager;
import com.ralnoro.appupdater.UpdaterPrefs;
import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.apps.music.MusicService;
import com.ralnoro.iwawahome2.beans.HomeResources;
import com.ralnoro.iwawahome2.beans.Kid;
import com.ralnoro.iwawahome2.beans.ScheduleRule;
import com.ralnoro.iwawahome2.enums.HomeArea;
import com.ralnoro.iwawahome2.enums.PasswordType;
import com.ralnoro.iwawahome2.enums.Role;
import com.ralnoro.iwawahome2.services.MyAppFilterService;
import com.ralnoro.iwawahome2.services.TimeLimitService;
import com.ralnoro.iwawahome2.ui.widget.MaskImageView;
import com.ralnoro.iwawahome2.utils.AvatarUtils;
import com.ralnoro.iwawahome2.utils.HomeApplication;
import com.ralnoro.iwawahome2.utils.PrefsUtils;
import com.ralnoro.iwawahome2.utils.PurchaseHelper;
import com.ralnoro.iwawahome2.utils.SoundPlayer;
import com.ralnoro.iwawahome2.utils.TimeLimitUtils;
import com.ralnoro.iwawahome2.utils.UiUtils;
import com.ralnoro.utils.NetworkUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class KidLoginPageActivity extends HomeBaseActivity {
	private static final String TAG9 = null;
	/**
	 * Static, so it survives new instances of this activity; onStart clears it, so its block runs
	 * once per process.
	 */
	private static boolean firstStart = true;
	/**
	 * Parallel to the first four kids; only that many heads are built.
	 */
	private View[] kidHeadViews;
	private List<Kid> kids;
	private Kid currentKid;
	private FixGridLayout kidGrid;
	private TextView messageView;
	private View restLayout;
	/**
	 * Minute of day (hour * 60 + minute) at which the kid's schedule window opens; set in
	 * handleKidSelected for results -2 and -3, compared in checkTime.
	 */
	private int startMinute;
	private View closeButton;
	private TextView fastChannelView;

	private ImageView presentationView;

	/**
	 * Counted down by one per checkTime call while the rest layout is visible and the result is
	 * -4; the layout hides when it reaches zero.
	 */
	private int restTimeRemaining;
	/**
	 * Cleared after a successful password result, so the onStart that follows does not stop the
	 * time limit service that was just started; that onStart then sets it back to true.
	 */
	private boolean checkTimeLimitOnStart = true;

	/**
	 * Last timeLimitCheck result for a kid who was tapped while out of time; checkTime uses it to
	 * decide how the rest layout goes away.
	 */
	private int timeLimitResult;

	private int swayOffset;
	private	int swayStep =3;
	/**
	 * Each tick moves bobOffset by one and flips the step at the limits: 14 to 15, then 15 flips
	 * to 14 and down to 0, where it flips up again, so one cycle takes 30 ticks of 80 ms, or 2.4
	 * s.
	 */
	private int bobOffset;
	private	int bobStep = 1;


	/**
	 * Display width in pixels; the clouds wrap once they pass it.
	 */
	private int screenWidth9;
	/**
	 * Milliseconds between one-pixel cloud steps. The array is static, so delays re-rolled at a
	 * wrap carry over to later instances.
	 */
	private static int[] cloudDelays = { 10, 20 };
	private static int[] cloudIds = { R.id.kidlogin_cloud_1,
			R.id.kidlogin_cloud_2 };

	private RelativeLayout loginAnimLayout;
	/**
	 * Same order as cloudIds and cloudDelays: slot 0 is driven by message 564 and slot 1 by 837.
	 */
	private ImageView[] cloudViews = new ImageView[cloudIds.length];

	private UpdateManager appUpdater;

	/**
	 * -1 means no head is highlighted by keys yet; it is reset on pause and on each selection.
	 */
	private int selectedIndex = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HomeArea area = PrefsUtils.loadHomeArea(this);
		// A saved BACKTOANDROID area makes the activity close at once, before any layout is set.
		if (area == HomeArea.BACKTOANDROID) {
			finish();
		} else {
			PrefsUtils.saveHomeArea(this, HomeArea.LOGINHOME.toString());
			setContentView(R.layout.activity_kidlogin_main);
			// Registers the application as listener only when none is set, so an existing listener
			// is kept.
			if (TimeLimitService.getTimeLimitServiceListener() == null) {
				TimeLimitService
						.setTimeLimitServiceListener((ApplicationImpl) getApplication());
			}
			// Preloads both raw sounds; onStop releases the player and onStart reinitializes it
			// when isSessionActive is true.
			soundPlayer = new SoundPlayer(this, true, false, new int[] {
					R.raw.kid_login, R.raw.click }, null);
			// The override below also builds the kid grid and finds restLayout and messageView, so
			// it must run after setContentView and before anything reads those fields.
			startHideBarsTimer();
			initLoginLayout();
			Log.d("KidLoginPageActivity", "onCreate");
			intNewVersion();
			if (NetworkUtils.isConnect(getApplicationContext())) {
				UpdaterPrefs updaterPrefs = new UpdaterPrefs(this);
				long lastUpdateTime = updaterPrefs.getLong(
						"pref_last_update_time_key", 0L);
				// Runs the category update at most once per 24 h (86,400,000 ms). With the stored
				// default of 0, the first connected launch always runs it.
				if (lastUpdateTime + 24 * 60 * 60 * 1000 < System
						.currentTimeMillis()) {
					// This local updater shadows the UpdateManager field only inside this block.
					AppCategoryUpdater appUpdater = new AppCategoryUpdater(
							getApplicationContext());
					appUpdater.start();
				}
			}
			// The field is null on a fresh instance; auto update is turned off, yet a check still
			// runs on every onCreate. onDestroy clears the context again.
			if (appUpdater == null) {
				appUpdater = UpdateManager.getInstance(this);
				appUpdater.setAutoUpdateEnable(false);
				appUpdater.setContext(this);
			}
			appUpdater.checkUpdate(false);
		}
	}

	@SuppressLint("NewApi")
	private void initLoginLayout() {

		// Before API 16 the width comes from DisplayMetrics; from 16 on it comes from
		// Display.getSize.
		if (Build.VERSION.SDK_INT < 16) {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			screenWidth9 = dm.widthPixels;
		} else {
			Point outSize = new Point();
			getWindowManager().getDefaultDisplay().getSize(outSize);
			screenWidth9 = outSize.x;
		}

		loginAnimLayout = (RelativeLayout) findViewById(R.id.login_anim_hai);

		for (int i = 0; i < cloudIds.length; i++) {
			cloudViews[i] = (ImageView) findViewById(cloudIds[i]);
			// Translation needs API 11. Before layout getWidth may be 0, so the clouds can start
			// at x 0 rather than just off screen.
			if (Build.VERSION.SDK_INT >= 11) {
				cloudViews[i].setTranslationX(-cloudViews[i].getWidth());
			}
		}
		ImageView kidlogin_bg3 = (ImageView) findViewById(R.id.kidlogin_bg3);

		Drawable drawable = getResources().getDrawable(R.drawable.login_bg03);
		Drawable drawable_bg1 = getResources().getDrawable(R.drawable.login_bg01);
		RelativeLayout.LayoutParams lp=(RelativeLayout.LayoutParams)kidlogin_bg3.getLayoutParams();
		// Raises bg3 by bg1's height less half of bg3's own height; for example bg1 200 px and bg3
		// 120 px give a bottom margin of 140 px.
		lp.setMargins(0,0,0, drawable_bg1.getIntrinsicHeight()-(drawable.getIntrinsicHeight()/2));
		// The drawables are only measured here, so their callbacks are detached.
		drawable.setCallback(null);
		drawable_bg1.setCallback(null);
	}

	// 291 sways the login scene, 564 and 837 move the two clouds
	private Handler messageHandler2 = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Every case posts its own next message, so each loop runs until onPause removes the
			// messages; onResume starts them again.
			switch (msg.what) {
			case 291:
				if(swayOffset>=80){
					swayStep=-swayStep;
				}else if(swayOffset<=0){
					swayStep=Math.abs(swayStep);
				}
				if(bobOffset>=15){
					bobStep=-bobStep;
				} else if(bobOffset<=0){
					bobStep=Math.abs(bobStep);
				}
				swayOffset+=swayStep;
				bobOffset+=bobStep;
				// Only the vertical bob reaches the layout, as bottom padding.
				loginAnimLayout.setPadding(0, 0, 0, bobOffset);
				messageHandler2.sendEmptyMessageDelayed(291, 80);
				break;
			case 564:
				if (Build.VERSION.SDK_INT >= 11) {
					moveCloud(cloudViews[0], cloudDelays[0], 564);
				} else {
					moveCloudByPadding(cloudViews[0], cloudDelays[0], 564);
				}
				break;
			case 837:
				if (Build.VERSION.SDK_INT >= 11) {
					moveCloud(cloudViews[1], cloudDelays[1], 837);
				} else {
					moveCloudByPadding(cloudViews[1], cloudDelays[1], 837);
				}
				break;
			}
			super.handleMessage(msg);
		}

	};

	@SuppressLint("NewApi")
	private void moveCloud(ImageView cloud, int delay, int msg) {
		// The next tick is posted before moving, using the delay passed in, so a delay re-rolled
		// at a wrap takes effect one tick later.
		messageHandler2.sendEmptyMessageDelayed(msg, delay);
		float x = cloud.getTranslationX() + 1;
		// Wraps once the cloud is fully past the right edge and restarts it fully off the left;
		// with screen 1280 and cloud 200, x goes from 1480 to -200.
		if (x >= screenWidth9 + cloud.getWidth()) {
			x = -cloud.getWidth();
			// New delay between 9 and 38 ms: Math.random() * 30 truncates to 0..29, plus 9.
			int r = (int) (Math.random() * 30) + 9;
			// The delay slot is chosen by which cloud view this is.
			if (cloud.equals(cloudViews[0])) {
				cloudDelays[0] = r;
			} else {
				cloudDelays[1] = r;
			}
		}
		cloud.setTranslationX(x);
	}

	/**
	 * Fallback for devices below API 11: moves the image right inside its own bounds by left
	 * padding, wrapping to 0 at the screen width.
	 */
	private void moveCloudByPadding(ImageView cloud, int delay, int msg) {
		messageHandler2.sendEmptyMessageDelayed(msg, delay);
		int paddingLeft = cloud.getPaddingLeft() + 1;
		if (paddingLeft >= screenWidth9) {
			paddingLeft = 0;
			int r = (int) (Math.random() * 30) + 9;
			if (cloud.equals(cloudViews[0])) {
				cloudDelays[0] = r;
			} else {
				cloudDelays[1] = r;
			}
		}
		cloud.setPadding(paddingLeft, cloud.getPaddingTop(),
				cloud.getPaddingRight(), cloud.getPaddingBottom());
	}

	@Override
	@SuppressLint("NewApi")
	protected void startHideBarsTimer() {
		super.startHideBarsTimer();
		kidGrid = (FixGridLayout) findViewById(R.id.llt_kidsheadarea_vertical);
		int childNum = kidGrid.getChildCount();
		if (childNum > 1) {
			// Removes from the end and keeps child 0, the head declared in the layout; with 4
			// children it removes indexes 3, 2 and 1.
			for (int i = 1; i < childNum; i++) {
				kidGrid.removeViewAt(childNum - i);
			}
		}
		kidGrid.setVisibility(View.VISIBLE);

		kids = getDatabase().loadKids();

		// A null kid list closes the screen.
		if (kids == null) {
			finish();
			return;
		} else {
			boolean isShowTips = PrefsUtils.loadBooleanData(this,
					"pref_show_login_mask", false);
			// The login mask flag is consumed once and turned into the tutorial flag.
			if (isShowTips) {
				PrefsUtils.saveBooleanData(this, "pref_show_login_mask", false);
				PrefsUtils.saveBooleanData(this, "pref_show_login_tutorial",
						true);
			}

			boolean isInTutorial = PrefsUtils.loadBooleanData(this,
					"pref_in_tutorial", false);
			if (isInTutorial) {
				PrefsUtils.saveBooleanData(this, "pref_in_tutorial", false);
			}

			kidHeadViews = new View[Math.min(kids.size(), 4)];
			// At most four heads are built. Head 0 reuses the layout's view, the rest are
			// inflated, and the HomeResources arrays are indexed by the same i.
			for (int i = 0; i < kids.size() && i != 4; i++) {
				currentKid = kids.get(i);
				if (i == 0) {
					kidHeadViews[i] = findViewById(R.id.llt_loginhead);
				} else {
					kidHeadViews[i] = LayoutInflater.from(this).inflate(
							R.layout.comon_kid_loginhead, null);
					kidGrid.addView(kidHeadViews[i]);
				}

				kidHeadViews[i].setSoundEffectsEnabled(false);
				kidHeadViews[i].findViewById(R.id.llt_kidhead)
						.setBackgroundResource(HomeResources.avatarColors[i]);

				if (Build.VERSION.SDK_INT >= 16) {
					((MaskImageView) kidHeadViews[i].findViewById(R.id.iv_head))
							.setBackground(AvatarUtils.getCircleAvatarDrawable(
									this, currentKid.getAvatar()));
				} else {
					((MaskImageView) kidHeadViews[i].findViewById(R.id.iv_head))
							.setBackgroundDrawable(AvatarUtils
									.getCircleAvatarDrawable(this,
											currentKid.getAvatar()));
				}

				((MaskImageView) kidHeadViews[i].findViewById(R.id.iv_head))
						.setImageResource(HomeResources.avatarIcons[i]);
				((TextView) kidHeadViews[i].findViewById(R.id.tv_kid_name))
						.setText(currentKid.getName());
				int width = getResources().getDimensionPixelSize(
						R.dimen.kid_llt_loginhead_width);
				int height = getResources().getDimensionPixelSize(
						R.dimen.kid_llt_loginhead_height);
				// A width of 0 leaves the layout params the view already has.
				if (width != 0) {
					kidHeadViews[i].setLayoutParams(new LinearLayout.LayoutParams(
							width, height));
				}
				kidHeadViews[i]
						.setBackgroundResource(HomeResources.kidLoginImages[i]);
				
				final int index = i;
				kidHeadViews[i]
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								HomeApplication.isStarted = true;
								handleKidSelected(v, index);
								// Choosing a kid cancels any pending update check.
								UpdateManager appUpdater=UpdateManager.getInstance(KidLoginPageActivity.this);
								appUpdater.cancelCheckTask();
							}
						});
				kidHeadViews[i].setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// On ACTION_DOWN, clears the pressed state on any head with the touched
						// view's id, removing a key highlight; returning false lets the click go
						// through.
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							for (int j = 0; j < kidHeadViews.length; j++) {
								if (v.getId() == kidHeadViews[j].getId()) {
									kidHeadViews[j].setPressed(false);
								}
							}
						}
						return false;
					}
				});
			}

			// measure(0, 0) is an UNSPECIFIED spec, so the head reports its natural size, and that
			// size becomes the cell size for the whole grid.
			kidHeadViews[0].measure(0, 0);
			kidGrid.setmCellWidth(kidHeadViews[0].getMeasuredWidth());
			kidGrid.setmCellHeight(kidHeadViews[0].getMeasuredHeight());

			restLayout = findViewById(R.id.layout_rest);
			closeButton = findViewById(R.id.iv_close);
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideRestLayout();
				}
			});
			fastChannelView = (TextView) findViewById(R.id.txt_fastchannel);
			fastChannelView.setText(R.string.parents_unlock);
			fastChannelView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			fastChannelView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Request 1003 comes back to onActivityResult as the parent unlock.
					PasswordLauncher.show(KidLoginPageActivity.this,
							1003, null,
							PasswordType.NUMBER.toString(), getDatabase()
									.getParentLoginPassword(), Role.PARENT
									.toString(), true);
				}
			});
			messageView = (TextView) findViewById(R.id.txt_msg);
			presentationView = (ImageView) findViewById(R.id.iv_presentation);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK with a known request code is handled here; everything else goes to super.
		if (resultCode == RESULT_OK) {
			Log.d("KidLoginPageActivity", "onActivityResult");
			if (1002 == requestCode) {
				// isSessionActive false makes the next onStart skip the sound player reinit, and
				// checkTimeLimitOnStart false keeps onStart from stopping the service started
				// next.
				isSessionActive = false;
				checkTimeLimitOnStart = false;
				Log.d("KidLoginPageActivity", "6startService--false");
				TimeLimitService.startService(getApplicationContext(), false);
				openPage("kid_home_page");
				return;
			} else if (1003 == requestCode) {
				isSessionActive = false;
				checkTimeLimitOnStart = false;
				// A parent unlock zeroes the session length and starts the service with true,
				// unlike the kid path, which passes false.
				PrefsUtils.saveIntData(getApplicationContext(),
						"pref_time_limit_session_length", 0);
				Log.d("KidLoginPageActivity", "7startService--true");
				TimeLimitService.startService(getApplicationContext(), true);
				openPage("kid_home_page");
				return;
			} else if (1004 == requestCode) {
				// Saving BACKTOANDROID makes any later onCreate finish at once.
				isSessionActive = false;
				stopIwawaCall();
				MyAppFilterService.stopAlarm(getApplicationContext());
				MyAppFilterService
						.stopAppFilterService(getApplicationContext());
				PrefsUtils.saveHomeArea(this,
						HomeArea.BACKTOANDROID.toString());
				openPage("homepage");
				return;
			} else if (1005 == requestCode) {
				isSessionActive = false;
				MyAppFilterService.stopAlarm(getApplicationContext());
				MyAppFilterService
						.stopAppFilterService(getApplicationContext());
				return;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Music is stopped whenever the login screen starts.
		if (MusicService.hasInstance()) {
			MusicService.getInstance().processStopRequest();
		}

		if (checkTimeLimitOnStart) {
			// Saves the service's data before stopping it; exceptions are ignored, so the stop
			// still happens.
			try {
				if (TimeLimitService.getInstance() != null) {
					TimeLimitService.getInstance().saveData();
				}
			} catch (Exception e) {

			}
			TimeLimitService.stopService(getApplicationContext());
			PrefsUtils.saveBooleanData(getApplicationContext(),
					"pref_time_limit_running", false);
		} else {
			checkTimeLimitOnStart = true;
		}
		// Refreshes each head's time-up marker and advances a visible rest countdown.
		checkTime(false);

		if (isSessionActive) {
			soundPlayer.initialize();
		} else {
			isSessionActive = true;
		}

		// Maps purchase type "R" to register and "M" to market; anything else counts as free.
		if (firstStart) {
			firstStart = false;
			Map<String, String> parms = new HashMap<String, String>();
			String purchaseType = PurchaseHelper
					.getPurchaseType(KidLoginPageActivity.this);
			if (purchaseType.equals("R")) {
				parms.put("Type", "register");
			} else if (purchaseType.equals("M")) {
				parms.put("Type", "market");
			} else {
				parms.put("Type", "free");
			}
		}
		Log.d("KidLoginPageActivity", "onStart");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d("KidLoginPageActivity", "onNewIntent");
		if (MusicService.hasInstance()) {
			MusicService.getInstance().processStopRequest();
		}
		if (checkTimeLimitOnStart) {
			Log.d("KidLoginPageActivity", "Stop time limit service.");
			try {
				if (TimeLimitService.getInstance() != null) {
					TimeLimitService.getInstance().saveData();
				}
			} catch (Exception e) {

			}
			TimeLimitService.stopService(getApplicationContext());
			PrefsUtils.saveBooleanData(getApplicationContext(),
					"pref_time_limit_running", false);
		} else {
			checkTimeLimitOnStart = true;
		}
		PrefsUtils.saveHomeArea(this, HomeArea.LOGINHOME.toString());
		startHideBarsTimer();
		checkTime(false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		selectedIndex = -1;
		// Each onResume posts fresh messages, so without this removal a second chain of each loop
		// would run at double speed.
		messageHandler2.removeMessages(291);
		messageHandler2.removeMessages(564);
		messageHandler2.removeMessages(837);
		if (restLayout != null && restLayout.getVisibility() == View.VISIBLE) {
			hideRestLayout();
		}
		Log.d("KidLoginPageActivity", "onPause");
	}

	@Override
	protected void onResume() {
		super.onResume();
		launcherDefault();
		messageHandler2.sendEmptyMessageDelayed(291,80);
		messageHandler2.sendEmptyMessage(564);
		messageHandler2.sendEmptyMessage(837);
		Log.d("KidLoginPageActivity", "onResume");
		// The app filter service starts only when this app is the default home.
		if (isHomeDefault()) {
			MyAppFilterService.startAppFilterService(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (soundPlayer != null) {
			soundPlayer.release();
		}
		Log.d("KidLoginPageActivity", "onStop");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("KidLoginPageActivity", "onDestroy");
		if (appUpdater != null) {
			// Clears the context held by the updater singleton so it no longer refers to this
			// destroyed activity.
			appUpdater.setContext(null);
			appUpdater = null;
		}
	}

	@Override
	public void checkTime(boolean isDestroy) {
		// restLayout and messageView are set only when kids was loaded, so everything here is
		// guarded by that check.
		if (kids != null) {
			if (restLayout.getVisibility() == View.VISIBLE) {
				if (isDestroy) {
					hideRestLayout();
				} else {
					if (timeLimitResult == -4) {
						// With restTimeRemaining 2, one call gives 1 and shows the message, and
						// the next gives 0 and hides the layout; a value already at 0 hides at
						// once.
						if (restTimeRemaining > 0) {
							restTimeRemaining--;
						}
						if (restTimeRemaining == 0) {
							hideRestLayout();
						} else {
							String msg = null;
							try {
								msg = getString(R.string.the_rest_of_the_time_is_not_enough);
							} catch (Exception e) {
								msg = getString(R.string.please_have_a_rest);
							}
							messageView.setText(msg);
						}
					} else if (timeLimitResult == -2) {
						Time time = new Time();
						time.setToNow();
						// For a start of 08:30, startMinute is 510; the layout hides from the
						// first check at or after 8:30.
						int currentTimeMinute = time.hour * 60 + time.minute;
						if (startMinute <= currentTimeMinute) {
							hideRestLayout();
						}
					}
				}
			}

			// Runs over the heads only, so kids beyond the fourth are never checked. The
			// "true"/"false" tag is what handleKidSelected reads.
			for (int i = 0; i < kidHeadViews.length; i++) {
				String kidId = kids.get(i).getId();
				if (TimeLimitUtils.timeLimitCheck(getDatabase(), kidId) == 0) {
					kidHeadViews[i].setTag("true");

					kidHeadViews[i].findViewById(R.id.iv_timeuplogo)
							.setVisibility(View.INVISIBLE);
				} else {
					kidHeadViews[i].setTag("false");
					kidHeadViews[i].findViewById(R.id.iv_timeuplogo)
							.setVisibility(View.VISIBLE);
				}

			}
			super.checkTime(isDestroy);
		}
	}

	private void hideRestLayout() {
		// Hidden first, then the fade-out plays on the gone view.
		restLayout.setVisibility(View.GONE);
		restLayout.startAnimation(AnimationUtils.loadAnimation(this,
				R.anim.animation_fade_out));
	}

	private void handleKidSelected(View v, int position) {
		// Ignores rapid repeat taps. The active kid is stored in the database before any branch
		// runs.
		if (UiUtils.isFastDoubleClick()) {
			return;
		}
		HomeApplication.isStarted = true;
		HomeApplication.switches[0] = true;
		HomeApplication.switches[1] = true;
		selectedIndex = -1;
		soundPlayer.playSound(R.raw.kid_login);
		Kid kid = kids.get(position);
		getDatabase().setActiveKid(kid.getId());
		String fastChannel = "FALSE";
		// "true" means timeLimitCheck returned 0 at the last checkTime; a password type of "NONE"
		// goes straight to the kid home.
		if ("true".equals(v.getTag())) {
			if (kids.get(position).getPasswordType().equals("NONE")) {
				Log.d("KidLoginPageActivity", "8startService--false");
				HomeApplication.isLocked = false;
				TimeLimitService.startService(getApplicationContext(), false);
				openPage("kid_home_page");
			} else {
				// Request 1002 comes back to onActivityResult as the kid login.
				PasswordLauncher.show(KidLoginPageActivity.this,
						1002, null, kids.get(
								position).getPasswordType(), kids
								.get(position).getPassword(), Role.KID
								.toString(), false);
			}
		} else {
			ScheduleRule timeLimit = TimeLimitUtils.getTodayTimeLimit(
					getDatabase(), kid.getId());
			timeLimitResult = TimeLimitUtils.timeLimitCheck(getDatabase(),
					kid.getId());
			if (timeLimitResult == -1) {
				messageView
						.setText(R.string.you_can_not_use_today);
			} else if (timeLimitResult == -6) {
				messageView.setText(null);
			} else if (timeLimitResult == -2 || timeLimitResult == -3) {
				// Only results -2 and -3 use the schedule window, both for startMinute and for the
				// message text.
				startMinute = TimeLimitUtils.timeToMinute(timeLimit
						.getStartTime());
				String msg = null;
				try {
					msg = getString(
							R.string.not_available_for_the_time_period,
							timeLimit.getStartTime(),
							timeLimit.getEndTime());
				} catch (Exception e) {
					msg = getString(R.string.please_have_a_rest);
				}
				messageView.setText(msg);
				if (timeLimitResult == -2) {

				}
			} else if (timeLimitResult == -4 || timeLimitResult == -5) {
				String restMessage = null;
				try {
					// On success restMessage stays null, so the message text is cleared; only a
					// failure shows the rest message.
					restTimeRemaining = TimeLimitUtils
							.getRestTimeRemaining(getDatabase(), kid.getId());
				} catch (Exception e) {
					restMessage = getString(R.string.please_have_a_rest);
				}
				messageView.setText(restMessage);
			}
			// Every out-of-time result opens the rest page and is recorded as fast channel "TRUE".
			openPage("rest_page");
			fastChannel = "TRUE";
		}
		Map<String, String> parms = new HashMap<String, String>();
		parms.put("Kid name", kid.getName());
		Calendar birth = birthdayToCalendar(kid.getBirthday());
		Calendar now = Calendar.getInstance();
		// Age is the difference in years only; someone born in December and checked in January of
		// the next year counts as 1.
		parms.put("Kid age", String.valueOf((now.get(Calendar.YEAR) - birth
				.get(Calendar.YEAR))));
		parms.put("Kid gender", kid.getGender());
		// Avatar strings shorter than 4 characters are recorded as they are; longer ones count as
		// user defined.
		if (kid.getAvatar().length() < 4) {
			parms.put("Kid avatar", kid.getAvatar());
		} else {
			parms.put("Kid avatar", "user defined");
		}
		parms.put("Kid order", "" + position);
		parms.put("Password type", kid.getPasswordType());
		parms.put("Web mode", kid.getWebAccessMode());
		parms.put("Time limit mode", kid.getTimeLimitMode());
		parms.put("Fast channel", fastChannel);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key except those that fall to default is treated as handled.
		boolean handled = true;
		Log.e("KidLoginPageActivity", " login===> " + event.getKeyCode());
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// A back press while the rest layout is visible only hides that layout; otherwise it
			// closes an open number login layout.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (restLayout.getVisibility() == View.VISIBLE) {
					hideRestLayout();
					break;
				}
			}
			if (numberLoginLayout.isShowing()) {
				numberLoginLayout.hide();
				numberLoginLayout.setIsResetPassword(false);
			}
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT: {
			if (kids != null) {
				// Moves left with wrap-around: from -1 or 0 to the last slot, from 2 to 1.
				if (selectedIndex >= 0) {
					kidHeadViews[selectedIndex].setPressed(false);
				}
				if (selectedIndex > 0) {
					selectedIndex--;
				} else {
					selectedIndex = kidHeadViews.length - 1;
				}
				kidHeadViews[selectedIndex].setPressed(true);
			}
			break;
		}
		case KeyEvent.KEYCODE_DPAD_RIGHT: {
			if (kids != null) {
				if (selectedIndex >= 0) {
					kidHeadViews[selectedIndex].setPressed(false);
				}
				// Moves right with wrap-around: from -1 to 0, from the last slot back to 0.
				if ((kidHeadViews.length - 1) > selectedIndex) {
					selectedIndex++;
				} else {
					selectedIndex = 0;
				}
				kidHeadViews[selectedIndex].setPressed(true);
			}
			break;
		}
		case KeyEvent.KEYCODE_BUTTON_X:
		case KeyEvent.KEYCODE_BUTTON_A:
		case KeyEvent.KEYCODE_BUTTON_START:
		case KeyEvent.KEYCODE_ENTER: {
			if (kids != null) {
				// The first confirm key only highlights head 0; the next one selects the
				// highlighted kid.
				if (selectedIndex == -1) {
					selectedIndex++;
					kidHeadViews[selectedIndex].setPressed(true);
				} else {
					handleKidSelected(kidHeadViews[selectedIndex],
							selectedIndex);
				}
			}
			break;
		}
		// Up and down are consumed and do nothing.
		case KeyEvent.KEYCODE_DPAD_UP: {
			break;
		}
		case KeyEvent.KEYCODE_DPAD_DOWN: {
			break;
		}
		default:
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}


	private void stopIwawaCall() {
		// The calling service is stopped only when the device has telephony and that app is
		// installed.
		if (hasTelephony() && isInstallationIwawaCall()) {
			Intent i = new Intent();
			i.setAction("android.intent.action.START_CALLING_SERVICE");
			i.setPackage("com.ralnoro.iwawa.iwawacall");
			stopService(i);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Parses "yyyy-MM-dd" in the US locale; if parsing fails it logs the error and returns the
	 * current time, which gives an age of 0.
	 */
	public Calendar birthdayToCalendar(String birthday) {
		Calendar birth = null;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
					Locale.US);
			birth = Calendar.getInstance();
			birth.setTime(sdf.parse(birthday));
		} catch (Exception e) {
			e.printStackTrace();
			birth = Calendar.getInstance();
		}
		return birth;
	}

}
