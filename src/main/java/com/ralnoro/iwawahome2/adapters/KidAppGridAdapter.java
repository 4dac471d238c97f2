/*
 * Backs a fixed grid of kid app tiles where each position has its own themed background and launch
 * rule. Each cell shows a background from HomeResources.labImagePaths, the item's icon, a press
 * overlay and its name. The shared touchInProgress and touchedPosition fields link the touch and
 * click listeners of all cells, so only one tile counts as pressed at a time. Clicks either open
 * KidAllAppsActivity for app groups or launch the item's package by explicit component.
 */
package com.ralnoro.iwawahome2.adapters;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.beans.HomeResources;
import com.ralnoro.iwawahome2.beans.Kid;
import com.ralnoro.iwawahome2.beans.KidHomeAppInfo;
import com.ralnoro.iwawahome2.ui.BaseActivity;
import com.ralnoro.iwawahome2.ui.KidAllAppsActivity;
import com.ralnoro.iwawahome2.ui.KidHomePageActivity;
import com.ralnoro.iwawahome2.utils.ImageLoader;
import com.ralnoro.iwawahome2.utils.UiUtils;

import java.util.List;

public class KidAppGridAdapter extends BaseAdapter{
	private List<KidHomeAppInfo> appList;
	private LayoutInflater inflater;
	private Context context;

	/**
	 * True between a DOWN and the matching UP or CANCEL on any cell; all cells share it.
	 */
	private boolean touchInProgress = false;
	/**
	 * Position whose DOWN set touchInProgress; only that position's UP or CANCEL clears it.
	 */
	private int touchedPosition;
	
	private Kid kid;
	/**
	 * Chooses the labels for positions 0 and 1, and a value of 1 enables the store fallback; the
	 * three-argument constructor leaves it 0.
	 */
	private int layoutType;
	
	public KidAppGridAdapter(List<KidHomeAppInfo> appList, Context context,Kid kid){
		this.appList = appList;
		this.context = context;
		this.kid = kid;
		inflater = LayoutInflater.from(context);
	}
	
