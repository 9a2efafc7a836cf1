/*
 * Draws a semicircular gauge from a scaled background bitmap, a title string and a rotating needle
 * shape with a small hub arc drawn over its base. The value setters only store a target, divided
 * by 1000 and clamped to the maximum. Each onDraw then calls moveNeedle, which steps the displayed
 * value toward that target with a velocity model and invalidates. So every frame schedules the
 * next one until the needle is within 0.01 of the target. The animated setter drives the same
 * setter through a ValueAnimator, and onMeasure keeps the view twice as wide as it is tall.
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

public class FuelRailPressureGaugeView extends View {

    /**
     * Full scale in gauge units. Because setPercent divides its input by 1000, a caller value of
     * 660000 reaches the end of the dial.
     */
    public static final float DEFAULT_MAX_PERCENT = 660f;
    private static final String TAG = PercentGauge.class.getSimpleName();

    private Bitmap mMask;

    private Paint maskPaint;
    private Paint backgroundPaint;
    private Paint needlePaint;
    private Paint gaugeNamePaint;

    private LabelConverter labelConverter;

    private float maxPercent = DEFAULT_MAX_PERCENT;
    private float percent = 0.0f;

    private int defaultColor = Color.rgb(180, 180, 180);

    private String gaugeName = "Gauge: %";


    public FuelRailPressureGaugeView(Context context) {
        super(context);
        init();
    }

    public FuelRailPressureGaugeView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes are read by index from the SpeedometerView styleable: 0 is the maximum and 1
        // the starting value, which also goes through the divide-by-1000 setter. Only the target
        // is set, so the needle sweeps up from zero on the first draws.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SpeedometerView, 0, 0);
        try {
            setMaxGauge(a.getFloat(0, DEFAULT_MAX_PERCENT));
            setPercent(a.getFloat(1, 0f));
        } finally {
            a.recycle();
        }

        init();
    }

    public void setGaugeName(String value) {
        gaugeName = value;
        invalidate();
    }

    /**
     * Returns maxPercent; the needle angle divides the displayed value by it.
     */
    public double getMaxSpeed() {
        return maxPercent;
    }

    public void setMaxGauge(float maxPercent) {
        if (maxPercent <= 0) {
            throw new IllegalArgumentException("Non-positive value specified as max speed.");
        }

        this.maxPercent = maxPercent;
        this.invalidate();
    }

    /**
     * Returns the value the needle currently shows in gauge units, which lags the target while the
     * needle is still moving.
     */
    public double getPercent() {
        return percent;
    }

    public void setPercent(double percent) {
        // Input is in caller units: 330000 becomes 330, and 700000 becomes 700, then is clamped to
        // 660. Zero is accepted; anything below zero throws after the division.
        percent = percent / 1000;
        if (percent < 0) {
            throw new IllegalArgumentException("Non-positive value specified as a speed.");
        }

        // Only the target changes here; the displayed value follows over the next frames in
        // moveNeedle.
        this.setPercentTarget((float) (percent > maxPercent ? maxPercent : percent));
        this.invalidate();
    }

    public ValueAnimator setPercent(double percent, long duration, long startDelay) {
        // Unlike the single-argument setter, zero is rejected here.
        if (percent <= 0) {
            throw new IllegalArgumentException("Non-positive value specified as a speed.");
        }

        // Each animated frame is passed to setPercent(double), which divides it by 1000 and clamps
        // it again, so the clamp here and the start value, the percent currently shown, are in the
        // caller's units: 1000 times the gauge's.
        final double value = (percent > maxPercent * 1000 ? maxPercent * 1000 : percent);
        // A new animation replaces the one still running, so the two don't fight over the target.
        if (runningAnimator != null) runningAnimator.cancel();

        ValueAnimator anim = ValueAnimator.ofObject(new TypeEvaluator<Double>() {
            @Override
            public Double evaluate(float fraction, Double startValue, Double endValue) {
                // Linear interpolation between the current value and the clamped goal, both times
                // 1000.
                return (startValue + fraction * (endValue - startValue));
            }
        }, getPercent() * 1000, value);
        anim.setDuration(duration);
        anim.setStartDelay(startDelay);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame moves the target, and the needle's own motion model then chases it,
                // so the shown value trails the animator.
                Double value = (Double) animation.getAnimatedValue();
                if (value != null) {
                    setPercent(value);
                }

                Log.d(TAG, "setSpeed(): onAnumationUpdate() -> value = " + value);
            }
        });

        anim.start();
        // Kept so that the next animated call can cancel this animator.
        runningAnimator = anim;

        return anim;
    }

    /**
     * Animates the gauge towards the given value, or sets it at once without the flag.
     *
     * @return the started ValueAnimator, or null when nothing is animated
     */
    public ValueAnimator setPercent(double percent, boolean withAnimation) {
        if (!withAnimation) {
            setPercent(percent);
            return null;
        }
        // Animates over 1500 ms after a 200 ms delay.
        return setPercent(percent, 1500, 200);
    }

    public int getDefaultColor() {
        return defaultColor;
    }

    public void setDefaultColor(int defaultColor) {
        this.defaultColor = defaultColor;
        this.invalidate();
    }

    public LabelConverter getLabelConverter() {
        return this.labelConverter;
    }

    public void setLabelConverter(LabelConverter labelConverter) {
        this.labelConverter = labelConverter;
        this.invalidate();
    }

    /**
     * Only redraws, since no ranges are held by the view.
     */
    public void clearColoredRanges() {
        this.invalidate();
    }

    /**
     * Validates a colored range; the range is not stored or drawn.
     */
    public void addColoredRange(double begin, double end, int color) {
        if (begin >= end) {
            throw new IllegalArgumentException("Incorrect number range specified!");
        }

        // Bounds are clamped to one thirty-second of the maximum outside the scale. For 660, begin
        // is kept at least -20.625 and end at most 680.625, but neither is stored afterward.
        if (begin < -(maxPercent / 32.0)) {
            begin = -(maxPercent / 32.0);
        }

        if (end > (maxPercent + (maxPercent / 32.0))) {
            end = (maxPercent + (maxPercent / 32.0));
        }

        this.invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.TRANSPARENT);

        // Needle is drawn last so it sits over the background and title, and its hub arc covers
        // the pivot.
        drawBackground(canvas);
        drawTicks(canvas);
        drawNeedle3(canvas);

        // Drawing drives the motion: moveNeedle invalidates, which brings another onDraw until the
        // target is reached.
        if (needleNeedsToMove()) {
            moveNeedle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int chosenWidth = 0;
        int chosenHeight = 0;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        chosenWidth = chooseDimension(widthMode, widthSize);
        chosenHeight = chooseDimension(heightMode, heightSize);

        int chosenDimension;

        // Keeps width at twice the height within both bounds. For 400x300 the height becomes 200
        // and the width stays 400; for 300x400 the height becomes 150.
        if (chosenWidth >= 0 && chosenHeight >= 0) {
            if (chosenHeight > chosenWidth) {
                chosenDimension = Math.min(chosenHeight, chosenWidth);
                chosenHeight = chosenDimension / 2;
            } else {
                chosenDimension = Math.min(chosenHeight, chosenWidth / 2);
                chosenHeight = chosenDimension;
                chosenWidth = chosenDimension * 2;
            }
        } else if (chosenWidth >= 0) {
            // Height was unspecified, so it is set to half the given width.
            chosenHeight = chosenWidth / 2;

        } else if (chosenHeight >= 0) {
            chosenWidth = chosenHeight * 2;

        } else {
            // Neither side is bounded, so the view measures 0x0.
            chosenWidth = chosenHeight = 0;
        }

        this.setMeasuredDimension(chosenWidth, chosenHeight);
    }

    private int chooseDimension(int mode, int size) {
        if (mode == MeasureSpec.AT_MOST || mode == MeasureSpec.EXACTLY) {
            return size;
        } else { // (mode == MeasureSpec.UNSPECIFIED)
            // Marks an unspecified side so that onMeasure derives it from the other side.
            return -1;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Dropping the cached needle path makes drawNeedle3 rebuild it around the new oval's
        // center.
        linePath = null;
    }

    private void drawNeedle(Canvas canvas) {
        RectF oval = getOval(canvas, 1);
        float radius = oval.width() * 0.45f;
        // Maps the value to 40..140 degrees. Points are placed at center minus cos and sin, so 0
        // points up-left at 40 degrees above the left horizontal and full scale points up-right.
        // For example, 330 of 660 gives 90, straight up.
        float angle = (float) (getPercent() / getMaxSpeed() * 100) + 40;
        float cx = oval.centerX() + 0;
        float cy = oval.centerY() - 0;
        canvas.drawLine(cx,
                cy,
                (float) (oval.centerX() - radius * Math.cos(Math.PI * angle / 180.0f)),
                (float) (oval.centerY() - radius * Math.sin(Math.PI * angle / 180.0f)),
                needlePaint);

        canvas.drawArc(getOval(canvas, 0.2f), 180, 180, true, backgroundPaint);
    }

    private void drawNeedle3(Canvas canvas) {
        RectF oval = getOval(canvas, 1);
        float radius = oval.width() * 0.45f;
        float angle = (float) (getPercent() / getMaxSpeed() * 100) + 40;
        // Side points of the needle lie a quarter of the radius out (divided by cos 10°) at 30 and
        // 50 degrees, giving a narrow kite whose tip is at 40 degrees.
        float size = radius / 4.0f;

        // The needle shape is built from the oval of the first draw after each size change, with
        // its tip at 40 degrees. Each frame turns it with the matrix instead of rebuilding it.
        if (linePath == null) {
            linePath = new Path();
            linePath.moveTo(oval.centerX(), oval.centerY());
            linePath.lineTo((float) (oval.centerX() - (size / Math.cos(Math.PI * 10 / 180.0f)) * Math.cos(Math.PI * 30.0f / 180.0f)),
                    (float) (oval.centerY() - (size / Math.cos(Math.PI * 10 / 180.0f)) * Math.sin(Math.PI * 30.0f / 180.0f)));
            linePath.lineTo((float) (oval.centerX() - radius * Math.cos(Math.PI * 40.0f / 180.0f)),
                    (float) (oval.centerY() - radius * Math.sin(Math.PI * 40.0f / 180.0f)));
            linePath.lineTo((float) (oval.centerX() - (size / Math.cos(Math.PI * 10 / 180.0f)) * Math.cos(Math.PI * 50.0f / 180.0f)),
                    (float) (oval.centerY() - (size / Math.cos(Math.PI * 10 / 180.0f)) * Math.sin(Math.PI * 50.0f / 180.0f)));
            linePath.lineTo(oval.centerX(), oval.centerY());
            linePath.close();
        }

        canvas.save();
        matrix.reset();
        // Path was built pointing at 40 degrees, so it is turned by the difference. A positive
        // canvas rotation is clockwise, sweeping from up-left toward up-right.
        matrix.postRotate(angle - 40.f, oval.centerX(), oval.centerY());
        canvas.concat(matrix);
        canvas.drawPath(linePath, needlePaint);
        canvas.restore();

        // Hub is a fifth-size oval with the same center, filled from 176 to 360 degrees, so it
        // covers the top half plus a few degrees below the left side.
        canvas.drawArc(getOval(canvas, 0.2f), 176, 184, true, backgroundPaint);
    }

    private void drawTicks(Canvas canvas) {
        RectF oval = getOval(canvas, 1.0f);
        float textRadius = oval.width() * 0.38f;
        // Title sits above the pivot by 0.19 of the oval width.
        canvas.drawText(gaugeName, oval.centerX(), oval.centerY() - textRadius / 2.0f, gaugeNamePaint);
    }

    /**
     * Height is doubled because only the top half of a circle is shown. The circle's diameter is
     * ratio times min(width, 2*height), and it is centered in a width by 2*height box. For content
     * of 400x200, the diameter is 400 and the center is at (200, 200), on the bottom edge, so the
     * lower half falls outside the view.
     */
    private RectF getOval(Canvas canvas, float ratio) {
        RectF oval;
        float width = canvas.getWidth() - getPaddingLeft() - getPaddingRight();
        float height = (canvas.getHeight() - getPaddingTop() - getPaddingBottom()) * 2;

        if (height < width) {
            oval = new RectF(0, 0, height * ratio, height * ratio);
        } else {
            oval = new RectF(0, 0, width * ratio, width * ratio);
        }

        oval.offset((width - oval.width()) / 2f + getPaddingLeft(),
                (height - oval.height()) / 2f + getPaddingTop());

        return oval;
    }

    private void drawBackground(Canvas canvas) {
        RectF oval = getOval(canvas, 1);
        // Bitmap is rescaled on every draw to the oval's size. The oval is square, so half its
        // width offsets both axes.
        Bitmap scaledMask = Bitmap.createScaledBitmap(mMask, (int) oval.width(), (int) oval.height(), true);
        canvas.drawBitmap(scaledMask, oval.centerX() - oval.width() / 2, oval.centerY() - oval.width() / 2, maskPaint);
    }

    private void init() {
        // A hardware layer is used on API 15 and up, except in the layout editor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && !isInEditMode()) {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(Color.rgb(127, 127, 127));

        Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tickPaint.setColor(Color.WHITE);
        tickPaint.setTextSize(18f);
        tickPaint.setTextAlign(Paint.Align.CENTER);

        gaugeNamePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gaugeNamePaint.setColor(Color.BLACK);
        gaugeNamePaint.setTextSize(26f);
        gaugeNamePaint.setTextAlign(Paint.Align.CENTER);

        mMask = BitmapFactory.decodeResource(getResources(), R.drawable.fuelrail_gauge_gnd);
        mMask = Bitmap.createBitmap(mMask, 0, 0, mMask.getWidth(), mMask.getHeight());

        Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outlinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        outlinePaint.setStrokeWidth(3.0f);
        outlinePaint.setColor(Color.BLACK);

        needlePaint = new Paint();
        needlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        needlePaint.setStrokeWidth(3.0f);
        needlePaint.setColor(Color.BLACK);
        needlePaint.setAntiAlias(true);

        matrix = new Matrix();

    }

    /**
     * Plain holder of a color and a begin and end bound, with no checks on their order.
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

    /**
     * Callback that turns a value and its maximum into label text.
     */
    public interface LabelConverter {
        String getLabelFor(double progress, double maxProgress);
    }

    ///////////////////////////////////////////////////////////////////////////
    /// Moving needle section

    private float percentTarget = 0;
    /**
     * Speed in gauge units per 500 ms. Its sign decides which side of the target counts as passed.
     */
    private float needleVelocity = 0;
    /**
     * -1 means no step has been timed yet, either before motion starts or after the needle
     * settles.
     */
    private long lastNeedleMoveTime = -1;
    private Path linePath = null;
    private Matrix matrix;
    private ValueAnimator runningAnimator;

    private void setPercentTarget(float value) {
        percentTarget = value;
        this.invalidate();
    }

    private boolean needleNeedsToMove() {
        // Motion stops once the shown value is within 0.01 of the target.
        return Math.abs(percent - percentTarget) > 0.01f;
    }

    private void moveNeedle() {
        if (!needleNeedsToMove()) {
            return;
        }

        if (lastNeedleMoveTime != -1) {
            long time = System.currentTimeMillis() - lastNeedleMoveTime;

            // Elapsed time in units of 500 ms: a 16 ms frame gives 0.032.
            float delta = (float) time / 500.0f;
            float needleAcceleration;
            float direction = Math.signum(needleVelocity);

            // if needle is not oscillating too much
            if (Math.abs(needleVelocity) < 90) {
                // we calculate needle acceleration
                needleAcceleration = 10.0f * (percentTarget - percent);
            } else {
                // we do not calculate needle acceleration, just inertia
                needleAcceleration = 0;
            }

            // new percent is calculated
            float newPercent = percent + needleVelocity * delta;
            // velocity is updated
            needleVelocity += needleAcceleration * delta;

            // Uses the sign of the velocity before this step. Moving upward, it snaps once within
            // 0.01 below the target or past it; moving downward, it snaps once more than 0.01
            // below the target. With zero velocity the test is never true, so the first timed step
            // only builds speed.
            if (direction * (percentTarget - newPercent) < 0.01f * direction) {
                // just finish if needle passed the position
                newPercent = percentTarget;
                needleVelocity = 0;
                lastNeedleMoveTime = -1;
            } else {
                lastNeedleMoveTime = System.currentTimeMillis();
            }

            // Invalidating brings the next onDraw, which calls moveNeedle again until the needle
            // settles.
            percent = newPercent;
            this.invalidate();

        } else {
            // First call only stamps the time. The recursive call then measures an elapsed time
            // near zero, so the real movement begins on the next frame.
            lastNeedleMoveTime = System.currentTimeMillis();
            moveNeedle();
        }
    }
    ///////////////////////////////////////////////////////////////////////////
}
