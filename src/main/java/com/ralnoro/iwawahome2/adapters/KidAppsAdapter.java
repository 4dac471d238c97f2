/*
 * Backs a grid of a kid's apps. Each cell shows the app's label and an icon that swaps to a
 * highlighted bitmap while pressed, and a tap launches the app. getView reuses or inflates a cell
 * and attaches touch and click listeners, plus a long-click listener when a folder id is set. It
 * then takes the icon from an LRU cache of HighlightedIcon pairs keyed by the app's entry,
 * decoding from an asset or the app's drawable on a miss. The listeners cast the context, so it
 * must be a KidAllAppsActivity that is also a BaseActivity. initiFolder separately fills a
 * folder's own grid.
 */
package com.ralnoro.iwawahome2.adapters;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.LruCache;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.beans.FolderAppInfo;
import com.ralnoro.iwawahome2.beans.FolderAppInfoData;
import com.ralnoro.iwawahome2.beans.Kid;
import com.ralnoro.iwawahome2.beans.KidHomeAppInfo;
import com.ralnoro.iwawahome2.draggridview.AppGridUtils;
import com.ralnoro.iwawahome2.draggridview.FolderGridAdapter;
import com.ralnoro.iwawahome2.ui.BaseActivity;
import com.ralnoro.iwawahome2.ui.KidAllAppsActivity;
import com.ralnoro.iwawahome2.ui.ParentAccountActivity;
import com.ralnoro.iwawahome2.utils.LanguageUtils;
import com.ralnoro.iwawahome2.utils.UiUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class KidAppsAdapter extends BaseAdapter {
	private List<KidHomeAppInfo> apps;
	private Context context;
	private Kid kid;
	private Bitmap decodedImage;
	private String folderId;
	/**
	 * Fallback drawable, decoded once in the constructor, used whenever an app's own icon yields
	 * no state drawable.
	 */
	private HighlightedIcon folderIcon;
	/**
	 * Keyed by KidHomeAppInfo.getmEntry(), so two apps with the same entry share one cached icon.
	 */
	private BitmapCache bitmapCache;
	private LayoutInflater inflater;
	private boolean pressed = false;
	private int touchedPosition;
	/**
	 * Zero means the folder item dimensions are not loaded yet; initiFolder reads them on first
	 * use and keeps them.
	 */
	private int folderItemWidth = 0;
	private int folderItemHeight = 0;

	public KidAppsAdapter(List<KidHomeAppInfo> apps, Context context,
			Kid kid, String folderId) {
		this.apps = apps;
		this.context = context;
		this.kid = kid;
		this.folderId = folderId;
		inflater = LayoutInflater.from(context);
		folderIcon = new HighlightedIcon(BitmapFactory.decodeResource(
				context.getResources(), R.drawable.ic_et_wenjianjia));
		bitmapCache = new BitmapCache();
	}

	/**
	 * Swaps the list reference rather than copying it. Click handlers read apps at tap time, so
	 * they see the new list at once.
	 */
	public void setList(List<KidHomeAppInfo> list) {
		this.apps = list;
		notifyDataSetChanged();
	}

	public int getCount() {
		return apps.size();
	}

	public Object getItem(int position) {
		return apps.get(position);
	}

	/**
	 * The id is just the position, so ids do not follow an app when the list is reordered.
	 */
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		AppViewHolder holder = null;
		final KidHomeAppInfo info = apps.get(position);
		info.isFolder();
		// View-holder reuse: only a freshly inflated cell looks up its child views; a recycled
		// cell gets them back from its tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.all_gridview_app_item, null);
			holder = new AppViewHolder();
			holder.container = (RelativeLayout) convertView
					.findViewById(R.id.ibtn_layout);
			holder.icon = (ImageView) convertView.findViewById(R.id.ibtn_app);
			holder.icon.setSoundEffectsEnabled(false);
			holder.label = (TextView) convertView.findViewById(R.id.tv_app_name);
			convertView.setTag(holder);
		} else {
			holder = (AppViewHolder) convertView.getTag();
		}
		// Listeners are reattached on every call because a recycled cell may have held another
		// position, and each listener captures the final position of this call.
		holder.icon.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only the first DOWN while nothing is pressed records its position, so a second
				// finger on another icon does not overwrite it.
				if ((event.getAction() == MotionEvent.ACTION_DOWN) && (!pressed)) {
					pressed = true;
					touchedPosition = position;
				}
				if ((event.getAction() == MotionEvent.ACTION_UP)
						|| (event.getAction() == MotionEvent.ACTION_CANCEL)) {
					// pressed is cleared only by UP or CANCEL on the same position that set it.
					if (touchedPosition == position)
						pressed = false;
				}
				// Returning false leaves the event unconsumed, so the click and long-click
				// listeners still receive it.
				return false;
			}
		});

		// The long-press and folder-selection hooks exist only when the adapter was built with a
		// folder id.
		if (folderId != null) {
			((KidAllAppsActivity) context)
					.setSelectFolderListener(new ItemClickListener2() {
						@Override
						public void onItemClick(int intent) {
							((KidAllAppsActivity) context).hiddenProgress();
						}
					});

			holder.icon.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					((KidAllAppsActivity) context).longApp(info, position);
					// Returning true consumes the long press, so the same gesture does not also
					// fire onClick.
					return true;
				}

			});
		}
		holder.icon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!UiUtils.isFastDoubleClick()) {
					((KidAllAppsActivity) context).playSound(
							R.raw.click);
					// The app is read from apps at tap time, not from the info captured at bind
					// time, so a list swapped by setList is honoured.
					KidHomeAppInfo app = (KidHomeAppInfo) apps.get(position);
					Map<String, String> flurryMap = new HashMap<String, String>();
					flurryMap.put("Package", app.getAppPackageName());
					flurryMap.put("Category", app.getAppType());
					String Language = Locale.getDefault().getLanguage()
							+ "_" + Locale.getDefault().getCountry();
					flurryMap.put("Language", LanguageUtils.getLanguageName(
							context, Language));
					Calendar birthdayCal = ParentAccountActivity
							.birthdayToCalendar(kid.getBirthday());
					flurryMap.put("Kid age", String.valueOf(Calendar
							.getInstance().get(Calendar.YEAR) - birthdayCal.get(Calendar.YEAR)));
					flurryMap.put("Kid gender", kid.getGender());
					Intent intent = new Intent("android.intent.action.MAIN");
					// For an activity of this package, launching the camera without the CAMERA
					// permission requests it and returns without starting anything.
					if (app.getAppPackageName().equals(
							context.getPackageName())) {
						if ((app.getAppMainClassName().equals("com.ralnoro.iwawahome2.apps.CameraActivity")) &&
								(!((KidAllAppsActivity) context).isPermissionGranted(Manifest.permission.CAMERA, 0))) {
							((KidAllAppsActivity) context).requestCameraPermissions();
							return;
						}
						intent.putExtra("app_name", app.getAppName());
					} else if (app.getAppPackageName().equals("com.ralnoro.iwawa.iwawadraw")) {
						intent.putExtra("iwawahome2.intent.extra.kid_name", kid.getName());
						String storage = ((BaseActivity)context).getDatabase().getSettingValue("key_storage");
						if ((storage != null) && (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT)) {
							intent.putExtra("iwawahome2.intent.extra.storage", storage);
						}
						String language = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
						intent.putExtra("iwawahome2.intent.extra.language", language);
					}
					// Only apps from other packages get the LAUNCHER category and the extra flags.
					if (!app.getAppPackageName().equals(context.getPackageName())) {
						intent.addCategory("android.intent.category.LAUNCHER");
						intent.addFlags(270532608);
					}
					// If building or starting the intent throws, the exception is dropped and
					// transitionAnimation is skipped, because it comes after startActivity.
					try {
						ComponentName cn = new ComponentName(app.getAppPackageName(), app.getAppMainClassName());
						intent.setComponent(cn);
						intent.putExtra("senca.iwawastore.intent.extra.LAUNCH_HOST", "iWawaHome");
						context.startActivity(intent);
						((BaseActivity)context).transitionAnimation();
					} catch (Exception e) {
					}
				}
			}
		});
		if (this.apps.get(position).getAppIcon() == null) {
			holder.icon.setImageBitmap(getImageFromAssetsFile(context, this.apps.get(position).getAppIconUrl()));
		} else {
			holder.icon.setImageDrawable(this.apps.get(position).getAppIcon());
		}
		holder.label.setText(this.apps.get(position).getAppName());
		// The first row of cells gets top padding. In portrait positions 0–2 get it, in landscape
		// positions 0–4, so position 3 is padded only in landscape. Any other orientation leaves
		// whatever padding the recycled cell had.
		int orientation = context.getResources().getConfiguration().orientation;
		if (Configuration.ORIENTATION_PORTRAIT == orientation) {
			if (position < 3) {
				holder.container.setPadding(0,
						context.getResources().getDimensionPixelSize(R.dimen.kid_applayout_top), 0, 0);
			} else {
				holder.container.setPadding(0, 0, 0, 0);
			}
		} 
		else if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
			if (position < 5) {
				holder.container.setPadding(0,
						context.getResources().getDimensionPixelSize(R.dimen.kid_applayout_top), 0, 0);
			} else {
				holder.container.setPadding(0, 0, 0, 0);
			}
		}
		
		// On a cache miss the source bitmap comes from the asset path when the app has no
		// drawable, otherwise from converting its drawable.
		String key = this.apps.get(position).getmEntry();
		Bitmap appBitmap = null;
		HighlightedIcon highlightedIcon = (HighlightedIcon) bitmapCache.get(key);
		if (highlightedIcon == null) {
			if (this.apps.get(position).getAppIcon() == null) {
				appBitmap = getImageFromAssetsFile(context,
						this.apps.get(position).getAppIconUrl());
			} else {
				appBitmap = AppGridUtils.drawableToBitmap(this.apps.get(position).getAppIcon());
			}
		}
		StateListDrawable stateDrawable = null;
		if (highlightedIcon != null) {
			stateDrawable = highlightedIcon.getDrawable(context);
		} else if (appBitmap != null) {
			highlightedIcon = new HighlightedIcon(appBitmap);
			stateDrawable = highlightedIcon.getDrawable(context);
			if (stateDrawable != null) {
				bitmapCache.put(key, highlightedIcon);
			}
		}
		// Falls back to the folder icon when no cached or new icon produced a drawable.
		if (stateDrawable == null) {
			
			stateDrawable = folderIcon.getDrawable(context);
		}
		holder.icon.setImageDrawable(stateDrawable);
		return convertView;
	}

	/**
	 * Decodes the asset at nameFile into the shared decodedImage field and returns a same-size,
	 * unfiltered copy made by createScaledBitmap.
	 */
	public Bitmap getImageFromAssetsFile(Context context, String nameFile) {
		AssetManager am = context.getResources().getAssets();
		InputStream is = null;
		try {
			is = am.open(nameFile);
			decodedImage = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return Bitmap
				.createScaledBitmap(decodedImage, decodedImage.getWidth(),decodedImage.getHeight(), false);
	}

	/**
	 * Gives folderView a new FolderGridAdapter over the folder's entries. Both grid spacings read
	 * the same dimension, so horizontal and vertical gaps match.
	 */
	public void initiFolder(FolderAppInfoData folderAppInfoData,GridView folderView) {
		List<FolderAppInfo> tempInfos = folderAppInfoData.getInfoList();
		if (folderItemWidth == 0) {
			folderItemWidth = context.getResources().getDimensionPixelSize(R.dimen.folder_item_widht);
			folderItemHeight = context.getResources().getDimensionPixelSize(R.dimen.folder_item_height);
		}
		FolderGridAdapter adapter = new FolderGridAdapter(tempInfos, context,folderItemWidth, folderItemHeight);
		folderView.setVerticalSpacing(context.getResources().getDimensionPixelSize(
						R.dimen.folder_gridview_verticalSpacing));
		folderView.setHorizontalSpacing(context.getResources().getDimensionPixelSize(
						R.dimen.folder_gridview_verticalSpacing));
		folderView.setAdapter(adapter);
	}

	/**
	 * The limit of 6291456 is in bytes, because sizeOf returns each entry's bitmap byte count.
	 * Least-recently used icons are evicted once the total exceeds it.
	 */
	private class BitmapCache extends LruCache<String, HighlightedIcon> {

		public BitmapCache() {
			super(6291456);
		}

		@Override
		protected int sizeOf(String key, HighlightedIcon value) {
			return measureEntry(key, value);
		}

		protected int measureEntry(String s,
				KidAppsAdapter.HighlightedIcon highlightedIcon) {
			return highlightedIcon.getSize();
		}
	}

	/**
	 * Holds a pressed and a normal bitmap for one icon. The normal bitmap is the source drawn at
	 * (8,8) on a canvas 16 pixels wider and taller, so 48x48 becomes 64x64. The highlight comes
	 * from AppGridUtils.highlightImage. A null source leaves both bitmaps null.
	 */
	private class HighlightedIcon {
		private Bitmap highlightBitmap;
		private Bitmap normalBitmap;

		public HighlightedIcon(Bitmap bitmap) {
			if (bitmap != null) {
				normalBitmap = Bitmap.createBitmap(bitmap.getWidth() + 16,
						bitmap.getHeight() + 16, Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(normalBitmap);
				c.drawBitmap(bitmap, 8.0F, 8.0F, null);
				highlightBitmap = AppGridUtils.highlightImage(bitmap, 8,
						15, 2130706687);
			}
		}

		/**
		 * Sums both bitmaps' byte counts; a 64x64 ARGB_8888 bitmap counts 64*64*4 = 16384 bytes.
		 * Returns 0 when the source was null.
		 */
		public int getSize() {
			int i = 0;
			if (normalBitmap != null) {
				i += normalBitmap.getByteCount();
			}
			if (highlightBitmap != null) {
				i += highlightBitmap.getByteCount();
			}
			return i;
		}

		/**
		 * Builds a new StateListDrawable on each call. The state id 16842919 is added before the
		 * wildcard because a StateListDrawable uses the first matching entry and the wildcard
		 * matches every state. Returns null unless both bitmaps exist.
		 */
		public StateListDrawable getDrawable(Context context) {
			StateListDrawable stateDrawable = null;
			if ((normalBitmap != null) && (highlightBitmap != null)) {
				stateDrawable = new StateListDrawable();
				stateDrawable.addState(new int[] { 16842919 },
						new BitmapDrawable(context.getResources(),
								highlightBitmap));
				stateDrawable.addState(StateSet.WILD_CARD, new BitmapDrawable(
						context.getResources(), normalBitmap));
			}
			return stateDrawable;
		}
	}

	class AppViewHolder {
		RelativeLayout container;
		ImageView icon;
		TextView label;

		AppViewHolder() {
		}
	}
}
