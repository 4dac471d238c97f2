/*
 * Adapter for the desktop app grid that also holds the drag-and-drop model. The drag grid calls
 * the DragOperations methods to reorder entries, hide the dragged cell, highlight a drop target,
 * build or extend folders, and move apps back out of a folder. The list is the activity's own apps
 * list, so every change here edits the activity's data. When a plain app hovers over a target,
 * getView posts flickerRunnable, which blinks the target and then posts mergeRunnable to put the
 * dragged app into that target and open the folder panel. dragPosition, bgPosition and
 * hidePosition use -1 for none, and init clears all three.
 */
package com.ralnoro.iwawahome2.draggridview;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.beans.FolderAppInfo;
import com.ralnoro.iwawahome2.beans.FolderAppInfoData;
import com.ralnoro.iwawahome2.beans.FolderEntry;
import com.ralnoro.iwawahome2.beans.KidHomeAppInfo;
import com.ralnoro.iwawahome2.ui.BaseActivity;
import com.ralnoro.iwawahome2.utils.UiUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint("ResourceAsColor")
public class DragGridAdapter extends BaseAdapter implements DragOperations {

	private Context context; // 上下文对象

	private KidDesktopManageMenticonActivity activity;

	/**
	 * Index whose cell is drawn invisible. setHideItem sets it, and -1 means none.
	 */
	private int hidePosition = -1; // 隐藏位置

	/**
	 * Index of the item hovered as a drop target. getView highlights it and starts the flicker,
	 * and mergeRunnable treats any value above -1 as a pending merge.
	 */
	private int bgPosition = -1; // 背景显示位置

	/**
	 * Index of the item being dragged. Its cell is drawn invisible, and mergeRunnable reads it as
	 * the source to move into the target.
	 */
	public int dragPosition = -1;

	private LayoutInflater inflater; // 装载器

	/**
	 * The same list object as activity.apps, assigned by reference, so swaps and removals here
	 * change the activity's list.
	 */
	private List<KidHomeAppInfo> items; // 数据源

	/**
	 * Grid of the folder cell most recently built by getView. It is overwritten on every folder
	 * row.
	 */
	private GridView folderGrid;

	private Bitmap assetBitmap;

	/**
	 * Folder member size in pixels. It is read from resources on the first getGridView call, and 0
	 * means it has not been read yet.
	 */
	private int itemWidth = 0;

	private int itemHeight = 0;

	// 加载动画
	private View flickerView;

	/**
	 * The first plain cell that matches clears this flag in getView, so the hide applies to a
	 * single redraw.
	 */
	private boolean hideLastItem; // 是否隐藏最后一个,只有从文件夹中向桌面拖出一个文件时为true，其他情况都是false

	/**
	 * Name of the last folder cell rendered by getView.
	 */
	private String folderName;

	// 加载动画
	private Runnable flickerRunnable = new Runnable() {
		@Override
		public void run() {
			Animation flickerAnimation = new AlphaAnimation(1, 0);// 闪烁
			flickerAnimation.setDuration(200);
			// A repeat count of 2 means three runs of 200 ms, 600 ms in all, while the merge below
			// is posted 500 ms after the animation starts.
			flickerAnimation.setRepeatCount(2);
			flickerView.startAnimation(flickerAnimation);
			handler.postDelayed(mergeRunnable, 500); // 动画播放完立刻合并文件夹
		}
	};

