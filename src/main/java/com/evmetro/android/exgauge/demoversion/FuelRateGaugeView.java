/*
 * Draws a half-circle gauge: a background bitmap scaled to the view, the gauge name, a red
 * wedge-shaped needle rotated by the current value's share of the maximum, and a grey hub over the
 * needle's base. Setting a value only changes a target. Each onDraw then calls moveNeedle, which
 * steps the shown value toward that target with a spring-like velocity and calls invalidate, so
 * drawing itself drives the motion. The timed setPercent overload adds a ValueAnimator that keeps
 * feeding new targets into the same mechanism. onMeasure keeps width at twice the height, and
 * getOval turns the view size into the square every drawing step uses.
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
 * Custom look fuel rate gauge component.
 *
 */

public class FuelRateGaugeView extends View {

    private static final String TAG = PercentGauge.class.getSimpleName();

    /**
     * Full-scale value used until setMaxGauge or the XML attribute replaces it; the needle turns
     * by percent divided by this, times 100 degrees.
     */
    public static final float DEFAULT_MAX_PERCENT = 320.0f;
    public static final float DEFAULT_MAJOR_TICK_STEP = 25.0f;

    public static final int DEFAULT_MINOR_TICKS = 4;

    private float maxPercent = DEFAULT_MAX_PERCENT;
    /**
     * Starts at full scale while percentTarget starts at 0, so the first frames sweep the needle
     * down to whatever target has been set.
     */
    private float percent = 320.0f;
    private int defaultColor = Color.rgb(180, 180, 180);

    private float majorTickStep = DEFAULT_MAJOR_TICK_STEP;
    private int minorTicks = DEFAULT_MINOR_TICKS;

    private Paint backgroundPaint;
    private Paint gaugeNamePaint;
    private Paint maskPaint;
    private LabelConverter labelConverter;

    private Bitmap mMask;
    private Paint needlePaint;
    private String gaugeName = "Gauge: %";
    private Matrix matrix;

    /**
     * Value the needle moves toward; setPercent writes here, while percent is advanced only by
     * moveNeedle during drawing.
     */
    private float percentTarget = 0.0f;
    /**
     * Signed needle speed in value units per 500 ms, zeroed when the needle arrives.
     */
    private float needleVelocity = 0.0f;
    /**
     * -1 marks that no movement is in progress; moveNeedle then only records the time before
     * stepping.
     */
    private long lastNeedleMoveTime = -1l;
    /**
     * Needle outline cached by drawNeedle3 and cleared in onSizeChanged.
     */
    private Path linePath = null;
    private ValueAnimator runningAnimator;


    @SuppressWarnings("unused")
    public FuelRateGaugeView(Context context) {
        super(context);
        init();
    }

