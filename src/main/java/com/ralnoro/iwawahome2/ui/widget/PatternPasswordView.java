/*
 * A 3x3 grid of buttons on which a pattern password is drawn with one finger. Touching a button
 * starts a pattern, moving over further buttons adds them (a button passed over between two
 * chosen ones is added too), and lifting the finger ends it. The listener hears each step. The
 * finished pattern stays on screen, in the correct look or, after setDisplayMode(Wrong), in the
 * wrong look, until the next touch starts a new one. getPassword returns the last pattern as text
 * in PatternUtils' encoding, and setPassword shows a stored one.
 *
 * Styled attributes (R.styleable.PatternPasswordView): aspect (square, lock_width, lock_height),
 * line color and width, whether the line is drawn under or over the buttons, the button drawables
 * for the default and touched state, the circle drawables for default, correct and wrong, and the
 * arrow drawables for correct and wrong.
 */
package com.ralnoro.iwawahome2.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.ralnoro.iwawa.iwawahome_lite.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Touch events from onTouchEvent go through cellAt, which maps a point to a cell using the cell
 * sizes set in onSizeChanged, then through detectAndAddHit and addCellAndNotify, which grow the
 * pattern and tell the listener. The ordered pattern list and the selected table hold the same
 * cells and are changed together only through addCell and resetPattern. onDraw reads them with
 * displayMode, inProgress and the last touch point to paint buttons, circles, the line and the
 * direction arrows. Touches before the first layout find no cell because the cell sizes are still
 * zero.
 */
public class PatternPasswordView extends View {

    /**
     * The aspect values decide onMeasure: square makes both sides the smaller one, lock_width caps
     * the height at the width, and lock_height caps the width at the height.
     */
    private static final int ASPECT_SQUARE = 0;
    private static final int ASPECT_LOCK_WIDTH = 1;
    private static final int ASPECT_LOCK_HEIGHT = 2;

    /**
     * Replaces the styled line color whenever the display mode is Wrong, whatever
     * pattern_lineColor says.
     */
    private static final int WRONG_LINE_COLOR = 0xFFFF4444;

    /**
     * One button of the grid. The nine instances are shared, so cells can be compared with ==.
     */
    public static class PatternCell {
        /**
         * Filled once in the static block, so of() hands out the same nine instances and never
         * allocates; a row or column outside 0..2 throws ArrayIndexOutOfBoundsException.
         */
        private static final PatternCell[][] CELLS = new PatternCell[3][3];

        static {
            for (int row = 0; row < 3; row++) {
                for (int column = 0; column < 3; column++) {
                    CELLS[row][column] = new PatternCell(row, column);
                }
            }
        }

        private final int row;
        private final int column;

        private PatternCell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }

        public static PatternCell of(int row, int column) {
            return CELLS[row][column];
        }