	private Runnable mergeRunnable = new Runnable() {
		@Override
		public void run() {
			// The index check skips a cancelled drop. Both indexes are reset to -1 at the end, so
			// a second run does nothing.
			if (bgPosition > -1) { // 合并文件夹
				// These flags mark a folder drag in progress and a pending refresh, and they stop
				// the app grid's drag before the list changes.
				activity.folderDragging = true;
				activity.pendingRefresh = true;
				activity.appGrid.dragging = false;

				// list becomes the folder's new info list: the existing members, then the target
				// itself if it was a plain app, then the dragged app.
				List<FolderAppInfo> list = new ArrayList<FolderAppInfo>();
				// bgPosition 目标文件夹的位置
				List<FolderAppInfo> dataList = items.get(bgPosition).data.getInfoList();
				List<String> entryList = items.get(bgPosition).getFolderEntry().getmEntry();
				// A target with no entry list gets a fresh one and list is not seeded. Otherwise
				// list starts as a copy of the existing members.
				if (entryList == null) {
					entryList = new ArrayList<String>();
				} else {
					list.addAll(dataList);
				}
				// An empty info list means the target is still a plain app. It is turned into a
				// folder and copied as its first member, so dropping B on A gives a folder holding
				// A then B.
				if (dataList.size() == 0) {
					KidHomeAppInfo appinfo = items.get(bgPosition);
					appinfo.setFolder(true);
					FolderAppInfo folderAppInfo = new FolderAppInfo();
					folderAppInfo.setAppName(appinfo.getAppName());
					folderAppInfo.setAppIconUrl(appinfo.getAppIconUrl());
					folderAppInfo.setAppIcon(appinfo.getAppIcon());
					folderAppInfo.setAppPackageName(appinfo.getAppPackageName());
					folderAppInfo.setAppMainClassName(appinfo.getAppMainClassName());
					folderAppInfo.setmEntry(appinfo.getmEntry());
					dataList.add(folderAppInfo);
					entryList.add(appinfo.getmEntry()); // 将目标app复写一份放到
														// 文件夹的FolderAppInfoData中
					list.add(folderAppInfo);
				}

				// 被拖拽的app
				KidHomeAppInfo appinfo1 = items.get(dragPosition);
				// The dragged app is copied field by field, with the same fields used for the
				// target copy above.
				FolderAppInfo folderAppInfo1 = new FolderAppInfo();
				folderAppInfo1.setAppName(appinfo1.getAppName());
				folderAppInfo1.setAppIconUrl(appinfo1.getAppIconUrl());
				folderAppInfo1.setAppIcon(appinfo1.getAppIcon());
				folderAppInfo1.setAppPackageName(appinfo1.getAppPackageName());
				folderAppInfo1.setAppMainClassName(appinfo1.getAppMainClassName());
				folderAppInfo1.setmEntry(appinfo1.getmEntry());
				dataList.add(folderAppInfo1); // 将被拖拽的app追加到文件夹的FolderAppInfoData中
				entryList.add(appinfo1.getmEntry()); // 将被拖拽的app追加到文件夹的FolderEntry中
				list.add(folderAppInfo1);

				// The folder grid gets the new member count first, for example 2 after merging two
				// plain apps.
				activity.folderGrid.setListSize(dataList.size());
				// 从apps 去掉“被拖拽的app”的数据，已经放在文件夹的apps中
				items.remove(dragPosition);
				// Removing the dragged item shifts every later index down by one. Dragging 1 onto
				// 4 leaves the folder at 3, while dragging 5 onto 2 keeps it at 2.
				if (dragPosition > bgPosition) { // bg位置不受影响
					activity.folderIndex = bgPosition;
				} else {
					activity.folderIndex = bgPosition - 1; // bg 位置-1
				}
				// The assembled info and entry lists are written back onto the folder at its
				// corrected index.
				items.get(activity.folderIndex).data.setInfoList(list);
				items.get(activity.folderIndex).getFolderEntry().setmEntry(entryList);

				// 更改文件夹的md5值
				items.get(activity.folderIndex)
						.setMd5(AppGridUtils.stringToMD5(items.get(activity.folderIndex).data.toString()));

				// Builds the folder panel's adapter with hideLast set, then hides the desktop grid
				// and back button and shows the folder layout.
				getGridViews(items.get(activity.folderIndex).data, activity.folderIndex, true);
				activity.appGrid.setVisibility(View.GONE);
				activity.backButton.setVisibility(View.GONE);
				activity.folderLayout.setVisibility(View.VISIBLE);
				// The name input is filled from the merged folder's name. Otherwise it is cleared
				// and shows the untitled hint.
				String mergedName = items.get(activity.folderIndex).getAppFolderName();
				if (mergedName != null && !"".equals(mergedName)) {
					activity.folderNameInput.setText(mergedName);
				} else {
					activity.folderNameInput.setText("");
					activity.folderNameInput.setHint(activity.getString(R.string.untitled_folder));
				}

				bgPosition = -1;
				dragPosition = -1;

			}
		}
	};

	/**
	 * Bound to the looper of the thread that builds the adapter, so both runnables run on that
	 * thread.
	 */
	private Handler handler = new Handler();

	/**
	 * Adapter of the open folder panel, replaced on every getGridViews call.
	 */
	public FolderGridAdapter2 folderAdapter;

	/**
	 * The context must be a KidDesktopManageMenticonActivity, or the cast throws.
	 */
	public DragGridAdapter(Context ctx) {
		this.context = ctx;
		activity = (KidDesktopManageMenticonActivity) ctx;
		items = activity.apps;
		inflater = LayoutInflater.from(ctx);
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
		// Ids are plain positions, so they change whenever reorderItems moves items.
		return position;
	}

