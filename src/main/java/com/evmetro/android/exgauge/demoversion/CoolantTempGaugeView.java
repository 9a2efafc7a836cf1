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
 * Half-circle gauge made of a background bitmap, a name label and a needle that eases toward its
 * target over successive frames.
 */
public class CoolantTempGaugeView extends View {

    public static final float DEFAULT_MAX_PERCENT = 255;
    private static final String TAG = PercentGauge.class.getSimpleName();
    private float maxPercent = DEFAULT_MAX_PERCENT;
    private float percent = 0.0f;
    private Paint backgroundPaint;
    private int defaultColor = Color.rgb(180, 180, 180);
    private Paint needlePaint;
    private LabelConverter labelConverter;
    private String gaugeName = "Gauge: %";

    private float percentTarget = 0.0f;
    private float needleVelocity = 0;
    private long lastNeedleMoveTime = -1;

    // needle rotation and background bitmap
    private Matrix matrix;
    private Bitmap mMask;

    // cached needle shape, built on the first draw after each size change
    private Path linePath = null;
    private ValueAnimator runningAnimator;
    private Paint gaugeNamePaint;

    private Paint maskPaint;

    /**
     * Set gain needle name / label text
     */
    public void setGaugeName(String name) {
        this.gaugeName = name;
        invalidate();
    }

    /**
     * Get the current maximum percent value.
     *
     * @return Maximum percent value.
     */
    public double getMaxSpeed() {
        return this.maxPercent;
    }


    /**
     * Set the maximum percent value.
     *
     * @param maxPercent Maximum percent value.
     */
    public void setMaxGauge(float maxPercent) {
        // Zero is rejected too, since maxPercent divides the needle angle. Lowering it does not
        // re-clamp a target already set.
        if (maxPercent <= 0) {
            throw new IllegalArgumentException("Non-positive value specified as max speed.");
        } else {
            this.maxPercent = maxPercent;
        }
        invalidate();
    }

    /**
     * Constructor. Use it when creating a view programmatically.
     *
     * @param context Context instance.
     */
    public CoolantTempGaugeView(Context context) {
        super(context);
        init();
    }