        @Override
        public String toString() {
            return "(row=" + row + ",column=" + column + ")";
        }
    }

    public enum DisplayMode {
        Correct, Wrong
    }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<PatternCell> pattern);

        void onPatternDetected(List<PatternCell> pattern);
    }

    private OnPatternListener listener;
    /**
     * Cells in the order they were chosen; each cell appears at most once because selected is
     * checked first, so nine is the most it can hold.
     */
    private final ArrayList<PatternCell> pattern = new ArrayList<PatternCell>(9);
    private final boolean[][] selected = new boolean[3][3];
    private DisplayMode displayMode = DisplayMode.Correct;
    /**
     * True from the moment a finger reaches a button until it lifts or the gesture is cancelled;
     * while true the line follows the finger and no arrows are drawn.
     */
    private boolean inProgress;
    private boolean tactileFeedback = true;
    /**
     * Last finger position, -1 before any touch; only used for the trailing line segment while
     * inProgress.
     */
    private float touchX = -1;
    private float touchY = -1;

    private int aspect;
    private int lineColor;
    private boolean lineOver;
    private final Paint linePaint = new Paint();
    private final Path linePath = new Path();

    private Drawable defaultButton;
    private Drawable touchedButton;
    private Drawable defaultCircle;
    private Drawable correctCircle;
    private Drawable wrongCircle;
    private Drawable correctArrow;
    private Drawable wrongArrow;

    private float cellWidth;
    private float cellHeight;

    public PatternPasswordView(Context context) {
        this(context, null);
    }

    public PatternPasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PatternPasswordView);
        aspect = a.getInt(R.styleable.PatternPasswordView_pattern_aspect, ASPECT_SQUARE);
        lineColor = a.getColor(R.styleable.PatternPasswordView_pattern_lineColor, Color.WHITE);
        // The default width is 6 dp, e.g. 18 px at density 3.
        float lineWidth = a.getDimension(R.styleable.PatternPasswordView_pattern_lineWidth,
                6 * getResources().getDisplayMetrics().density);
        // A layer value of 1 draws the line over the buttons; any other value draws it under them.
        lineOver = a.getInt(R.styleable.PatternPasswordView_pattern_lineLayer, 0) == 1;
        defaultButton = getDrawable(a, R.styleable.PatternPasswordView_pattern_defaultButton,
                R.drawable.btn_code_lock_default_holo);
        touchedButton = getDrawable(a, R.styleable.PatternPasswordView_pattern_touchedButton,
                R.drawable.btn_code_lock_touched_holo);
        defaultCircle = getDrawable(a, R.styleable.PatternPasswordView_pattern_defaultCircle,
                R.drawable.indicator_code_lock_point_area_default_holo);
        correctCircle = getDrawable(a, R.styleable.PatternPasswordView_pattern_correctCircle,
                R.drawable.indicator_code_lock_point_area_green_holo);
        wrongCircle = getDrawable(a, R.styleable.PatternPasswordView_pattern_wrongCircle,
                R.drawable.indicator_code_lock_point_area_red_holo);
        correctArrow = getDrawable(a, R.styleable.PatternPasswordView_pattern_correctArrow,
                R.drawable.indicator_code_lock_drag_direction_green_up);
        wrongArrow = getDrawable(a, R.styleable.PatternPasswordView_pattern_wrongArrow,
                R.drawable.indicator_code_lock_drag_direction_red_up);
        a.recycle();

        linePaint.setAntiAlias(true);
        linePaint.setDither(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeWidth(lineWidth);

        setClickable(true);
    }

    /**
     * Falls back to the built-in drawable when the attribute is not set in the layout or style.
     */
    private Drawable getDrawable(TypedArray a, int index, int defaultRes) {
        Drawable drawable = a.getDrawable(index);
        if (drawable == null) {
            drawable = getResources().getDrawable(defaultRes);
        }
        return drawable;
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        tactileFeedback = enabled;
    }

    public void setDisplayMode(DisplayMode mode) {
        displayMode = mode;
        invalidate();
    }

    public DisplayMode getDisplayMode() {
        return displayMode;
    }

    /**
     * Shows a stored pattern in the correct look; null or "" clears the grid.
     */
    public void setPassword(String password) {
        setPattern(PatternUtils.stringToPattern(password));
    }

    /**
     * The last pattern drawn or set, as text; "" when the grid is clear.
     */
    public String getPassword() {
        return PatternUtils.patternToString(pattern);
    }

    public List<PatternCell> getPattern() {
        // A copy is returned so later touches do not change what the caller holds and the caller
        // cannot change the grid.
        return Collections.unmodifiableList(new ArrayList<PatternCell>(pattern));
    }

    public void clearPattern() {
        resetPattern();
        invalidate();
    }

    /**
     * Repeated cells in the list are skipped; unlike drawing, no middle cells are filled in and
     * the listener is not told.
     */
    private void setPattern(List<PatternCell> cells) {
        resetPattern();
        for (PatternCell cell : cells) {
            if (!selected[cell.getRow()][cell.getColumn()]) {
                addCell(cell);
            }
        }
        invalidate();
    }

    /**
     * Also sets the look back to Correct and ends any gesture, so a Wrong look lasts only until
     * the next touch down or setPassword.
     */
    private void resetPattern() {
        pattern.clear();
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                selected[row][column] = false;
            }
        }
        displayMode = DisplayMode.Correct;
        inProgress = false;
    }

    private void addCell(PatternCell cell) {
        selected[cell.getRow()][cell.getColumn()] = true;
        pattern.add(cell);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The minimum is 150 dp. At density 2 with an exact width of 600 and an at-most height of
        // 1000, resolveSize gives 600 and 300, and the square aspect makes the view 300 by 300.
        int minimum = (int) (150 * getResources().getDisplayMetrics().density);
        int width = resolveSize(minimum, widthMeasureSpec);
        int height = resolveSize(minimum, heightMeasureSpec);
        switch (aspect) {
            case ASPECT_LOCK_WIDTH:
                height = Math.min(width, height);
                break;
            case ASPECT_LOCK_HEIGHT:
                width = Math.min(width, height);
                break;
            default:
                width = height = Math.min(width, height);
                break;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Cells are a third of the padded area and may be taller than wide when the aspect is not
        // square; e.g. w 330 with 15 px padding on each side gives 100 px cells.
        cellWidth = (w - getPaddingLeft() - getPaddingRight()) / 3f;
        cellHeight = (h - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    private float centerX(int column) {
        return getPaddingLeft() + column * cellWidth + cellWidth / 2f;
    }

    private float centerY(int row) {
        return getPaddingTop() + row * cellHeight + cellHeight / 2f;
    }

    /**
     * The cell whose button is under the point, or null. Only the inner part of a cell counts, so
     * a finger moving along the edge between two cells does not pick both.
     */
    private PatternCell cellAt(float x, float y) {
        // The int cast truncates toward zero, so a point just left of the padding still gives
        // column 0; the explicit padding checks below reject it.
        int column = (int) ((x - getPaddingLeft()) / cellWidth);
        int row = (int) ((y - getPaddingTop()) / cellHeight);
        if (x < getPaddingLeft() || y < getPaddingTop() || column < 0 || column > 2
                || row < 0 || row > 2) {
            return null;
        }
        // Only a disk of 35% of the smaller cell side around the centre counts, e.g. 35 px in a
        // 100 by 100 cell.
        float hitRadius = Math.min(cellWidth, cellHeight) * 0.35f;
        float dx = x - centerX(column);
        float dy = y - centerY(row);
        if (dx * dx + dy * dy > hitRadius * hitRadius) {
            return null;
        }
        return PatternCell.of(row, column);
    }

    /**
     * Adds the cell under the point, and first the cell between it and the last one when the
     * finger jumped over an unused middle cell, e.g. from the top left to the top right corner.
     */
    private PatternCell detectAndAddHit(float x, float y) {
        PatternCell cell = cellAt(x, y);
        // An already chosen cell adds nothing, so crossing back over the pattern leaves it
        // unchanged.
        if (cell == null || selected[cell.getRow()][cell.getColumn()]) {
            return null;
        }
        if (!pattern.isEmpty()) {
            PatternCell last = pattern.get(pattern.size() - 1);
            int dRow = cell.getRow() - last.getRow();
            int dColumn = cell.getColumn() - last.getColumn();
            // Both steps must be 0 or two; since the cell differs from the last one, this means
            // two cells apart in a line or on a diagonal. From (0,0) to (2,2) the middle is (1,1);
            // from (0,0) to (1,2) no middle is added.
            if ((Math.abs(dRow) == 2 || dRow == 0) && (Math.abs(dColumn) == 2 || dColumn == 0)) {
                PatternCell middle = PatternCell.of(last.getRow() + dRow / 2,
                        last.getColumn() + dColumn / 2);
                if (!selected[middle.getRow()][middle.getColumn()]) {
                    // The middle cell is added and reported before the target, so the listener
                    // sees cells in the order the finger passed them.
                    addCellAndNotify(middle);
                }
            }
        }
        addCellAndNotify(cell);
        return cell;
    }

    private void addCellAndNotify(PatternCell cell) {
        addCell(cell);
        if (tactileFeedback) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                    HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }
        if (listener != null) {
            listener.onPatternCellAdded(new ArrayList<PatternCell>(pattern));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Taken before the reset so onPatternCleared is reported only when a shown pattern
                // was wiped by a touch that missed every button.
                boolean hadPattern = !pattern.isEmpty();
                resetPattern();
                PatternCell hit = cellAt(x, y);
                if (hit != null) {
                    inProgress = true;
                    if (listener != null) {
                        listener.onPatternStart();
                    }
                    detectAndAddHit(x, y);
                } else if (hadPattern && listener != null) {
                    listener.onPatternCleared();
                }
                touchX = x;
                touchY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                // A finger that went down between buttons starts the pattern when it first reaches
                // one.
                if (!inProgress) {
                    if (cellAt(x, y) != null) {
                        inProgress = true;
                        if (listener != null) {
                            listener.onPatternStart();
                        }
                    } else {
                        // Still between buttons: nothing is recorded and the touch point is not
                        // updated.
                        return true;
                    }
                }
                detectAndAddHit(x, y);
                touchX = x;
                touchY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (inProgress) {
                    inProgress = false;
                    // The pattern is kept selected for display; only the gesture ends.
                    if (!pattern.isEmpty() && listener != null) {
                        listener.onPatternDetected(new ArrayList<PatternCell>(pattern));
                    }
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (inProgress) {
                    // A cancelled gesture drops the partial pattern, so no half-drawn pattern
                    // stays on screen.
                    resetPattern();
                    if (listener != null) {
                        listener.onPatternCleared();
                    }
                }
                invalidate();
                return true;
            default:
                // Any other action, such as a second finger going down, is left unhandled.
                return false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!lineOver) {
            drawLine(canvas);
        }
        // Drawables take 80% of the smaller cell side, e.g. 80 px in a 100 by 120 cell.
        float size = Math.min(cellWidth, cellHeight) * 0.8f;
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                boolean isSelected = selected[row][column];
                // The touched button shows only for chosen cells in the Correct look; in the Wrong
                // look chosen cells keep the default button and get the wrong circle.
                Drawable button = isSelected && displayMode == DisplayMode.Correct
                        ? touchedButton : defaultButton;
                Drawable circle = !isSelected ? defaultCircle
                        : (displayMode == DisplayMode.Wrong ? wrongCircle : correctCircle);
                drawCentered(canvas, button, centerX(column), centerY(row), size);
                drawCentered(canvas, circle, centerX(column), centerY(row), size);
            }
        }
        if (lineOver) {
            drawLine(canvas);
        }
        // Arrows show only once the finger is up, when the pattern is complete.
        if (!inProgress) {
            drawArrows(canvas, size);
        }
    }

    private void drawLine(Canvas canvas) {
        if (pattern.isEmpty()) {
            return;
        }
        linePaint.setColor(displayMode == DisplayMode.Wrong ? WRONG_LINE_COLOR : lineColor);
        // rewind empties the reused path while keeping its storage, so each frame is rebuilt from
        // the current pattern.
        linePath.rewind();
        for (int i = 0; i < pattern.size(); i++) {
            PatternCell cell = pattern.get(i);
            float cx = centerX(cell.getColumn());
            float cy = centerY(cell.getRow());
            if (i == 0) {
                linePath.moveTo(cx, cy);
            } else {
                linePath.lineTo(cx, cy);
            }
        }
        // While drawing, the line runs on from the last chosen cell to the finger.
        if (inProgress) {
            linePath.lineTo(touchX, touchY);
        }
        canvas.drawPath(linePath, linePaint);
    }

    /**
     * Each chosen cell but the last gets a small arrow at its rim on the side of the next one; the
     * arrow drawables point up, so they are turned by the angle between the two cells.
     */
    private void drawArrows(Canvas canvas, float size) {
        Drawable arrow = displayMode == DisplayMode.Wrong ? wrongArrow : correctArrow;
        if (arrow == null) {
            return;
        }
        for (int i = 0; i < pattern.size() - 1; i++) {
            PatternCell from = pattern.get(i);
            PatternCell to = pattern.get(i + 1);
            float cx = centerX(from.getColumn());
            float cy = centerY(from.getRow());
            float dx = centerX(to.getColumn()) - cx;
            float dy = centerY(to.getRow()) - cy;
            // atan2 measures from the positive x axis, and the drawables point up, so 90 degrees
            // is added. A next cell to the right gives 0 + 90, turning the arrow to point right; a
            // cell below gives 90 + 90, pointing down.
            float degrees = (float) Math.toDegrees(Math.atan2(dy, dx)) + 90f;
            canvas.save();
            canvas.rotate(degrees, cx, cy);
            // In the turned frame, 35% of the size above the centre is the rim facing the next
            // cell; the arrow is 20% of the button size.
            drawCentered(canvas, arrow, cx, cy - size * 0.35f, size * 0.2f);
            canvas.restore();
        }
    }

    private void drawCentered(Canvas canvas, Drawable drawable, float cx, float cy, float size) {
        if (drawable == null) {
            return;
        }
        // Half is truncated to whole pixels, so a size of 80.5 gives an 80 px square around the
        // truncated centre.
        int half = (int) (size / 2f);
        drawable.setBounds((int) cx - half, (int) cy - half, (int) cx + half, (int) cy + half);
        drawable.draw(canvas);
    }
}
