/*
 * Binds FolderInfo entries to RecyclerView rows that show only an icon, with no name, loaded from
 * the app's assets. Each icon gets a glow effect while pressed. Every loaded icon becomes a
 * FolderReplaceGlowIcon holding a normal bitmap and a highlighted bitmap, which are combined into
 * a pressed-state drawable. Built icons are kept in a byte-bounded LRU cache keyed by the asset
 * path. Rows whose icon fails to load fall back to a default folder icon. Taps are passed to the
 * ItemClickListener, and long presses are consumed without a callback.
 */
package com.ralnoro.iwawahome2.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.LruCache;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.beans.FolderInfo;
import com.ralnoro.iwawahome2.draggridview.AppGridUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The adapter for apps in the Folder
 * 
 */
public class FolderReplaceAdapter extends
		RecyclerView.Adapter<FolderReplaceAdapter.FolderReplaceViewHolder> {

	/**
	 * Used to open assets and create drawables; the inner glow icon class also reads it for its
	 * margin.
	 */
	private Context context;
	private List<FolderInfo> folders = new ArrayList<FolderInfo>();
	private ItemClickListener itemClickListener;

	private FolderReplaceGlowIcon defaultIcon;
	private FolderReplaceIconCache iconCache;

	/**
	 * The assignment order matters: FolderReplaceGlowIcon's field initializer reads context, so
	 * context must be set before defaultIcon is built.
	 */
	public FolderReplaceAdapter(Context context, List<FolderInfo> folders) {
		this.context = context;
		this.folders = folders;
		defaultIcon = new FolderReplaceGlowIcon(BitmapFactory
				.decodeResource(context.getResources(),
						R.drawable.ic_et_wenjianjia));
		iconCache = new FolderReplaceIconCache();
	}

	/**
	 * Replaces the list reference without notifying observers; callers need to call a notify
	 * method afterwards.
	 */
	public void setListData(List<FolderInfo> folders) {
		this.folders = folders;
	}

	public void setItemClickListener(ItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	@Override
	public int getItemCount() {
		return folders.size();
	}

	@Override
	public FolderReplaceViewHolder onCreateViewHolder(ViewGroup viewGroup,
			int position) {
		View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(
				R.layout.list_app_folder_replace_item, viewGroup, false);
		return new FolderReplaceViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(FolderReplaceViewHolder holder, int position) {

		Bitmap deskIcon = null;
		// Looks up the cache by asset path first; the asset is decoded only when nothing is cached
		// for that path.
		FolderReplaceGlowIcon glowIcon = (FolderReplaceGlowIcon) iconCache
				.get(folders.get(position).getAppIconUrl());
		if (glowIcon == null) {
			deskIcon = getImageFromAssetsFile(context, folders.get(position)
					.getAppIconUrl());
		}

		StateListDrawable d = null;

		if (glowIcon != null) {
			d = glowIcon.getDrawable(context);
		} else {
			if (deskIcon != null) {
				glowIcon = new FolderReplaceGlowIcon(deskIcon);
				d = glowIcon.getDrawable(context);
				// A glow icon whose bitmaps failed to build yields a null drawable and is not
				// cached, so the next bind tries the asset again.
				if (d != null) {
					iconCache.put((String) folders.get(position).getAppIconUrl(),
							glowIcon);
				}
			}
		}
		// The shared default icon covers both an unreadable asset and a glow icon that could not
		// be built.
		if (d == null) {
			d = defaultIcon.getDrawable(context);
		}
		holder.iconView.setImageDrawable(d);

	}

	/**
	 * Holder for a folder item view
	 */
	public class FolderReplaceViewHolder extends RecyclerView.ViewHolder {

		public ImageView iconView;

		public FolderReplaceViewHolder(final View itemView) {
			super(itemView);

			iconView = (ImageView) itemView.findViewById(R.id.iv_icon);

			itemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Taps are dropped while no listener is set.
					if (itemClickListener != null) {
						itemClickListener.onItemClick(itemView, getPosition());
					}

				}
			});

			itemView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					// Consuming the long press stops it from also counting as a click.
					return true;
				}
			});

		}
	}

	/**
	 * Get bitmap using to show icons in the Folder
	 * 
	 * @param context
	 *            The Activity context
	 * @param fileName
	 *            The asset path of the icon
	 * @return The bitmap of items in Folder, or null if it cannot be loaded
	 */
	private Bitmap assetBitmap;

	/**
	 * Clears assetBitmap on entry so a failed open or decode yields null rather than a bitmap from
	 * an earlier call. The scaled size equals the decoded size, so the dimensions stay the same.
	 */
	public Bitmap getImageFromAssetsFile(Context context, String fileName) {
		AssetManager am = context.getResources().getAssets();
		assetBitmap = null;
		try {
			InputStream is = am.open(fileName);
			assetBitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (assetBitmap == null) {
			return null;
		}
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(assetBitmap,
				(int) (assetBitmap.getWidth()),
				(int) (assetBitmap.getHeight()), false);
		return scaledBitmap;
	}

	/**
	 * FolderReplaceIconCache class is created for cache bitmap items
	 */
	private class FolderReplaceIconCache extends
			LruCache<String, FolderReplaceGlowIcon> {

		public FolderReplaceIconCache() {
			// The capacity is 6291456 bytes, matching the byte counts that sizeOf returns.
			super(1024 * 1024 * 6);
		}

		@Override
		protected int sizeOf(String key, FolderReplaceGlowIcon value) {
			return iconSize(key, value);
		}

		@SuppressLint("NewApi")
		protected int iconSize(String key, FolderReplaceGlowIcon value) {

			// Entry weight is the combined byte count of the normal and pressed bitmaps, so large
			// icons evict more entries.
			return value.getSize();
		}

	}

	/**
	 * FolderReplaceGlowIcon class is created to build glow effects when the items
	 * click down.
	 */
	private class FolderReplaceGlowIcon {

		private Bitmap normalBitmap;
		private Bitmap pressedBitmap;
		/**
		 * Padding in pixels added on each side, giving room for the glow drawn around the icon.
		 */
		private int glowMargin = context.getResources().getDimensionPixelSize(
				R.dimen.icon_glow_margin);
		private int glowRadius = 15;
		/**
		 * Combines to 0x7F0000FF: about half alpha, full blue, in ARGB.
		 */
		private int glowColor = 0x7f000000 | 0xff;

		public FolderReplaceGlowIcon(Bitmap icon) {
			if (icon != null) {
				// Failures are swallowed, and a null bitmap makes getDrawable return null so the
				// adapter uses its default icon.
				try {
					normalBitmap = Bitmap.createBitmap(icon.getWidth() + 2
							* glowMargin, icon.getHeight() + 2 * glowMargin,
							Bitmap.Config.ARGB_8888);
					Canvas c = new Canvas(normalBitmap);
					c.drawBitmap(icon, glowMargin, glowMargin, null);
					pressedBitmap = AppGridUtils.highlightImage(icon,
							glowMargin, glowRadius, glowColor);
				} catch (Exception e) {
				}
			}
		}

		@SuppressLint("NewApi")
		public int getSize() {
			int size = 0;
			if (normalBitmap != null) {
				size += normalBitmap.getByteCount();
			}
			if (pressedBitmap != null) {
				size += pressedBitmap.getByteCount();
			}
			return size;
		}

		public StateListDrawable getDrawable(Context context) {
			StateListDrawable d = null;
			if (normalBitmap != null && pressedBitmap != null) {
				d = new StateListDrawable();
				// The order is required: the pressed entry must come before the WILD_CARD
				// catch-all, or the catch-all would always match first.
				d.addState(new int[] { android.R.attr.state_pressed },
						new BitmapDrawable(context.getResources(),
								pressedBitmap));
				d.addState(StateSet.WILD_CARD, new BitmapDrawable(context
						.getResources(), normalBitmap));
			}
			return d;
		}
	}

}
