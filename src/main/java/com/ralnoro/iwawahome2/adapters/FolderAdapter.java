/*
 * Binds a list of FolderInfo entries to RecyclerView rows that show a name and an icon loaded from
 * the app's assets. Each icon is wrapped in a FolderGlowIcon, which holds a plain bitmap and a
 * highlighted bitmap. Together they become a pressed-state drawable, so the icon glows while it is
 * touched. Built glow icons are kept in a byte-bounded LRU cache keyed by the asset path. Rows
 * whose icon cannot be loaded or built show a default folder icon. Row taps are forwarded to the
 * ItemClickListener set through setItemClickListener.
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
import android.widget.TextView;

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
public class FolderAdapter extends
		    RecyclerView.Adapter<FolderAdapter.FolderViewHolder> {
	
	/**
	 * Kept for asset loading and for building drawables during binding; inner glow icons also read
	 * it in their field initializers.
	 */
	private Context context;
	private List<FolderInfo> folders = new ArrayList<FolderInfo>();
	private ItemClickListener itemClickListener;
	
	private FolderGlowIcon defaultIcon;
	private FolderIconCache iconCache;
	
	/**
	 * context must be assigned before defaultIcon is built, because FolderGlowIcon reads the outer
	 * context to compute glowMargin.
	 */
	public FolderAdapter(Context context, List<FolderInfo> folders){
		this.context = context;
		this.folders = folders;
		defaultIcon = new FolderGlowIcon(BitmapFactory
				.decodeResource(context.getResources(),
						R.drawable.ic_et_wenjianjia));
		iconCache = new FolderIconCache();
	}
	  
    /**
     * Only swaps the list reference and does not notify observers, so the caller must call
     * notifyDataSetChanged (or similar) for rows to refresh.
     */
    public void setListData(List<FolderInfo> folders){
        this.folders = folders;
    }
	  
    public void setItemClickListener(ItemClickListener itemClickListener){
        this.itemClickListener = itemClickListener;
    }
    
    @Override
    public int getItemCount() {
        return folders.size();
    }

    @Override
    public FolderViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.list_app_folder_item, viewGroup, false);
        return new FolderViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(FolderViewHolder holder, int position) {
    	
		holder.nameView.setText(folders.get(position).getAppName());
		Bitmap deskIcon = null;
		// The cache key is the asset path, so rows that share a path share one glow icon.
		FolderGlowIcon glowIcon = (FolderGlowIcon)iconCache.get(folders.get(position).getAppIconUrl());
		// Assets are decoded only on a cache miss; a path that fails to load is never cached and
		// is retried on every bind.
		if(glowIcon == null){
			deskIcon = getImageFromAssetsFile(context, folders.get(position).getAppIconUrl());
		}

		StateListDrawable d = null;

		if(glowIcon != null){
			d = glowIcon.getDrawable(context);
		}else{
			if(deskIcon != null){
				glowIcon = new FolderGlowIcon(deskIcon);
				d = glowIcon.getDrawable(context);
				// Caches only when both bitmaps were built (getDrawable is non-null), so a
				// half-built icon never occupies cache space.
				if(d != null){
					iconCache.put((String)folders.get(position).getAppIconUrl(), glowIcon);
				}
			}
		}
		// Covers both a failed asset load and a glow icon whose bitmaps could not be created.
		if(d == null){
			d = defaultIcon.getDrawable(context);
		}
		holder.iconView.setImageDrawable(d);

    }

	/**
	 * Holder for a folder item view
	 */
	public class FolderViewHolder extends RecyclerView.ViewHolder {

		/**
		 * Filled once per inflated row and reused whenever RecyclerView rebinds this holder.
		 */
		public TextView nameView;
		public ImageView iconView;

		public FolderViewHolder(final View itemView) {
			super(itemView);
			
			nameView = (TextView) itemView.findViewById(R.id.tv_app_name);
			iconView = (ImageView) itemView.findViewById(R.id.iv_icon);
			
			itemView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The listener may be unset, in which case taps are ignored.
					if (itemClickListener != null) {
						itemClickListener.onItemClick(itemView, getPosition());
					}

				}
			});
			
			itemView.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					// Returning true consumes the long press, so a long press never also triggers
					// the click handler.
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
	 * The stored assetBitmap is reset to null first, so an open or decode failure returns null
	 * instead of a bitmap left over from a previous call. The scale target equals the source width
	 * and height, so the result keeps the decoded dimensions.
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
				(int) (assetBitmap.getHeight()),
				false);
		return scaledBitmap;
	}
	
	/**
	 * FolderIconCache class is created for cache bitmap items
	 */
	private class FolderIconCache extends LruCache<String, FolderGlowIcon> {

		public FolderIconCache() {
			// The budget is in bytes (6 * 1024 * 1024 = 6291456) because sizeOf reports each
			// entry's bitmap byte count.
			super(1024 * 1024 * 6);
		}

		@Override
		protected int sizeOf(String key, FolderGlowIcon value) {
			return iconSize(key, value);
		}

		@SuppressLint("NewApi")
		protected int iconSize(String key, FolderGlowIcon value) {
			// Sums the bytes of both bitmaps; for example, a 96x96 icon with a 10px margin gives a
			// 116x116 ARGB_8888 normal bitmap of 116*116*4 = 53824 bytes, plus the pressed bitmap.
			return value.getSize();

		}

	}

	/**
	 * FolderGlowIcon class is created to build glow effects when the items
	 * click down.
	 */
	private class FolderGlowIcon {

		/**
		 * The icon is drawn at offset glowMargin on a canvas enlarged by glowMargin on every side,
		 * so it lines up with the padded highlighted version.
		 */
		private Bitmap normalBitmap;
		private Bitmap pressedBitmap;
		private int glowMargin = context
				.getResources()
				.getDimensionPixelSize(R.dimen.icon_glow_margin);
		private int glowRadius = 15;
		/**
		 * Evaluates to 0x7F0000FF, an ARGB blue at about half opacity.
		 */
		private int glowColor = 0x7f000000 | 0xff;

		public FolderGlowIcon(Bitmap icon) {
			if (icon != null) {
				// Any exception leaves one or both bitmaps null. getDrawable then returns null,
				// and the adapter falls back to the default icon.
				try {
					normalBitmap = Bitmap
							.createBitmap(icon.getWidth() + 2 * glowMargin,
									icon.getHeight() + 2 * glowMargin,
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
				// The pressed state must be added before WILD_CARD, because StateListDrawable uses
				// the first matching entry and WILD_CARD matches every state.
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
