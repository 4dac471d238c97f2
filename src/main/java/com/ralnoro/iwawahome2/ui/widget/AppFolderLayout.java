/*
 * A popup overlay that edits the kid home app grid held in HomeApplication.installedApps. It can
 * move an entry, put an app into a new or existing folder, rename a folder, change its icon,
 * dissolve it, or take an app back out of a folder. setList or setListFolder fills the
 * RecyclerView with option rows. Each row click either rebuilds the panel as a sub-screen (folder
 * list, icon grid, delete prompt, name dialog) or hands a change to asyncMethods. asyncMethods
 * applies the change on a worker thread, rewrites the active kid's apps in the database, and then
 * calls the caller's ItemClickListener2 with the index. The operationBusy flag is reset whenever a
 * screen is built and set by the first accepted click, so together with UiUtils.isFastDoubleClick
 * only one task starts per screen.
 */
package com.ralnoro.iwawahome2.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnoro.iwawa.common.config.DefaultAccountConfig;
import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.adapters.FolderAdapter;
import com.ralnoro.iwawahome2.adapters.FolderReplaceAdapter;
import com.ralnoro.iwawahome2.adapters.ItemClickListener;
import com.ralnoro.iwawahome2.adapters.ItemClickListener2;
import com.ralnoro.iwawahome2.beans.FolderAppInfo;
import com.ralnoro.iwawahome2.beans.FolderAppInfoData;
import com.ralnoro.iwawahome2.beans.FolderEntry;
import com.ralnoro.iwawahome2.beans.FolderInfo;
import com.ralnoro.iwawahome2.beans.KidHomeAppInfo;
import com.ralnoro.iwawahome2.draggridview.AppGridUtils;
import com.ralnoro.iwawahome2.ui.BaseActivity;
import com.ralnoro.iwawahome2.ui.ThemedHomeActivity;
import com.ralnoro.iwawahome2.utils.FolderNameUtils;
import com.ralnoro.iwawahome2.utils.HomeApplication;
import com.ralnoro.iwawahome2.utils.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * asyncMethods casts the context to ThemedHomeActivity and BaseActivity, so this view only works
 * when inflated inside such an activity, from a layout holding the child ids looked up in
 * onFinishInflate.
 */
public class AppFolderLayout extends RelativeLayout implements View.OnClickListener {
	private static final String TAG = AppFolderLayout.class.getSimpleName();

	/**
	 * Kept for resources, dialogs, the input method service and the database cast in asyncMethods.
	 */
	private Context context;
	private NumberLoginListener numberLoginListener;

	private String[] pageShowNames;
	private LinearLayout folderContainer;
	private RecyclerView folderList;
	private String[] editorIcons;
	/**
	 * Rows currently in the RecyclerView. Each screen replaces or refills it, and click handlers
	 * read it by position when they run, so they see whatever list is current at that moment.
	 */
	private List<FolderInfo> displayList;
	private String[] editorNames;
	private ProgressBar progressBar;
	private RelativeLayout progressLayout;
	private TextView appNameText;
	private View divider;
	private LinearLayout deleteLayout;
	private TextView deletePromptText;
	private Button deleteConfirmButton;
	private Button deleteCancelButton;
	private FolderAdapter folderAdapter;
	private FolderReplaceAdapter replaceAdapter;

	/**
	 * Shared by the new-folder and rename dialogs; hiddenProgress dismisses whichever one was
	 * opened last.
	 */
	private Dialog folderDialog;
	private EditText folderNameEdit;
	private TextView promptText;
	private Button confirmButton;
	private Button cancelButton;
	private RelativeLayout dialogProgress;

	private void prepareShow(String account, String pwd, String dob, boolean isRememberMeChecked) {
	}