    /**
     * Constructor used when the view is inflated from a layout XML file.
     *
     * @param context
     * @param attrs
     */
    public FuelRateGaugeView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes are read by index from the SpeedometerView styleable: index 0 is the maximum,
        // index 1 the starting target; the array is recycled even if setMaxGauge throws on a
        // non-positive maximum.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SpeedometerView, 0, 0);
        try {
            setMaxGauge(a.getFloat(0, DEFAULT_MAX_PERCENT));
            setPercent(a.getFloat(1, 0.0f));
        } finally {
            a.recycle();
        }
        // Paints, bitmap and matrix are created after the attributes are read, so the setters
        // above only store values and request redraws.
        init();
    }


    /**
     * Sets name of the gauge
     *
     * @param gaugeName - Name of Gauge
     */
    public void setGaugeName(String gaugeName) {
        this.gaugeName = gaugeName;
    }

    public double getMaxSpeed() {
        return maxPercent;
    }

    public void setMaxGauge(float maxSpeed) {
        // Zero or negative maxima are rejected because the maximum divides the value in the needle
        // angle.
        if (maxSpeed <= 0.0f) {
            throw new IllegalArgumentException("Non-positive value specified as max speed.");
        }

        maxPercent = maxSpeed;
        invalidate();
    }

    public double getPercent(){
        return percent;
    }

    public void setPercent(double percent) {
        // Values above the maximum are capped but negative ones pass through; only the target
        // changes, and moveNeedle brings the shown value there over the following frames.
        float speed = (float) percent;
        if (speed > maxPercent) {
            speed = maxPercent;
        }
        setPercentTarget(speed);
        invalidate();
    }

    /**
     * Sets current percent to the given value
     *
     * @param percent The value to set this percent to.  Must not be negative or zero.
     * @param duration The duration of the animation, in milliseconds
     * @param startDelay The amount of time in milliseconds to delay
     *                   before starting the animation
     * @return The animator used to move the speed gauge
     */
    public ValueAnimator setPercent(final double percent, final long duration, final long startDelay) {
        // Only positive values are accepted here, unlike the single-argument overload.
        if (percent <= 0.0) {
            throw new IllegalArgumentException("Non-positive value specified as a speed.");
        }

        double speed = percent;
        if (speed > maxPercent) {
            speed = maxPercent;
        }
        // A new animation replaces the one still running, so the two don't fight over the target.
        if (runningAnimator != null) runningAnimator.cancel();

        // Interpolates linearly from the currently shown value, not the target, to the capped
        // value; from 100 to 200, fraction 0.25 gives 125.
        ValueAnimator animator = ValueAnimator.ofObject(new TypeEvaluator<Double>() {
            @Override
            public Double evaluate(float fraction, Double startValue, Double endValue) {
                return startValue + (fraction * (endValue - startValue));
            }
        }, getPercent(), speed);
        animator.setDuration(duration);
        animator.setStartDelay(startDelay);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                Double value = (Double) animation.getAnimatedValue();
                // Each frame's value becomes a new target, so the needle's own spring motion
                // trails the animator.
                if (value != null) setPercent(value.doubleValue());
                Log.d(TAG, "setSpeed(): onAnumationUpdate() -> value = " + value);
            }
        });
        animator.start();
        // Kept so the next call can cancel it.
        runningAnimator = animator;
        return animator;
    }


    public ValueAnimator setPercent(double percent, boolean isActive) {
        // Without the flag the value is set at once; else a 1500 ms duration and a 200 ms start
        // delay are used.
        if (!isActive) {
            setPercent(percent);
            return null;
        }
        return setPercent(percent, 1500l, 200l);
    }


    public int getDefaultColor() {
        return defaultColor;
    }

    public void setDefaultColor(int defaultColor) {
        this.defaultColor = defaultColor;
        invalidate();
    }


    public double getMajorTickStep() {
        return majorTickStep;
    }

    public void setMajorTickStep(float majorTickStep) {
        if (majorTickStep <= 0.0f) {
            throw new IllegalArgumentException("Non-positive value specified as a major tick step.");
        }

        this.majorTickStep = majorTickStep;
        invalidate();
    }

    public int getMinorTicks() {
        return minorTicks;
    }

    public void setMinorTicks(int minorTicks) {
        this.minorTicks = minorTicks;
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
        // Throws when begin is not below end, for example 50 and 50; otherwise it only requests a
        // redraw.
        if (begin >= end) {
            throw new IllegalArgumentException("Incorrect number range specified!");
        }

        invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.TRANSPARENT);

        // Drawn back to front: background, gauge name, needle, then the hub that covers the
        // needle's base.
        drawBackground(canvas);
        drawTicks(canvas);
        drawNeedle3(canvas);


        // moveNeedle calls invalidate, so frames keep coming until the shown value reaches the
        // target.
        if(needleNeedsToMove())
            moveNeedle();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int chosenWidth, chosenHeight;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // UNSPECIFIED becomes -1, meaning that side has no bound.
        chosenWidth = (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST) ? widthSize : -1;
        chosenHeight = (heightMode == MeasureSpec.EXACTLY || heightMode == MeasureSpec.AT_MOST) ? heightSize : -1;


        // Case 1: both width and height are bound
        if (chosenHeight >= 0 && chosenWidth >= 0) {
            // Keeps width at twice the height: 600 by 500 becomes 600 by 300, and 600 by 200
            // becomes min(400, 600) = 400 by 200.
            if (chosenHeight > chosenWidth) {
                chosenHeight = chosenWidth / 2;
            } else {
                chosenWidth = Math.min(chosenHeight * 2, chosenWidth);
                chosenHeight = chosenWidth / 2;
            }
        }

        // Case 2: only width is bounded
        else if (chosenWidth >= 0) {
            chosenHeight = chosenWidth / 2;
        }

        // Case 3: only height is bounded
        else if (chosenHeight >= 0) {
            chosenWidth = chosenHeight * 2;
        }

        // Lastly, use defaults
        else {
            // With neither side bounded the view measures 0 by 0.
            chosenWidth = 0;
            chosenHeight = 0;
        }

        setMeasuredDimension(chosenWidth, chosenHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Drops the cached needle outline so drawNeedle3 rebuilds it from the new bounds on the
        // next draw.
        linePath = null;
    }

    private void drawNeedle(Canvas canvas) {
        RectF bounds = getOval(canvas, 1);
        float needleLength = bounds.width() * 0.46f;
        // Maps the value onto 40 to 140 degrees from the left horizontal; 160 of 320 gives 90, and
        // subtracting cos and sin terms from the centre then points the line straight up.
        float angle = (float) ((getPercent() / getMaxSpeed()) * 100) + 40;

        float needleEndX = 0 + bounds.centerX();
        float needleEndY = bounds.centerY() - 0;
        double radians = ((angle / 180) * Math.PI);

        needleEndX = needleEndX - (float) (needleLength * Math.cos(radians));
        needleEndY = needleEndY - (float) (needleLength * Math.sin(radians));

        canvas.drawLine(0 + bounds.centerX(), bounds.centerY() - 0, needleEndX, needleEndY, needlePaint);
        // Hub: a wedge on the upper half of a circle one fifth the oval's size, drawn over the
        // needle's base.
        canvas.drawArc(getOval(canvas, 0.2f), 180, 180, true, backgroundPaint);

    }

    private void drawNeedle3(Canvas canvas) {

        RectF bounds = getOval(canvas, 1);
        float needleLength = bounds.width() * 0.46f;
        float angle = (float) ((getPercent() / getMaxSpeed()) * 100) + 40;

        // Pi/18 radians, that is 10 degrees, the angular gap between the tip at 0.2222 pi (40
        // degrees) and the side corners at 0.1667 pi (30 degrees) and 0.2778 pi (50 degrees); the
        // corners sit at needleWidth divided by its cosine.
        double cornerSpread = 0.17453292519943295;
        float needleWidth = needleLength / 4;

        float firstCornerAngle= 0.16666667F;
        // Built from the first bounds after each size change and reused for every frame; only the
        // rotation changes.
        if(linePath==null ){

            // The outline is built at rest: centre, a corner at 30 degrees, the tip 40 degrees
            // above the left horizontal at 0.46 of the oval width, a corner at 50 degrees, back to
            // centre.
            linePath = new Path();
            linePath.moveTo( bounds.centerX(), bounds.centerY());
            linePath.lineTo((float) (bounds.centerX()-needleWidth/Math.cos(cornerSpread)*Math.cos(firstCornerAngle*Math.PI)),(float) (bounds.centerY()-needleWidth/Math.cos(cornerSpread)*Math.sin(firstCornerAngle*Math.PI)));
            linePath.lineTo( (float) (bounds.centerX()-(needleLength)*Math.cos(0.22222222F*Math.PI)), (float) (bounds.centerY()-(needleLength)*Math.sin(0.22222222F*Math.PI)));
            linePath.lineTo( (float) (bounds.centerX()-needleWidth/Math.cos(cornerSpread)*Math.cos(0.2777778F*Math.PI)), (float) (bounds.centerY()-needleWidth/Math.cos(cornerSpread)*Math.sin(0.2777778F*Math.PI)));
            linePath.lineTo( bounds.centerX(), bounds.centerY());
            linePath.close();
        }

        canvas.save();
        matrix.reset();
        // Rotates clockwise about the centre by (percent / max) times 100 degrees: 160 of 320
        // turns the tip by 50 degrees to vertical, and full scale leaves it 40 degrees above the
        // right horizontal.
        matrix.postRotate( angle-40, bounds.centerX(), bounds.centerY());
        canvas.concat(matrix);
        canvas.drawPath( linePath,  needlePaint);
        canvas.restore();

        // The hub wedge starts at 176 degrees and sweeps 184 to 360, covering the upper half plus
        // a few degrees below the left horizontal so the needle's base stays hidden.
        canvas.drawArc(getOval(canvas,  0.2f), 176 , 184, true, backgroundPaint);
    }





    /**
     * Draw ticks
     */
    private void drawTicks(Canvas canvas) {

        RectF bounds = getOval(canvas, 1);
        // The name's baseline sits 0.18 of the oval width above the centre; a 400-wide oval puts
        // it 72 pixels above the centre on the bottom edge.
        float nameOffset = bounds.width() * 0.36f;
        canvas.drawText(gaugeName, bounds.centerX(), bounds.centerY() - (nameOffset / 2), gaugeNamePaint);

    }


    /**
     * Get the coordinates bounding oval for some relative size
     *
     * @param canvas
     * @param relativeSize
     * @return
     */
    private RectF getOval(Canvas canvas, float relativeSize) {
        int canvasWidth = (canvas.getWidth() - getPaddingLeft() - getPaddingRight());
        // Height is doubled because the gauge is a half circle: the oval is a square of side
        // min(width, 2 times height) times relativeSize, centred so its centre lies on the
        // content's bottom edge.
        int canvasHeight = 2 * ((canvas.getHeight() - getPaddingTop() - getPaddingBottom()));
        RectF oval;

        if (canvasHeight < canvasWidth) {
            float ovalWidth = (canvasHeight * relativeSize);
            oval = new RectF(0, 0, ovalWidth, ovalWidth);
        } else {
            float ovalWidth = (canvasWidth * relativeSize);
            oval = new RectF(0, 0, ovalWidth, ovalWidth);
        }
        // A 400 by 200 content area gives a 400 square at (0, 0) centred on (200, 200);
        // relativeSize 0.2 gives an 80 square offset by 160 to (160, 160).
        float offsetX = (canvasWidth - oval.width()) / 2;
        float offsetY = (canvasHeight - oval.height()) / 2;
        oval.offset(offsetX + getPaddingLeft(), offsetY + getPaddingTop());

        return oval;
    }


    /**
     * Draw background of gauge
     *
     * @param canvas
     */
    private void drawBackground(Canvas canvas) {
        RectF bounds = getOval(canvas, 1);
        // The mask is rescaled to the oval on each draw and centred on the oval's centre, so its
        // lower half falls below the content's bottom edge.
        canvas.drawBitmap( Bitmap.createScaledBitmap(mMask, (int) bounds.width(), (int) bounds.height(), true), bounds.centerX()-bounds.width()/2, bounds.centerY()-bounds.width()/2, maskPaint);
    }


    /**
     * Helper initialization function -- called in all constructs
     */
    private void init() {

        // A hardware layer is requested only from API 15 and not in the layout editor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && !isInEditMode()) {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        // Background paint
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(Color.rgb(127, 127, 127));

        // Text paint
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(18.0f);
        textPaint.setTextAlign(Paint.Align.CENTER);


        gaugeNamePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gaugeNamePaint.setColor(Color.BLACK);
        gaugeNamePaint.setTextSize(26.0f);
        gaugeNamePaint.setTextAlign(Paint.Align.CENTER);


        // Gauge background bitmap
        mMask = BitmapFactory.decodeResource(getResources(), R.drawable.fuelrate_gauge_gnd);
        mMask = Bitmap.createBitmap(mMask, 0, 0, mMask.getWidth(), mMask.getHeight() );

        // Needle
        Paint needleTopPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        needleTopPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        needleTopPaint.setStrokeWidth(3f);
        needleTopPaint.setColor(Color.BLACK);

        needlePaint = new Paint();
        needlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        needlePaint.setStrokeWidth(3f);
        needlePaint.setColor(Color.RED);
        needlePaint.setAntiAlias(true);

        matrix = new Matrix();

    }


    private boolean needleNeedsToMove() {
        // A gap of 0.01 or less counts as arrived.
        return Math.abs(percent - percentTarget) > 0.01f;
    }

    private void moveNeedle() {
        if (!needleNeedsToMove()) return;

        // The first call only records the time and recurses, giving a near-zero step that sets the
        // start time for later frames.
        if (lastNeedleMoveTime != -1l) {
            long currentTime = System.currentTimeMillis();
            // Time is measured in 500 ms units. With percent 100, target 120, velocity 0 and a 50
            // ms step, t = 0.1: acceleration is 200, percent stays 100, velocity becomes 20; the
            // next 50 ms step moves percent to 102 and velocity to 40.
            float timeElapsed = (currentTime - lastNeedleMoveTime) / 500f;
            // The sign is taken before this step's velocity change, so a step that starts at zero
            // velocity never snaps.
            float sign = Math.signum(needleVelocity);

            float needleAcceleration = 0.0f;
            // At 90 units per 500 ms or faster the needle stops accelerating and coasts at
            // constant speed.
            if (Math.abs(needleVelocity) < 90f) {
                needleAcceleration = (percentTarget - percent) * 10.0f;
            }
            percent = percent + (needleVelocity * timeElapsed);
            needleVelocity = needleVelocity + (needleAcceleration * timeElapsed);

            // Overshoot clamp
            if ((percentTarget - percent) * sign < 0.01f * sign) {
                percent = percentTarget;
                needleVelocity = 0.0f;
                lastNeedleMoveTime = -1l;
            } else {
                lastNeedleMoveTime = System.currentTimeMillis();
            }

            // Request another frame
            invalidate();

        } else {
            lastNeedleMoveTime = System.currentTimeMillis();
            moveNeedle();
        }
    }

    private void setPercentTarget(float percentTarget) {
        this.percentTarget = percentTarget;
        invalidate();
    }

    /**
     * Custom formatting for tick labels
     */
    public static interface LabelConverter {
        /**
         * Receives a value and the gauge's maximum and returns the label text for that value.
         */
        public String getLabelFor(double progress, double maxProgress);
    }

    /**
     * Class for representing ranges on the speedometer-scale
     */
    public static class ColoredRange {
        /**
         * Holds a color and a value range; unlike addColoredRange, its constructor and setters
         * accept any begin and end.
         */
        private int color;
        private double begin, end;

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
