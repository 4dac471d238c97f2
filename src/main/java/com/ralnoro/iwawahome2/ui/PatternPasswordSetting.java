/*
 * A layout for choosing a new pattern password around a PatternPasswordView, enforcing a minimum
 * of 4 cells. It shows a hint and a wrong state for a short pattern, and clears them when a new
 * pattern is started. The child views are looked up in onFinishInflate, so init, getPassword and
 * isValid only work after inflation.
 */
package com.ralnoro.iwawahome2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.ui.widget.PatternPasswordView;

import java.util.List;

public class PatternPasswordSetting extends RelativeLayout implements PatternPasswordView.OnPatternListener {

    private static final String TAG = PatternPasswordSetting.class.getSimpleName();

    public PatternPasswordSetting(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private TextView hintText;
    private PatternPasswordView patternView;

    /**
     * Hides the hint, resets the view to the correct state and preloads the existing password into
     * the view.
     */
    public void init(String sourcePassword) {
        hintText.setVisibility(INVISIBLE);
        patternView.setDisplayMode(PatternPasswordView.DisplayMode.Correct);
        patternView.setPassword(sourcePassword);
    }

    public String getPassword() {
        return patternView.getPassword();
    }

    public boolean isValid() {
        String password = getPassword();
        // Checks the length of the password string: a 3-character password shows the hint and
        // returns false, and 4 or more returns true.
        if (password.length() < 4) {
            hintText.setVisibility(VISIBLE);
            return false;
        } else {
            return true;
        }
    }

    public boolean isModified() {
        return true;
    }

    @Override
    public void onPatternStart() {
        // Starting a new drawing clears an earlier too-short error.
        if (hintText.getVisibility() == VISIBLE) {
            hintText.setVisibility(INVISIBLE);
            patternView.setDisplayMode(PatternPasswordView.DisplayMode.Correct);
        }
        Log.d(TAG, "onPatternStart");
    }

    @Override
    public void onPatternCleared() {
    }

    @Override
    public void onPatternCellAdded(List<PatternPasswordView.PatternCell> pattern) {
    }

    @Override
    public void onPatternDetected(List<PatternPasswordView.PatternCell> pattern) {
        // Counts cells, not characters: a 3-cell pattern shows the hint and the wrong state.
        if (pattern.size() < 4) {
            hintText.setVisibility(VISIBLE);
            patternView.setDisplayMode(PatternPasswordView.DisplayMode.Wrong);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // In the layout editor the lookups are skipped, so the fields stay null there.
        if (!isInEditMode()) {
            hintText = (TextView) findViewById(R.id.txt_hint);

            patternView = (PatternPasswordView) findViewById(R.id.pattern_password_view);
            patternView.setOnPatternListener(this);
        }
    }
}