	/**
	 * The width and the new-folder name prefix are read once here; only the height changes from
	 * screen to screen.
	 */
	public AppFolderLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.self = this;
		this.layoutWidth = this.context.getResources().getDimensionPixelSize(R.dimen.list_app_folder_width);
		this.newFolderPrefix = this.context.getString(R.string.folder_new);
	}

	/**
	 * 开启功能入口
	 */
	public void show(String account, String pwd, String dob, boolean isRememberMeChecked) {
		prepareShow(account, pwd, dob, isRememberMeChecked);
		this.setVisibility(View.VISIBLE);
	}

	public boolean isShowing() {
		return this.getVisibility() == View.VISIBLE;
	}

	/**
	 * 关闭功能入口
	 */
	public void hide() {
		// Becomes INVISIBLE rather than GONE, so the view keeps its layout space; show makes it
		// visible again.
		Animation aniHide = AnimationUtils.loadAnimation(this.getContext(), R.anim.animation_fade_out);
		this.setAnimation(aniHide);
		this.setVisibility(View.INVISIBLE);
	}

	public void setNumberLoginListener(
			NumberLoginListener listener) {
		this.numberLoginListener = listener;
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * A press outside the visible panel closes the overlay. The press is consumed even when the
	 * double-click guard blocks the hide, so it never reaches views behind. The folder list takes
	 * precedence over the delete prompt, and only ACTION_DOWN is checked.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if(folderContainer.getVisibility() == View.VISIBLE) {
					if (!isTouchInView(event, folderContainer)) {
						if (!UiUtils.isFastDoubleClick()) {
							progressLayout.setVisibility(View.GONE);
							this.hide();
						}
						return true;
					}
				} else if(deleteLayout.getVisibility() == View.VISIBLE) {
					if (!isTouchInView(event, deleteLayout)) {
						if (!UiUtils.isFastDoubleClick()) {
							progressLayout.setVisibility(View.GONE);
							this.hide();
						}
						return true;
					}
				}
				break;
		}
		return super.dispatchTouchEvent(event);
	}

	/**
	 * Compares raw screen coordinates with the view's on-screen rectangle, edges included; e.g. a
	 * view at (100, 200) that is 50 wide counts x from 100 to 150 as inside.
	 */
	public boolean isTouchInView(MotionEvent event, View view) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		float moveX = event.getRawX();
		float moveY = event.getRawY();
		if (moveX >= location[0]
				&& moveX <= (location[0] + view.getWidth())
				&& moveY >= location[1]
				&& moveY <= (location[1] + view.getHeight())) {
			return true;
		}
		return false;
	}

	public interface NumberLoginListener {
		public void onClickListener();
	}

	/**
	 * Child views stay null until this runs, so setList and the other screen builders must only be
	 * called after inflation. Edit mode returns early so the layout preview does not load
	 * resources.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		if (isInEditMode()) return;
		pageShowNames = context.getResources().getStringArray(R.array.kid_home_page_show_names);
		folderContainer = (LinearLayout) findViewById(R.id.ll_list_app_folder);
		folderList = (RecyclerView) findViewById(R.id.rv_folder_list);
		progressBar = (ProgressBar) findViewById(R.id.rb_progressbar);
		progressLayout = (RelativeLayout) findViewById(R.id.rl_progressbar);
		appNameText = (TextView) findViewById(R.id.tv_app_name);
		divider = findViewById(R.id.divider);
		deleteLayout = (LinearLayout) findViewById(R.id.ll_folder_delete);
		deletePromptText = (TextView) findViewById(R.id.tv_folder_delete_prompt);
		deleteConfirmButton = (Button) findViewById(R.id.btn_folder_delete_ok);
		deleteCancelButton = (Button) findViewById(R.id.btn_folder_delete_cancel);
	}
	/**
	 * Set by the first accepted click on a screen and cleared each time a new screen or dialog is
	 * built, so repeat taps during a task are ignored.
	 */
	private boolean operationBusy;
	/**
	 * Destination slot for mobile. It is set just before mobile is called and read in its
	 * onPreExecute.
	 */
	private int targetIndex = 0;
	/***
	 * 按应用是否为文件夹获取编辑列表
	 */
	public void setList(ItemClickListener2 listener,int index) {
		LinearLayoutManager manager = new LinearLayoutManager(context);
		folderList.setLayoutManager(manager);
		operationBusy = false;
		// Refreshes folderNames, so the name dialogs later check duplicates against the current
		// grid.
		getFolderNameList();
		// Captured now for the new-folder dialog, which turns this app into the folder's first
		// item.
		KidHomeAppInfo info = HomeApplication.installedApps.get(index);
		divider.setVisibility(GONE);
		appNameText.setVisibility(GONE);
		folderContainer.setVisibility(View.VISIBLE);
		deleteLayout.setVisibility(GONE);

		boolean isFolder = HomeApplication.installedApps.get(index).isFolder();
		displayList = getFolderInfoList(isFolder);
		folderAdapter = new FolderAdapter(context, displayList);
		folderList.setAdapter(folderAdapter);
		folderAdapter.setItemClickListener(new ItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				// Uses a 1000 ms double-click window here, rather than the default used on other
				// screens.
				if (UiUtils.isFastDoubleClick(1000) || operationBusy) {
					return;
				}
				operationBusy = true;
				// Moves one step earlier; e.g. index 3 gives targetIndex 2. Index 0 gives -1, so
				// the overlay just hides and nothing is written.
				if (position == 0) {
					targetIndex = index - 1;
					if (targetIndex == -1) {
						hide();
					} else {
						mobile(listener,index);
					}
				} else if (position == 1) {
					// Already first, so nothing needs to move.
					if (index == 0) {
						hide();
					} else {
						targetIndex = 0;
						mobile(listener,index);
					}
				} else if (position == 2) {
					// Already last, so moving later only closes the overlay.
					if (index == HomeApplication.installedApps.size() - 1) {
						hide();
					} else {
						targetIndex = index + 1;
						mobile(listener,index);
					}
				} else if (position == 3) {
					if (index == HomeApplication.installedApps.size() - 1) {
						hide();
					} else {
						// Sends the entry to the last slot; e.g. with 10 entries targetIndex
						// becomes 9.
						targetIndex = HomeApplication.installedApps.size() - 1;
						mobile(listener,index);
					}
				} else if(position == 4){
					// Folders get the rename dialog. Apps go to the move-to list when at least one
					// folder exists, otherwise straight to the new-folder dialog.
					if(isFolder){
						showRenameDialog(listener,index);
					}else{
						boolean isfolder = getKidHomeAppInfoFolder().size() > 0 ? true : false;
						if(isfolder){
							setCategory(listener,index);
						}else{
							showNewFolderDialog(listener,info,index);
						}
					}
				} else if(position == 5){
					if(isFolder){
						showIconPicker(listener,index);
					}else{
						showNewFolderDialog(listener,info,index);
					}
				} else if (position == 6) {
					// The delete prompt releases every app stored in the entry's folder data back
					// to the grid.
					showDeleteConfirm(listener,index);
				}
			}

			@Override
			public void onItemLongClick(View view, int position) {
			}
		});
	}

	private void showIconPicker(ItemClickListener2 listener,int index) {
		// A new screen is being built, so the busy flag from the row click that opened it is
		// cleared.
		operationBusy = false;
		appNameText.setText(context.getString(R.string.folder_icon));
		appNameText.setVisibility(View.VISIBLE);
		divider.setVisibility(View.VISIBLE);
		int height = context.getResources().getDimensionPixelSize(R.dimen.gridview_app_folder_height);
		int width = context.getResources().getDimensionPixelSize(R.dimen.gridview_app_folder_width);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width,height);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		folderContainer.setLayoutParams(params);
		// Five icons per row; the container is resized to the grid dimensions just above.
		GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 5);
		folderList.setLayoutManager(gridLayoutManager);
		displayList = getReplaceFolderInfoList();
		replaceAdapter = new FolderReplaceAdapter(context, displayList);
		folderList.setAdapter(replaceAdapter);
		replaceAdapter.setItemClickListener(new ItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				if (!UiUtils.isFastDoubleClick() && !operationBusy) {
					operationBusy = true;
					asyncMethods(new AsyncCallback() {

						@Override
						public void onPreExecute() {
						}

						@Override
						public void doInBackground() {
							// displayList now holds the icon choices, so position picks an icon
							// URL, which is copied onto the folder entry.
							HomeApplication.installedApps.get(index).setAppIconUrl(displayList.get(position).getAppIconUrl());
						}

						@Override
						public void onPostExecute() {
						}
					},listener, index);
				}
			}

			@Override
			public void onItemLongClick(View view, int position) {
			}
		});
	}

	/**
	 * Swaps the option list for the yes/no prompt. Cancel only hides the overlay; confirm
	 * dissolves the folder through asyncMethods.
	 */
	private void showDeleteConfirm(ItemClickListener2 listener,int index) {
		operationBusy = false;
		folderContainer.setVisibility(GONE);
		deleteLayout.setVisibility(View.VISIBLE);
		deleteCancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!UiUtils.isFastDoubleClick() && !operationBusy) {
					operationBusy = true;
					hide();
				}
			}
		});
		deleteConfirmButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!UiUtils.isFastDoubleClick() && !operationBusy) {
					operationBusy = true;
					asyncMethods(new AsyncCallback() {

						@Override
						public void onPreExecute() {
						}

						@Override
						public void doInBackground() {
							// Each contained app is appended to the end as a standalone entry.
							// Appending never shifts slots before it, so index still names the
							// folder when it is removed afterwards.
							for (FolderAppInfo info : HomeApplication.installedApps.get(index).getData().getInfoList()) {
								KidHomeAppInfo appInfo = getKidHomeAppInfo(info);
								HomeApplication.installedApps.add(appInfo);
							}
							HomeApplication.installedApps.remove(index);
						}

						@Override
						public void onPostExecute() {
						}
					},listener,index);
				}
			}
		});
	}

	/**
	 * The reorder runs in onPreExecute on the UI thread, before the background database rewrite,
	 * so the saved list already has the new order.
	 */
	public void mobile(ItemClickListener2 listener,int index){
		asyncMethods(new AsyncCallback() {
			@Override
			public void onPreExecute() {
                reorderItems(index, targetIndex);
			}

			@Override
			public void doInBackground() {
			}

			@Override
			public void onPostExecute() {
			}
		},listener,index);
	}

	/**
	 * Replaces the option list with every folder in the grid. Picking one moves the app at index
	 * into that folder and removes it from the top level.
	 */
	public void setCategory(ItemClickListener2 listener,int index){
		layoutHeight = context.getResources().getDimensionPixelSize(R.dimen.list_app_folder_height);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(layoutWidth,layoutHeight);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		folderContainer.setLayoutParams(params);
		operationBusy = false;
		KidHomeAppInfo appInfo = HomeApplication.installedApps.get(index);

		if (displayList == null) {
			displayList = new ArrayList<>();
		} else {
			displayList.clear();
		}
		divider.setVisibility(VISIBLE);
		appNameText.setVisibility(VISIBLE);
		appNameText.setText(context.getString(R.string.folder_moveto));
		displayList.addAll(getKidHomeAppInfoFolder());

		folderAdapter = new FolderAdapter(context, displayList);
		folderList.setAdapter(folderAdapter);
		folderAdapter.setItemClickListener(new ItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				if (UiUtils.isFastDoubleClick(1000) || operationBusy) {
					return;
				}
				operationBusy = true;
				asyncMethods(new AsyncCallback() {

					@Override
					public void onPreExecute() {
					}

					@Override
					public void doInBackground() {
						// The folder's slot in installedApps, recorded when the list was built.
						int folderIndex = displayList.get(position).getIndex();
						KidHomeAppInfo info = HomeApplication.installedApps.get(folderIndex);
						// A folder that already has items gets the app appended to both its info
						// list and its entry list. An empty folder gets fresh data and entry lists
						// holding just this app, plus an MD5 of the new data.
						if(info.getData().getInfoList().size()>0){
							FolderAppInfo folderAppInfo = getFolderAppInfo(appInfo);
							info.getData().getInfoList().add(folderAppInfo);
							info.getFolderEntry().getmEntry().add(appInfo.getmEntry());
						}else{
							FolderAppInfo folderAppInfo = getFolderAppInfo(appInfo);
							FolderAppInfoData data = new FolderAppInfoData(new ArrayList<FolderAppInfo>());
							List<FolderAppInfo> list = new ArrayList<>();
							list.add(folderAppInfo);
							data.setInfoList(list);
							FolderEntry entry = new FolderEntry();
							List<String> entryList = new ArrayList<>();
							entryList.add(appInfo.getmEntry());
							entry.setmEntry(entryList);
							info.setData(data);
							info.setFolderEntry(entry);
							info.setMd5(AppGridUtils.stringToMD5(data.toString()));
						}
						// The target folder object is already held, so removing the app here does
						// not affect it, even if the folder sits after index and shifts down by
						// one.
						HomeApplication.installedApps.remove(index);
					}

					@Override
					public void onPostExecute() {

					}
				},listener,index);
			}

			@Override
			public void onItemLongClick(View view, int position) {
			}
		});
	}

	/**
	 * Shows the destinations for the app at slot index inside the folder at slot position. Row 0
	 * is the desktop, and the other rows are folders.
	 */
	public void setListFolder(KidHomeAppInfo appInfo,ItemClickListener2 listener, int index, int position){
		operationBusy = false;
		folderContainer.setVisibility(VISIBLE);
		deleteLayout.setVisibility(GONE);
        layoutHeight = context.getResources().getDimensionPixelSize(R.dimen.list_app_folder_height);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(layoutWidth,layoutHeight);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		folderContainer.setLayoutParams(params);
		LinearLayoutManager manager = new LinearLayoutManager(context);
		folderList.setLayoutManager(manager);
		displayList = new ArrayList<>();
		displayList.add(getDesktop());
		displayList.addAll(getKidHomeAppInfoFolder());
		FolderAdapter folderAdapter = new FolderAdapter(context, displayList);
		folderList.setAdapter(folderAdapter);
		folderAdapter.setItemClickListener(new ItemClickListener() {
			@Override
			public void onItemClick(View view, int itemPosition) {
				if (UiUtils.isFastDoubleClick(1000) || operationBusy) {
					return;
				}
				operationBusy = true;
				// Shown right away so the user sees progress before the task's own onPreExecute
				// runs.
				progressLayout.setVisibility(View.VISIBLE);
				asyncMethods(new AsyncCallback() {
					@Override
					public void onPreExecute() {
					}

					@Override
					public void doInBackground() {
						// Row 0 takes the app out onto the desktop; any other row moves it into
						// the chosen folder.
						if(itemPosition == 0){
							deleteFolderItem(index,position);
						}else{
							int folderIndex = displayList.get(itemPosition).getIndex();
							deleteFolderItem(index,position,folderIndex);
						}
					}

					@Override
					public void onPostExecute() {
					}
				}, listener, index);
			}
			@Override
			public void onItemLongClick(View view, int position) {

			}
		});
	}
