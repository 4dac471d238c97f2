/*
 * Turns clicks on ten digit buttons and an optional backspace button, found by id among the
 * inflated children, into `KeyboardListener` callbacks. `onFinishInflate` registers this view as
 * the click listener and caches the digit views in `keyIds` order. `onClick` then maps the clicked
 * view's id to a digit character. The Enter-related and backspace-enable setters do nothing.
 */
package com.ralnoro.iwawahome2.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import com.ralnoro.iwawa.iwawahome_lite.R;

public class NumberKeyboard extends TableLayout implements View.OnClickListener {
    
    private static final String TAG = NumberKeyboard.class.getSimpleName();
    /**
     * Order matters: `keys[i]` is filled from `keyIds[i]`, so index i is the button for digit i.
     */
    private int[] keyIds = { R.id.mbtn_num0, R.id.mbtn_num1, 
                             R.id.mbtn_num2, R.id.mbtn_num3, 
                             R.id.mbtn_num4, R.id.mbtn_num5, 
                             R.id.mbtn_num6, R.id.mbtn_num7, 
                             R.id.mbtn_num8, R.id.mbtn_num9 };
    
    private TextView[] keys;
    /**
     * When null, `onClick` returns immediately and clicks are dropped.
     */
    private KeyboardListener listener;

    /**
     * `onEnterClick` is never invoked by this class; only `onKey` and `onBackSpaceClick` are
     * called from `onClick`.
     */
    public interface KeyboardListener {
        public void onKey(char c);
        public void onBackSpaceClick();
        public void onEnterClick();
    }
    
    public NumberKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public void setOnNumberKeyboardListener(KeyboardListener l) {
        listener = l;
    }
    
    public void setEnterText(int charSequenceId) {
        // don't support this feature
    }
    
    public void setEnterEnabled(boolean flag) {
        // don't support this feature
    }
    
    /**
     * Requires `onFinishInflate` to have run outside edit mode, since `keys` is only created
     * there.
     */
    public void setKeysEnabled(boolean flag) {
        for (int i = 0; i < keys.length; i++) {
            keys[i].setEnabled(flag);
        }
    }
    
    public void setBackSpaceEnabled(boolean flag){
        // don't support this feature
    }
    
    @Override
    public void onClick(View v) {
        if (listener == null) {
            return;
        }
        
        int id = v.getId();
        // Backspace is checked before the digit switch and never reaches `onKey`.
        if (id == R.id.mbtn_backspace) {
            listener.onBackSpaceClick();
        } else {
            char key = 0xffff;
            // Each digit id maps to its own character, for example a click on `mbtn_num7` calls
            // `onKey('7')`.
            switch (id) {
            case R.id.mbtn_num0:
                key = '0';
                break;
            case R.id.mbtn_num1:
                key = '1';
                break;
            case R.id.mbtn_num2:
                key = '2';
                break;
            case R.id.mbtn_num3:
                key = '3';
                break;
             case R.id.mbtn_num4:
                key = '4';
                break;
            case R.id.mbtn_num5:
                key = '5';
                break;
            case R.id.mbtn_num6:
                key = '6';
                break;
            case R.id.mbtn_num7:
                key = '7';
                break;
            case R.id.mbtn_num8:
                key = '8';
                break;
            case R.id.mbtn_num9:
                key = '9';
                break;
            default:
                break;

            }
            listener.onKey(key);
        }
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // In a layout-editor preview, listeners are not wired and `keys` stays null.
        if (isInEditMode()) {
            return;
        }
        
        // A layout without a backspace button still inflates, because the failed lookup's
        // exception is swallowed.
        try {
            findViewById(R.id.mbtn_backspace).setOnClickListener(this);
        } catch (Exception e) {}
        
        keys = new TextView[keyIds.length];
        for (int i = 0; i < keyIds.length; i++) {
            keys[i] = (TextView) findViewById(keyIds[i]);
            // Sound effects are disabled on the digit keys only; the backspace button keeps its
            // default.
            keys[i].setSoundEffectsEnabled(false);
            keys[i].setOnClickListener(this);
        }
    }
}
