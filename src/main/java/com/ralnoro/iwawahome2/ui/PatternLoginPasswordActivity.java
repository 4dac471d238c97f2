/*
 * Checks a drawn unlock pattern against the password passed in the intent, and finishes with
 * RESULT_OK when they match. The pattern view reports each added cell and each finished pattern,
 * and this class plays a sound and compares strings in response. Sounds are prepared in onStart
 * and released in onStop, so playSound is only used while the activity is started.
 */
package com.ralnoro.iwawahome2.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.ui.widget.PatternPasswordView;
import com.ralnoro.iwawahome2.ui.widget.PatternUtils;
import com.ralnoro.iwawahome2.utils.SoundPlayer;

import java.util.List;

public class PatternLoginPasswordActivity extends ThemedHomeActivity implements
        View.OnClickListener,
        PatternPasswordView.OnPatternListener {

    private static final String TAG = PatternLoginPasswordActivity.class.getSimpleName();
    private SoundPlayer soundPlayer;
    private String expectedPassword;

    ImageView backButton;

    PatternPasswordView patternView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pattern_login_password);

        expectedPassword = getIntent().getStringExtra("iwawahome2.intent.extra.password");
        // Without an expected password there is nothing to compare against, so the activity closes
        // at once.
        if (expectedPassword == null || "".equals(expectedPassword)) {
            finish();
            return ;
        }

        backButton = (ImageView) findViewById(R.id.iv_back);
        backButton.setOnClickListener(this);
        backButton.setSoundEffectsEnabled(false);

        patternView = (PatternPasswordView) findViewById(R.id.pattern_password_login_view);
        patternView.setTactileFeedbackEnabled(false);
        patternView.setOnPatternListener(this);

        soundPlayer = new SoundPlayer(this, true, false,
                new int[]{R.raw.click, R.raw.password_key, R.raw.password_error}, null);
    }

    @Override
    protected void onStart() {
        // Paired with release in onStop; the sound player is set up again every time the activity
        // becomes visible.
        soundPlayer.initialize();
        super.onStart();
    }

    @Override
    public void onPatternStart() {
    }

    @Override
    public void onPatternCleared() {
    }

    @Override
    public void onPatternCellAdded(List<PatternPasswordView.PatternCell> pattern) {
        soundPlayer.playSound(R.raw.password_key);
    }

    @Override
    public void onPatternDetected(List<PatternPasswordView.PatternCell> pattern) {
        // The drawn cells are turned into a string by PatternUtils and must equal the expected
        // password exactly.
        String password = PatternUtils.patternToString(pattern);
        if (password.equals(expectedPassword)) {
            // The result is set before finish so that the caller receives RESULT_OK.
            setResult(RESULT_OK);
            finish();
            transitionAnimation();
        } else {
            soundPlayer.playSound(R.raw.password_error);
            // On a mismatch the view only shows the wrong state and stays open for another try;
            // this code sets no limit on attempts.
            patternView.setDisplayMode(PatternPasswordView.DisplayMode.Wrong);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            onBackPressed();
        }
    }

    /**
     * Back closes without setting a result, so a caller using startActivityForResult gets the
     * default canceled result.
     */
    @Override
    public void onBackPressed() {
        soundPlayer.playSound(R.raw.click);
        finish();
        transitionAnimation();
    }

    @Override
    protected void onStop() {
        soundPlayer.release();
        super.onStop();
    }
}
