/*
 * Builds the title strip in code once XML inflation finishes: a horizontal container holding a
 * back icon, a main title, a divider and a secondary title. The divider and the secondary title
 * start hidden and appear when secondary text is set. The main title can come from a mode index
 * into a string array loaded from resources. refresh() reloads that array and reapplies the stored
 * mode. Tapping the container asks the optional back listener first, then calls
 * restartWithTheme("parent_homepage") on the hosting ThemedHomeActivity.
 */
package com.ralnoro.iwawahome2.ui;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnoro.iwawa.iwawahome_lite.R;

public class TitleBar extends RelativeLayout implements View.OnClickListener {
    private static final String TAG = TitleBar.class.getSimpleName();

    private TextView titleView;
    private TextView title1View;
    private ImageView titleDivider;
    private ImageView backIcon;

    private LinearLayout container;
    private String[] modeNames;

    private Context context;
    private OnBackClickListener backClickListener;

    private int mode;

    /**
     * In the layout editor the constructor returns early, so context and modeNames stay null
     * there; refresh() then does nothing, because it checks context first.
     */
    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (isInEditMode()) {
            return;
        }

        this.context = context;
        this.modeNames = context.getResources().getStringArray(R.array.mode_names);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        if (isInEditMode()) {
            return;
        }

        // Child views are created here and every setter below dereferences them, so setters must
        // not be called before inflation has finished.
        initViews();
    }

    /**
     * mode indexes modeNames directly and must lie within the mode_names array; for example
     * setMode(2) shows the third entry. Modes 9 and above also turn off the container's click
     * sound, and nothing here turns it back on.
     */
    public void setMode(int mode) {
        this.mode = mode;
        titleView.setText(modeNames[mode]);

        if (mode >= 9) {
            container.setSoundEffectsEnabled(false);
        }
    }

    public void setTitleText(String title) {
        titleView.setText(title);
    }

    public void setTitleText(int id) {
        titleView.setText(id);
    }

    /**
     * Setting secondary text always reveals it together with the divider, even if showTitle
     * earlier hid the main title.
     */
    public void setTitle1Text(String title) {
        title1View.setText(title);

        titleDivider.setVisibility(View.VISIBLE);
        title1View.setVisibility(View.VISIBLE);
    }

    public void setTitle1Text(int id) {
        title1View.setText(id);

        titleDivider.setVisibility(View.VISIBLE);
        title1View.setVisibility(View.VISIBLE);
    }

    public void showTitle(boolean showTitle) {
        if (showTitle) {
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }
    }

    /**
     * The divider is shown only when both titles are shown. showTitle(false, true) leaves the
     * divider in whatever state it had and shows the secondary title.
     */
    public void showTitle(boolean showTitle, boolean showTitle1) {
        if (showTitle) {
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }

        if (showTitle1) {
            if (showTitle) {
                titleDivider.setVisibility(View.VISIBLE);
            }
            title1View.setVisibility(View.VISIBLE);
        } else {
            titleDivider.setVisibility(View.GONE);
            title1View.setVisibility(View.GONE);
        }
    }

    /**
     * Rereads the string array and reapplies the stored mode, so the main title follows the
     * current resources; setMode also reruns its click-sound rule.
     */
    public void refresh() {
        if (context != null) {
            modeNames = context.getResources().getStringArray(R.array.mode_names);
            setMode(mode);
        }
    }

    public void setOnBackClickListener(OnBackClickListener listener) {
        backClickListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Only the container is registered with this listener. A null listener, or one that
        // returns true, lets the restart go ahead; returning false keeps the bar from acting. The
        // cast requires the view's context to be a ThemedHomeActivity.
        if (v == container && (backClickListener == null || backClickListener.onBackClick())) {
            ((ThemedHomeActivity) context).restartWithTheme("parent_homepage");
        }
    }

    /**
     * Children are added to the container in display order: back icon, title, divider, secondary
     * title. The container wraps its content horizontally, fills the bar's height and is padded on
     * the left by titlebar_view_left_margin.
     */
    private void initViews() {
        Resources res = getResources();
        int leftMargin = res.getDimensionPixelSize(R.dimen.titlebar_view_left_margin);
        int dividerMargin = res.getDimensionPixelSize(R.dimen.titlebar_view_divider);

        container = new LinearLayout(context);
        addView(container);

        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER_VERTICAL);

        LayoutParams lp_container = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT);
        container.setLayoutParams(lp_container);
        container.setBackgroundResource(R.drawable.mask_rectangle);

        container.setPadding(leftMargin, 0, 0, 0);

        container.setOnClickListener(this);

        backIcon = new ImageView(context);
        container.addView(backIcon);

        backIcon.setImageResource(R.drawable.ic_fanhui);

        titleView = new TextView(context);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setSingleLine();

        container.addView(titleView);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dividerMargin, 0, dividerMargin, 0);
        titleView.setLayoutParams(lp);

        // Size and bold are set on the paint itself; fake bold thickens the glyph strokes rather
        // than picking a bold typeface.
        TextPaint tp = titleView.getPaint();
        tp.setTextSize(res.getDimension(R.dimen.Title));
        tp.setFakeBoldText(true);
        titleView.setTextColor(res.getColor(R.color.white));

        titleDivider = new ImageView(context);
        container.addView(titleDivider);
        // The divider was just added to a LinearLayout without params, so it received default
        // LinearLayout.LayoutParams, which can be cast and edited in place.
        lp = (LinearLayout.LayoutParams) titleDivider.getLayoutParams();
        lp.setMargins(0, 0, dividerMargin, 0);
        titleDivider.setLayoutParams(lp);

        titleDivider.setImageResource(R.drawable.ic_gexian);

        titleDivider.setVisibility(View.GONE);

        title1View = new TextView(context);
        title1View.setEllipsize(TextUtils.TruncateAt.END);
        title1View.setSingleLine();
        container.addView(title1View);

        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, dividerMargin, 0);
        title1View.setLayoutParams(lp);

        TextPaint paint = title1View.getPaint();
        paint.setTextSize(res.getDimension(R.dimen.Title));
        paint.setFakeBoldText(true);
        title1View.setTextColor(res.getColor(R.color.white));

        title1View.setSingleLine(true);
        title1View.setMaxLines(1);

        title1View.setVisibility(View.GONE);
    }

    /**
     * Return true to let the title bar perform its default restart after the click, or false to
     * handle the back action yourself.
     */
    public interface OnBackClickListener {
        boolean onBackClick();
    }
}
