/*
 * A dialog showing a ConfirmLayout: a message with OK and cancel buttons over a dimmed, full-screen
 * transparent window. ConfirmLayout only hides itself, after a button or after a tap outside its
 * panel, so the dialog dismisses itself whenever the panel is no longer showing. Activities keep
 * the instance made in onCreateDialog and show it again, so onStart shows the panel each time.
 */
package com.ralnoro.iwawahome2.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;

import com.ralnoro.iwawa.iwawahome_lite.R;

public class ConfirmDialog extends Dialog {

    private final ConfirmLayout confirmLayout;

    public ConfirmDialog(Context context, int messageRes, final ConfirmLayout.OnConfirmListener listener) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        confirmLayout = (ConfirmLayout) LayoutInflater.from(context).inflate(R.layout.dialog_confirm, null);
        confirmLayout.setMessage(messageRes);
        confirmLayout.setOnConfirmListener(new ConfirmLayout.OnConfirmListener() {
            @Override
            public void onConfirm() {
                if (listener != null) {
                    listener.onConfirm();
                }
                dismiss();
            }

            @Override
            public void onCancel() {
                if (listener != null) {
                    listener.onCancel();
                }
                dismiss();
            }
        });
        setContentView(confirmLayout);
    }

    public void setButtonVisible(boolean okVisible, boolean cancelVisible) {
        confirmLayout.setButtonVisible(okVisible, cancelVisible);
    }

    @Override
    protected void onStart() {
        super.onStart();
        confirmLayout.show();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = super.dispatchTouchEvent(ev);
        // A tap outside the panel hides the layout; the dialog then goes too.
        if (isShowing() && !confirmLayout.isShowing()) {
            dismiss();
        }
        return handled;
    }
}
