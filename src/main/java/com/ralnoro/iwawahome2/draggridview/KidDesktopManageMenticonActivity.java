/*
 * Hosts the screen for arranging home icons: the outer DragGridView appGrid plus a folder overlay
 * made of a FolderRelativeLayout, a FolderDragGridView and a name editor. Its public fields are
 * shared state that those views read and write directly, such as folderOpen, folderIndex,
 * folderDragging, apps and folderAdapter. In onCreate, column counts are set from orientation
 * before they are applied, and the sizing step runs only after the views are found.
 */
package com.ralnoro.iwawahome2.draggridview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.beans.KidHomeAppInfo;
import com.ralnoro.iwawahome2.ui.ThemedHomeActivity;
import com.ralnoro.iwawahome2.utils.HomeApplication;

import java.util.List;

@SuppressLint("NewApi")
@TargetApi(11)
public class KidDesktopManageMenticonActivity extends ThemedHomeActivity implements View.OnClickListener {
	
	public DragGridView appGrid;
	public FolderDragGridView folderGrid;
	public boolean pendingRefresh;
	public int currentPage=0;
	public LinearLayout editInfoLayout;
	public EditText folderNameInput;
	public boolean folderOpen;
	/**
	 * The same list object as HomeApplication.installedApps, so changes through either are shared.
	 */
	public List<KidHomeAppInfo> apps;
	private int appColumns=0;
	public  int folderColumns=0;
	/**
	 * The single adapter instance is installed on appGrid; the folder views also reach it through
	 * this field.
	 */
	public DragGridAdapter folderAdapter;
	public boolean folderDragging;
	public int folderIndex;
	public boolean editMode;
	public ImageView backButton;
	public FolderRelativeLayout folderLayout;

	private int screenHeight3;
	private int screenWidth3;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		apps=HomeApplication.installedApps;
		setContentView(R.layout.activity_kid_drag);
		// Picks column counts by orientation; it must run before the setNumColumns calls, or both
		// counts would stay 0.
		stopHideBarsTimer();
		appGrid=(DragGridView) findViewById(R.id.dragGridView);
		folderGrid=(FolderDragGridView) findViewById(R.id.vp_kid_app);
		folderLayout=(FolderRelativeLayout) findViewById(R.id.folderframe);
		editInfoLayout = (LinearLayout) findViewById(R.id.ll_edit_info);
		folderNameInput=(EditText) findViewById(R.id.et_inputFolderName);
		backButton= (ImageView) findViewById(R.id.iv_desktop_back);
		backButton.setOnClickListener(this);
		// Needs folderGrid and editInfoLayout, so it must follow the findViewById calls.
		startHideBarsTimer();
			
		folderNameInput.setOnFocusChangeListener(folderNameFocusListener);
		folderNameInput.addTextChangedListener(folderNameWatcher);
		folderNameInput.setOnKeyListener(new View.OnKeyListener(){

			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				return false;
			}
			
		});
		
		folderAdapter=new DragGridAdapter(this);
		
		appGrid.setNumColumns(appColumns);
		appGrid.setAdapter(folderAdapter);
		folderGrid.setNumColumns(folderColumns);
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back with the folder showing closes it and saves the trimmed name instead of leaving the
		// activity.
		if (keyCode==KeyEvent.KEYCODE_BACK && folderLayout.getVisibility()==View.VISIBLE) {
			
			folderLayout.setVisibility(View.GONE);
			appGrid.setVisibility(View.VISIBLE);
			backButton.setVisibility(View.VISIBLE);
			
			apps.get(folderIndex).setAppFolderName(folderNameInput.getText().toString().trim());
			
			return true;
		}
		return super.onKeyDown(keyCode,event);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);

	}
	@Override
	public boolean isChangingConfigurations(){
		return super.isChangingConfigurations();
	}
	
	@Override
	protected void onStart()
	{
		
		super.onStart();
		
		// Loads and sorts app data for the active kid only when the shared list is empty.
		if (HomeApplication.installedApps.size() == 0)
		{
			AppGridUtils.getDataAndSorting(this, getDatabase().getActiveKidId());
		}
		
	}
	
	
	@Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
	        case R.id.iv_desktop_back:
	            this.finish();
	            break;
	        default:
        }
    }
	
	private TextWatcher folderNameWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Each edit while a folder is open writes the name for the folder entry's md5 and sets
			// both switches. Any exception inside, including Integer.parseInt on a non-numeric
			// name, is ignored; the update runs before the parse.
			if (folderOpen) {
				String folderName=folderNameInput.getText().toString();
				
				try {

					getDatabase().updateFolderName(getDatabase().loadActiveKid(),folderName,apps.get(folderIndex).getMd5());
					
					HomeApplication.switches[0]=true;
					HomeApplication.switches[1]=true;
					
					Integer.parseInt(folderName);
					
				} catch (Exception e) {
				}
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	
	/**
	 * Saves the hint in the view's tag when focus is gained and restores it when focus is lost;
	 * the field needs a non-null hint, and focus must be gained before it is lost.
	 */
	private View.OnFocusChangeListener folderNameFocusListener = new View.OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View view, boolean isFocused) {
			// hide the hint while the field has focus
			EditText editText = (EditText) view;
			if (isFocused) {
				editText.setTag(editText.getHint().toString());
				editText.setHint("");
			} else {
				editText.setHint(editText.getTag().toString());
			}
		}
	};
	
	private void startHideBarsTimer()
	{
		// Older platforms read the display size through DisplayMetrics; newer ones use getSize.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			DisplayMetrics metrics = new DisplayMetrics();
		    getWindowManager().getDefaultDisplay().getMetrics(metrics);
		    screenHeight3 = metrics.heightPixels;
		    screenWidth3 = metrics.widthPixels;
		} else {
		    Point size = new Point();
		    getWindowManager().getDefaultDisplay().getSize(size);
		    screenHeight3 = size.y;
		    screenWidth3 = size.x;
		}
		
		// Integer division runs first, so on a 1280x800 screen the folder grid becomes 852x532,
		// centred.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenWidth3 / 3 * 2,screenHeight3 / 3 * 2);
	    params.addRule(RelativeLayout.CENTER_IN_PARENT);
	    folderGrid.setLayoutParams(params);
	    
	    RelativeLayout.LayoutParams editlayoutParams = (RelativeLayout.LayoutParams) editInfoLayout.getLayoutParams();
	    // Bottom margin of 1/24 of the screen height, for example 33 px at 800.
	    editlayoutParams.setMargins(0, 0, 0, screenHeight3 / 24);
	    
		

	}
	private void stopHideBarsTimer()
	{
		
		// Portrait uses 3 app columns and 2 folder columns; landscape uses 5 and 3.
		if (isPortrait()) {
			appColumns = 3;
			folderColumns = 2;
		} else {
			appColumns = 5;
			folderColumns = 3;
		}
		
	}

}
