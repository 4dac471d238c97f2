/*
 * A confirmation panel overlays the screen, built from inflated XML with a message text, OK and
 * cancel image buttons, an optional divider and an inner container. onFinishInflate looks these up
 * and makes this view the buttons' click listener. Pressing either button notifies the optional
 * OnConfirmListener and then fades the panel out, and a press outside the container also hides it.
 * show and hide only toggle visibility with fade animations, so the view stays in the hierarchy
 * and isShowing reads its visibility.
 */
package com.ralnoro.iwawahome2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.utils.UiUtils;

public class ConfirmLayout extends RelativeLayout implements View.OnClickListener{
    private static final String TAG = ConfirmLayout.class.getSimpleName();
    /**
     * This may stay null; clicks then only hide the panel.
     */
    private OnConfirmListener listener;
    private TextView messageView;
    private ImageView cancelButton;
    private ImageView okButton;
    private RelativeLayout container;
    private View divider;

    public ImageView getmIvCancel() {
        return cancelButton;
    }

    public ImageView getmIvOk() {
        return okButton;
    }

    public ConfirmLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * messageView is set only in onFinishInflate outside edit mode, so these setters need the
     * inflated layout with confirm_text.
     */
    public void setMessage(int resId){
        messageView.setText(resId);
    }

    public void setMessage(String message){
        messageView.setText(message);
    }

    public void show(){
        // setAttachedAnimation-style setAnimation attaches the fade to run when the view is next
        // drawn rather than starting it at once.
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.animation_fade_in);
        setAnimation(anim);
        setVisibility(View.VISIBLE);
    }

    public boolean isShowing(){
        return getVisibility() == View.VISIBLE;
    }

    public void hide(){
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.animation_fade_out);
        setAnimation(anim);
        // INVISIBLE rather than GONE keeps the panel's space in its parent's layout.
        setVisibility(View.INVISIBLE);
    }

    public void setOnConfirmListener(OnConfirmListener listener){
        this.listener = listener;
    }

    /**
     * Both buttons must already be found by onFinishInflate.
     */
    public void setChildrenSoundEffectsEnabled(boolean enabled){
        okButton.setSoundEffectsEnabled(enabled);
        cancelButton.setSoundEffectsEnabled(enabled);
    }

    /**
     * Each view is null-checked, so layouts without one of these ids still work. The divider shows
     * only when both buttons do; for example, (true, false) shows OK and hides both cancel and the
     * divider.
     */
    public void setButtonVisible(boolean okVisibe, boolean cancelVisible) {
        if (okButton != null) {
            if (okVisibe) {
                okButton.setVisibility(VISIBLE);
            } else {
                okButton.setVisibility(GONE);
            }
        }
        if (cancelButton != null) {
            if (cancelVisible) {
                cancelButton.setVisibility(VISIBLE);
            } else {
                cancelButton.setVisibility(GONE);
            }
        }
        if (divider != null) {
            if (okVisibe && cancelVisible) {
                divider.setVisibility(VISIBLE);
            } else {
                divider.setVisibility(GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The listener runs before hide, so it still sees the panel as visible.
        switch (v.getId()){
            case R.id.btn_cancel:
                if (listener != null){
                    listener.onCancel();
                }
                hide();
                break;
            case R.id.btn_ok:
                if (listener != null){
                    listener.onConfirm();
                }
                hide();
                break;
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Lookups are skipped in the layout editor preview. The casts require the ids to name a
        // RelativeLayout, a TextView and two ImageViews.
        if (!isInEditMode()) {
            container = (RelativeLayout) findViewById(R.id.lr_confirm_layout);
            messageView = (TextView) findViewById(R.id.confirm_text);
            cancelButton = (ImageView) findViewById(R.id.btn_cancel);
            cancelButton.setOnClickListener(this);
            okButton = (ImageView) findViewById(R.id.btn_ok);
            okButton.setOnClickListener(this);
            divider = findViewById(R.id.vi_divider);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled;
        // Only ACTION_DOWN is examined. A press outside the container is consumed, so nothing
        // underneath receives it, and it hides the panel unless UiUtils reports a fast repeat tap.
        // Presses inside the container and all other actions follow normal dispatch.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!isTouchInView(ev, container)) {
                    if (!UiUtils.isFastDoubleClick()) {
                        hide();
                    }
                    handled = true;
                } else {
                    handled = super.dispatchTouchEvent(ev);
                }
                break;

            default:
                handled = super.dispatchTouchEvent(ev);
                break;
        }
        return handled;
    }

    /**
     * Compares raw screen coordinates with the view's on-screen rectangle, edges included. A view
     * at (100, 200) sized 300 by 150 accepts x from 100 to 400 and y from 200 to 350.
     */
    public boolean isTouchInView(MotionEvent ev, View view) {
        int[] viewLocation = new int[2];
        view.getLocationOnScreen(viewLocation);

        float x = ev.getRawX();
        float y = ev.getRawY();

        return x >= viewLocation[0] && x <= viewLocation[0] + view.getWidth() &&
                y >= viewLocation[1] && y <= viewLocation[1] + view.getHeight();
    }

    /**
     * Callbacks for the OK and cancel buttons; either callback is followed by hide.
     */
    public interface OnConfirmListener{

        public void onConfirm();
        public void onCancel();
    }
}
