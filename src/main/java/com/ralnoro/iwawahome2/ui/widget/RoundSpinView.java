/*
 * Draws a wheel of twelve gondola bitmaps that orbit a rotating center image, and turns it by
 * drag, by fling momentum and by a slow automatic drift. It can also zoom the canvas onto the
 * gondola nearest 90 degrees. Every movement goes through rotate(), which shifts each gondola's
 * angle, recomputes x/y in updatePositions() and invalidates, and onDraw() then paints. Timed work
 * runs as messages on one Handler: 220 drives the drift, 991 decays fling velocity, and 15 and 14
 * step the zoom in and out. While a zoom runs, applyScale() re-posts its step on every frame.
 * initBitmap() must follow construction, or onDraw draws nothing and the drift never starts.
 */
package com.ralnoro.iwawahome2.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.ui.KidHomePageWheelActivity;
import com.ralnoro.iwawahome2.ui.ThemedHomeActivity;
import com.ralnoro.iwawahome2.utils.BitmapUtils;

@SuppressLint({ "ResourceAsColor", "NewApi", "WrongCall" })
public class RoundSpinView extends ImageView {
    private boolean[] flags;
    private Paint paint = new Paint();
    private GestureDetector gestureDetector;


    // Lifts the center image above the view's middle in onDraw.
    private int spinHeight;
    // Multiplied by centerWidth / 50 in onMeasure to give orbitRadius.
    private int baseRadius;


    // Filled by getWidthHeight with width as the longer side; used as the measured size of the
    // view.
    int screenWidth, screenHeight;
    int[] backgroundIds = new int[]{R.drawable.gondolas_bg_01, R.drawable.gondolas_bg_02, R.drawable.gondolas_bg_03, R.drawable.gondolas_bg_04, R.drawable.gondolas_bg_05};
    Bitmap centerBitmap;

    public int centerX = 0;
    public int centerY = 0;
    private int orbitRadius = 0;
    // Half the side of the square each gondola is drawn into, and also the radius of its tap area.
    private int gondolaRadius;
    private int angleStep;
    private Gondola[] gondolas;

    // Degrees from getAngle at the previous touch event, so each move can rotate by the
    // difference.
    private float lastAngle;

    // Canvas zoom factor, kept between 1 and 4.55 and changed by 0.05 per zoom message.
    private float scale = 1f;
    private Gondola selectedGondola;
    // While zoomingIn or zoomingOut is set, dispatchTouchEvent ignores every touch; zoomedIn is
    // the settled state after a zoom in.
    private Boolean zoomingIn = Boolean.valueOf(false);
    private Boolean zoomingOut = Boolean.valueOf(false);
    public Boolean zoomedIn = Boolean.valueOf(false);
    private PaintFlagsDrawFilter drawFilter;

    int centerWidth;
    int centerHeight;

    // Fling state: velocity is in degrees per millisecond, clamped to ±2 on release, and friction
    // is subtracted per millisecond of elapsed time.
    double lastTouchTime = 0;
    float friction = 0.001f;
    double velocity = 0;
    double lastSpinTime = 0;
    boolean spinPositive;

    VelocityTracker velocityTracker;
    private Boolean autoRotate = true;

    // Each run posts message 0 only while |speed| >= 200. The handler rotates by speed / 75 and
    // starts a new task with speed / 1.0666, so 400 turns 5.33 degrees and the next task starts at
    // 375, until the speed falls below 200.
    private class FlingTask implements Runnable {

        private float speed;

        public FlingTask(float speed) {
            this.speed = speed;
        }

