/*
 * Backs a simpler grid of app buttons that launches the tapped app. getView reuses or inflates a
 * cell, binds its label and icon, and attaches a click listener that builds a launch intent. The
 * intent is built the same way as in KidAppsAdapter, minus the sound, permission check and icon
 * cache. The context must be a BaseActivity, since the listener casts it.
 */
package com.ralnoro.iwawahome2.adapters;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.beans.Kid;
import com.ralnoro.iwawahome2.beans.KidHomeAppInfo;
import com.ralnoro.iwawahome2.ui.BaseActivity;
import com.ralnoro.iwawahome2.utils.UiUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

public class KidClickAppsAdapter extends BaseAdapter {
	private List<KidHomeAppInfo> apps;
	private Context context;
	private Kid kid;
	private Bitmap decodedImage;
	private LayoutInflater inflater;
	private boolean pressed = false;

	public KidClickAppsAdapter(List<KidHomeAppInfo> apps, Context context,
			Kid kid) {
		this.apps = apps;
		this.context = context;
		this.kid = kid;
		inflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return apps.size();
	}

	public Object getItem(int position) {
		return apps.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * The click listener is reattached on every call so a recycled cell launches the app at its
	 * current position.
	 */
	@SuppressLint("NewApi")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		KidClickAppsAdapter.ClickViewHolder holder = null;
		apps.get(position).isFolder();
		// Child views are looked up only for a newly inflated cell; a recycled one returns its
		// ClickViewHolder from the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.gridview_app_item_click,
					null);
			holder = new ClickViewHolder();
			holder.container = (RelativeLayout) convertView
					.findViewById(R.id.btn_layout);
			holder.icon = (ImageView) convertView.findViewById(R.id.btn_app);
			holder.icon.setSoundEffectsEnabled(false);
			holder.label = (TextView) convertView.findViewById(R.id.app_name);
			convertView.setTag(holder);
		} else {
			holder = (KidClickAppsAdapter.ClickViewHolder) convertView.getTag();
		}

		holder.icon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!UiUtils.isFastDoubleClick()) {
					// The app is read at tap time, so the launch uses whatever the list holds at
					// that position then.
					KidHomeAppInfo app = (KidHomeAppInfo) apps.get(position);
					Intent intent = new Intent("android.intent.action.MAIN");

					// Extras and launcher flags go only to other packages; an activity in this
					// package gets a bare MAIN intent with its component set.
					if (!app.getAppPackageName().equals(
							context.getPackageName())) {
						// For the drawing app: the kid's name, the locale as language_COUNTRY,
						// and, only below KitKat, the stored storage setting.
						if (app.getAppPackageName().equals("com.ralnoro.iwawa.iwawadraw")) {
							intent.putExtra("iwawahome2.intent.extra.kid_name", kid.getName());
							String storage = ((BaseActivity)context).getDatabase().getSettingValue("key_storage");
							if ((storage != null) && (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT)) {
								intent.putExtra("iwawahome2.intent.extra.storage", storage);
							}
							String language = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
							intent.putExtra("iwawahome2.intent.extra.language", language);
						}
						intent.addCategory("android.intent.category.LAUNCHER");
						intent.addFlags(270532608);
					}
					ComponentName cn = new ComponentName(app.getAppPackageName(), app.getAppMainClassName());
					intent.setComponent(cn);
					// An app that is gone or lost its activity is logged and nothing opens.
					try {
						context.startActivity(intent);
						((BaseActivity)context).transitionAnimation();
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		});

		// An app with no drawable gets its icon decoded from the asset named by getAppIconUrl.
		if (this.apps.get(position).getAppIcon() == null){
			holder.icon.setImageBitmap(getImageFromAssetsFile(context,this.apps.get(position).getAppIconUrl()));
		} else {
			holder.icon.setImageDrawable(this.apps.get(position).getAppIcon());
		}
		holder.label.setText(this.apps.get(position).getAppName());
		return convertView;
	}

	/**
	 * Decodes the asset into the shared decodedImage field and returns an unfiltered copy of the
	 * same width and height.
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
		return Bitmap.createScaledBitmap(decodedImage,decodedImage.getWidth(), decodedImage.getHeight(), false);
	}

	class ClickViewHolder {
		RelativeLayout container;
		ImageView icon;
		TextView label;

		ClickViewHolder() {
		}
	}
}