//由应用信息生成文件夹内的app信息
	public static FolderAppInfo getFolderAppInfo(KidHomeAppInfo info) {
		FolderAppInfo appInfo = new FolderAppInfo();
		appInfo.setAppIconUrl(info.getAppIconUrl());
		appInfo.setAppIcon(info.getAppIcon());
		appInfo.setAppName(info.getAppName());
		appInfo.setAppPackageName(info.getAppPackageName());
		appInfo.setAppMainClassName(info.getAppMainClassName());
		appInfo.setmEntry(info.getmEntry());
		return appInfo;
	}
//复制文件夹内的app信息
	public FolderAppInfo getFolderAppInfo(FolderAppInfo info) {
		FolderAppInfo appInfo = new FolderAppInfo();
		appInfo.setAppIconUrl(info.getAppIconUrl());
		appInfo.setAppIcon(info.getAppIcon());
		appInfo.setAppName(info.getAppName());
		appInfo.setAppPackageName(info.getAppPackageName());
		appInfo.setAppMainClassName(info.getAppMainClassName());
		appInfo.setmEntry(info.getmEntry());
		return appInfo;
	}
//将文件夹内app转换为应用列表项
	public KidHomeAppInfo getKidHomeAppInfo(FolderAppInfo info){
		KidHomeAppInfo appInfo = new KidHomeAppInfo();
		FolderAppInfoData data = new FolderAppInfoData(new ArrayList<FolderAppInfo>());
		appInfo.setAppName(info.getAppName());
		appInfo.setFolder(false);
		appInfo.setAppIconUrl(info.getAppIconUrl());
		appInfo.setAppIcon(info.getAppIcon());
		appInfo.setAppPackageName(info.getAppPackageName());
		appInfo.setAppMainClassName(info.getAppMainClassName());
		appInfo.setmEntry(info.getmEntry());
		FolderEntry description = new FolderEntry();
		description.setmEntry(new ArrayList<String>());
		appInfo.setFolderEntry(description);
		data.setInfoList(new ArrayList<FolderAppInfo>());
		appInfo.setData(data);
		return appInfo;
	}
	//delete item in folder
	public void deleteFolderItem(int index,int position){
        FolderAppInfo info = HomeApplication.installedApps.get(position).data.getInfoList().get(index);

        HomeApplication.installedApps.get(position).getFolderEntry().getmEntry().remove(index);
		KidHomeAppInfo appInfo = getKidHomeAppInfo(info);
		HomeApplication.installedApps.add(appInfo);
		// Removal is by object because the entry list was already cut by index.
		HomeApplication.installedApps.get(position).data.getInfoList().remove(info);

	}
	/**
	 * Same removal as the two-argument version, but the copied app is added to the folder at
	 * targetPosition instead of the desktop.
	 */
	public void deleteFolderItem(int index,int position,int targetPosition){
        FolderAppInfo info = HomeApplication.installedApps.get(position).data.getInfoList().get(index);
        HomeApplication.installedApps.get(position).getFolderEntry().getmEntry().remove(index);
		KidHomeAppInfo appInfo = getKidHomeAppInfo(getFolderAppInfo(info));
		//将app插入目标文件夹
		appFolderItem(appInfo, targetPosition);
		HomeApplication.installedApps.get(position).data.getInfoList().remove(info);
	}
