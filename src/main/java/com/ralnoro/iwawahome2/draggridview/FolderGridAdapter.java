/*
 * Adapter that shows the icons of a folder's members in a small grid, one fixed-size ImageView per
 * FolderAppInfo. getView recycles rows through a ViewHolder kept in the view tag. Each icon comes
 * from the stored drawable or, when that is missing, from an image decoded from the app's assets.
 */
package com.ralnoro.iwawahome2.draggridview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.beans.FolderAppInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class FolderGridAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	/**
	 * Kept by reference, so changes to the caller's list show on the next redraw.
	 */
	private List<FolderAppInfo> items;
	private Bitmap assetBitmap;
	private int itemWidth;// 文件夹 内item的宽度
	private int itemHeight;// 文件夹 内item的高度

	/**
	 * With this constructor itemWidth and itemHeight stay 0, and getView applies them as they are.
	 */
	public FolderGridAdapter(List<FolderAppInfo> items, Context context) {
		this.items = items;
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public FolderGridAdapter(List<FolderAppInfo> items, Context context, int itemWidth, int itemHeight) {
		this.items = items;
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.itemWidth = itemWidth;
		this.itemHeight = itemHeight;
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
		FolderAppInfo folderappInfo = items.get(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.folder_gridview_app_item, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.ibtn_app);
			
			// The size is applied only when a row is first inflated, so recycled rows keep their
			// params.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(itemWidth, itemHeight);
			holder.icon.setLayoutParams(params);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The icon is set on every call because a recycled row may still show another app's image.
		if (folderappInfo.getAppIcon() == null) {
			Bitmap scaledBitmap = getImageFromAssetsFile(context, folderappInfo.getAppIconUrl());
			holder.icon.setImageBitmap(scaledBitmap);
		} else {
			holder.icon.setImageDrawable(items.get(position).getAppIcon());
		}

		return convertView;
	}

	static class ViewHolder {
		ImageView icon;
	}

	/**
	 * 获取图片
	 * @param context 上下文对象
	 * @param filePath assets中的图片路径
	 * @return 图片
	 */
	public Bitmap getImageFromAssetsFile(Context context, String filePath) {

		// Decodes the whole asset and returns a scaled copy at the same width and height.
		AssetManager am = context.getResources().getAssets();
		try {
			InputStream is = am.open(filePath);
			assetBitmap = BitmapFactory.decodeStream(is);
			is.close();

		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(assetBitmap, assetBitmap.getWidth(), assetBitmap.getHeight(),
				false);
		return scaledBitmap;
	}

}
