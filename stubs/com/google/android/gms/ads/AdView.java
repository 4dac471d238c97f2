/*
 * Stand-in for com.google.android.gms.ads.AdView of Google Mobile Ads (Play services, not served
 * by Maven Central): a banner view that never shows an ad. loadAd reports a failure to the
 * listener on the main thread, and with no ad the view takes no room unless its size is fixed.
 * From XML it reads the adSize and adUnitId attributes (res/values/attrs_stubs.xml).
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.ralnoro.iwawa.iwawahome_lite.R;

public class AdView extends View {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;

    private final Runnable reportFailure = new Runnable() {
        @Override
        public void run() {
            if (adListener != null) {
                adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
            }
        }
    };

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AdView);
        adSize = AdSize.fromName(a.getString(R.styleable.AdView_adSize));
        adUnitId = a.getString(R.styleable.AdView_adUnitId);
        a.recycle();
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        MAIN.removeCallbacks(reportFailure);
        MAIN.post(reportFailure);
    }

    /** Nothing is refreshing or playing, so there is nothing to resume. */
    public void resume() {
    }

    /** Nothing is refreshing or playing, so there is nothing to pause. */
    public void pause() {
    }

    /** Drops a failure report still pending and the listener. */
    public void destroy() {
        MAIN.removeCallbacks(reportFailure);
        adListener = null;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // No ad is ever loaded: no room is taken beyond what the layout fixes.
        setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
    }
}