    /**
     * Constructor. Used by Android system when creating views from XML.
     *
     * @param context Context instance.
     * @param attrs   Attribute set.
     */
    public CoolantTempGaugeView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.SpeedometerView,
                0, 0
        );

        try {
            // Max is set before percent because setPercent clamps against maxPercent. Attributes
            // are read by index 0 and 1 of the SpeedometerView styleable.
            setMaxGauge(a.getFloat(0, DEFAULT_MAX_PERCENT));
            setPercent(a.getFloat(1, 0));
        } finally {
            // Recycled in finally so the TypedArray is released even when a setter throws, as it
            // does for a max of 0 or below.
            a.recycle();
        }

        init();
    }

    public double getPercent() {
        return this.percent;
    }

    /**
     * Set speed.
     *
     * @param percent Speed value.
     */
    public void setPercent(double percent) {
        // The 40 is added before validation, so inputs down to -40 pass; 50 becomes a target of
        // 90, which is then clamped to maxPercent.
        percent += 40; // shift range
        if (percent < 0) {
            throw new IllegalArgumentException("Non-positive value specified as a speed.");
        }
        setPercentTarget((percent > this.maxPercent) ? this.maxPercent : (float) percent);
        invalidate();
    }

    public ValueAnimator setPercent(double percent, long duration, long delay){
        // Like setPercent(double), values below -40 are rejected. Each animated value then goes
        // through setPercent(double), which adds the 40 shift.
        if (percent < -40) {
            throw new IllegalArgumentException("Non-positive value specified as a speed.");
        }

        percent = (percent > this.maxPercent) ? this.maxPercent : percent;
        // A new animation replaces the one still running, so the two don't fight over the target.
        if (runningAnimator != null) runningAnimator.cancel();
        // Linear interpolation from the current percent, less its 40 shift, to the clamped value.
        // The started animator is returned so callers can cancel it.
        ValueAnimator valueAnimator = ValueAnimator.ofObject(new TypeEvaluator<Double>() {
            @Override
            public Double evaluate(float fraction, Double startValue, Double endValue) {
                return startValue + fraction * (endValue - startValue);
            }
        }, getPercent() - 40, percent);
        valueAnimator.setDuration(duration);
        valueAnimator.setStartDelay(delay);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Double value = (Double) animation.getAnimatedValue();
                if (value != null) {
                    setPercent(value);
                }
                Log.d(TAG, "setSpeed(): onAnumationUpdate() -> value = " + value);
            }

        });
        valueAnimator.start();
        runningAnimator = valueAnimator;
        return valueAnimator;
    }

    public ValueAnimator setPercent(double percent, boolean animated){
        // Without the animated flag the value is set at once; else it animates over 1500 ms after
        // a 200 ms delay.
        if (!animated) {
            setPercent(percent);
            return null;
        }
        return setPercent(percent, 1500, 200);
    }

    public int getDefaultColor() {
        return defaultColor;
    }

    /**
     * Set default color.
     *
     * @param defaultColor Integer color value.
     */
    public void setDefaultColor(int defaultColor) {
        this.defaultColor = defaultColor;
        invalidate();
    }

    /**
     * Get label converter instance of this view.
     *
     * @return LabelConverter implementation.
     */
    public LabelConverter getLabelConverter() {
        return labelConverter;
    }

    /**
     * Set labels converter.
     *
     * @param labelConverter LabelConverter implementation.
     */
    public void setLabelConverter(LabelConverter labelConverter) {
        this.labelConverter = labelConverter;
        invalidate();
    }

    /**
     * Colored ranges are not kept by this gauge; this only triggers a redraw.
     */
    public void clearColoredRanges() {
        invalidate();
    }

    /**
     * Validate a colored range and redraw; the range itself is not kept.
     *
     * @param begin Range begin number.
     * @param end   Range end number.
     * @param color Range color.
     */
    public void addColoredRange(double begin, double end, int color) {
        // Equal begin and end are rejected as well.
        if (begin >= end)
            throw new IllegalArgumentException("Incorrect number range specified!");

        int currentBegin = begin < -maxPercent / 32 ? -1 : (begin == -maxPercent / 32) ? 0 : 1;
        int currentEnd = end > 33 * maxPercent / 32 ? 1 : (end == 33 * maxPercent / 32) ? 0 : -1;
        invalidate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Prepare canvas.
        canvas.drawColor(Color.TRANSPARENT);

        // Background first, then the name, then the needle, so the needle is painted on top.
        drawBackground(canvas);
        drawTicks(canvas);
        drawNeedle3(canvas);

        if (needleNeedsToMove())
            moveNeedle();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //Measure Width
        int measuredWidth;
        int measuredHeight;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST) {
            //Must be this size
            measuredWidth = widthSize;
        } else {
            measuredWidth = -1;
        }

        if (heightMode == MeasureSpec.EXACTLY || heightMode == MeasureSpec.AT_MOST) {
            //Must be this size
            measuredHeight = heightSize;
        } else {
            measuredHeight = -1;
        }

        if (measuredHeight >= 0 && measuredWidth >= 0) {
            // width wins
            if (measuredHeight > measuredWidth) {
                // Height exceeds width, so width is kept and height is halved: 400x900 gives
                // 400x200.
                measuredWidth = Math.min(measuredHeight, measuredWidth);
                measuredHeight = measuredWidth / 2;
            } else {
                // Otherwise the smaller of width and doubled height decides: 400x300 gives 400x200,
                // and 1000x400 gives 800x400.
                measuredWidth = Math.min(measuredHeight * 2, measuredWidth);
                measuredHeight = measuredWidth / 2;
            }
        } else if (measuredWidth >= 0) {
            // Only width is bounded, so height is half of it.
            measuredHeight = measuredWidth / 2;
        } else if (measuredHeight >= 0) {
            measuredWidth = measuredHeight * 2;
        } else {
            // Neither side is bounded, so the view measures 0x0.
            measuredWidth = 0;
            measuredHeight = 0;
        }

        //Finally, we must set the view dimensions via this method: setMeasuredDimension(width, height)
        setMeasuredDimension(measuredWidth, measuredHeight);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        linePath = null;
    }

    /**
     * Draw gauge needle at the appropriate rotation.
     *
     * @param canvas Canvas instance for gauge needle.
     */
    private void drawNeedle(Canvas canvas) {
        RectF oval = getOval(canvas, 1.0f);
        float rRadius = oval.width() * 0.45f;
        float rAngle = (float) ((getPercent() / getMaxSpeed()) * 100) + 40;

        double realAngle = (rAngle / 180) * Math.PI;

        canvas.drawLine(oval.centerX() + 0.0f, oval.centerY() - 0.0f, (float) (oval.centerX() - rRadius * Math.cos(realAngle)), (float) (oval.centerY() - rRadius * Math.sin(realAngle)), needlePaint);
        RectF oval2 = getOval(canvas, 0.2f);
        canvas.drawArc(oval2, 180, 180, true, backgroundPaint);
    }

    /**
     * Draw gauge needle to geometry.
     *
     * @param canvas Canvas instance for gauge needle.
     */

    private void drawNeedle3(Canvas canvas) {
        RectF oval = getOval(canvas, 1.0f);
        float rRadius = oval.width() * 0.45f;
        float rAngle = (float) ((getPercent() / getMaxSpeed()) * 100) + 40;

        float needleWidth = rRadius / 4;

        // The shape is built from the first draw's oval and reused, so it keeps that size until
        // linePath is set back to null when the view's size changes.
        if (linePath == null) {
            linePath = new Path();
            linePath.moveTo(oval.centerX(), oval.centerY());

            // Base corners sit 10 degrees either side of the 40 degree axis at a distance of
            // needleWidth / cos(10°), so each projects exactly needleWidth, a quarter of the needle
            // length, along the axis.
            linePath.lineTo((float) (oval.centerX() - (needleWidth / Math.cos(Math.PI / 18)) * Math.cos((0.3f / 1.8f) * Math.PI)), (float) (oval.centerY() - (needleWidth / Math.cos(Math.PI / 18)) * Math.sin((0.3f / 1.8f) * Math.PI)));
            // The tip lies at full radius, 40 degrees up from the left horizontal; x subtracts the
            // cosine, so angles count from the left.
            linePath.lineTo((float) (oval.centerX() - (rRadius * Math.cos((0.4f / 1.8f) * Math.PI))), (float) (oval.centerY() - (rRadius * Math.sin((0.4f / 1.8f) * Math.PI))));
            linePath.lineTo((float) (oval.centerX() - (needleWidth / Math.cos(Math.PI / 18)) * Math.cos((0.5f / 1.8f) * Math.PI)), (float) (oval.centerY() - (needleWidth / Math.cos(Math.PI / 18)) * Math.sin((0.5f / 1.8f) * Math.PI)));
            linePath.lineTo(oval.centerX(), oval.centerY());
            linePath.close();
        }

        canvas.save();
        matrix.reset();
        // Rotating by rAngle - 40 cancels the offset, so the turn is percent / max * 100 degrees
        // clockwise. With max 255, a percent of 127.5 turns 50 degrees, and full scale spans 100
        // degrees.
        matrix.postRotate(rAngle - 40, oval.centerX(), oval.centerY());
        canvas.concat(matrix);
        canvas.drawPath(linePath, needlePaint);
        canvas.restore();

        RectF oval2 = getOval(canvas, 0.2f);
        // The hub covers the needle base, starting 4 degrees below the left horizontal and
        // sweeping 184 degrees to the right horizontal.
        canvas.drawArc(oval2, 180f - 4f, 180f + 4f, true, backgroundPaint);


    }

    /**
     * Draw gauge hashes and texts.
     *
     * @param canvas Canvas instance for gauge hashes and texts.
     */
    private void drawTicks(Canvas canvas) {
        RectF oval = getOval(canvas, 1.0f);
        float textOffset = oval.width() * 0.38f;
        // gaugeNamePaint centres text horizontally, so x is the oval's middle.
        canvas.drawText(gaugeName, oval.centerX(), oval.centerY() - textOffset / 2, gaugeNamePaint);
    }

    /**
     * Get oval instance to draw gauge.
     *
     * @param canvas Canvas instance for create gauge oval.
     * @param mSpeedometerSize Gauge size
     * @return Gauge oval instance.
     */
    private RectF getOval(Canvas canvas, float mSpeedometerSize) {
        RectF oval;
        int availableWidth = canvas.getWidth() - getPaddingLeft() - getPaddingRight();
        // Height is doubled because the view is half as tall as the gauge circle. The oval is a
        // square of the smaller of width and doubled height.
        int availableHeight = (canvas.getHeight() - getPaddingTop() - getPaddingBottom()) * 2;

        // With a 400x200 content area both sides are 400, and centring puts the circle's centre on
        // the bottom padding edge, so only the upper half shows.
        if (availableHeight >= availableWidth) {
            oval = new RectF(0.0f, 0.0f, availableWidth * mSpeedometerSize, availableWidth * mSpeedometerSize);
        } else {
            oval = new RectF(0.0f, 0.0f, availableHeight * mSpeedometerSize, availableHeight * mSpeedometerSize);
        }

        // center the oval inside the padded area
        oval.offset((availableWidth - oval.width()) / 2.0f + getPaddingLeft(), (availableHeight - oval.height()) / 2.0f + getPaddingTop());
        return oval;
    }

    /**
     * Draw the gauge background bitmap.
     *
     * @param canvas Canvas instance for the background
     */
    private void drawBackground(Canvas canvas) {
        RectF oval = getOval(canvas, 1.0f);
        // The top-left uses width / 2 on both axes, which holds because the oval is square.
        canvas.drawBitmap(Bitmap.createScaledBitmap(mMask, (int) (oval.width()), (int) (oval.height()), true), oval.centerX() - oval.width() / 2, oval.centerY() - oval.width() / 2, maskPaint);
    }

    /**
     * Initialize paints.
     */
    private void init() {
        // Hardware layer from API 15 on, skipped in the layout editor preview.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && !isInEditMode()) {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(Color.rgb(127, 127, 127));

        final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextSize(18f);
        labelPaint.setTextAlign(Paint.Align.CENTER);

        gaugeNamePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gaugeNamePaint.setColor(Color.BLACK);
        gaugeNamePaint.setTextSize(26f);
        gaugeNamePaint.setTextAlign(Paint.Align.CENTER);

        mMask = BitmapFactory.decodeResource(getResources(), R.drawable.coolanttemp_gauge_gnd);
        // Drawing uses this copy, scaled to the oval on every draw.
        mMask = Bitmap.createBitmap(mMask, 0, 0, mMask.getWidth(), mMask.getHeight());

        final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outlinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        outlinePaint.setStrokeWidth(3f);
        outlinePaint.setColor(Color.BLACK);

        // The red set here is replaced at the end of init by a near-black with alpha 200.
        needlePaint = new Paint();
        needlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        needlePaint.setStrokeWidth(3f);
        needlePaint.setColor(Color.RED);
        needlePaint.setAntiAlias(true);

        matrix = new Matrix();

        // semi-transparent needle (alpha 200)
        needlePaint.setColor(Color.argb(200, 11, 11, 11));
    }

    /**
     * Define whether needle should be moved. You need to move the needle only if it is not on its dock or there is
     * another speed requested.
     *
     * @return true if needle needs to move.
     */
    private boolean needleNeedsToMove() {
        // Movement stops once the needle is within 0.01 of the target.
        return Math.abs(percent - percentTarget) > 0.01f;
    }

    /**
     * Recalculate current speed of needle. Speed can be either positive, when needle needs to move clockwise, or
     * negative, when needle needs to move anti-clockwise.
     */
    private void moveNeedle() {
        if (!needleNeedsToMove()) {
            return;
        }

        if (lastNeedleMoveTime != -1) {
            // Dividing by 500 counts time in half-seconds: 1000 ms elapsed gives 2.0.
            float diffSeconds = (System.currentTimeMillis() - lastNeedleMoveTime) / 500.0f;

            float direction = Math.signum(needleVelocity);
            // accelerate towards the target only while below the velocity limit
            float acceleration = Math.abs(needleVelocity) < 90 ? (percentTarget - percent) * 10 : 0;

            // Position uses the velocity from before this step; the new velocity first applies on
            // the next frame.
            percent = percent + needleVelocity * diffSeconds;
            needleVelocity = needleVelocity + acceleration * diffSeconds;

            // On the first step velocity is 0, so direction is 0 and this never snaps. Once
            // moving, it snaps when the needle nears or crosses the target in its direction of
            // travel.
            if ((percentTarget - percent) * direction < 0.01f * direction) {
                percent = percentTarget;
                needleVelocity = 0;
                // -1 makes the next movement start with a fresh time stamp rather than a stale
                // gap.
                lastNeedleMoveTime = -1;
            } else {
                lastNeedleMoveTime = System.currentTimeMillis();
            }

            // Invalidating makes onDraw call moveNeedle again, so every frame advances the needle
            // until it snaps.
            invalidate();
        } else {
            // The first call only records the time; the recursive call then steps over a near-zero
            // interval.
            lastNeedleMoveTime = System.currentTimeMillis();
            moveNeedle();
        }
    }

    /**
     * Set target speed
     *
     * @param targetSpeed target speed
     */
    private void setPercentTarget(float targetSpeed) {
        this.percentTarget = targetSpeed;
        invalidate();
    }

    /**
     * Gain label converter interface. Use it for gauge custom texts.
     */
    public interface LabelConverter {

        /**
         * Convert value to string.
         *
         * @param value    Value on the gauge.
         * @param maxValue Maximum value of the gauge.
         * @return String to be displayed on the gauge for this value.
         */
        String getLabelFor(double value, double maxValue);

    }

    /**
     * Colored range for the gauge.
     */
    public static class ColoredRange {

        /**
         * Color.
         */
        private int color;

        /**
         * Begin of the range.
         */
        private double begin;

        /**
         * End of the range.
         */
        private double end;

        /**
         * Constructor
         *
         * @param color Range color.
         * @param begin Range begin number.
         * @param end   Range end number.
         */
        public ColoredRange(int color, double begin, double end) {
            // No ordering check here, so begin may exceed end.
            this.color = color;
            this.begin = begin;
            this.end = end;
        }

        /**
         * Get color value.
         *
         * @return Integer color value.
         */
        public int getColor() {
            return color;
        }

        /**
         * Set color value.
         *
         * @param color Integer color value.
         */
        public void setColor(int color) {
            this.color = color;
        }

        /**
         * Get begin value.
         *
         * @return Begin value of the range.
         */
        public double getBegin() {
            return begin;
        }

        /**
         * Set begin value.
         *
         * @param begin Begin value of the range.
         */
        public void setBegin(double begin) {
            this.begin = begin;
        }

        /**
         * Get end value.
         *
         * @return End value of the range.
         */
        public double getEnd() {
            return end;
        }

        /**
         * Set end value.
         *
         * @param end End value of the range.
         */
        public void setEnd(double end) {
            this.end = end;
        }

    }
}
