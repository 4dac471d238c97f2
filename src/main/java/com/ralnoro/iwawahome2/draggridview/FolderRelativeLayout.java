/*
 * A layout hosting the open folder that closes it when the user taps outside. A touch-down outside
 * both the folder grid and the edit panel first dismisses the soft keyboard if it is showing.
 * Otherwise it hides this layout, restores appGrid and the back button and saves the trimmed
 * folder name. Either way the down is consumed so no child sees it.
 */
package com.ralnoro.iwawahome2.draggridview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

public class FolderRelativeLayout extends RelativeLayout{
	
	private KidDesktopManageMenticonActivity activity;
	private Context context;
	
	public FolderRelativeLayout( Context context) {
		super(context);
		this.context=context;
		activity = (KidDesktopManageMenticonActivity) context;
	}
	
	public FolderRelativeLayout( Context context, AttributeSet attrs, int defStyle) {
		super(context,  attrs,  defStyle);
		this.context=context;
		activity = (KidDesktopManageMenticonActivity) context;
	}
	
	public FolderRelativeLayout( Context context, AttributeSet attrs) {
		super(context,  attrs);
		this.context=context;
		activity = (KidDesktopManageMenticonActivity) context;
	}


	@Override
	public boolean dispatchTouchEvent( MotionEvent ev) {
		
		switch (ev.getAction()){
			case MotionEvent.ACTION_DOWN:
				// folderGrid is assigned in the activity's onCreate; before that the touch passes
				// through.
				if(activity.folderGrid!=null){
					if(!isTouchInView(ev, activity.folderGrid) && !isTouchInView(ev,activity.editInfoLayout)){
						InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
						// This returns true only when a keyboard was actually hidden, so with the
						// keyboard up the first outside tap just closes it.
						if(imm.hideSoftInputFromWindow(activity.folderNameInput.getWindowToken(), 0)){
							return true;
						}
						else{
							activity.folderOpen=false;
							this.setVisibility(GONE);
							activity.backButton.setVisibility(View.VISIBLE);
							activity.appGrid.setVisibility(VISIBLE);
							
							((KidDesktopManageMenticonActivity)activity).apps
							.get(((KidDesktopManageMenticonActivity)activity).folderIndex)
							.setAppFolderName(activity.folderNameInput.getText().toString().trim());

							activity.folderAdapter.setShowBgItem(-1, -1);
							return true;
						}
						
					}
				}
				break;
		}
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * Screen coordinates for both view and touch; the edges count as inside.
	 */
	public boolean isTouchInView(MotionEvent event, View view) {

	    int[] location = new int[2];
	    view.getLocationOnScreen(location);

	    float touchX = event.getRawX();
	    float touchY = event.getRawY();

	    if (touchX >= location[0] && touchX <= location[0] + view.getWidth() &&
	    		touchY >= location[1] && touchY <= location[1] + view.getHeight())
	    return true;

	    return false;
	
	}
	
}
