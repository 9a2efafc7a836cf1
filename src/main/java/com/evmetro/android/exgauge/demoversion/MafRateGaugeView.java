/*
 * Draws a half-circle gauge: a bitmap dial scaled to the view, a caption, a kite-shaped needle
 * whose angle follows the current percent, and a filled hub over the needle base. Setting a
 * percent only moves a target. Each onDraw advances the drawn percent toward that target through a
 * velocity and acceleration step in moveNeedle, then invalidates again, so drawing drives the
 * motion until the two are within 0.01. The timed setPercent overload adds a ValueAnimator on top,
 * which pushes a fresh target on every frame. The dial, caption, needle and hub all take their
 * geometry from getOval, which centres each square on the bottom middle of the content area.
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
 * MAF Rate Gauge View
 */
public class MafRateGaugeView extends View {
    /**
     * Default upper bound for both the gauge maximum and the initially drawn percent.
     */
    public static final float DEFAULT_MAX_PERCENT = 200;

    private final static String TAG = PercentGauge.class.getSimpleName();

    private Paint needlePaint;
    private Paint backgroundPaint;
    private Paint maskPaint;
    private Paint gaugeNamePaint;

    private float maxPercent = DEFAULT_MAX_PERCENT;
    /**
     * Value the needle is drawn at, changed only by moveNeedle. It starts at 200 while
     * percentTarget starts at 0, so the first draws sweep the needle from 200 toward whatever
     * target has been set.
     */
    private float percent = DEFAULT_MAX_PERCENT;
    /**
     * Dial image decoded once in init and scaled to the gauge square when drawn.
     */
    private Bitmap mMask = null;

    private int defaultColor = Color.rgb(180, 180, 180);

    private String gaugeName = "Gauge: %";

    private Matrix matrix;
    private ValueAnimator valueAnimator;

    public MafRateGaugeView(Context context) {
        super(context);

        init();
    }

    public MafRateGaugeView(Context context, AttributeSet attrs) {

        super(context, attrs);

        // Index 0 is read as the maximum (default 200) and index 1 as the starting target (default
        // 0). The array is recycled in finally, so it is released even when a setter throws on a
        // bad value.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.SpeedometerView,
                0, 0
        );

        try {
            // The maximum is applied first so the starting value is clamped against it rather than
            // against the 200 default.
            setMaxGauge(a.getFloat(0, 200));
            setPercent(a.getFloat(1, 0));
        } finally {
            a.recycle();
        }

