/*
 * Backs the kid home screen grid. Each list entry becomes a cell with an icon and a label. Folder
 * entries open KidAllAppsActivity, and app entries launch their activity by explicit component.
 * Every icon is then wrapped in a GlowIcon, which pairs a margin-padded normal bitmap with a
 * highlighted pressed bitmap in a StateListDrawable, and the result is stored in a byte-weighted
 * LRU cache keyed by the entry's getmEntry value. The context is cast to KidHomePageActivity,
 * HomeBaseActivity and BaseActivity in the handlers, so it must be an instance of each.
 * initiFolder separately fills a folder's own grid with a FolderGridAdapter.
 */
package com.ralnoro.iwawahome2.adapters;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.LruCache;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnoro.iwawa.common.config.DefaultAccountConfig;
import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.beans.FolderAppInfo;
import com.ralnoro.iwawahome2.beans.FolderAppInfoData;
import com.ralnoro.iwawahome2.beans.Kid;
import com.ralnoro.iwawahome2.beans.KidHomeAppInfo;
import com.ralnoro.iwawahome2.draggridview.AppGridUtils;
import com.ralnoro.iwawahome2.draggridview.FolderGridAdapter;
import com.ralnoro.iwawahome2.ui.BaseActivity;
import com.ralnoro.iwawahome2.ui.HomeBaseActivity;
import com.ralnoro.iwawahome2.ui.KidAllAppsActivity;
import com.ralnoro.iwawahome2.ui.KidHomePageActivity;
import com.ralnoro.iwawahome2.utils.FolderNameUtils;
import com.ralnoro.iwawahome2.utils.UiUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

public class KidHomeGridAdapter extends BaseAdapter{
	private List<KidHomeAppInfo> appList;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Holds the last bitmap decoded by getImageFromAssetsFile; it is a field shared across calls
	 * rather than a local.
	 */
	private Bitmap bm;
	/**
	 * Number of cells per page, combined with the activity's currentPage to turn a page-local
	 * position into an index over all apps.
	 */
	private int pageSize;

	private Kid kid;

