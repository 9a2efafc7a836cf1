/*
 * Draws a half-circle air/fuel ratio gauge: a scaled background bitmap, a name label, and a red
 * kite-shaped needle turned about the bottom-center of the content area, with a grey hub over its
 * base. Setters store values and call invalidate, and setPercent scales a ratio by ten and sets
 * only the target. onDraw draws the current needle value, then calls moveNeedle, which steps that
 * value toward the target and invalidates again, so frames repeat until the needle settles. The
 * timed setPercent feeds the same target through a ValueAnimator, and onMeasure keeps the 2:1
 * shape that getOval's layout depends on.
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

/**
 * Android widget for displaying an air/fuel ratio gauge with an animated needle.
 * Attributes read from the SpeedometerView styleable:
 *
 * - first attribute - value that corresponds to the far end of the gauge
 * - second attribute - current value to display
 */

public class AirFuelRatioGaugeView extends View {

    private static final String TAG = PercentGauge.class.getSimpleName();
    /**
     * In the needle's scaled units, so the default top of the scale is a ratio of 30 once
     * setPercent multiplies by ten.
     */
    public static final float DEFAULT_MAX_PERCENT = 300;

    // values we use for display
    private float maxPercent = DEFAULT_MAX_PERCENT;
    /**
     * The value actually drawn, in scaled units; moveNeedle moves it toward percentTarget, and
     * getPercent returns it rather than the target.
     */
    private float percent = 0;

    private int defaultColor = Color.rgb(180, 180, 180);
    /**
     * Drawn by drawTicks as a centered label above the hub.
     */
    private String gaugeName = "Ratio";

    // percents we show to the user after animation. "percent" are values we use to draw the needle
    private float percentTarget = 0;

    // velocity of the needle, for use with the physics part of the needle calculations
    private float needleVelocity = 0;

    // last time needle coordinates were updated, for use with the physics part of the needle calculations
    private long lastNeedleMoveTime = -1;

    private Paint backgroundPaint;
    private Paint gaugeNamePaint;
    private Bitmap mMask;
    private Paint maskPaint;
    private Paint needlePaint;

    private LabelConverter labelConverter;
    private Matrix matrix;
    /**
     * Cached needle outline in its unrotated pose; null means drawNeedle3 must rebuild it.
     */
    private Path linePath = null;
    /**
     * The latest animator from the timed setPercent, kept so the next call can cancel it.
     */
    private ValueAnimator runningAnimator;

    public AirFuelRatioGaugeView(Context context) {
        super(context);
        init();
    }

