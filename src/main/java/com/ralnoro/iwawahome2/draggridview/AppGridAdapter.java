/*
 * Supplies a grid that shows only app icons from a list of FolderAppInfo, reusing cells through a
 * ViewHolder kept in each view's tag. Each icon comes from the item's drawable when there is one;
 * otherwise it is decoded from the app's assets, with the item's icon URL as the asset path.
 */
package com.ralnoro.iwawahome2.draggridview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.beans.FolderAppInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class AppGridAdapter extends BaseAdapter {
	
	//数据源
	private List<FolderAppInfo>  items;
	
	private LayoutInflater      inflater;

	private Bitmap       cachedBitmap;
	private Context context;
	private int layoutType;

	public AppGridAdapter(List<FolderAppInfo> items,Context context) {
		super();
		this.items = items;
		this.context = context;
		inflater = LayoutInflater.from(context);
		
	}
	public AppGridAdapter(List<FolderAppInfo> items,Context context,int layoutType) {
		super();
		this.items = items;
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.layoutType = layoutType;
		
	}
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

    @SuppressLint("NewApi")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        FolderAppInfo item = items.get(position);
        // A new cell is inflated only when there is no view to reuse; the holder saved in its tag
        // spares findViewById on later reuse.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.drag_gridview_app_item,
                    null);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.ibtn_app);
            
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The icon is set on every call, including reused cells, so a recycled view never keeps
        // the previous item's image.
        if(item.getAppIcon() == null){
            holder.icon.setImageBitmap(getImageFromAssetsFile(context, item.getAppIconUrl()));
		}else{
		    holder.icon.setImageDrawable(item.getAppIcon());
		}
        return convertView;
    }
	/**
	 * Holds the icon view of one inflated cell and is stored as that cell's tag.
	 */
	class ViewHolder {
		ImageView icon;
	}
	/**
	 * Opens the asset by path, decodes it into cachedBitmap and returns a copy of the same width
	 * and height made with createScaledBitmap.
	 */
	public Bitmap getImageFromAssetsFile(Context context, String fileName) {

		Resources r = context.getResources();
		AssetManager am = r.getAssets();
		try {
			InputStream is = am.open(fileName);
			cachedBitmap  = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		Bitmap myBm = Bitmap.createScaledBitmap(cachedBitmap,cachedBitmap.getWidth(), cachedBitmap.getHeight(), false);
		return myBm;
	}
}