        // init runs after the setters, which only store values and invalidate, so the paints and
        // matrix exist before the first draw.
        init();
    }

    public void setGaugeName(String gaugeName){
        this.gaugeName = gaugeName;
    }

    // Gauge attributes

    public double getMaxSpeed() {
        return maxPercent;
    }

    public void setMaxGauge(float maxPercent) {

        // A positive maximum keeps percent / max finite in the needle angle.
        if (maxPercent <= 0) {
            throw new IllegalArgumentException("Non-positive value specified as max speed.");
        }

        this.maxPercent = maxPercent;
        invalidate();
    }

    public double getPercent() {
        return percent;
    }

    /**
     * Rejects negatives but accepts zero, clamps to maxPercent and sets only the target. The drawn
     * value catches up over later frames through moveNeedle. With max 200, setPercent(250) sets a
     * target of 200.
     */
    public void setPercent(double percent) {
        if (percent < 0) {
            throw new IllegalArgumentException("Non-positive value specified as a speed.");
        }

        final float newPercent = (float) (percent > maxPercent ? maxPercent : percent);

        this.setPercentTarget(newPercent);
        invalidate();
    }

    /**
     * Interpolates from the currently drawn value, which may still lag its target, to the clamped
     * value. Each frame goes through setPercent(double), so the needle's own easing still smooths
     * the animated target. Zero is rejected here, unlike in the immediate overload.
     */
    public ValueAnimator setPercent(double percent, long duration, long delay) {
        if (percent <= 0) {
            throw new IllegalArgumentException("Non-positive value specified as a speed.");
        }

        final double newPercent = (percent > maxPercent ? maxPercent : percent);

        // A new animation replaces the one still running, so the two don't fight over the target.
        if (valueAnimator != null) valueAnimator.cancel();

        valueAnimator = ValueAnimator.ofObject(
                new TypeEvaluator<Double>() {
                    public Double evaluate(float fraction, Double startValue, Double endValue) {
                        // Linear blend: from 50 to 150 at fraction 0.4 gives 50 + 0.4 * 100 = 90.
                        return startValue + (fraction * (endValue - startValue));
                    }
                },
                getPercent(),
                newPercent
        );

        valueAnimator.setDuration(duration);
        valueAnimator.setStartDelay(delay);

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                final Double value = (Double) animation.getAnimatedValue();
                // Unboxes into the immediate setPercent(double), which repeats the sign check and
                // clamp on every frame.
                if (value != null) MafRateGaugeView.this.setPercent(value);

                Log.d(TAG, "setSpeed(): onAnumationUpdate() -> value = " + value);
            }
        });

        valueAnimator.start();

        return valueAnimator;
    }

    /**
     * The animated path runs for 1500 ms after a 200 ms delay. The immediate path returns null, so
     * callers must check before using the animator.
     */
    public ValueAnimator setPercent(double speed, boolean withAnimation) {
        // Without withAnimation the value is set at once
        if (!withAnimation) {
            setPercent(speed);
            return null;
        }
        return setPercent(speed, 1500, 200);
    }

    public int getDefaultColor() {
        return this.defaultColor;
    }

    public void setDefaultColor(int defaultColor) {
        this.defaultColor = defaultColor;
        invalidate();
    }

    // Label Converter

    public MafRateGaugeView.LabelConverter getLabelConverter() {
        // Null until setLabelConverter is called.
        return labelConverter;
    }

    public void setLabelConverter(MafRateGaugeView.LabelConverter labelConverter) {
        this.labelConverter = labelConverter;
        invalidate();
    }

    // Colored ranges on gauge

    public void clearColoredRanges() {
        invalidate();
    }

    public void addColoredRange(double begin, double end, int color) {

        // Equal bounds are rejected as well as reversed ones.
        if (begin >= end) {
            throw new IllegalArgumentException("Incorrect number range specified!");
        }

        invalidate();
    }

    // Animation
    private float percentTarget = 0.0f;
    /**
     * Needle speed in percent per 500 ms.
     */
    private float needleVelocity = 0.0f;
    /**
     * -1 means no motion step has been timed yet.
     */
    private long lastNeedleMoveTime = -1;

    // View overrides

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawColor(android.graphics.Color.TRANSPARENT);

        // gauge things
        drawBackground(canvas);
        // Call order sets stacking: dial first, then caption, then needle and hub on top.
        drawTicks(canvas);
        drawNeedle3(canvas);

        // animation related code
        if (needleNeedsToMove()) {
            // moveNeedle invalidates whenever it steps, so each draw schedules the next until the
            // needle settles.
            moveNeedle();
        }
    }

    /**
     * Keeps width at twice the height for the half-circle. 400 wide and 500 high gives 400x200.
     * 400 wide and 300 high gives 400x200 too. With neither size given the result is 0x0.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // -1 marks a side given as UNSPECIFIED, whose size is ignored.
        int chosenWidth = -1;
        int chosenHeight = -1;

        int chosenDimension = 0;

        if (widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.EXACTLY) {
            chosenWidth = widthSize;
        }

        if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.EXACTLY) {
            chosenHeight = heightSize;
        }

        if (chosenWidth >= 0 && chosenHeight >= 0) {
            if (chosenHeight > chosenWidth) {
                chosenDimension = Math.min(chosenHeight, chosenWidth);
                chosenHeight = chosenDimension / 2;
            } else {
                chosenDimension = Math.min(chosenHeight, chosenWidth / 2);
                chosenHeight = chosenDimension;
                chosenWidth = chosenDimension * 2;
            }
        } else {
            // With only one side given, the other follows the 2:1 ratio, so a width of 400 alone
            // gives 400x200.
            if (chosenWidth >= 0) {
                chosenHeight = chosenWidth / 2;
            } else if (chosenHeight >= 0) {
                chosenWidth = chosenHeight * 2;
            } else {
                chosenWidth = 0;
                chosenHeight = 0;
            }
        }

        setMeasuredDimension(chosenWidth, chosenHeight);
    }

    // Internal members
    private LabelConverter labelConverter;

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Clearing the path makes drawNeedle3 rebuild it around the new centre and radius.
        linePath = null;
    }

    private void drawNeedle(Canvas canvas) {
        RectF oval = getOval(canvas, 1.0f);

        final float radius = oval.width() * 0.36f;

        // The angle is percent / max * 120 + 30, so 0 points up-left at 30 degrees, half the
        // maximum points straight up at 90, and the maximum points up-right at 150. Points
        // subtract r·cos and r·sin from the centre because screen y grows downward.
        float degrees = (float) (getPercent() / getMaxSpeed() * 120) + 30;

        float startX = oval.centerX() + (0.0f);
        float startY = oval.centerY() - (0.0f);
        double drawStartX = oval.centerX() - (radius * Math.cos(degrees / 180.0F * Math.PI));
        double drawStartY = oval.centerY() - (radius * Math.sin(degrees / 180.0F * Math.PI));

        canvas.drawLine(startX, startY, (float) drawStartX, (float) drawStartY, needlePaint);
        canvas.drawArc(getOval(canvas, 0.2f), 180f, 180f, true, backgroundPaint);
    }

    private Path linePath = null;

    private void drawNeedle3(Canvas canvas) {
        RectF oval = getOval(canvas, 1.0f);

        final float radius = oval.width() * 0.36f;
        float degrees = (float) (getPercent() / getMaxSpeed() * 120) + 30;

        // Base points sit at 20 and 40 degrees, 10 degrees either side of the tip. Dividing by cos
        // 10 projects them exactly radialWidth along the needle axis, so the kite is widest a
        // quarter of the way to the tip.
        final float radialWidth = radius / 4.0f;

        // The path is built on the first draw after each size change in its rest pose, with the
        // tip at 30 degrees. Later frames only rotate it.
        if(linePath == null){
            linePath = new Path();
            linePath.moveTo(oval.centerX(), oval.centerY());
            linePath.lineTo(
                    (float)(oval.centerX() - (radialWidth / Math.cos(Math.PI / 180.0F * 10) * Math.cos(20 / 180.0F * Math.PI))),
                    (float)(oval.centerY() - (radialWidth / Math.cos(Math.PI / 180.0F * 10) * Math.sin(20 / 180.0F * Math.PI))));
            linePath.lineTo(
                    (float)(oval.centerX() - (radius * Math.cos(30 / 180.0F * Math.PI))),
                    (float)(oval.centerY() - (radius * Math.sin(30 / 180.0F * Math.PI))));
            linePath.lineTo(
                    (float)(oval.centerX() - (radialWidth / Math.cos(Math.PI / 180.0F * 10) * Math.cos(40 / 180.0F * Math.PI))),
                    (float)(oval.centerY() - (radialWidth / Math.cos(Math.PI / 180.0F * 10) * Math.sin(40 / 180.0F * Math.PI))));
            linePath.lineTo(oval.centerX(), oval.centerY());
            linePath.close();

        }
        // save and restore confine the rotation to the needle, leaving the hub unrotated.
        canvas.save();

        matrix.reset();
        // Turns the rest pose by degrees - 30 about the centre. Positive angles turn clockwise on
        // screen, matching the mapping that moves the tip from up-left to up-right.
        matrix.postRotate(degrees - 30, oval.centerX(), oval.centerY());
        canvas.concat(matrix);

        canvas.drawPath(linePath, needlePaint);

        canvas.restore();
        // The hub is a filled wedge over the upper half of a circle one fifth the gauge size. It
        // starts 4 degrees below the left horizontal and covers the needle base.
        canvas.drawArc(getOval(canvas, 0.2f), 176f, 184f, true, backgroundPaint);
    }

    private void drawTicks(Canvas canvas) {
        RectF oval = getOval(canvas, 1.0f);

        final float radius = oval.width() * 0.36f;

        // The caption is centred horizontally, with its baseline half the needle length above the
        // centre, which is 0.18 of the gauge width.
        canvas.drawText(gaugeName, oval.centerX(), oval.centerY() - radius / 2, gaugeNamePaint);
    }

    /**
     * Returns a square scaled by widthMultiplier whose centre is always the bottom middle of the
     * content area, so every multiplier yields concentric ovals.
     */
    private RectF getOval(Canvas canvas, float widthMultiplier) {

        int w = canvas.getWidth() - getPaddingLeft() - getPaddingRight();
        // Height is doubled because only the upper half of the circle shows. A 400x200 view
        // without padding gives w = 400 and h = 400, so the square is 400 wide at (0,0) and
        // centred at (200,200). With multiplier 0.2 it is 80 wide at (160,160), with the same
        // centre.
        int h = (canvas.getHeight() - getPaddingTop() - getPaddingBottom()) * 2;

        RectF oval;

        if (h >= w) {
            oval = new RectF(0, 0, w * widthMultiplier, w * widthMultiplier);
        } else {
            oval = new RectF(0, 0, h * widthMultiplier, h * widthMultiplier);
        }

        oval.offset((w - oval.width()) / 2 + getPaddingLeft(), (h - oval.height()) / 2 + getPaddingTop());
        return oval;
    }

    private void drawBackground(Canvas canvas) {
        RectF oval = getOval(canvas, 1.0f);

        // The dial covers the full square around the centre, so its lower half falls below the
        // content area.
        canvas.drawBitmap(Bitmap.createScaledBitmap(mMask, (int) oval.width(), (int) oval.height(), true),
                oval.centerX() - oval.width() / 2, oval.centerY() - oval.width() / 2, maskPaint);
    }

    /**
     * Must run before the first draw, because it creates the paints, the dial bitmap and the
     * matrix that drawNeedle3 resets.
     */
    private void init() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && !this.isInEditMode()) {
            // use a hardware layer unless the view is in the edit mode
            this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(Color.rgb(127, 127, 127));

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(18f);
        textPaint.setTextAlign(Paint.Align.CENTER);

        gaugeNamePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gaugeNamePaint.setColor(Color.BLACK);
        gaugeNamePaint.setTextSize(26f);
        gaugeNamePaint.setTextAlign(Paint.Align.CENTER);

        mMask = BitmapFactory.decodeResource(getResources(), R.drawable.mafrate_gauge_gnd);
        mMask = Bitmap.createBitmap(mMask, 0, 0, mMask.getWidth(), mMask.getHeight());

        Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outlinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        outlinePaint.setStrokeWidth(3f);
        outlinePaint.setColor(Color.BLACK);

        needlePaint = new Paint();
        needlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        needlePaint.setStrokeWidth(3F);
        needlePaint.setColor(Color.BLACK);
        needlePaint.setAntiAlias(true);

        matrix = new Matrix();
    }

    private boolean needleNeedsToMove() {
        // Within 0.01 percent the needle counts as settled and onDraw stops stepping.
        return Math.abs(this.percent - this.percentTarget) > 0.01f;
    }

    private void moveNeedle() {
        if (!needleNeedsToMove()) return;

        if (lastNeedleMoveTime != -1) {
            // Elapsed time is measured in 500 ms units, so 16 ms between frames gives 0.032.
            float timeDifference = (System.currentTimeMillis() - lastNeedleMoveTime) / 500.0f;

            float directionSignum = Math.signum(needleVelocity);

            float needleAcceleration = 0;
            // A spring pull proportional to the remaining gap, applied only while speed is below
            // 90; faster than that, the needle coasts. From rest at 0 toward 100, a 0.032 step
            // gives acceleration 1000 and velocity 32, and the next step moves about 1.02.
            if (Math.abs(needleVelocity) < 90.0f) needleAcceleration = (this.percentTarget - this.percent) * 10.0f;

            // Position uses the velocity from before this step's acceleration, so a step starting
            // at rest does not move the needle.
            this.percent = this.percent + needleVelocity * timeDifference;
            needleVelocity += needleAcceleration * timeDifference;

            // Snaps once the needle reaches or passes the target in its direction of travel. With
            // positive velocity that means less than 0.01 remains; with negative velocity it means
            // more than 0.01 below. At zero velocity the test reads 0 < 0 and fails, so motion
            // continues.
            if ((this.percentTarget - this.percent) * directionSignum < 0.01f * directionSignum) {
                this.percent = this.percentTarget;
                needleVelocity = 0.0f;
                lastNeedleMoveTime = -1;
            } else {
                lastNeedleMoveTime = System.currentTimeMillis();
            }

            invalidate();
        } else {
            // The first call only starts the clock, and the recursive call then steps with an
            // elapsed time near zero.
            lastNeedleMoveTime = System.currentTimeMillis();
            moveNeedle();
        }
    }

    /**
     * Changes only the target; percent follows through moveNeedle on later draws.
     */
    private void setPercentTarget(float percent) {
        this.percentTarget = percent;
        invalidate();
    }

    /**
     * ColoredRanges
     */
    public static class ColoredRange {

        /**
         * Plain holder for a colour and a begin/end pair, with no check that begin is below end.
         */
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

    public static interface LabelConverter {
        /**
         * Maps a value and the maximum to label text.
         */
        String getLabelFor(double progress, double maxProgress);
    }
}
