/*
 * Custom Android view that draws a half-dial gauge: a scaled background bitmap, a name caption,
 * and a red kite-shaped needle that turns through 120 degrees in proportion to percent over
 * maxPercent. Callers set a value through setPercent, which scales it by 1000, clamps it to
 * maxPercent and stores it as percentTarget, and the drawn value percent then chases that target
 * over later frames. Each onDraw paints the frame and, while percent is more than 0.01 from the
 * target, calls moveNeedle, which advances a simple spring model and invalidates, so redraws
 * repeat until the needle settles. The animated setPercent overload drives the immediate setter
 * from a ValueAnimator, so the target itself moves over time. onMeasure keeps a 2:1 box, and
 * getOval fits a square dial whose center sits on the bottom edge of that box.
 */
package com.evmetro.android.exgauge.demoversion;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class O2SensorGaugeView extends View {

    private static final String TAG = PercentGauge.class.getSimpleName();

    public static final float DEFAULT_MAX_PERCENT = 1600;

    /**
     * Upper bound for the stored, already scaled value, and the divisor that maps percent to
     * needle rotation.
     */
    private float maxPercent = DEFAULT_MAX_PERCENT;
    /**
     * Value the needle is drawn at; moveNeedle moves it toward percentTarget, and getPercent reads
     * it back.
     */
    private float percent = 0.0f;
    private int defaultColor = Color.rgb(180, 180, 180);

    private LabelConverter labelConverter;

    private Paint backgroundPaint;
    private Paint needlePaint;
    private Paint maskPaint;
    private Paint gaugeNamePaint;

    private Bitmap mMask;
    private String gaugeName = "Gauge: %";

    private Matrix matrix;

    /**
     * Value the needle is heading for, already scaled by 1000 and clamped by setPercent.
     */
    private float percentTarget = 0f;
    /**
     * Speed of the needle model in stored units per half second, since moveNeedle divides elapsed
     * milliseconds by 500.
     */
    private float needleVelocity = 0.0f;
    /**
     * Time of the last model step, or -1 when no step is being timed, which makes the next
     * moveNeedle call only start the clock.
     */
    private long lastNeedleMoveTime = -1;
    /**
     * Needle outline for the current size; null makes drawNeedle3 rebuild it.
     */
    private Path linePath = null;
    /**
     * Latest animator from the animated setPercent, kept so a later call can cancel it.
     */
    private ValueAnimator runningAnimator;

    public O2SensorGaugeView(Context context) {
        super(context);
        init();
    }

    public O2SensorGaugeView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.SpeedometerView,
                0, 0);

        try {
            // The max is applied before the initial value so that setPercent clamps against the
            // styled max rather than the default.
            setMaxGauge(a.getFloat(0, DEFAULT_MAX_PERCENT));
            setPercent(a.getFloat(1, 0.0f));

        } finally {
            a.recycle();
        }

        init();
    }

    public void setGaugeName(String name){

        this.gaugeName = name;

    }

    public double getMaxSpeed() {
        return maxPercent;
    }

    public void setMaxGauge(float value) {
        // Zero and negative maxima are rejected, since needle rotation divides by this value;
        // changing it does not rescale the current value or target.
        if (value <= 0.0f) {
            throw new IllegalArgumentException("Non-positive value specified as max speed.");
        }

        this.maxPercent = value;

        invalidate();
    }

    public double getPercent() {
        return percent;
    }

    public void setPercent(double percent) {
        // Negative values throw, but zero is accepted and sends the needle to the start of the
        // dial.
        if (percent < 0) {
            throw new IllegalArgumentException("Non-positive value specified as a speed.");
        }

        // Stored values are 1000 times the input: 1.2 becomes 1200, and 2.0 becomes 2000, which
        // the default max then clips to 1600.
        percent *= 1000;

        // The needle itself is not moved here; it only gets a new target and chases it on the
        // following draws.
        setPercentTarget((float)(percent > maxPercent ? maxPercent : percent));

        invalidate();
    }

    public ValueAnimator setPercent(double percent, long duration, long startDelay) {
        // Unlike the immediate setter, zero is rejected here as well as negative values.
        if (percent <= 0) {
            throw new IllegalArgumentException("Non-positive value specified as a speed.");
        }

        // This clamp compares the unscaled input with maxPercent; each animated value is scaled
        // and clamped again by setPercent(double).
        final double targetValue = (percent > maxPercent ? maxPercent : percent);
        // A new animation replaces the one still running, so the two don't fight over the target.
        if (runningAnimator != null) runningAnimator.cancel();

        // Interpolates linearly from the current value, which is in thousandths, to the clamped
        // target.
        ValueAnimator anim = ValueAnimator.ofObject(new TypeEvaluator<Double>() {
            @Override
            public Double evaluate(float fraction, Double startValue, Double endValue) {
                return startValue + fraction * (endValue - startValue);
            }
        }, getPercent() / 1000, targetValue);

        anim.setDuration(duration);
        anim.setStartDelay(startDelay);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame's interpolated value goes through setPercent(double), so the target
                // moves smoothly and the spring model in moveNeedle follows it.
                Double v = (Double)animation.getAnimatedValue();

                if (v != null) {
                    setPercent(v);
                }
                Log.d(TAG, "setSpeed(): onAnumationUpdate() -> value = " + v);
            }
        });
        anim.start();
        // Stored after start so that the next animated call can cancel this animator.
        runningAnimator = anim;

        return anim;
    }

    public ValueAnimator setPercent(double percent, boolean show_animation) {
        // Without show_animation the value is set at once; else it animates over 1500 ms after a
        // 200 ms delay.
        if (!show_animation) {
            setPercent(percent);
            return null;
        }
        return  setPercent(percent, 1500, 200);
    }

    public int getDefaultColor() {
        return defaultColor;
    }

    public void setDefaultColor(int defaultColor) {
        this.defaultColor = defaultColor;

        invalidate();
    }

    public LabelConverter getLabelConverter() {
        return labelConverter;
    }

    public void setLabelConverter(LabelConverter labelConverter) {
        this.labelConverter = labelConverter;

        invalidate();
    }

    public void clearColoredRanges() {

        invalidate();
    }

    public void addColoredRange(double begin, double end, int color) {
        // Equal bounds are rejected as well as reversed ones.
        if (begin >= end) {
            throw new IllegalArgumentException("Incorrect number range specified!");
        }

        int cBegin = begin < -maxPercent * 0.03125 ? -1 : begin == -maxPercent * 0.03125 ? 0 : 1;
        int cEnd = end > maxPercent * 1.03125 ? 1 : end == maxPercent * 1.03125 ? 0 : -1;

        invalidate();
    }


    /**
     * Draw the gauge's background, its name and the needle.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawColor(Color.TRANSPARENT);
        // Order matters: background first, then the caption, then the needle and hub on top.
        drawBackground(canvas);
        drawTicks(canvas);
        drawNeedle3(canvas);

        // Moving after drawing means each frame shows the value from before this step; moveNeedle
        // invalidates, so onDraw keeps running until the needle is within 0.01 of its target.
        if (needleNeedsToMove()) {
            moveNeedle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int chosenWidth = -1, chosenHeight = -1;

        // AT_MOST is handled like EXACTLY and takes the full offered size; UNSPECIFIED leaves that
        // side at -1.
        if(widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST) chosenWidth = widthSize;
        if(heightMode == MeasureSpec.EXACTLY || heightMode == MeasureSpec.AT_MOST) chosenHeight = heightSize;

        // With both sides known the result is 2:1 and fits both: 400x300 gives 400x200, and
        // 300x500 gives 300x150.
        if (chosenHeight >= 0 && chosenWidth >= 0) {
            if (chosenHeight > chosenWidth) {
                chosenWidth = Math.min(chosenHeight, chosenWidth);
                chosenHeight = chosenWidth / 2;

            } else {
                chosenWidth = Math.min(chosenHeight * 2, chosenWidth);
                chosenHeight = chosenWidth / 2;
            }

        } else if (chosenWidth >= 0) {
            chosenHeight = chosenWidth / 2;

        } else if (chosenHeight >= 0) {
            chosenWidth = chosenHeight * 2;

        } else {
            // With no size offered in either direction the view measures as 0x0.
            chosenWidth = chosenHeight = 0;
        }

        setMeasuredDimension(chosenWidth, chosenHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The cached needle path holds absolute coordinates, so a new size must rebuild it.
        linePath = null;
    }

    private void drawNeedle(Canvas canvas) {
        final RectF oval = getOval(canvas,1f);
        final float needleRadius = oval.width() * 0.36f;

        float needleAngle = (float) (getPercent() / getMaxSpeed() * 120) + 30;

        float startX = 0 + oval.centerX();
        float startY = oval.centerY() - 0;

        double cos = Math.cos(needleAngle / 180 * Math.PI);
        double sin = Math.sin(needleAngle /180 * Math.PI);

        float destinationX = (float) (oval.centerX() - (needleRadius * cos) );
        float destinationY = (float) (oval.centerY() - (needleRadius * sin) );

        canvas.drawLine(startX, startY, destinationX, destinationY, needlePaint);

        canvas.drawArc(getOval(canvas,0.2f), 180, 180, true, backgroundPaint);

    }

    /**
     * Draw the needle as a triangular path rotated around the dial's center.
     */

    private void drawNeedle3(Canvas canvas) {
        final RectF oval = getOval(canvas,1f);
        final float needleRadius = oval.width() * 0.36f;

        double rotateOrigin = 30.0;

        // Angle from the left horizontal: 30 degrees at zero and 150 at maxPercent, so half of max
        // gives 90, pointing straight up.
        float sweep  = (float) (getPercent() / getMaxSpeed() * 120) + (float)rotateOrigin;

        // Distance along the needle from the hub to its widest points, a quarter of the needle
        // length.
        float baseWidth = needleRadius / 4;

        // The needle shape is built from the oval of the first draw after each size change, and
        // is reused on every later frame.
        if (linePath == null) {

            // The path is a kite in the zero position, 30 degrees above the left horizontal: hub,
            // a corner at 20 degrees, the tip at needleRadius on 30 degrees, a corner at 40
            // degrees, back to the hub.
            linePath = new Path();

            linePath.moveTo(oval.centerX(), oval.centerY());

            // Corners sit 10 degrees either side of the needle axis; dividing by cos(10°) puts
            // each exactly baseWidth along that axis.
            linePath.lineTo(
                    (float) (oval.centerX() -
                            (baseWidth / Math.cos (Math.PI / 18)) *
                                    Math.cos( ((1.0f/9.0f) * Math.PI) )
                            ),
                    (float) (oval.centerY() -
                            (baseWidth / Math.cos (Math.PI / 18)) *
                                    Math.sin( ((1.0f/9.0f) * Math.PI) )
                            )
                        );


            linePath.lineTo(
                    (float) (oval.centerX() - (needleRadius * Math.cos( ((1.0f/6.0f) * Math.PI) ))),
                    (float) (oval.centerY() - (needleRadius * Math.sin( ((1.0f/6.0f) * Math.PI) )))
            );


            linePath.lineTo(
                    (float) (oval.centerX() -
                            (baseWidth / Math.cos (Math.PI / 18)) *
                                    Math.cos( ((2.0f/9.0f) * Math.PI) )
                            ),
                    (float) (oval.centerY() -
                         (baseWidth / Math.cos (Math.PI / 18)) *
                                 Math.sin( ((2.0f/9.0f) * Math.PI) )
                            )
                        );


            linePath.lineTo(oval.centerX(), oval.centerY());

            linePath.close();
        }

        canvas.save();

        // Reset stops rotations from earlier frames adding up; the turn is the sweep minus the
        // build angle, 0 to 120 degrees clockwise about the dial center.
        matrix.reset();
        matrix.postRotate(sweep - (float) rotateOrigin, oval.centerX(), oval.centerY());
        canvas.concat(matrix);

        canvas.drawPath(this.linePath, needlePaint);

        // Restoring before the hub means the hub arc is drawn without the needle rotation.
        canvas.restore();

        // Hub: a grey pie a fifth of the dial size, covering the upper half plus 4 degrees below
        // the left horizontal, drawn over the needle's base.
        canvas.drawArc(getOval(canvas,0.2f), 176, 184, true, backgroundPaint);
    }

    private void drawTicks(Canvas canvas) {
        final RectF oval = getOval(canvas,1f);
        final float needleRadius = oval.width() * 0.36f;

        // The caption sits 0.18 of the dial width above the center, e.g. 72 px on a 400 px dial.
        float gaugeHeight = needleRadius/2;

        canvas.drawText(gaugeName, oval.centerX(), oval.centerY() - gaugeHeight , gaugeNamePaint);
    }

    private RectF getOval(Canvas canvas, float scale) {
        final int innerWidth = canvas.getWidth() - getPaddingLeft() - getPaddingRight();
        // Height is doubled because only the upper half of the dial shows; this places the center
        // on the bottom edge of the content area.
        final int innerHeight = (canvas.getHeight() - getPaddingTop() - getPaddingBottom()) * 2;

        final RectF oval;

        // Side is the smaller of width and doubled height, times scale; e.g. 400x200 with no
        // padding gives a 400 px dial centered at (200, 200), and scale 0.2 gives an 80 px one
        // with the same center.
        if (innerHeight >= innerWidth) {
            oval = new RectF(0, 0, innerWidth * scale, innerWidth * scale);

        } else {
            oval = new RectF(0, 0, innerHeight * scale, innerHeight * scale);
        }

        // Offsets center the square in the doubled box, so every scale shares one center.
        float ox = (innerWidth - oval.width()) / 2;
        float oy = (innerHeight - oval.height()) / 2;
        oval.offset(ox + getPaddingLeft(), oy + getPaddingTop());

        return oval;
    }

    private void drawBackground(Canvas canvas) {
        final RectF oval = getOval(canvas, 1f);

        // The bitmap is rescaled to the dial on each draw, and its lower half falls below the
        // view's bottom edge.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(mMask, (int) oval.width(), (int) oval.height(), true);

        canvas.drawBitmap(scaledBitmap, oval.centerX()-(oval.width()/2), oval.centerY()-(oval.width()/2), maskPaint);
    }

    private void init() {

        // A hardware layer is requested only on API 15 and later, and not in the layout editor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && !isInEditMode()) {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        // Create and initialize the cached rendering components.

        // Draw dial background and needle using hardware-accelerated canvas.

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(Color.rgb(127,127,127));

        //Paint for the labels.
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(18);
        textPaint.setTextAlign(Paint.Align.CENTER);

        gaugeNamePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gaugeNamePaint.setColor(Color.BLACK);
        gaugeNamePaint.setTextSize(26);
        gaugeNamePaint.setTextAlign(Paint.Align.CENTER);

        mMask = BitmapFactory.decodeResource(getResources(),
                R.drawable.o2sensor_gauge_gnd);
        mMask = Bitmap.createBitmap(mMask, 0, 0, mMask.getWidth(), mMask.getHeight());

        Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        strokePaint.setStrokeWidth(3);
        strokePaint.setColor(Color.BLACK);

        needlePaint = new Paint();
        needlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        needlePaint.setStrokeWidth(3);
        needlePaint.setColor(Color.RED);
        needlePaint.setAntiAlias(true);

        // Shared rotation matrix, reset on every needle draw.
        matrix = new Matrix();

    }

    /**
     * Return true if the needle needs to move in the next frame, otherwise false.
     */
    private boolean needleNeedsToMove() {
        // Differences of 0.01 or less count as settled.
        return Math.abs(percent - percentTarget) > 0.01f;
    }

    /**
     * Update a needleVelocity value based on the dynamic model of the needle.
     */
    private void moveNeedle() {

        if (!needleNeedsToMove()) {
            return;
        }

        if (lastNeedleMoveTime != -1) {
            long currentTime = System.currentTimeMillis();
            // The time unit is half a second: 16 ms elapsed gives 0.032.
            float secondsSinceLastUpdate = (float) (currentTime - lastNeedleMoveTime) / 500;

            // Taken from the velocity before this step; it decides which side of the target counts
            // as passed.
            float direction = Math.signum(needleVelocity);

            float needleAccel;

            // Acceleration is ten times the remaining distance while speed is under 90; at 90 or
            // more it is zero, so the needle coasts at a steady speed.
            if (Math.abs(needleVelocity) < 90.0f) {
                needleAccel = 10.0f * (percentTarget - percent);

            } else {
                needleAccel = 0.0f;
            }

            // Position uses the old velocity, then velocity takes the new acceleration. From rest
            // at 0 toward 100 with 16 ms steps: velocity 32; then position about 1.02 and velocity
            // 64; then about 3.07 and 96, after which it coasts.
            percent += needleVelocity * secondsSinceLastUpdate;
            needleVelocity += needleAccel * secondsSinceLastUpdate;

            // Moving up, it snaps once within 0.01 of the target or past it; moving down, only
            // once more than 0.01 below it; with zero velocity it does not snap on that step.
            // Snapping clears the velocity and the clock.
            if ((percentTarget - percent) * direction < 0.01f * direction) {
                percent = percentTarget;
                needleVelocity = 0.0f;
                lastNeedleMoveTime = -1;

            } else {
                lastNeedleMoveTime = System.currentTimeMillis();
            }

            // Schedules the next frame, whose onDraw calls back here.
            invalidate();

        } else {
            // The first call only starts the clock; the recursive call then runs a step of nearly
            // zero length.
            lastNeedleMoveTime = System.currentTimeMillis();
            moveNeedle();
        }
    }

    // animate the gauges needle
    private void setPercentTarget(float percentTarget) {
        // Only the target changes; the drawn value follows through moveNeedle on later draws.
        this.percentTarget = percentTarget;
        invalidate();
    }

    public static interface LabelConverter {

        String getLabelFor(double progress, double maxProgress);
    }

    /**
     * Representation of a range of numbers.
     */
    public static class ColoredRange {

        private int color;

        private double begin;

        private double end;

        public ColoredRange(int color, double begin, double end) {
            this.color = color;
            this.begin = begin;
            this.end = end;
        }

        public int getColor() {
            return color;
        }

        public void setColor(int color) {
            this.color = color;
        }

        public double getBegin() {
            return begin;
        }

        public void setBegin(double begin) {
            this.begin = begin;
        }

        public double getEnd() {
            return end;
        }

        public void setEnd(double end) {
            this.end = end;
        }
    }
}