	private boolean flag = false;
	/**
	 * Folder cell size in pixels, loaded from resources on the first initiFolder call; 0 means not
	 * loaded yet.
	 */
	private int folderItemWidth = 0;
	private int folderItemHeight = 0;
	
	
	/**
	 * Glow icon built once from the folder resource and used as the fallback when an entry's own
	 * glow drawable comes out null.
	 */
	private GlowIcon folderIconHolder;
	private GlowDrawableCache drawableCache;
	/**
	 * Decodes the folder resource eagerly, so the GlowIcon constructor reads icon_glow_margin from
	 * the context here; the list is kept by reference.
	 */
	public KidHomeGridAdapter(List<KidHomeAppInfo> appList, Context context,Kid kid,int pageSize){
		this.appList = appList;
		this.context = context;
		this.kid = kid;
		inflater = LayoutInflater.from(context);
		this.pageSize = pageSize;
        folderIconHolder = new GlowIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_et_wenjianjia));
        drawableCache = new GlowDrawableCache();

	}
	
	/**
	 * Replaces the backing list and redraws. Click handlers read appList at click time, so clicks
	 * on existing cells resolve against the new list.
	 */
	public void setList(List<KidHomeAppInfo> list){
		appList = list;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return appList.size();
	}

	@Override
	public Object getItem(int position) {
		return appList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		final KidHomeAppInfo appInfo = appList.get(position);
		if(appInfo.isFolder()){
		    if(convertView==null){
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.gridview_app_item, null);
                holder.layout = (RelativeLayout) convertView.findViewById(R.id.ibtn_layout);
                holder.iconView = (ImageView) convertView.findViewById(R.id.ibtn_app_press);
                holder.iconView.setSoundEffectsEnabled(false);
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_app_name);
	        }
		    else{
		        holder = (ViewHolder) convertView.getTag();
		    }
		    // Setting the tag on every call keeps the holder attached whether the view was just
		    // inflated or recycled.
		    convertView.setTag(holder);
            // A null folder name falls back to mapping the app name through FolderNameUtils with
            // the default account config.
            if(appInfo.getAppFolderName() ==null){
                String type = appInfo.getAppName();
                holder.nameView.setText(FolderNameUtils.getFolderName(context, type,DefaultAccountConfig.class));
            }else{
                holder.nameView.setText(appInfo.getAppFolderName());    
            }
            // A missing icon path is written back into the item itself, so later binds and the
            // glow step below also load the default folder asset.
            if(appInfo.getAppIconUrl()==null){
                appInfo.setAppIconUrl("frame/skin_default/ic_folder.png");
            }
            holder.iconView.setImageBitmap(this.getImageFromAssetsFile(context,appInfo.getAppIconUrl()));
            holder.iconView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent(context,KidAllAppsActivity.class);
                    // Converts the page-local position to a global index; for example, currentPage
                    // 2, pageSize 12 and position 3 give 27.
                    int index = ((KidHomePageActivity)context).currentPage*pageSize+position;
                    intent.putExtra("index", index);
                    String type = appInfo.getAppName();
                    type = FolderNameUtils.getFolderName(context, type,DefaultAccountConfig.class);
                    intent.putExtra("type", type);
                    context.startActivity(intent);    
                }
            });
		}
		else{
		    if(convertView==null){
	            convertView = inflater.inflate(R.layout.gridview_app_item, null);
                holder = new ViewHolder();
                holder.layout = (RelativeLayout) convertView.findViewById(R.id.ibtn_layout);
                holder.iconView = (ImageView) convertView.findViewById(R.id.ibtn_app_press);
                holder.iconView.setSoundEffectsEnabled(false);
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_app_name);
                convertView.setTag(holder);
	        }else{
	        holder = (ViewHolder) convertView.getTag();
	        }
          // The !isFolder test always holds in this branch, so only a null drawable sends the icon
          // to the asset loader.
          if(appInfo.getAppIcon()!=null&&!appInfo.isFolder()){        
              holder.iconView.setImageDrawable(appInfo.getAppIcon());
          }else{
          holder.iconView.setImageBitmap(this.getImageFromAssetsFile(context,appInfo.getAppIconUrl()));
          }
          holder.nameView.setText(appList.get(position).getAppName());
          holder.iconView.setOnClickListener(new OnClickListener() {
              @Override
              public void onClick(View arg0) {
                  // Rapid repeat taps are dropped before any sound plays or anything launches.
                  if(UiUtils.isFastDoubleClick()){
                      return;
                  }
                  ((KidHomePageActivity)context).playSound(R.raw.click);
                  // The item is re-read at click time, so it reflects any setList call made after
                  // the cell was bound.
                  KidHomeAppInfo appInfo = appList.get(position);
          		  Intent intent = new Intent(Intent.ACTION_MAIN);
                  // Activities in this package get app_name and no launcher flags. The camera
                  // activity first needs CAMERA permission; if it isn't granted, a request is
                  // issued and nothing launches.
                  if(appInfo.getAppPackageName().equals(context.getPackageName())){
              		  if(appInfo.getAppMainClassName().equals("com.ralnoro.iwawahome2.apps.CameraActivity")){
            			  if(!((HomeBaseActivity)context).isPermissionGranted(Manifest.permission.CAMERA, 0)){
            				  ((HomeBaseActivity)context).requestCameraPermissions();
            				  return;
            			  }
            		  }
              		  intent.putExtra("app_name", appInfo.getAppName());
              	  }else{
              		  //for iwawadraw
              		  if(appInfo.getAppPackageName().equals("com.ralnoro.iwawa.iwawadraw")){
              			 intent.putExtra("iwawahome2.intent.extra.kid_name", kid.getName());
              			 String storage = ((BaseActivity)context).getDatabase().getSettingValue("key_storage");
              			 if(storage!=null && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
              				 intent.putExtra("iwawahome2.intent.extra.storage", storage);
              			 }
              			 intent.putExtra("iwawahome2.intent.extra.language", Locale.getDefault().getLanguage()+"_"+Locale.getDefault().getCountry());
              		  }
              		  // Other packages are launched as launcher entries in a new task, which
              		  // resets an existing task if needed.
              		  intent.addCategory(Intent.CATEGORY_LAUNCHER);
              		  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
              	  } 
                    intent.setComponent(new ComponentName(appInfo.getAppPackageName(),appInfo.getAppMainClassName()));
                    intent.putExtra("senca.iwawastore.intent.extra.LAUNCH_HOST", "iWawaHome");
                    try {
                        context.startActivity(intent);
                        ((BaseActivity)context).transitionAnimation();
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
              }
          });    
		}   
		((HomeBaseActivity)context).setSelectFolderListener(new ItemClickListener2() {
		    @Override
		    public void onItemClick(int position) {
		      ((KidHomePageActivity)context).getGridView();
		      ((HomeBaseActivity)context).hiddenProgress();
		    }
		 });
		// A long press hands the position to the host activity and returns true, which consumes
		// the event so no click follows.
		holder.iconView.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				((HomeBaseActivity)context).longApp(position);
				return true;
			}
		});
		  // The glow source bitmap comes from the item's drawable for apps, or from its asset path
		  // for folders.
		  Bitmap icon = null;
		  String entry = appInfo.getmEntry();
		  GlowIcon drawable = null;
		  // cache lookup is disabled
		  if (false) {
		      drawable = drawableCache.get(entry);
		  }
		  if (drawable == null) {
		    if (appList.get(position).getAppIcon() != null&&!appInfo.isFolder()) {   
		              icon = AppGridUtils.drawableToBitmap(appList.get(position).getAppIcon());
		    } else {
		            icon = this.getImageFromAssetsFile(context, appList.get(position).getAppIconUrl());
		       }
		}
		// A non-null result replaces whatever image the branch above set, so the icon shows its
		// pressed glow state on touch.
		StateListDrawable result = null;
	    if (drawable != null) {
            result = drawable.getDrawable(context);
        } else if (icon!= null) {
          drawable = new GlowIcon(icon);
          result = drawable.getDrawable(context);
          	// Only icons that produced both bitmaps are cached, because getDrawable returns null
          	// otherwise.
          	if(result!=null){
          		drawableCache.put(entry, drawable);
          	}
        }
	    if (result == null) {
          result = folderIconHolder.getDrawable(context);
        }else{
        	holder.iconView.setImageDrawable(result);
        }
		return convertView;
	}
	
	/**
	 * Opens the asset at an asset-relative path such as frame/skin_default/ic_folder.png, decodes
	 * it into bm, and returns a scaled bitmap at the same width and height.
	 */
	public Bitmap getImageFromAssetsFile(Context context,String url){
		// 创建AssetManager  
		AssetManager am = context.getResources().getAssets();
	     try {
				InputStream is;
				is = am.open(url);
				bm = BitmapFactory.decodeStream(is);
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		return Bitmap.createScaledBitmap(bm, bm.getWidth(), bm.getHeight(), false);
	}
	
	/**
	 * Fills a folder's grid view with a FolderGridAdapter over the folder's items at the standard
	 * item size, then applies the spacing.
	 */
	public void initiFolder(FolderAppInfoData data,GridView folderGridView){
		List<FolderAppInfo> list = data.getInfoList();
		// A width of 0 marks the sizes as unloaded, so these resource lookups happen once per
		// adapter.
		if(folderItemWidth == 0){
			folderItemWidth = (int) context.getResources().getDimensionPixelSize(R.dimen.folder_item_standard_widht);
			folderItemHeight =  (int) context.getResources().getDimensionPixelSize(R.dimen.folder_item_standard_height);
		}
		FolderGridAdapter adapter = new FolderGridAdapter(list, this.context,folderItemWidth,folderItemHeight);
		folderGridView.setVerticalSpacing(context.getResources().getDimensionPixelSize(R.dimen.folder_gridview_verticalSpacing));
		// Horizontal spacing reuses the vertical spacing dimension, so the gaps are equal both
		// ways.
		folderGridView.setHorizontalSpacing(context.getResources().getDimensionPixelSize(R.dimen.folder_gridview_verticalSpacing));
		folderGridView.setAdapter(adapter);
	}
	
	/**
	 * Child views of one cell, stored as the cell's tag so recycled views skip findViewById.
	 */
	class ViewHolder{
		RelativeLayout layout;
		ImageView iconView;
		TextView nameView;
	}
	
	  /**
	   * Pairs a normal and a pressed bitmap for one icon, both derived from a source bitmap.
	   */
	  private class GlowIcon {
		    private Bitmap normalBitmap;
		    private Bitmap pressedBitmap;
		    /**
		     * Read from the outer adapter's context each time an instance is created.
		     */
		    private int glowMargin = context.getResources().getDimensionPixelSize(R.dimen.icon_glow_margin);
		    private int blurRadius = 15;
		    private int glowColor = 0x7F0000FF;
		    public GlowIcon(Bitmap bitmap) {
		      if (bitmap != null) {
		        // Any exception leaves one or both bitmaps null, which makes getDrawable return
		        // null.
		        try {
		          // Enlarges the canvas by the margin on every side. For example, a 96×96 icon
		          // with margin 8 becomes 112×112, and the source is drawn at (8,8) so it sits
		          // centred.
		          normalBitmap = Bitmap.createBitmap(bitmap.getWidth() + glowMargin * 2, 
		              bitmap.getHeight() + glowMargin * 2, Bitmap.Config.ARGB_8888);
		          Canvas canvas = new Canvas(normalBitmap);
		          canvas.drawBitmap(bitmap, glowMargin, glowMargin, null);
		          pressedBitmap = AppGridUtils.highlightImage(bitmap, this.glowMargin, this.blurRadius, this.glowColor);
		        } catch (Exception e) {}
		      }
		    }

		    /**
		     * Bytes held by both bitmaps, used as the cache weight. ARGB_8888 takes 4 bytes per
		     * pixel, so a 112×112 bitmap counts 50,176.
		     */
		    public int getSize() {
		      int count = 0;
		      if (normalBitmap != null) {
		        count += normalBitmap.getByteCount();
		      }
		      if (pressedBitmap != null) {
		        count += pressedBitmap.getByteCount();
		      }
		      return count;
		    }
		    /**
		     * The pressed state is added before the wildcard because a StateListDrawable uses the
		     * first matching entry, and the wildcard matches every state.
		     */
		    public StateListDrawable getDrawable(Context context) {
		      StateListDrawable result = null;
		      if (normalBitmap != null && pressedBitmap != null) {
		        result = new StateListDrawable();
		        result.addState(new int[]{android.R.attr.state_pressed}, new BitmapDrawable(context.getResources(), pressedBitmap));
		        result.addState(StateSet.WILD_CARD, new BitmapDrawable(context.getResources(), normalBitmap));
		      }
		      return result;
		    }
	  }
	  /**
	   * LRU cache weighted by bitmap bytes and capped at 6×1024×1024 = 6,291,456. With two 112×112
	   * bitmaps per entry (100,352 bytes), about 62 icons fit before the least recently used are
	   * evicted.
	   */
	  private class GlowDrawableCache extends LruCache<String, GlowIcon> {
		    public GlowDrawableCache() {
		      super(6 * 1024 * 1024);
		    }

		    @Override
		    protected int sizeOf(String key, GlowIcon value) {
		      return sizeOfEntry(key, value);
		    }

		    /**
		     * The weight must not change while an entry is cached; this holds because GlowIcon's
		     * bitmaps are assigned only in its constructor.
		     */
		    protected int sizeOfEntry(String key, GlowIcon value) {
		      return value.getSize();
		    }
		  }
}