        @Override
        public void run() {
            if (Math.abs(speed) >= 200) {
                Message message = Message.obtain();
                message.what = 0;
                message.obj = speed;
                handler.sendMessage(message);
            }
        }
    }

    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Milliseconds since the last fling step; only case 991 uses it.
            double elipse = System.currentTimeMillis() - lastSpinTime;
            switch (msg.what) {
                case 0: {
                    float velocity = Float.parseFloat(msg.obj.toString());
                    rotate(velocity / 75);
                    Log.e("TAG", "velocity/75 = " + velocity / 75);
                    new Thread(new FlingTask(velocity / 1.0666f)).start();
                    break;
                }
                // Drift: rotate(-0.25) adds a quarter degree to every angle, and reposting every
                // 10 ms gives about 25 degrees per second. The chain ends once autoRotate is false
                // or the wheel is zoomed in, and recycledBitmap also removes it.
                case 220:
                    if (autoRotate && !zoomedIn) {
                        rotate(-0.25);
                        handler.sendEmptyMessageDelayed(220, 10);
                    }
                    break;
                // Zoom-out step, reposted by applyScale on each redraw. The scale drops by 0.05
                // and is clamped at 1, so 4.55 needs 71 steps. The next message then takes the
                // else branch, clears the flags, reports the end and restarts the drift.
                case 14:
                    if (scale > 1f && zoomedIn) {
                        scale -= 0.05f;
                        if (scale <= 1f) {
                            scale = 1f;
                        }
                        // Both listeners are called here without a null check, so they must be set
                        // before any zoom starts.
                        bigProcessListener.onBigProcess(Boolean.valueOf(false));
                        postInvalidate();
                    } else {
                        zoomedIn = Boolean.valueOf(false);
                        zoomingOut = Boolean.valueOf(false);
                        scale = 1f;
                        bigEndListener.onBigEnd(Boolean.valueOf(false));
                        handler.sendEmptyMessage(220);
                    }
                    break;
                // Zoom-in step. It first turns the wheel one degree per step until the selected
                // gondola is within one degree of 90. Then, while the gondola is within 30 degrees
                // of 90, the scale grows by 0.05 up to 4.55, and the gondola is marked zoomedIn.
                case 15:
                    if ((selectedGondola != null) && ((selectedGondola.angle >= 90 + 1.0f) || (selectedGondola.angle <= 90 - 1.0f))) {
                        // Dropping the fraction makes one-degree steps land exactly on 90; for
                        // example 120.4 becomes 120, and 120 is > 90, so rotate(1) gives 119, then
                        // on down to 90.
                        int temp = (int) selectedGondola.angle;
                        selectedGondola.angle = temp;
                        if ((selectedGondola.angle > 90) && (selectedGondola.angle < 270)) {
                            rotate(1);
                        } else {
                            rotate(-1);
                        }
                    }
                    if ((selectedGondola.angle < 90 + 30) && (selectedGondola.angle > 90 - 30)) {
                        if ((scale < 4.55f) && (!zoomedIn)) {
                            scale += 0.05f;
                            if (scale > 4.55f) {
                                scale = 4.55f;
                            }
                            bigProcessListener.onBigProcess(Boolean.valueOf(true));
                            invalidate();
                        } else {
                            zoomedIn = Boolean.valueOf(true);
                            zoomingIn = Boolean.valueOf(false);
                            scale = 4.55f;
                            bigEndListener.onBigEnd(Boolean.valueOf(true));
                        }
                    }
                    break;
                // Friction pulls velocity toward zero by friction * elapsed, and the step reposts
                // every 20 ms until the sign would flip. With velocity 1, 20 ms elapsed and
                // friction 0.001, velocity becomes 0.98 and the wheel turns (int)(19.6 + 0.2) = 19
                // degrees.
                case 991:
                    if (spinPositive) {
                        velocity -= (friction * elipse);
                        if (velocity > 0) {
                            handler.sendEmptyMessageDelayed(991, 20);
                        } else {
                            return;
                        }

                    } else {
                        velocity += (friction * elipse);
                        if (velocity < 0) {
                            handler.sendEmptyMessageDelayed(991, 20);
                        } else {
                            return;
                        }
                    }
                    // Negative so that a positive velocity raises the angles, the same way the
                    // drag that produced it did.
                    rotate(-(int) (velocity * elipse + (friction * elipse * elipse) / 2));
                    lastSpinTime = System.currentTimeMillis();
                    break;
                // Stops a fling at once by zeroing velocity and dropping the pending 991 step.
                case 992:
                    velocity = 0;
                    handler.removeMessages(991);
                    break;

            }
        }
    };

    public RoundSpinView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        // Screen size must be known before the dimension resources below are chosen.
        getWidthHeight(ctx);

        // The nested VelocityTracker below, not the Android one.
        velocityTracker = new VelocityTracker();
        drawFilter = new PaintFlagsDrawFilter(0,
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth((float) 1);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(new DashPathEffect(new float[]{1, 1, 1, 1}, 1));

        flags = new boolean[]{false, false, false, false, false};

        gestureDetector = new GestureDetector(getContext(), new TapListener());

        if (screenHeight == 720) {
            spinHeight = (int) getResources().getDimensionPixelSize(R.dimen.theme_gondolas_height_720);
            baseRadius = (int) getResources().getDimensionPixelSize(R.dimen.theme_gondolas_radius_720);
        } else {
            spinHeight = (int) getResources().getDimensionPixelSize(R.dimen.theme_gondolas_height);
            baseRadius = (int) getResources().getDimensionPixelSize(R.dimen.theme_gondolas_radius);
        }
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int densityDpi = dm.densityDpi;

        // The 800-pixel case at 200 dpi takes its own values; other screens keep the 720 ones or
        // the defaults chosen above.
        if ((screenHeight == 800 || screenWidth == 800) && densityDpi == 200) {
            spinHeight = (int) getResources().getDimensionPixelSize(R.dimen.theme_gondolas_height_800);
            baseRadius = (int) getResources().getDimensionPixelSize(R.dimen.theme_gondolas_radius_800);
        } else if (screenHeight != 720) {
            spinHeight = (int) getResources().getDimensionPixelSize(R.dimen.theme_gondolas_height);
            baseRadius = (int) getResources().getDimensionPixelSize(R.dimen.theme_gondolas_radius);
        }
        initGondolas();
    }

    // bs must hold at least twelve bitmaps, and gondola i gets bs[i]. centerWidth, set here, feeds
    // orbitRadius in onMeasure, so a measure pass before this call gives an orbit radius of 0. A
    // 600-pixel height is cut to 550 before the view measures itself.
    public void initBitmap(Bitmap[] bs) {
        centerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.gondolas_center);
        if (screenHeight == 720) {
            int bitmapSixe = getResources().getDimensionPixelSize(R.dimen.theme_gondolas_size_720);
            centerBitmap = BitmapUtils.getBitmapThumbnail(centerBitmap, bitmapSixe,bitmapSixe);
        }
        centerWidth = centerBitmap.getWidth();
        centerHeight = centerBitmap.getHeight();
        if (screenHeight == 600) {
            screenHeight -= 50;
        }

        for (int i = 0; i < 12; i++) {
            gondolas[i].bitmap = bs[i];
        }
        handler.sendEmptyMessage(220);
    }

    // Releases the center and gondola bitmaps and stops the drift chain.
    public void recycledBitmap() {
        BitmapUtils.recycledBitmap(centerBitmap);
        for (int i = 0; i < gondolas.length; i++) {
            BitmapUtils.recycledBitmap(gondolas[i].bitmap);
        }
        handler.removeMessages(220);
    }

    // Zooms the first gondola in array order that lies within 30 degrees of 90, the bottom of the
    // wheel. Two gondolas can qualify at once, such as 75 and 105. Returns 0 without zooming when
    // none qualifies.
    public int setSelectScaleGondolas(boolean zoomIn) {
        for (int i = 0; i < gondolas.length; i++) {
            if (Math.abs(90 - gondolas[i].angle) < 30) {
                setScaleGondolas(zoomIn, i);
                return i;
            }
        }
        return 0;
    }

    // Only sets flags and invalidates; the redraw's applyScale posts the first zoom step. Zooming
    // in also cancels the drift.
    public void setScaleGondolas(boolean zoomIn, int position) {
        Gondola gondola = gondolas[position];

        if (zoomIn) {
            handler.removeMessages(220);
            zoomingIn = Boolean.valueOf(true);
            zoomingOut = Boolean.valueOf(false);
            if (gondola.angle != 90f) {
                selectedGondola = gondola;
            } else {
                selectedGondola = gondola;
            }
        } else {
            zoomingOut = Boolean.valueOf(true);
            zoomingIn = Boolean.valueOf(false);
        }
        invalidate();
    }

    // rotate subtracts, so shifting by angle - 90 puts that gondola at 90; 150 gives rotate(60),
    // and the others move with it.
    public void setPositionOr90(int position) {
        rotate(gondolas[position].angle - 90);
    }

    // The measure specs are ignored and the view always takes the screen size. With integer math,
    // centerWidth 500 gives base 10, and centerY 400 gives gondolaRadius 72.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(screenWidth, screenHeight);
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;


        int base = centerWidth / 50;
        orbitRadius = base * baseRadius;

        gondolaRadius = (int) (centerY / 5.5);

        updatePositions();
    }

    // Half the screen height as last stored, which includes initBitmap's cut for 600-pixel
    // screens.
    public int getCircle() {
        return screenHeight / 2;
    }

    // Places twelve gondolas 30 degrees apart starting at 270, the top of the wheel, so the angles
    // run 270, 300, 330, 0, 30 and on to 240. An angle of 360 wraps to 0 before it is stored.
    private void initGondolas() {

        gondolas = new Gondola[12];

        int angle = 270;
        angleStep = 30;

        for (int i = 0; i < 12; i++) {
            Gondola gondola = new Gondola();

            if (angle >= 360) {
                angle -= 360;
            } else if (angle < 0) {
                angle += 360;
            }
            gondola.angle = angle;
            angle += angleStep;
            gondolas[i] = gondola;
        }
    }

    // Converts each angle to screen coordinates: 0 degrees is right of the center and 90 is below
    // it, because screen y grows downward.
    private void updatePositions() {
        for (int i = 0; i < 12; i++) {
            Gondola gondola = gondolas[i];
            gondola.x = centerX + (float) (orbitRadius * Math.cos(Math.toRadians(gondola.angle)));
            gondola.y = centerY + (float) (orbitRadius * Math.sin(Math.toRadians(gondola.angle)));
        }
    }

    // Returns the whole-degree angle of a touch around the center, in the same clockwise screen
    // convention as updatePositions. For example px 10 and py -10 give 2π - π/4, which is 315. A
    // point straight above the center, or exactly on it, gives -90.
    private int getAngle(float x, float y) {

        final float px = x - centerX;
        final float py = y - centerY;

        final float abs = Math.abs(py / px);
        double angle = 0;

        if (px != 0) {
            if (px > 0) {
                if (py >= 0) {
                    angle = Math.atan(abs);
                } else {
                    angle = Math.PI * 2 - Math.atan(abs);
                }
            } else {
                if (py >= 0) {
                    angle = Math.PI - Math.atan(abs);
                } else {
                    angle = Math.PI + Math.atan(abs);
                }
            }
        } else {
            if (py > 0) {
                angle = Math.PI / 2;
            } else {
                angle = -(Math.PI / 2);
            }
        }
        return (int) (angle * 180 / Math.PI);
    }

    // Returns true even while touches are ignored, so the view keeps receiving the rest of the
    // gesture.
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (!zoomingIn && !zoomingOut) {
            handleTouch(event);
            gestureDetector.onTouchEvent(event);
        }
        return true;
    }
    // Counts moves within one gesture so the cheer sound plays only on the first move; it is reset
    // on ACTION_UP. The cast needs a KidHomePageWheelActivity context.
    int moveCount = 0;
    private void handleTouch(MotionEvent event) {

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                autoRotate = false;
                int x = (int) event.getX();
                int y = (int) event.getY();
                lastAngle = getAngle(x, y);
                velocityTracker.reset();
                break;
            case MotionEvent.ACTION_MOVE:
                if (moveCount == 0) {
                    ((KidHomePageWheelActivity) getContext()).playSound(R.raw.wav_wheel_cheer);
                }
                moveCount++;
                int moveX = (int) event.getX();
                int moveY = (int) event.getY();
                float spinAngle = getAngle(moveX, moveY);
                float spinSpacingAngle = spinAngle - lastAngle;
                // Corrects a jump across 0/360 for velocity tracking; for example a move from 358
                // to 2 gives -356, which becomes 4.
                if (spinSpacingAngle < -270) {
                    spinSpacingAngle = 360 + spinSpacingAngle;
                } else if (spinSpacingAngle > 270) {
                    spinSpacingAngle = spinSpacingAngle - 360;
                }

                lastTouchTime = System.currentTimeMillis();
                velocityTracker.add(spinSpacingAngle, lastTouchTime);

                // Raw difference: crossing zero gives rotate(356), which rotate's wrap turns into
                // the same position as +4.
                rotate(lastAngle - spinAngle);

                lastAngle = spinAngle;
                // Any fling still running under message 991 decays five times faster while the
                // finger moves; ACTION_UP restores 0.001.
                friction = 0.0050000004f;
                break;

            // Adds the tracked speed to any fling velocity still left and clamps it to ±2. It then
            // starts the friction steps and restarts the drift. A zero velocity counts as
            // negative, and message 991 stops at once on it.
            case MotionEvent.ACTION_UP:

                int upX = (int) event.getX();
                int upY = (int) event.getY();
                friction = 0.001f;
                double elipse = System.currentTimeMillis() - lastTouchTime;

                float upSpinAngle = getAngle(upX, upY);
                velocity += velocityTracker.getSpeed();
                if (velocity > 0) {
                    velocity = Math.min(2, velocity);
                } else {
                    velocity = Math.max(-2, velocity);
                }

                if (velocity > 0) {
                    spinPositive = true;
                } else {
                    spinPositive = false;
                }
                lastSpinTime = System.currentTimeMillis();
                handler.sendEmptyMessage(991);
                autoRotate = true;
                handler.sendEmptyMessage(220);
                moveCount = 0;
                break;
            default:
                break;
        }
    }

    // Subtracts the angle from every gondola and wraps it once. Angles stay in [0, 360) only while
    // each call moves less than a full turn.
    private void rotate(double angle) {
        for (int i = 0; i < 12; i++) {
            Gondola gondola = gondolas[i];
            gondola.angle -= angle;
            if (gondolas[i].angle < 0) {
                gondolas[i].angle += 360;
            } else if (gondolas[i].angle >= 360) {
                gondolas[i].angle -= 360;
            }
        }
        updatePositions();
        invalidate();
    }

    // Scaling is applied before any drawing so it covers the whole wheel. The hub turns with
    // gondolas[0]'s angle and is centered horizontally, then raised by spinHeight.
    @Override
    public void onDraw(Canvas canvas) {
        if (centerBitmap != null) {
            applyScale(canvas);
            Matrix matrix = new Matrix();
            matrix.preRotate(gondolas[0].angle - 0, centerWidth / 2, centerWidth / 2);
            matrix.postTranslate((getWidth() - centerWidth) / 2, ((getHeight() - centerWidth) / 2) - spinHeight);
            canvas.drawBitmap(centerBitmap, matrix, paint);

            for (int i = 0; i < 12; i++) {
                if (gondolas[i].visible) {
                    drawGondola(canvas, gondolas[i].bitmap, gondolas[i].x, gondolas[i].y, i);
                }
            }
        }
    }

    // The pivot sits at the horizontal middle and at 1.035 times the height, just below the bottom
    // edge; a height of 800 gives 828. Scale is applied only while zoomingIn or zoomingOut is set,
    // and each frame posts the next step 15 ms later.
    private void applyScale(Canvas canvas) {
        float wwww = getHeight() / 1000f * 1035;
        float xxxx = getWidth() / 2;
        if (zoomingIn || zoomingOut) {
            if (zoomingIn && !zoomedIn) {
                handler.sendEmptyMessageDelayed(15, 15);
            } else if (zoomingOut && zoomedIn) {
                handler.sendEmptyMessageDelayed(14, 15);
            }
            canvas.scale(scale, scale, xxxx, wwww);
        }
    }

    // Stretches the bitmap into a square of side 2 * gondolaRadius centered on (x, y); srcRect is
    // the destination rectangle, and index is not read.
    private void drawGondola(Canvas canvas, Bitmap bitmap, float x, float y,
                             float index) {
        Rect srcRect = new Rect();
        srcRect.left = (int) (x - gondolaRadius);
        srcRect.right = (int) (x + gondolaRadius);
        srcRect.top = (int) (y - gondolaRadius);
        srcRect.bottom = (int) (y + gondolaRadius);
        canvas.save();
        canvas.setDrawFilter(drawFilter);
        canvas.drawBitmap(bitmap, null, srcRect, paint);
        canvas.restore();
    }

    // Returns the lowest index whose circle of radius gondolaRadius contains the point, or -1 when
    // none does; it works on positions in view coordinates.
    private int hitTest(int x, int y) {
        for (int i = 0; i < 12; i++) {
            Gondola gondola = gondolas[i];
            int centerX = (int) gondola.x;
            int centerY = (int) gondola.y;
            if ((x - centerX) * (x - centerX) + (y - centerY)
                    * (y - centerY) < gondolaRadius * gondolaRadius) {
                return i;
            }
        }
        return -1;
    }

    // angle is kept in [0, 360) by rotate, and x/y are derived from it by updatePositions.
    class Gondola {

        float x;
        float y;
        float angle;
        boolean visible = true;
        Bitmap bitmap;
    }

    public interface RoundSpinListener {
        void onSingleTapUp(int position);
    }

    public interface RoundBigListener {
        void onBigEnd(Boolean zoomIn);
    }

    public interface RoundBigProcessListener {
        void onBigProcess(Boolean zoomIn);
    }

    private RoundSpinListener singleTapListener;
    private RoundBigListener bigEndListener;
    private RoundBigProcessListener bigProcessListener;

    public void setOnRoundSpinViewListener(RoundSpinListener listener) {
        singleTapListener = listener;
    }

    public void setOnRoundBigListener(RoundBigListener listener) {
        bigEndListener = listener;
    }

    public void setOnRoundBigProcessListener(RoundBigProcessListener listener) {
        bigProcessListener = listener;
    }

    // Below API 16 the display metrics are used. In immersive mode on API 19 and later the real
    // size is used, so system bars count. The cast needs the wheel activity as the context.
    @SuppressLint("NewApi")
    public void getWidthHeight(Context ctx) {
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        if (Build.VERSION.SDK_INT < 16) {
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            screenHeight = dm.heightPixels;
            screenWidth = dm.widthPixels;
        } else {
            Point outPoint = new Point();
            KidHomePageWheelActivity activity = (KidHomePageWheelActivity) ctx;
            if (ThemedHomeActivity.immersiveEnabled && android.os.Build.VERSION.SDK_INT >= 19) {
                wm.getDefaultDisplay().getRealSize(outPoint);
            } else {
                wm.getDefaultDisplay().getSize(outPoint);
            }
            screenHeight = outPoint.y;
            screenWidth = outPoint.x;
        }
        // keep width as the longer side
        if (screenWidth < screenHeight) {
            int temp = screenWidth;
            screenWidth = screenHeight;
            screenHeight = temp;
        }
    }

    // Looks up the status bar height by reflection, and returns -1 when any step of the lookup
    // throws.
    public static int getStatusHeight(Context ctx) {

        int statusHeight = -1;
        try {
            Class<?> clazz = Class.forName("com.android.internal.R$dimen.xml");
            Object object = clazz.newInstance();
            int height = Integer.parseInt(clazz.getField("status_bar_height").get(object).toString());
            statusHeight = ctx.getResources().getDimensionPixelSize(height);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusHeight;
    }

    // Consumes only taps that land on a gondola, and reports that gondola's index.
    private class TapListener extends GestureDetector.SimpleOnGestureListener {
        public TapListener() {
            super();
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            boolean consumed = false;
            int whichGondola = hitTest((int) e.getX(), (int) e.getY());
            if (whichGondola != -1) {
                consumed = true;
                if (singleTapListener != null) {
                    singleTapListener.onSingleTapUp(whichGondola);
                }
            }
            return consumed;
        }
    }


    // Keeps the fifteen newest (angle delta, time) pairs, newest at index 0; each add shifts the
    // older ones down. count counts every add, so it can exceed fifteen.
    static class VelocityTracker {
        double history[][] = new double[15][2];
        int count;

        public void add(double value, double time) {
            for (int i = 14; i > 0; i--) {
                history[i][0] = history[i - 1][0];
                history[i][1] = history[i - 1][1];
            }
            history[0][0] = value;
            history[0][1] = time;
            count++;
        }

        /**
         * Divides the summed deltas by the time between the newest and the oldest retained sample,
         * clamped to ±2 degrees per millisecond. For example 20 degrees over 64 ms gives 0.3125. A
         * single sample gives a zero span and returns 0.
         */
        public double getSpeed() {
            if (count == 0) {
                return 0;
            }
            double pathLength = 0;
            int collectTime = Math.min(count, 15);
            int nZeroIndex = collectTime - 1;
            if (history[0][1] - history[nZeroIndex][1] == 0) {//除数不能为0
                return 0;
            }
            double timeInterval = history[0][1] - history[nZeroIndex][1];
            for (int i = 0; i < 14; i++) {
                pathLength = pathLength + history[i][0];
            }

            double rate = pathLength / timeInterval;
            double rt = rate > 0 ? Math.min(rate, 2) : Math.max(rate, -2);
            return rt;
        }

        /**
         * Zeroing count makes only samples added after this reset set the time span.
         */
        public void reset() {
            count = 0;
            for (int i = 14; i > 0; i--) {
                history[i][0] = 0;
                history[i][1] = 0;
            }
        }
    }
}