	@Override
	@SuppressLint("ResourceAsColor")
	public View getView(int position, View convertView, ViewGroup parent) {

		// convertView is ignored and each view is inflated fresh, so listeners and highlight state
		// always come from the current indexes.
		KidHomeAppInfo appEntity = items.get(position);
		View view = null;
		if (appEntity.isFolder()) { // 如果是二级文件夹，则加载文件夹的布局
			view = View.inflate(context, R.layout.activity_kid_drag_desktop, null);
			// Small grid inside the cell that shows the folder's members.
			folderGrid = (GridView) view.findViewById(R.id.vp_kid_apps);
			ImageView imgbg = (ImageView) view.findViewById(R.id.item_bg);
			TextView tvfoldername = (TextView) view.findViewById(R.id.tv_appfoldername);
			// 为了给文件夹点击效果
			ImageView imgbtn = (ImageView) view.findViewById(R.id.img);
			// As a side effect, the name is stored in folderName. With no name, the activity's
			// shared name input is reset instead of this cell's label.
			folderName = appEntity.getAppFolderName();
			if (folderName != null && !"".equals(folderName)) {
				tvfoldername.setText(folderName);
			} else {
				activity.folderNameInput.setText("");
				activity.folderNameInput.setHint(activity.getString(R.string.untitled_folder));
			}

			// Fills the small grid through getGridView.
			getGridView(appEntity.data, folderGrid);

			imgbtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Ends any drag first. The folder opens only if the grid is no longer
					// dragging, so a tap that ends a drag does not also open it.
					activity.appGrid.onStopDrag();
					if (!activity.appGrid.dragging) {
						activity.appGrid.setVisibility(View.GONE);
						activity.backButton.setVisibility(View.GONE);
						activity.folderLayout.setVisibility(View.VISIBLE);
						// Records the open folder. deleteFolderItem and the merge code read
						// folderIndex later.
						activity.folderIndex = position;

						String appFolderName = items.get(position).getAppFolderName();
						if (appFolderName != null && !"".equals(appFolderName)) {
							activity.folderNameInput.setText(appFolderName);
						} else {
							activity.folderNameInput.setText("");
							activity.folderNameInput.setHint(activity.getString(R.string.untitled_folder));
						}
						activity.folderOpen = true;
						// hideLast is false here because nothing was just dropped into the folder.
						getGridViews(items.get(position).data, position, false);
					}
				}
			});

			// Only a plain app hovering here triggers the highlight and flicker. Reading items at
			// dragPosition relies on setShowBgItem setting it together with bgPosition.
			if (position == bgPosition) {
				if (!items.get(dragPosition).isFolder()) {
					folderGrid.setBackgroundResource(R.drawable.ic_et_wenjianjia_qu);
					tvfoldername.setVisibility(View.INVISIBLE);
					imgbg.setVisibility(View.VISIBLE);
					setFlickerView(view);
					// Removing before posting keeps a single pending flicker, even though getView
					// runs many times for the same position.
					handler.removeCallbacks(flickerRunnable);
					handler.postDelayed(flickerRunnable, 500);
				}
			}

		} else { // 如果是一级文件，加载内容的布局
			view = inflater.inflate(R.layout.folder_grid_item, null);

			ImageView item_bg = (ImageView) view.findViewById(R.id.item_bg);
			ImageView vp_kid_apps = (ImageView) view.findViewById(R.id.vp_kid_apps);
			TextView item_text = (TextView) view.findViewById(R.id.item_text);

			// Items without a drawable load their icon from the asset path in getAppIconUrl.
			if (appEntity.getAppIcon() == null) {
				Bitmap scaledBitmap = getImageFromAssetsFile(activity, appEntity.getAppIconUrl());
				vp_kid_apps.setImageBitmap(scaledBitmap);
			} else {
				vp_kid_apps.setImageDrawable(items.get(position).getAppIcon());
			}
			item_text.setText(items.get(position).getAppName());

			if (position == bgPosition) {
				if (!items.get(dragPosition).isFolder()) { // 设置背景图
					item_bg.setVisibility(View.VISIBLE);
					setFlickerView(view);
					handler.removeCallbacks(flickerRunnable);
					handler.postDelayed(flickerRunnable, 500);
					item_text.setVisibility(View.INVISIBLE);
				}
			}
			
			// The last cell is where deleteFolderItem appends an app dragged out of a folder. The
			// flag is consumed here, so later redraws show that cell.
			if (hideLastItem && (position == items.size() - 1)) { // 隐藏最后一个
				view.setVisibility(View.INVISIBLE);
				hideLastItem = false;
			}
			
			vp_kid_apps.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View arg0) {
	                activity.appGrid.onStopDrag();
	                if (!activity.appGrid.dragging) {
	                	// launchApp is skipped while a drag is still active.
	                	launchApp(appEntity);
	                }
	            }
	        });
		}

		// The dragged item's own cell stays invisible during the drag.
		if (dragPosition == position) {
			view.setVisibility(View.INVISIBLE);
		} // 隐藏布局

		if (position == hidePosition) {
			view.setVisibility(View.INVISIBLE);
		} // 隐藏布局

		// The first 3 positions in portrait, or the first 5 in landscape, get the extra top
		// padding kid_applayout_top.
		Configuration configuration = context.getResources().getConfiguration();
		if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (position < 3) {
				view.setPadding(0, context.getResources().getDimensionPixelSize(R.dimen.kid_applayout_top), 0, 0);
			} else {
				view.setPadding(0, 0, 0, 0);
			}
		} else if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (position < 5) {
				view.setPadding(20, context.getResources().getDimensionPixelSize(R.dimen.kid_applayout_top), 20, 0);
			} else {
				view.setPadding(20, 0, 20, 0);
			}
		}

		return view;
	}

	/**
	 * Moves the item at oldPosition to newPosition by adjacent swaps, shifting the items between
	 * by one. For example, old 1 and new 4 on [A,B,C,D,E] give [A,C,D,E,B]. dragPosition follows
	 * the moved item, and the final set writes temp where the swaps already placed it.
	 */
	@Override
	public void reorderItems(int oldPosition, int newPosition) {
		hideLastItem = false;
		dragPosition = newPosition;
		KidHomeAppInfo temp = items.get(oldPosition);
		if (oldPosition < newPosition) {
			for (int i = oldPosition; i < newPosition; i++) {
				// 如果oldPosition小于newPosition，则表示原来data中position前面的条目依次向前移动
				Collections.swap(items, i, i + 1);
			}
		} else if (oldPosition > newPosition) {
			// 如果oldPosition大于newPosition，则表示原来data中position后面的条目依次向后移动
			for (int i = oldPosition; i > newPosition; i--) {
				Collections.swap(items, i, i - 1);
			}
		}
		items.set(newPosition, temp);
	}

	@Override
	public void setHideItem(int hidePosition) {

		// Only a reset to -1 clears the pending hide-last flag.
		if (hidePosition == -1) {
			hideLastItem = false;
		}
		this.hidePosition = hidePosition;
		notifyDataSetChanged();
	}

	@Override
	public void setShowBgItem(int bgPosition, int dragPosition) {
		// A repeated call with the same target is ignored, so hovering does not restart the
		// flicker. A new target cancels any pending flicker and merge before redrawing.
		if (this.bgPosition != bgPosition) {
			this.bgPosition = bgPosition;
			this.dragPosition = dragPosition;
			cancelFlicker();
			notifyDataSetChanged();
		}
	}

	/**
	 * Redraws so the newly dragged cell turns invisible.
	 */
	public void setDragPosition(int dragPosition) {
		this.dragPosition = dragPosition;
		notifyDataSetChanged();
	}

	/**
	 * Does nothing if the dragged item is a folder. A target that already has members gets the
	 * dragged app appended to its info and entry lists. Otherwise the target becomes a folder
	 * whose info list holds the target and then the dragged app. The dragged item stays in the
	 * list here.
	 */
	@Override
	public void newFolder(int dragPosition, int bgPosition) {
		if (!items.get(dragPosition).isFolder()) {

			FolderAppInfoData folderAppInfoData = new FolderAppInfoData(new ArrayList<FolderAppInfo>());
			List<FolderAppInfo> list = new ArrayList<FolderAppInfo>();

			if (items.get(bgPosition).getData().getInfoList().size() > 0) {
				KidHomeAppInfo appEntity = items.get(dragPosition);
				FolderAppInfo folderAppInfo = new FolderAppInfo();
				folderAppInfo.setAppIconUrl(appEntity.getAppIconUrl());
				folderAppInfo.setAppIcon(appEntity.getAppIcon());
				folderAppInfo.setAppName(appEntity.getAppName());
				folderAppInfo.setAppPackageName(appEntity.getAppPackageName());
				folderAppInfo.setAppMainClassName(appEntity.getAppMainClassName());
				folderAppInfo.setmEntry(appEntity.getmEntry());
				items.get(bgPosition).getData().getInfoList().add(folderAppInfo);
				items.get(bgPosition).getFolderEntry().getmEntry().add(appEntity.getmEntry());
			} else {
				// 1.建立被托住的图标
				KidHomeAppInfo appEntity = items.get(dragPosition);
				FolderAppInfo folderAppInfo = new FolderAppInfo();
				folderAppInfo.setAppIconUrl(appEntity.getAppIconUrl());
				folderAppInfo.setAppIcon(appEntity.getAppIcon());
				folderAppInfo.setAppName(appEntity.getAppName());
				folderAppInfo.setAppPackageName(appEntity.getAppPackageName());
				folderAppInfo.setAppMainClassName(appEntity.getAppMainClassName());
				folderAppInfo.setmEntry(appEntity.getmEntry());

				// 2.把目标图标变成文件夹
				KidHomeAppInfo item = items.get(bgPosition);
				item.setFolder(true);

				FolderAppInfo folderAppInfo2 = new FolderAppInfo();
				folderAppInfo2.setAppIconUrl(item.getAppIconUrl());
				folderAppInfo2.setAppIcon(item.getAppIcon());
				folderAppInfo2.setAppName(item.getAppName());
				folderAppInfo2.setAppPackageName(item.getAppPackageName());
				folderAppInfo2.setAppMainClassName(item.getAppMainClassName());
				folderAppInfo2.setmEntry(item.getmEntry());

				list.add(folderAppInfo2);
				list.add(folderAppInfo);
				folderAppInfoData.setInfoList(list);
				item.setData(folderAppInfoData);

				FolderEntry folderEntry = new FolderEntry();
				List<String> folderEntryList = new ArrayList<String>();
				// The entry list holds the target first and the dragged app second, in the info
				// list's order, as deleteFolderItem cuts both at the same index.
				folderEntryList.add(item.getmEntry());
				folderEntryList.add(appEntity.getmEntry());
				folderEntry.setmEntry(folderEntryList);
				item.setFolderEntry(folderEntry);

				// 添加或更新文件夹中的app信息时，改变此文件夹的MD5码
				item.setMd5(AppGridUtils.stringToMD5(folderAppInfoData.toString()));
			}

			notifyDataSetChanged();
		}
	}

	/**
	 * 为文件夹内GridView设置参数
	 * 
	 * @param foldAppInfoData
	 *            文件夹的内容
	 * @param gridView
	 *            文件夹内的GridView
	 */
	public void getGridView(FolderAppInfoData foldAppInfoData, GridView gridView) {
		// The adapter below is built over foldersInfoList itself, so it shares the folder's list
		// object.
		List<FolderAppInfo> foldersInfoList = foldAppInfoData.getInfoList();
		List<FolderAppInfo> folderInfoListTmp = new ArrayList<FolderAppInfo>();
		for (int i = 0; i < foldersInfoList.size(); i++) {
			FolderAppInfo foldAppInfo = new FolderAppInfo();
			foldAppInfo.setAppIconUrl(foldersInfoList.get(i).getAppIconUrl());
			foldAppInfo.setAppIcon(foldersInfoList.get(i).getAppIcon());
			foldAppInfo.setAppName(foldersInfoList.get(i).getAppName());
			foldAppInfo.setAppPackageName(foldersInfoList.get(i).getAppPackageName());
			foldAppInfo.setAppMainClassName(foldersInfoList.get(i).getAppMainClassName());
			foldAppInfo.setmEntry(foldersInfoList.get(i).getmEntry());
			folderInfoListTmp.add(foldAppInfo);
		}
		// The size is read once and reused for all later folder cells.
		if (itemWidth == 0) {
			itemWidth = context.getResources().getDimensionPixelSize(R.dimen.folder_item_widht);
			itemHeight = context.getResources().getDimensionPixelSize(R.dimen.folder_item_height);
		}
		FolderGridAdapter adapter = new FolderGridAdapter(foldersInfoList, context, itemWidth, itemHeight);
		gridView.setVerticalSpacing(context.getResources().getDimensionPixelSize(R.dimen.kid_folder_gridview_verticalSpacing));
		gridView.setHorizontalSpacing(
				context.getResources().getDimensionPixelSize(R.dimen.folder_gridview_verticalSpacing));
		gridView.setAdapter(adapter);
	}

	/**
	 * Sets a new FolderGridAdapter2 over the folder's info list on the activity's folderGrid and
	 * passes hideLast on to it.
	 */
	public void getGridViews(FolderAppInfoData infoData, int i, boolean hideLast) {
		List<FolderAppInfo> infoDatas = infoData.getInfoList();
		folderAdapter = new FolderGridAdapter2(context, infoDatas);
		folderAdapter.hideLastItem = hideLast;
		activity.folderGrid
				.setVerticalSpacing(activity.getResources().getDimensionPixelSize(R.dimen.kid_gridview_verticalSpacing));
		activity.folderGrid.setAdapter(folderAdapter);

		activity.folderGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
	}

	@Override
	public void deleteOldItem(int deletePosition) {
		// Folders are never removed this way; only a plain item is dropped.
		if (!items.get(deletePosition).isFolder()) {
			items.remove(deletePosition);
			notifyDataSetChanged();
		}
	}

	@Override
	public void deleteFolderItem(int position, boolean isFolderFinish) {
		// Turns the member at position of the open folder (folderIndex) back into a plain desktop
		// item with empty data and entry lists, then takes it out of the folder.
		FolderAppInfo folderAppInfo = (FolderAppInfo) items.get(activity.folderIndex).data.getInfoList().get(position);

		// The entry list is cut by index, while the info list below is cut by object. Both lists
		// must therefore hold members at matching positions.
		items.get(activity.folderIndex).getFolderEntry().getmEntry().remove(position);

		KidHomeAppInfo appinfo = new KidHomeAppInfo();
		FolderAppInfoData data = new FolderAppInfoData(new ArrayList<FolderAppInfo>());
		appinfo.setAppName(folderAppInfo.getAppName());
		appinfo.setFolder(false);
		appinfo.setAppIconUrl(folderAppInfo.getAppIconUrl());
		appinfo.setAppIcon(folderAppInfo.getAppIcon());
		appinfo.setAppPackageName(folderAppInfo.getAppPackageName());
		appinfo.setAppMainClassName(folderAppInfo.getAppMainClassName());
		appinfo.setmEntry(folderAppInfo.getmEntry()); // 设置拖拽出的文件夹为一级文件夹
		FolderEntry folderEntrys = new FolderEntry();
		folderEntrys.setmEntry(new ArrayList<String>());
		appinfo.setFolderEntry(folderEntrys);
		data.setInfoList(new ArrayList<FolderAppInfo>());
		appinfo.setData(data);

		// Appending puts the new item last, which is why hideLastItem is set below.
		items.add(appinfo);

		List<FolderAppInfo> infoList = items.get(activity.folderIndex).data.getInfoList();

		infoList.remove(folderAppInfo);

		// 将文件夹中的app拖出到桌面的时候，文件夹中没有app之后，将文件夹从桌面删除
		if (infoList.size() == 0) {
			items.remove(activity.folderIndex);
		}

		// The app grid gets the new count, which the folder removal may have lowered by one.
		activity.appGrid.setListSize(items.size());

		this.hideLastItem = true;
		notifyDataSetChanged();
	}

	/**
	 * Drops both pending runnables, so a flicker already posted never reaches the merge.
	 */
	public void cancelFlicker() {
		handler.removeCallbacks(flickerRunnable);
		handler.removeCallbacks(mergeRunnable);
	}

	private void setFlickerView(View view) {
		this.flickerView = view;
	}

	/** 拖动变更 **/
	public void init() {
		// Redraws with no hidden cell, no drag source and no highlight.
		dragPosition = hidePosition = bgPosition = -1;
		notifyDataSetChanged();
	}

	/**
	 * Decodes the asset image at filePath, keeps it in assetBitmap, and returns a scaled copy of
	 * the same width and height.
	 */
	public Bitmap getImageFromAssetsFile(Context context, String filePath) {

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

	private void launchApp(KidHomeAppInfo homeAppInfo) {
		// Taps that UiUtils.isFastDoubleClick reports as repeated are ignored.
		if (!UiUtils.isFastDoubleClick()) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			// Apps from other packages get the launcher category and a new task. This app's own
			// activities start in the current task.
			if (!homeAppInfo.getAppPackageName().equals(context.getPackageName())) {
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			}
			intent.setComponent(new ComponentName(homeAppInfo.getAppPackageName(), homeAppInfo.getAppMainClassName()));
			context.startActivity(intent);
			((BaseActivity) context).transitionAnimation();
		}
	}

}