    /**
     * The maximum is read unscaled, while the second attribute goes through setPercent and is
     * multiplied by ten; init runs after both setters.
     */
    public AirFuelRatioGaugeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SpeedometerView, 0, 0);
        try {
            setMaxGauge(a.getFloat(0, DEFAULT_MAX_PERCENT));
            setPercent(a.getFloat(1, 0.0F));
        } finally {
            a.recycle();
        }
        init();
    }

    public void setGaugeName(String name) {
        gaugeName = name;
        invalidate();
    }

    public double getMaxSpeed() {
        return maxPercent;
    }

    /**
     * Takes the value in the scaled units the needle uses, with no multiplication by ten; zero or
     * less throws.
     */
    public void setMaxGauge(float maxPercent) {
        if (maxPercent <= 0) throw new IllegalArgumentException("Non-positive value specified as max speed.");
        this.maxPercent = maxPercent;
        invalidate();
    }

    public double getPercent() {
        return percent;
    }

    /**
     * Takes a ratio, scales it by ten and clamps it to maxPercent, then sets only the target; the
     * drawn value catches up through moveNeedle. For example, with the default maximum of 300, a
     * ratio of 14.7 gives a target of 147, and a ratio of 35 gives 300. Zero is accepted,
     * negatives throw.
     */
    public void setPercent(double percent) {
        if (percent < 0) throw new IllegalArgumentException("Non-positive value specified as a speed.");
        percent = percent * 10;
        setPercentTarget((float) (percent > maxPercent ? maxPercent : percent));
        invalidate();
    }

    /**
     * Unlike the plain setPercent, zero is rejected here, and the clamp compares the unscaled
     * ratio with maxPercent. Each animated frame calls the plain setPercent, which scales the
     * frame's value by ten and resets the target, so the needle physics follows a moving target.
     */
    public ValueAnimator setPercent(double percent, long durationMs, long delayMs) {
        if (percent <= 0) throw new IllegalArgumentException("Non-positive value specified as a speed.");
        if (percent > maxPercent) percent = maxPercent;
        // A new animation replaces the one still running, so the two don't fight over the target.
        if (runningAnimator != null) runningAnimator.cancel();

        // The needle holds ten times the ratio, so the animation starts from a tenth of it.
        final ValueAnimator speedAnimator = ValueAnimator.ofObject(new TypeEvaluator<Double>() {
            @Override
            public Double evaluate(float fraction, Double startValue, Double endValue) {
                return startValue + fraction * (endValue - startValue);
            }
        }, getPercent() / 10, percent);

        speedAnimator.setDuration(durationMs);
        speedAnimator.setStartDelay(delayMs);
        speedAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Double value = (Double) animation.getAnimatedValue();
                if (value != null) setPercent(value.doubleValue());
                Log.d(TAG, "setSpeed(): onAnumationUpdate() -> value = " + value);
            }
        });
        speedAnimator.start();
        runningAnimator = speedAnimator;
        return speedAnimator;
    }

    /**
     * Without animation it sets the target at once and returns null; with animation it uses a 1500
     * ms run after a 200 ms delay.
     */
    public ValueAnimator setPercent(double percent, boolean animated) {
        if (!animated) {
            setPercent(percent);
            return null;
        }
        int animationTime = 1500;
        int animationDelay = 200;
        return setPercent(percent, animationTime, animationDelay);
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

    /**
     * Throws unless begin is below end, then clamps both to 3.125% beyond the range 0 to
     * maxPercent; with a maximum of 300 the limits are -9.375 and 309.375.
     */
    public void addColoredRange(double begin, double end, int color) {
        if (begin >= end) throw new IllegalArgumentException("Incorrect number range specified!");
        if (begin < -0.03125 * maxPercent) begin = -0.03125 * maxPercent;
        if (end > 1.03125 * maxPercent) end = 1.03125 * maxPercent;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawColor(Color.TRANSPARENT);

        // Order sets the layering: background bitmap first, then the name, then the needle and hub
        // on top.
        drawBackground(canvas);
        drawTicks(canvas);
        drawNeedle3(canvas);
        // moveNeedle ends with invalidate while the needle is off target, which schedules the next
        // onDraw and keeps the motion going.
        if (needleNeedsToMove()) moveNeedle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        //Measure Width
        if (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST) {
            width = widthSize;
        } else {
            // unconstrained
            width = -1;
        }

        //Measure Height
        if (heightMode == MeasureSpec.EXACTLY || heightMode == MeasureSpec.AT_MOST) {
            height = heightSize;
        } else {
            // unconstrained
            height = -1;
        }

        // This keeps a 2:1 width-to-height ratio within both bounds. For example, 1000x400 gives
        // 800x400, 300x200 gives 300x150 and 300x500 gives 300x150. A value of -1 marks an
        // unconstrained side.
        if(height >= 0 && width >= 0) {
            if(height > width) {
                width = Math.min(height, width);
                height = width / 2;
            } else {
                height = Math.min(height, width / 2);
                width = height * 2;
            }
        } else if (width >= 0) {
            height = width / 2;
        } else if(height >= 0 ) {
            width = height * 2;
        } else {
            // With neither side bounded, the view measures as 0x0.
            width = 0;
            height = 0;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Clearing the cache makes the next drawNeedle3 rebuild the needle for the new oval.
        linePath = null;
    }

    private void drawNeedle(Canvas canvas) {
        RectF oval = getOval(canvas, 1);

        float needleLength = oval.width() * 0.40f;
        float angle = (float) (getPercent() / getMaxSpeed() * 100) + 40;

        canvas.drawLine(oval.centerX() + 0, oval.centerY() - 0,
                (float) ((oval.centerX() - Math.cos(angle / 180 * Math.PI) * needleLength)),
                (float) (oval.centerY() - Math.sin(angle / 180 * Math.PI) * needleLength),
                needlePaint);

        canvas.drawArc(getOval(canvas, 0.2f), 180, 180, true, backgroundPaint);
    }

    private void drawNeedle3(Canvas canvas) {
        RectF oval = getOval(canvas, 1);

        float needleLength = oval.width() * 0.40f;
        // Only angle minus 40 is used below, which is percent over maxPercent times 100 degrees;
        // with a maximum of 300, a value of 150 turns the needle 50 degrees.
        float angle = (float) (getPercent() / getMaxSpeed() * 100) + 40;

        // Half-width of the needle's base, a quarter of its length.
        float width = needleLength / 4;

        // The path is built on the first draw after each size change, so its geometry follows the
        // view size.
        if(linePath == null) {
            linePath = new Path();
            linePath.moveTo(oval.centerX(), oval.centerY());
            // The kite runs from the center to a side point at 30 degrees, the tip at 40 degrees
            // and length needleLength, a side point at 50 degrees, and back. Both side points lie
            // at width divided by cos 10 degrees, and at rest the needle points up and left at 40
            // degrees.
            linePath.lineTo((float) (oval.centerX() - width / Math.cos(10 / 180D * Math.PI) * Math.cos(30 / 180f * Math.PI)), (float) (oval.centerY() - width / Math.cos(10 / 180D * Math.PI) * Math.sin(30 / 180f * Math.PI)));
            linePath.lineTo((float) (oval.centerX() - needleLength * Math.cos(40 / 180f * Math.PI)), (float) (oval.centerY() - needleLength * Math.sin(40 / 180f * Math.PI)));
            linePath.lineTo((float) (oval.centerX() - width / Math.cos(10 / 180D * Math.PI) * Math.cos(50 / 180f * Math.PI)), (float) (oval.centerY() - width / Math.cos(10 / 180D * Math.PI) * Math.sin(50 / 180f * Math.PI)));
            linePath.lineTo(oval.centerX(), oval.centerY());
            linePath.close();
        }

        canvas.save();
        matrix.reset();
        // The rotation turns clockwise on screen about the oval center, and save and restore keep
        // it from affecting the hub drawn next.
        matrix.postRotate(angle - 40, oval.centerX(), oval.centerY());
        canvas.concat(matrix);
        canvas.drawPath(linePath, needlePaint);
        canvas.restore();

        // The grey hub wedge, a fifth of the gauge's size, spans 176 to 360 degrees and covers the
        // needle's base.
        canvas.drawArc(getOval(canvas, 0.2f), 176, 184, true, backgroundPaint);
    }

    private void drawTicks(Canvas canvas) {
        RectF oval = getOval(canvas, 1);

        float width = oval.width() * 0.36f;
        // With a 400 px oval the baseline sits 72 px above the center.
        canvas.drawText(gaugeName, oval.centerX(), oval.centerY() - width/2, gaugeNamePaint);
    }

    // returns an oval to put inside the canvas.
    private RectF getOval(Canvas canvas, float scale) {
        int canvasWidth = canvas.getWidth() - getPaddingLeft() - getPaddingRight();
        // Doubled because the gauge is a half circle. The oval side is the smaller of the width
        // and twice the height, and the offset places its center at the horizontal middle and
        // bottom edge of the padded area. A 400x200 area gives a 400 px oval centered at (200,
        // 200); scale shrinks the side around the same center.
        int canvasHeight = (canvas.getHeight() - getPaddingTop() - getPaddingBottom()) * 2;
        RectF oval;
        if(canvasHeight >= canvasWidth) {
            oval = new RectF(0, 0, canvasWidth * scale, canvasWidth * scale);
        }else {
            oval = new RectF(0, 0, canvasHeight * scale, canvasHeight * scale);
        }
        oval.offset((canvasWidth - oval.width()) / 2 + getPaddingLeft(), (canvasHeight - oval.height()) / 2 + getPaddingTop());
        return oval;
    }

    private void drawBackground(Canvas canvas) {
        RectF oval = getOval(canvas, 1);
        // The mask is rescaled to the oval on every draw and placed at the oval's top-left corner,
        // so its lower half lies below the content area.
        canvas.drawBitmap(Bitmap.createScaledBitmap(mMask, (int) oval.width(), (int) oval.height(), true), oval.centerX() - oval.width()/2, oval.centerY() - oval.width()/2, maskPaint);
    }

    private void init() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && !isInEditMode()) {
            // Hardware layers need API 15 or later and are skipped in the layout editor.
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        // initializing paints
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(Color.rgb(127, 127, 127));

        Paint ticksPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ticksPaint.setColor(Color.WHITE);
        ticksPaint.setTextSize(18);
        ticksPaint.setTextAlign(Paint.Align.CENTER);

        gaugeNamePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gaugeNamePaint.setColor(Color.BLACK);
        gaugeNamePaint.setTextSize(26);
        gaugeNamePaint.setTextAlign(Paint.Align.CENTER);

        // initialize bitmaps
        mMask = BitmapFactory.decodeResource(getResources(), R.drawable.airratio_gauge_gnd);
        mMask = Bitmap.createBitmap(mMask, 0, 0, mMask.getWidth(), mMask.getHeight());

        Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        maskPaint.setStrokeWidth(3);
        maskPaint.setColor(Color.BLACK);

        needlePaint = new Paint();
        needlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        needlePaint.setStrokeWidth(3);
        needlePaint.setColor(Color.RED);
        needlePaint.setAntiAlias(true);

        matrix = new Matrix();
    }

    private boolean needleNeedsToMove() {
        // Tolerance is 0.01 in scaled units, a thousandth of a ratio point.
        return Math.abs(percent - percentTarget) > 0.01f;
    }

    /**
     * The first call only records the time and recurses, so the first real step has a near-zero
     * dT. Each step adds velocity times dT, where dT is elapsed milliseconds over 500. The gap
     * times ten is added as acceleration only while speed is under 90. For example, from 0 toward
     * 100 with zero speed, 50 ms gives dT 0.1 and speed 100; the value then gains 10 per 50 ms at
     * that speed. On the step from 95 to 105 the gap turns negative, so the value snaps to 100 and
     * the state resets.
     */
    private void moveNeedle() {
        if(!needleNeedsToMove()) return;
        if(lastNeedleMoveTime != -1) {
            float dT = (System.currentTimeMillis() - lastNeedleMoveTime) / 500.0f;
            float dAngle = percentTarget - percent;
            float directionSign = Math.signum(needleVelocity);
            float a = Math.abs(needleVelocity) < 90 ? dAngle * 10 : 0;
            percent = percent + needleVelocity * dT;
            needleVelocity = needleVelocity + a * dT;
            float dAngleNew = percentTarget - percent;
            if(dAngleNew * directionSign < 0.01f * directionSign) {
                percent = percentTarget;
                needleVelocity = 0;
                lastNeedleMoveTime = -1;
            } else {
                lastNeedleMoveTime = System.currentTimeMillis();
            }
            invalidate();
        } else {
            lastNeedleMoveTime = System.currentTimeMillis();
            moveNeedle();
        }
    }

    private void setPercentTarget(float t) {
        percentTarget = t;
        invalidate();
    }

    /**
     * Holds a color with begin and end values; its constructor and setters check neither the order
     * nor the range of the bounds.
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
     * Maps a progress value and its maximum to label text; this view only stores and returns the
     * converter.
     */
    public interface LabelConverter {
        String getLabelFor(double progress, double maxProgress);
    }
}