//将app加入指定位置的文件夹
	public void appFolderItem(KidHomeAppInfo info,int pos){
		KidHomeAppInfo appInfo = HomeApplication.installedApps.get(pos);
		if(appInfo.getData().getInfoList().size()>0){
			FolderAppInfo app = getFolderAppInfo(info);
			appInfo.getData().getInfoList().add(app);
			appInfo.getFolderEntry().getmEntry().add(info.getmEntry());
		}else{
			FolderAppInfo app = getFolderAppInfo(info);
			FolderAppInfoData data = new FolderAppInfoData(new ArrayList<FolderAppInfo>());
			List<FolderAppInfo> list = new ArrayList<>();
			list.add(app);
			data.setInfoList(list);
			FolderEntry entry = new FolderEntry();
			List<String> entryList = new ArrayList<>();
			entryList.add(info.getmEntry());
			entry.setmEntry(entryList);
			appInfo.setData(data);
			appInfo.setFolderEntry(entry);
			appInfo.setMd5(AppGridUtils.stringToMD5(data.toString()));
		}
	}

	/**
	 * Tears down every piece of UI the overlay may have opened. The dialog fields are null until a
	 * name dialog has been shown, hence the null checks.
	 */
	public void hiddenProgress(){
		this.hide();
		progressLayout.setVisibility(View.GONE);
		InputMethodManager imm = (InputMethodManager)context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (folderNameEdit != null)
		imm.hideSoftInputFromWindow(folderNameEdit.getWindowToken(), 0);
		if(folderDialog !=null)folderDialog.dismiss();
		if(dialogProgress!=null) dialogProgress.setVisibility(View.GONE);
	}
	//以第一个文件夹的位置为基准计算index，无文件夹时返回-1
	public static int getFolderIndex(int s) {
		int index = -1;

		for (int i = 0; i < HomeApplication.installedApps.size(); i++) {

			boolean isFolder = HomeApplication.installedApps.get(i).isFolder();
			if (isFolder) {
				index = i+s-1;
				break;
			}
		}
		return index;
	}

	/**
	 * One row per folder, named through FolderNameUtils for display. The row stores its grid slot
	 * i, which the click handlers use to find the folder again.
	 */
	public List<FolderInfo> getKidHomeAppInfoFolder() {
		List<FolderInfo> list = new ArrayList<>();
		for (int i = 0; i < HomeApplication.installedApps.size(); i++) {
			KidHomeAppInfo info = HomeApplication.installedApps.get(i);
			boolean isFolder = info.isFolder();
			if (isFolder) {
				FolderInfo appInfo = new FolderInfo();
				appInfo.setAppName(FolderNameUtils.getFolderName(context,info.getAppName(), DefaultAccountConfig.class));
				appInfo.setAppIconUrl(info.getAppIconUrl());
				appInfo.setIndex(i);
				list.add(appInfo);
			}
		}
		return list;
	}

	/**
	 * Row 0 of setListFolder. It carries no index, because that handler treats row 0 without
	 * reading one.
	 */
	public FolderInfo getDesktop(){
		FolderInfo folderInfo = new FolderInfo();
		folderInfo.setAppName(context.getString(R.string.foldername_desktop));
		folderInfo.setAppIconUrl("frame/skin_default/ic_desktop.png");
		return folderInfo;
	}
	/**
	 * Picks the app or folder option arrays and the matching height, resizes the panel, then pairs
	 * names with icons by position. The icon array must be at least as long as the name array.
	 */
	public List<FolderInfo> getFolderInfoList(boolean isFolder) {
		List<FolderInfo> list = new ArrayList<>();
		if(!isFolder){
			editorNames = context.getResources().getStringArray(R.array.app_editor_name);
			editorIcons = context.getResources().getStringArray(R.array.app_editor_icon);
			layoutHeight = context.getResources().getDimensionPixelSize(R.dimen.list_app_editor_height);
		}else{
			editorNames = context.getResources().getStringArray(R.array.folder_editor_name);
			editorIcons = context.getResources().getStringArray(R.array.folder_editor_icon);
			layoutHeight = context.getResources().getDimensionPixelSize(R.dimen.list_folder_editor_height);
		}
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(layoutWidth,layoutHeight);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		folderContainer.setLayoutParams(params);

		for (int i = 0; i < editorNames.length; i++) {
			FolderInfo folderInfo = new FolderInfo();
			folderInfo.setAppName(editorNames[i]);
			folderInfo.setAppIconUrl("editor/" + editorIcons[i]);
			list.add(folderInfo);
		}
		return list;
	}
	/**
	 * Icon rows carry only an image path; the picker reads nothing else from them.
	 */
	public List<FolderInfo> getReplaceFolderInfoList() {
		List<FolderInfo> list = new ArrayList<>();
		editorIcons = context.getResources().getStringArray(R.array.folder_replace);
		for (int i = 0; i < editorIcons.length; i++) {
			FolderInfo folderInfo = new FolderInfo();
			folderInfo.setAppIconUrl("frame/skin_default/" + editorIcons[i]);
			list.add(folderInfo);
		}
		return list;
	}

	/**
	 * Bubbles the item with adjacent swaps so the entries in between shift by one. E.g. moving 1
	 * to 4 swaps (1,2), (2,3), (3,4), and the old entries 2 to 4 end up at 1 to 3. Equal positions
	 * do nothing.
	 */
	public void reorderItems(int originalPosition, int newPosition) {
		KidHomeAppInfo item = HomeApplication.installedApps.get(originalPosition);
		if (originalPosition < newPosition) {
			for (int i = originalPosition; i < newPosition; i++) {
				Collections.swap(HomeApplication.installedApps, i, i + 1);
			}
		} else if (originalPosition > newPosition) {
			for (int i = originalPosition; i > newPosition; i--) {
				Collections.swap(HomeApplication.installedApps, i, i - 1);
			}
		}
		HomeApplication.installedApps.set(newPosition, item);
   }
