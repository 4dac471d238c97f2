/*
 * Collects a four-digit numeric password in a layout that registers itself as its NumberKeyboard's
 * listener and shows each digit in the digits row. Keys append digits and backspace trims them;
 * enter notifies the listener only once four digits exist, otherwise it shows the hint. The hint
 * also acts as an error state, so the next key press starts a fresh entry. onFinishInflate must
 * run before init or any key event, since it looks up every child view.
 */
package com.ralnoro.iwawahome2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.ui.widget.NumberKeyboard;

public class NumberPasswordSetting extends LinearLayout implements
		NumberKeyboard.KeyboardListener {

	private static final String TAG=NumberPasswordSetting.class.getSimpleName();
	private TextView hintText;
	private ViewGroup passwordsLayout;
	private View equationPasswordLayout;
	private View numberPasswordLayout;
    private NumberKeyboard keyboard;
    private boolean modified;
    /**
     * onKey keeps this at four characters or fewer, but init stores whatever it is given.
     */
    private String password = new String();
    private OnFinishSettingListener listener;

    public NumberPasswordSetting(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onBackSpaceClick() {
    	hideHint(false);
        if(password.length() > 0) {
            password = password.substring(0, password.length() - 1);
            refreshDigits();
        }
    }
    @Override
    public void onEnterClick() {
        if(isValid()) {
        	if(listener != null) {
        		listener.onFinishSetting();
        	}
        }
    }
    
    @Override
    public void onKey(char key) {
    	hideHint(true);
    	// The first key after init enables enter and backspace, and modified then stays true until
    	// the next init.
    	if(!modified) {
    		modified = true;
    		keyboard.setEnterEnabled(true);
    		keyboard.setBackSpaceEnabled(true);
    	}
        // A fifth key starts over, so "1234" followed by '5' becomes "5".
        if(password.length() >= 4) {
        	password = new String();
        }
    	password += key;
    	refreshDigits();
    }
    
    public void init(String password) {
    	this.password = password;
    	modified = false;
    	hintText.setVisibility(INVISIBLE);
    	refreshDigits();
    }
    
    public String getPassword() {
    	return password;
    }
    
    /**
     * Showing the hint here is a side effect that onEnterClick relies on to report a short entry.
     */
    public boolean isValid() {
    	if(password.length() < 4) {
    		hintText.setVisibility(VISIBLE);
    		return false;
    	}
    	
    	return true;
    }
    
    public boolean isModified() {
    	return modified;
    }
    
    public void setOnPasswordSettingListener(OnFinishSettingListener listener) {
    	this.listener = listener;
    }
    
    public void setEquationPassword(boolean equationPassword) {
    	if(equationPassword) {
			numberPasswordLayout.setVisibility(GONE);
			equationPasswordLayout.setVisibility(VISIBLE);
			keyboard.setVisibility(INVISIBLE);
		} else {
			numberPasswordLayout.setVisibility(VISIBLE);
			equationPasswordLayout.setVisibility(GONE);
			keyboard.setVisibility(VISIBLE);
		}
    }

    @Override
    protected void onFinishInflate() {
    	super.onFinishInflate();

        // In the layout editor the lookups are skipped and the fields stay null.
        if(!this.isInEditMode()) {
        	hintText = (TextView)findViewById(R.id.txt_hint);
            passwordsLayout = (ViewGroup)findViewById(R.id.llyt_passwords);
            numberPasswordLayout = findViewById(R.id.llyt_number_password);
            equationPasswordLayout = findViewById(R.id.llyt_equation_password);
            keyboard = (NumberKeyboard)findViewById(R.id.number_keyborad);
            keyboard.setOnNumberKeyboardListener(this);
        }
        
    }
    
    private void hideHint(boolean clear) {
    	// Only a visible hint triggers clearing, so ordinary key presses keep the current digits.
    	if(hintText.getVisibility() == VISIBLE) {
        	hintText.setVisibility(INVISIBLE);
			if(clear) {
				password = new String();
				refreshDigits();
			}
		}
    }
    
    private void refreshDigits() {
    	for(int i = 0; i < 4; i++) {
    		// i*2+1 reads children 1, 3, 5 and 7, skipping the even-indexed children between them.
    		TextView txtDigit = (TextView)passwordsLayout.getChildAt(i*2+1);
    		if(i < password.length()) {
    			txtDigit.setText(password.substring(i, i+1));
    		} else {
    			txtDigit.setText("");
    		}
    	}
    }

}
