/*
 * Lets the kid pick a background from a grid. Cell 0 opens a gallery picker for a custom photo,
 * and cells 1..n are built-in images from UiUtils.getBgDrawable. A built-in pick stores its
 * directory as the kid's background and its position as the login theme. A custom photo is
 * center-cropped to the screen size and written as a PNG under the app's files directory on a
 * worker thread. The grid stays hidden behind a progress bar until the handler hears the write
 * finished. selectedIndex links the stored login theme, the grid's checkmark and the click
 * handlers.
 */
package com.ralnoro.iwawahome2.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.adapters.KidAppGridAdapter;
import com.ralnoro.iwawahome2.apps.gallery.GalleryFolderActivity;
import com.ralnoro.iwawahome2.beans.Kid;
import com.ralnoro.iwawahome2.ui.widget.RoundImageView;
import com.ralnoro.iwawahome2.utils.ImageLoader;
import com.ralnoro.iwawahome2.utils.KidPreferences;
import com.ralnoro.iwawahome2.utils.SoundPlayer;
import com.ralnoro.iwawahome2.utils.UiUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class KidChangeCardThemeActivity extends ThemedHomeActivity implements
		View.OnClickListener,TitleBar.OnBackClickListener {
	/**
	 * Built-in paths; grid position p maps to backgroundPaths[p - 1], because position 0 is the
	 * custom-photo cell.
	 */
	private String[] backgroundPaths;
	private TitleBar titleBar;
	private int skinType;
	private float density;
	private GridView gridView;
	private ProgressBar progressBar;
	private DisplayMetrics displayMetrics;
	private int screenHeight;
	private int screenWidth;
	private Kid kid;
	private LinearLayout[] layouts;
	private KidAppGridAdapter themeHelper;
	private ThemeAdapter themeAdapter;
	private SoundPlayer soundPlayer;
	/**
	 * Set by the writer thread and cleared by the handler, which only restores the grid when it
	 * finds it true.
	 */
	private boolean imageSaved;
	private String savedPath;
	String fileSuffix = null;
	/**
	 * The quoted BG is kept literally, giving names like BG_ followed by date digits, an
	 * underscore and time digits.
	 */
	private final String datePattern = "'BG'_yyyyMMdd_HHmmss";
	private final String backgroundDir = "/image/background/";

	/**
	 * Grid position that shows the checkmark; -1 means the custom photo is current, which matches
	 * no position.
	 */
	private int selectedIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kid_changethemes);
		startHideBarsTimer();
	}

	@SuppressLint("NewApi") 
	private void startHideBarsTimer() {
		kid = getKid();
		// Login theme -1 maps to cell 0. Cell 0 without a saved file named background + "_.png"
		// falls back to cell 1, the first built-in image.
		selectedIndex = Integer.parseInt(kid.getLoginTheme());
		if (selectedIndex == -1) {
			selectedIndex = 0;
		}
		if (selectedIndex == 0
				&& !new File(kid.getBackground() + "_.png").exists()) {
			selectedIndex = 1;
		}

		Intent intent = getIntent();
		skinType = intent.getIntExtra("skinType", 0);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		titleBar = (TitleBar) findViewById(R.id.title_bar);
		titleBar.setMode(11);
		titleBar.setOnBackClickListener(this);
		// Besides the returned density, this fills screenWidth and screenHeight, which later set
		// the crop size for custom photos.
		density = stopHideBarsTimer();
		setupGrid();
		soundPlayer = new SoundPlayer(this, false, false,
				new int[] { R.raw.click }, null);

	}

	@Override
	protected void onStart() {
		boolean isEnable = KidPreferences.getBooleanPreference(this, kid,
				"sound_effect", false);
		soundPlayer.setEnable(isEnable, false);
		soundPlayer.initialize();
		super.onStart();
	}


	@Override
	protected void onStop() {
		soundPlayer.release();
		super.onStop();
	}

	private float stopHideBarsTimer() {
		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;
		return displayMetrics.density;
	}

	@Override
	protected void onDestroy() {
		layouts = null;
		themeHelper = null;
		setContentView(R.layout.empty_layout);
		super.onDestroy();
	}

	private void showPermissionDialog() {
		// Creates a directory named after the kid on external storage before launching the gallery
		// picker, with 1012 as both the extra value and the request code.
		File file = new File(Environment.getExternalStorageDirectory() + "/"
				+ kid.getName());
		if (!file.exists()) {
			file.mkdir();
		}
		Intent intent = new Intent(this, GalleryFolderActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("select_background", 1012);
		startActivityForResult(intent, 1012);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1012:
			Log.e("KidChangeThemeActivity","ssssAVATAR_SELECT_REQUEST_CODE="+ resultCode);
			if (resultCode == RESULT_OK) {
				// Hides the grid and shows progress until the handler reports that the background
				// thread has written the file.
				gridView.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				Bundle extras = data.getExtras();
				Bitmap bitmapPhoto = BitmapFactory.decodeFile(extras
						.getString("gallery_select").toString());
				bitmapPhoto = getShearPictures(bitmapPhoto, screenWidth,
						screenHeight);
				String name = generateName(System.currentTimeMillis());
				// Returns the target path at once while the file is still being written on another
				// thread.
				String photoPath = saveAvatar(this, bitmapPhoto, name,
						kid.getBackground());
				// Evicts any cached bitmap for this path so the new image is loaded instead of a
				// stale one.
				ImageLoader.from(getApplicationContext()).memoryCache
						.remove(photoPath);
				// Cuts the path at its last "_", which drops the "_.png" suffix; BG_d_t_.png
				// becomes BG_d_t. This is the base that startHideBarsTimer tests with + "_.png".
				String path = photoPath.substring(0,
						photoPath.lastIndexOf("_"));
				kid.setLoginTheme("" + selectedIndex);
				getDatabase().saveKidBackground(kid.getId(), path,kid.getThemeSelect());
				kid.setBackground(path);

				// Stores 0 as the login theme, which startHideBarsTimer reads back as the
				// custom-photo cell.
				selectedIndex = 0;
				getDatabase().saveKidLoginTheme(kid.getId(),
						"" + selectedIndex);
				themeAdapter.notifyDataSetChanged();
			}

			break;
		default:
			break;
		}
	}

	/**
	 * Created during field setup on the activity's thread, so handleMessage runs there and may
	 * touch views sent from the writer thread.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (imageSaved) {
				imageSaved = false;
				progressBar.setVisibility(View.GONE);
				gridView.setVisibility(View.VISIBLE);
			}

		};
	};

	/**
	 * Builds the path and creates parent directories synchronously. The thread then deletes the
	 * previous custom file (backgroundPath + "_.png"), writes the PNG, and messages the handler,
	 * also when the write fails.
	 */
	public String saveAvatar(Context context, final Bitmap bm, String name,
			final String backgroundPath) {
		savedPath = null;
		fileSuffix = "_.png";
		savedPath = getBackgroundDir(this) + name + fileSuffix;
		File file = new File(savedPath);
		File saveDir = file.getParentFile();
		if (!saveDir.exists()) {
			saveDir.mkdirs();
		}
		new Thread() {
			public void run() {
				FileOutputStream fos = null;
				try {
					File file = new File(backgroundPath + fileSuffix);
					if (file != null) {
						file.delete();
					}
					fos = new FileOutputStream(savedPath);
					bm.compress(Bitmap.CompressFormat.PNG, 80, fos);
				} catch (Exception e) {
					savedPath = null;
					e.printStackTrace();
				} finally {
					if (null != fos) {
						try {
							fos.close();
						} catch (Exception e2) {
							// ignored
						}
					}
				}
				// Sent once the file is closed, and also after a failed write, so the grid
				// always comes back.
				imageSaved = true;
				handler.sendEmptyMessage(0);
			};

		}.start();
		return savedPath;
	}

	/**
	 * Center-crops to width h/(w/h). For 1600x900 that is 506 pixels wide, starting at x = (1600 -
	 * 506) / 2 = 547, taken from a copy scaled to w+1 by h+1.
	 */
	public Bitmap getPortBitmap(Bitmap bitmap) {

		int w = bitmap.getWidth();
		int h = bitmap.getHeight();

		float imageAspect = (float) (h * 1.0
				/ (float) (w * 1.0 / h * 1.0));

		int dis = ((w - (int) imageAspect) / 2);

		Bitmap bitmap_back = Bitmap.createScaledBitmap(bitmap, w + 1, h + 1,
				true);
		return Bitmap.createBitmap(bitmap_back, dis, 0, (int) imageAspect, h);

	}

	private void setupGrid() {
		// Built-in images depend on both the skin type from the intent and the kid's theme
		// selection.
		backgroundPaths = UiUtils.getBgDrawable(this, skinType,
				kid.getThemeSelect());

		gridView = (GridView) findViewById(R.id.gallery_folder_gridview);
		gridView.setVerticalSpacing(getResources().getDimensionPixelSize(
				R.dimen.kid_changegridview_vertical_space));

		themeAdapter = new ThemeAdapter(backgroundPaths, this);

		if (isPortrait()) {
			gridView.setNumColumns(2);
		} else {
			gridView.setNumColumns(4);
		}
		gridView.setAdapter(themeAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int index, long id) {
				soundPlayer.playSound(R.raw.click);
				// Cell 0 opens the picker. Any other cell saves the directory part of its path,
				// cut at the last "/", and then stores the cell position as the login theme.
				if (index == 0) {
					showPermissionDialog();
				} else {
					String path = backgroundPaths[index - 1];
					String realPath = path.substring(0, path.lastIndexOf("/"));
					selectedIndex = index;
					kid.setLoginTheme("" + selectedIndex);
					getDatabase().saveKidBackground(kid.getId(), realPath,kid.getThemeSelect());
					kid.setBackground(realPath);
					themeAdapter.notifyDataSetChanged();
					getDatabase().saveKidLoginTheme(kid.getId(),
							"" + selectedIndex);
				}

			}
		});

	}

	private class ThemeAdapter extends BaseAdapter {
		private Context context;
		private String[] names;
		

		public ThemeAdapter(String[] names, Context context) {
			this.names = names;
			this.context = context;
		}

		@Override
		public int getCount() {
			// One extra cell for the custom-photo picker at position 0.
			return names.length + 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup perent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(context, R.layout.thumbnail_layout,
						null);
				holder.thumbnail = (RoundImageView) convertView
						.findViewById(R.id.ibtn_thumbnail);
				holder.selectedIcon = (ImageView) convertView
						.findViewById(R.id.iv_selected);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.thumbnail.setRectAdius(10.0F);
			if (selectedIndex == position) {
				holder.selectedIcon.setVisibility(View.VISIBLE);
			} else {
				holder.selectedIcon.setVisibility(View.INVISIBLE);
			}

			if (position == 0) {
				// A background under external storage marks cell 0 and sets selectedIndex to -1,
				// so later getView calls leave every checkmark hidden.
				if (kid.getBackground().contains(
						Environment.getExternalStorageDirectory().toString())) {
					holder.selectedIcon.findViewById(R.id.iv_selected)
							.setVisibility(View.VISIBLE);
					selectedIndex = -1;
				}
				holder.thumbnail.setSoundEffectsEnabled(false);
				holder.thumbnail.setImageResource(R.drawable.lab_rtbeijing00);
				holder.thumbnail
						.setBackgroundResource(R.drawable.lab_rtbeijing);

			} else {
				// Thumbnails are loaded at the kid_bgthumbnail dimensions from names[position -
				// 1], shifted by one for the picker cell.
				ImageLoader
						.from(context)
						.displayImage(holder.thumbnail, names[position - 1], -1,
								getResources().getDimensionPixelSize(
										R.dimen.kid_bgthumbnail_width),
								getResources().getDimensionPixelSize(
										R.dimen.kid_bgthumbnail_height), 0);
				holder.thumbnail.setSoundEffectsEnabled(false);
				holder.thumbnail.setImageResource(R.drawable.lab_rtbeijing00);
			}
			return convertView;
		}

		private class ViewHolder {
			public RoundImageView thumbnail;
			public ImageView selectedIcon;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The key is routed through onBackClick and always reported as handled, even when
			// onBackClick does not finish.
			onBackClick();
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibtn_thumbnail:
			soundPlayer.playSound(R.raw.click);
			showPermissionDialog();
			break;
		default:
			break;
		}

	}

	@Override
	public boolean onBackClick() {
		// Only finishes while the grid is visible, so back is ignored while a custom photo is
		// being saved.
		if (gridView.getVisibility() == View.VISIBLE) {
			soundPlayer.playSound(R.raw.click);
			finish();
		}
		return false;
	}

	/**
	 * Scales by the smaller of the two ratios so both sides cover the screen, then crops the
	 * center. For 2000x1500 on 1000x500 the ratios are 2 and 3, so f = 2. The scaled size is
	 * 1001x751 (+1 to cover truncation), and the crop is 1000x500 at (0, 125).
	 */
	public Bitmap getShearPictures(Bitmap bitmap, int screenWidth,
			int screenHeight) {
		float scaleWidth = (float) (bitmap.getWidth() * 1.0 / screenWidth);
		float scaleHeight = (float) (bitmap.getHeight() * 1.0 / screenHeight);
		float f = scaleWidth < scaleHeight ? scaleWidth : scaleHeight;
		int w = (int) (bitmap.getWidth() / f) + 1;
		int h = (int) (bitmap.getHeight() / f) + 1;
		Bitmap bitmap_back = Bitmap.createScaledBitmap(bitmap, w, h, true);
		int disX = ((int) (bitmap.getWidth() / f) - screenWidth) / 2;
		int disY = ((int) (bitmap.getHeight() / f) - screenHeight) / 2;
		return Bitmap.createBitmap(bitmap_back, disX, disY, screenWidth,
				screenHeight);
	}

	public String generateName(long dateTaken) {
		Date date = new Date(dateTaken);
		return new SimpleDateFormat(datePattern).format(date);
	}

	/**
	 * Internal storage location under the app's files directory, not external storage.
	 */
	private String getBackgroundDir(Context context) {
		return context.getFilesDir().toString() + backgroundDir;
	}

}