	public KidAppGridAdapter(List<KidHomeAppInfo> appList, Context context,Kid kid,int layoutType){
		this.appList = appList;
		this.context = context;
		this.kid = kid;
		inflater = LayoutInflater.from(context);
		this.layoutType = layoutType;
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
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.gridview_app_item, null);
			holder = new ViewHolder();
			holder.layout = (RelativeLayout) convertView.findViewById(R.id.ibtn_layout);
			holder.appIconView = (ImageView) convertView.findViewById(R.id.ibtn_app);
			holder.appIconView.setSoundEffectsEnabled(false);
			holder.iconImage = (ImageView) convertView.findViewById(R.id.ibtn_icon);
			holder.pressOverlay = (ImageView) convertView.findViewById(R.id.ibtn_app_press);
			holder.nameView = (TextView) convertView.findViewById(R.id.tv_app_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Listeners are bound only for cells whose name is non-null and non-empty; others lose any.
		if(appList.get(position).getAppName()!=null&&!"".equals(appList.get(position).getAppName())){
			final ViewHolder viewHolder = holder;
			   viewHolder.appIconView.setOnTouchListener(new OnTouchListener() {
				  
				    public boolean onTouch(View v, MotionEvent event) {
				      // For example, a finger on position 2 sets the flag. A second DOWN on
				      // position 5 is then ignored, its UP doesn't match touchedPosition, and its
				      // click returns early because the flag is still set.
				      if ((event.getAction() == MotionEvent.ACTION_DOWN) && (!touchInProgress)) {
				          viewHolder.pressOverlay.setSelected(true);
				          touchInProgress = true;
				          touchedPosition = position;
				      }
				      
				      if (((event.getAction() == android.view.MotionEvent.ACTION_UP)|| event.getAction() == android.view.MotionEvent.ACTION_CANCEL) 
				          && (touchedPosition == position)) {
				        
				        touchInProgress = false;
				        viewHolder.pressOverlay.setSelected(false);
				      }
				      // Returning false leaves the event to the view, so the click is still
				      // dispatched. The UP clears the flag first because touch listeners run
				      // before the view's own handling.
				      return false;
				    }
				  });
				  
			  holder.appIconView.setOnClickListener(new OnClickListener() {

				    public void onClick(View v) {
				    	if(touchInProgress||UiUtils.isFastDoubleClick()){ 
				             return;
				        }
				        ((KidHomePageActivity)context).playSound(R.raw.app_click);
				        KidHomeAppInfo appInfo = appList.get(position);
				        String flag = null;
				        // Maps the position to a label; the label is used only to pick the launch
				        // flags below.
				        switch(position){  
						case 0:			
							if(layoutType ==0){
								flag = "Games";
							}else{
								flag = "Theme";
							}
							break;  
						case 1:
							if(layoutType ==0){
								flag = "Learning";
							}else{
								flag = "KidCalculator";
							}
							break;
						case 2:
							flag = "Story";
							break; 
						case 3:
							flag = "Art";
							break;
						case 4:	
							flag = "Other";
							break;
						case 5:
							flag = "Browser";
							break;
						case 6:	
							flag = "KidCamera";
							break;
						case 7:	
							flag = "KidGallery";
							break;
						case 8:	
							flag = "KidMusic";
							break;
						case 9:	
						case 10:
							flag = "Theme";
							break;
						case 11:	
							flag = "KidCalculator";
							break;
						}  
				    	// Groups open the all-apps screen filtered by the item's type and name
				    	// instead of launching a package.
				    	if(appInfo.isAppGroup()){
				        	Intent intent = new Intent(context,KidAllAppsActivity.class);
				        	intent.putExtra("type", appInfo.getAppType());
				        	intent.putExtra("name", appInfo.getAppName());
				        	context.startActivity(intent);
				        }else{
				        	// A null or empty package name shows the not-installed toast instead
				        	// of launching.
				        	if(appInfo.getAppPackageName() == null||appInfo.getAppPackageName().length()==0){
					        	Toast.makeText(context, context.getResources().getString(R.string.the_application_does_not), Toast.LENGTH_LONG).show();
					        }else{
					        	try{
					        	Intent intent = new Intent(Intent.ACTION_MAIN);
					            intent.addCategory(Intent.CATEGORY_LAUNCHER);
					            // The gallery launches with FLAG_ACTIVITY_NEW_TASK alone, set
					            // rather than added; the others also reset an existing task.
					            if(flag.equals("KidGallery")){
					            	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					            }else{
					            	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					            } 
					            intent.setComponent(new ComponentName(appInfo.getAppPackageName(),appInfo.getAppMainClassName()));
					            intent.putExtra("senca.iwawastore.intent.extra.LAUNCH_HOST", "iWawaHome");
					            context.startActivity(intent);
					            ((BaseActivity)context).transitionAnimation();
					            // Position 10 also closes the current activity once its launch has
					            // been started.
					            if(position == 10){
					            	((BaseActivity)context).finish();
					            }
					        	}catch(Exception e){
					        		// If launching throws, the first two tiles of layout 1 open
					        		// the package's Play Store page instead; every other tile
					        		// shows the not-installed toast.
					        		if(layoutType==1 && position<2){
					        			Intent intent = new Intent(Intent.ACTION_VIEW);
   						                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id="+appInfo.getAppPackageName()));
   						                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
   						                context.startActivity(intent);
					        		}else{
						        		Toast.makeText(context, context.getResources().getString(R.string.the_application_does_not), Toast.LENGTH_LONG).show();
					        		}
					        	}
					        }
				        }	
				    }
				});	
	} else {
			// A recycled cell drops the listeners of the position it showed before.
			holder.appIconView.setOnTouchListener(null);
			holder.appIconView.setOnClickListener(null);
	}
		// Both images load at the kid_appicon_bgsize square. The background path is the kid's
		// theme prefix plus the per-position path, so position must be a valid index into
		// labImagePaths.
		final int iconSize = context.getResources().getDimensionPixelSize(R.dimen.kid_appicon_bgsize);
		ImageLoader.from(context.getApplicationContext()).displayImage(holder.appIconView, this.kid.getDesktopTheme()+ HomeResources.labImagePaths[position], -1, iconSize, iconSize, 1);
		ImageLoader.from(context.getApplicationContext()).displayImage(holder.iconImage, this.appList.get(position).getAppIconUrl(), -1, iconSize, iconSize, 1);
		holder.appIconView.setImageDrawable(appList.get(position).getAppIcon());
		holder.pressOverlay.setImageResource(R.drawable.lab_homeapp_pressed);
		holder.nameView.setText(appList.get(position).getAppName());
		return convertView;
	}

	class ViewHolder {
		RelativeLayout layout;
		ImageView appIconView;
		ImageView iconImage;
		ImageView pressOverlay;
		TextView nameView;
	}
}