//异步执行操作并刷新数据库
	public void asyncMethods(AsyncCallback callback,ItemClickListener2 listener,int index){
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... arg0) {
				return runInBackground(arg0);
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressLayout.setVisibility(View.VISIBLE);
				callback.onPreExecute();
			}

			@Override
			protected void onPostExecute(Void result) {
				finishTask(result);
			}

			/**
			 * run in background
			 *
			 * @param arg0
			 * @return
			 */
			protected Void runInBackground(Void... arg0) {
				// The change must land before the rewrite, because the active kid's stored rows
				// are all deleted and the whole current installedApps list is inserted again.
				callback.doInBackground();
				((ThemedHomeActivity)context).getDatabase().deleteKidAppsDrag(((BaseActivity) context).getDatabase().loadActiveKid().getId());
				((ThemedHomeActivity)context).getDatabase().insertApps3(((ThemedHomeActivity)context).getDatabase().loadActiveKid().getId(), HomeApplication.installedApps);
				HomeApplication.isStarted = true;
				HomeApplication.switches[0] = true;
				HomeApplication.switches[1] = true;
				return null;
			}

			// Runs on the UI thread from onPostExecute, after the database write has finished.
			protected void finishTask(Void result) {
				super.onPostExecute(result);
				callback.onPostExecute();
				listener.onItemClick(index);
			}

		}.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}
	/**
	 * asyncMethods calls onPreExecute and onPostExecute on the UI thread and doInBackground on a
	 * worker thread.
	 */
	public interface AsyncCallback {
		public void onPreExecute();
		public void doInBackground();
		public void onPostExecute();
	}
	/**
	 * Shown names of the folders in the grid, rebuilt by getFolderNameList; used to pick a free
	 * default name and to reject duplicates in the dialogs.
	 */
	List<String> folderNames = new ArrayList<>();
	/**
	 * While the field has focus its hint is stashed in the view's tag and cleared; on focus loss
	 * it is put back from the tag.
	 */
	private View.OnFocusChangeListener hintFocusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View view, boolean boo) {

			EditText editText = (EditText)view;
			if (boo) {
				editText.setTag(editText.getHint().toString());
				editText.setHint("");
			} else {
				editText.setHint(editText.getTag().toString());
			}
		}
	};

	private void getFolderNameList(){
		folderNames.clear();
		for (KidHomeAppInfo data : HomeApplication.installedApps){
			if(data.isFolder()){
				folderNames.add(FolderNameUtils.getFolderName(context, data.getAppName(), DefaultAccountConfig.class));
			}
		}
	}

	/**
	 * Returns the prefix with the smallest free number from 1 up; e.g. if prefix1 and prefix2 are
	 * taken, prefix3 is returned.
	 */
	public String getFolderName() {

		int i =1;
		String name = newFolderPrefix + i;
		while (folderNames.contains(name)) {
			i++;
			name = newFolderPrefix + i;
		}

		return name;
	}

	/**
	 * Hides the overlay and opens a name dialog prefilled with a free default name. Confirm turns
	 * the app at position into a new folder holding that app, in the same slot.
	 */
	private void showNewFolderDialog(ItemClickListener2 listener,KidHomeAppInfo appInfo,int position) {

		folderContainer.setVisibility(View.GONE);
		this.setVisibility(View.INVISIBLE);

		operationBusy = false;

		folderDialog = new Dialog(context, R.style.dialogs);
		folderDialog.setContentView(R.layout.folder_dialog);
		// Not cancelable, so a touch outside does not close it; the key listener below handles
		// Back instead.
		folderDialog.setCancelable(false);
		folderNameEdit = (EditText) folderDialog.findViewById(R.id.et_folder_names);
		promptText = (TextView)folderDialog.findViewById(R.id.tv_folder_prompts);
		confirmButton = (Button)folderDialog.findViewById(R.id.btn_folder_oks);
		cancelButton = (Button)folderDialog.findViewById(R.id.btn_folder_cancels);
		dialogProgress = (RelativeLayout)folderDialog.findViewById(R.id.rl_dialog_progressbar);
		folderNameEdit.setText(getFolderName());
		folderNameEdit.selectAll();
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(UiUtils.isFastDoubleClick() || operationBusy ) return;
				operationBusy = true;
				InputMethodManager imm = (InputMethodManager)context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(folderNameEdit.getWindowToken(), 0);
				folderDialog.dismiss();
			}
		});
		confirmButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(UiUtils.isFastDoubleClick() || operationBusy ) return;
				String folderName = folderNameEdit.getText().toString().trim();
				// Names are trimmed first, so a name of only spaces counts as empty.
				if (folderName.isEmpty()) {
					promptText.setText(context.getString(R.string.folder_name_null));
					promptText.setVisibility(View.VISIBLE);
					return;
				}
				// Compared against the shown folder names, so the user stays in the dialog until
				// the name is unique.
				if (folderNames.contains(folderName)) {
					promptText.setText(context.getString(R.string.folder_name_repeat));
					promptText.setVisibility(View.VISIBLE);
					return;
				}
				operationBusy = true;
				dialogProgress.setVisibility(View.VISIBLE);
                asyncMethods(new AsyncCallback() {
                    @Override
                    public void onPreExecute() {


					}

                    @Override
                    public void doInBackground() {
						KidHomeAppInfo info = new KidHomeAppInfo();
						info.setFolder(true);
						info.setAppPackageName("");
						info.setAppMainClassName("");
						info.setCategory("");
						info.setmEntry("");
						info.setAppName(folderName);
						info.setAppIconUrl("frame/skin_default/ic_folder.png");
						List<FolderAppInfo> list = new ArrayList<>();
						FolderEntry entry = new FolderEntry();
						List<String> entryList = new ArrayList<>();
						String content = appInfo.getmEntry();
						// The entry string is expected as package/class; without a slash the [1]
						// lookup fails.
						String packageName = content.split("/")[0];
						String mClassName = content.split("/")[1];
						FolderAppInfo reList = new FolderAppInfo();
						reList.setAppName(appInfo.getAppName());
						reList.setAppPackageName(packageName);
						reList.setmEntry(content);
						reList.setAppMainClassName(mClassName);
						reList.setAppIconUrl(appInfo.getAppIconUrl());
						reList.setAppIcon(appInfo.getAppIcon());
						list.add(reList);
						entryList.add(content);
						entry.setmEntry(entryList);
						info.setFolderEntry(entry);
						info.setData(new FolderAppInfoData(list));
						// Inserting at position pushes the app to position + 1, and removing that
						// slot leaves the folder in the app's old place; e.g. app at 4, folder
						// inserted at 4, app removed from 5.
						HomeApplication.installedApps.add(position,info);
						HomeApplication.installedApps.remove(position + 1);
                    }

                    @Override
                    public void onPostExecute() {

                    }
                },listener,position);
			}
		});
		// Back closes the dialog and is consumed; other keys pass through.
		folderDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {

				switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
						folderDialog.dismiss();
						return true;
					default:
						return false;
				}
			}
		});
		folderDialog.show();
	}
	/**
	 * Display name shown when the rename dialog opened, used to detect that nothing changed.
	 */
	private String originalFolderName;
	/**
	 * Same dialog layout as the new-folder flow, prefilled with the folder's display name.
	 */
	private void showRenameDialog(ItemClickListener2 listener,int index) {

		folderContainer.setVisibility(View.GONE);
		this.setVisibility(View.INVISIBLE);

		operationBusy = false;

		folderDialog = new Dialog(context, R.style.dialogs);
		folderDialog.setContentView(R.layout.folder_dialog);
		folderDialog.setCancelable(false);
		folderNameEdit = (EditText) folderDialog.findViewById(R.id.et_folder_names);
		promptText = (TextView)folderDialog.findViewById(R.id.tv_folder_prompts);
		confirmButton = (Button)folderDialog.findViewById(R.id.btn_folder_oks);
		cancelButton = (Button)folderDialog.findViewById(R.id.btn_folder_cancels);
		dialogProgress = (RelativeLayout)folderDialog.findViewById(R.id.rl_dialog_progressbar);
		String appName = HomeApplication.installedApps.get(index).getAppName();
		originalFolderName = FolderNameUtils.getFolderName(context,appName, DefaultAccountConfig.class);
		folderNameEdit.setText(originalFolderName);
		folderNameEdit.selectAll();
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(UiUtils.isFastDoubleClick() || operationBusy ) return;
				operationBusy = true;
				InputMethodManager imm = (InputMethodManager)context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(folderNameEdit.getWindowToken(), 0);
				folderDialog.dismiss();
			}
		});
		confirmButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(UiUtils.isFastDoubleClick() || operationBusy ) return;
				String folderName = folderNameEdit.getText().toString().trim();
				if (folderName.isEmpty()) {
					promptText.setText(context.getString(R.string.folder_name_null));
					promptText.setVisibility(View.VISIBLE);
					return;
				}
				// An unchanged name closes the dialog without a task or database write.
				if (folderName.equals(originalFolderName)) {
					InputMethodManager imm = (InputMethodManager)context
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(folderNameEdit.getWindowToken(), 0);
					folderDialog.dismiss();
					return;
				}
				if (folderNames.contains(folderName)) {
					promptText.setText(context.getString(R.string.folder_name_repeat));
					promptText.setVisibility(View.VISIBLE);
					return;
				}
				operationBusy = true;
				dialogProgress.setVisibility(View.VISIBLE);
				asyncMethods(new AsyncCallback() {
					@Override
					public void onPreExecute() {


					}

					@Override
					public void doInBackground() {
						// The typed name replaces the raw app name, so it is stored as the user
						// typed it.
						HomeApplication.installedApps.get(index).setAppName(folderName);
					}

					@Override
					public void onPostExecute() {

					}
				},listener,index);
			}
		});
		folderDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {

				switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
						folderDialog.dismiss();
						return true;
					default:
						return false;
				}
			}
		});
		folderDialog.show();
	}

	public AppFolderLayout self;

	/**
	 * Width is fixed in the constructor. Height is reassigned by whichever screen builds the panel
	 * next.
	 */
	private int layoutWidth;
	private int layoutHeight;
	/**
	 * Resource string that getFolderName extends with a number.
	 */
	private String newFolderPrefix;
}
