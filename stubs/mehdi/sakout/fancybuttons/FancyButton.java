/*
 * Stand-in for mehdi.sakout.fancybuttons.FancyButton of the fancybuttons library (not served by
 * Maven Central): a button drawn as a filled rectangle with a border, whose fill changes to the
 * focus background colour while it is pressed or focused. Text and text colour are the Button's.
 */
package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.Button;

public class FancyButton extends Button {

    private int backgroundColor = Color.TRANSPARENT;
    private int focusBackgroundColor = Color.TRANSPARENT;
    private int borderColor = Color.TRANSPARENT;

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;
        updateBackground();
    }

    public void setFocusBackgroundColor(int color) {
        focusBackgroundColor = color;
        updateBackground();
    }

    public void setBorderColor(int color) {
        borderColor = color;
        updateBackground();
    }

    private void updateBackground() {
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, shape(focusBackgroundColor));
        background.addState(new int[]{android.R.attr.state_focused}, shape(focusBackgroundColor));
        background.addState(new int[]{}, shape(backgroundColor));
        setBackground(background);
    }

    private GradientDrawable shape(int fillColor) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fillColor);
        int borderWidth = Math.max(1, Math.round(getResources().getDisplayMetrics().density));
        shape.setStroke(borderWidth, borderColor);
        return shape;
    }
}
