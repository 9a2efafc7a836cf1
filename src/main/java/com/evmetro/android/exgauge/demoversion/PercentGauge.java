/*
 * Draws a half-circle dial whose needle eases toward the last value given to setPercent.
 * setPercent maps the value through toDial, which subclasses override, clamps it to maxPercent and
 * stores it as the target. onDraw paints the face, the name and the needle. While the needle is
 * off target, moveNeedle advances it and calls invalidate, so each frame schedules the next until
 * the needle arrives. The subclasses change only the face drawable, the default maximum and
 * toDial.
 */
package com.evmetro.android.exgauge.demoversion;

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
import android.view.View;

/**
 * Half-circle percent gauge (0-100 %): a face bitmap, the gauge name and a needle that eases
 * toward its target. The other new gauge views extend it with their own face, maximum and
 * mapping of the value onto the dial.
 */
public class PercentGauge extends View {

    public static final float DEFAULT_MAX_PERCENT = 100;
    private float maxPercent;
    /**
     * The value the needle currently shows, in dial units: 0 is the left end and maxPercent is the
     * right.
     */
    private float percent = 0.0f;
    private String gaugeName = "Gauge: %";

    private float percentTarget = 0.0f;
    private float needleVelocity = 0;
    /**
     * A value of -1 means no animation step is under way; see moveNeedle.
     */
    private long lastNeedleMoveTime = -1;

    private Matrix matrix;
    private Bitmap mMask;
    /**
     * The needle outline in absolute view coordinates, null until the next draw builds it.
     */
    private Path linePath = null;
    private Paint backgroundPaint;
    private Paint needlePaint;
    private Paint gaugeNamePaint;

    public PercentGauge(Context context) {
        this(context, null, DEFAULT_MAX_PERCENT, R.drawable.percent_gauge_gnd);
    }

    public PercentGauge(Context context, AttributeSet attrs) {
        this(context, attrs, DEFAULT_MAX_PERCENT, R.drawable.percent_gauge_gnd);
    }

    /**
     * Reads index 0 (maximum) and 1 (initial value) of the SpeedometerView styleable when the
     * view is inflated, as the other gauge views do.
     */
    protected PercentGauge(Context context, AttributeSet attrs, float defaultMax, int faceId) {
        super(context, attrs);
        maxPercent = defaultMax;
        if (attrs != null) {
            // setPercent calls toDial here, inside the superclass constructor, so a subclass's
            // toDial runs before that subclass's own fields are set and must not rely on them.
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SpeedometerView, 0, 0);
            try {
                // Max first, so the initial value is clamped against it.
                setMaxGauge(a.getFloat(0, defaultMax));
                // Only the target is set while percent stays 0, so an inflated view animates up to
                // its initial value on the first draws.
                setPercent(a.getFloat(1, 0f));
            } finally {
                a.recycle();
            }
        }
        init(faceId);
    }

    public void setGaugeName(String name) {
        this.gaugeName = name;
        invalidate();
    }

    private void setMaxGauge(float maxPercent) {
        // A zero maximum would divide by zero in drawNeedle's angle.
        if (maxPercent <= 0)
            throw new IllegalArgumentException("Non-positive value specified as max speed.");
        this.maxPercent = maxPercent;
        invalidate();
    }

    /**
     * Maps a value in the PID's units onto the dial; this gauge shows percent as it is.
     */
    protected double toDial(double value) {
        return value;
    }

    /**
     * Sets the value the needle moves toward, mapped by toDial and clamped to the maximum.
     */
    public void setPercent(double value) {
        double dial = toDial(value);
        // Only the upper end is clamped; with a maximum of 255, a value of 300 gives a target of
        // 255.
        percentTarget = (float) (dial > maxPercent ? maxPercent : dial);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.TRANSPARENT);
        RectF oval = getOval(canvas, 1.0f);
        // Face, then name, then needle on top.
        canvas.drawBitmap(Bitmap.createScaledBitmap(mMask, (int) oval.width(), (int) oval.height(), true),
                oval.left, oval.top, null);
        canvas.drawText(gaugeName, oval.centerX(), oval.centerY() - oval.width() * 0.19f, gaugeNamePaint);
        drawNeedle(canvas, oval);
        // Each moveNeedle step calls invalidate, so drawing repeats frame by frame until
        // needleNeedsToMove returns false.
        if (needleNeedsToMove())
            moveNeedle();
    }

    /**
     * Keeps 2:1 within both bounds, as the other gauge views do.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = widthMode == MeasureSpec.UNSPECIFIED ? -1 : MeasureSpec.getSize(widthMeasureSpec);
        int height = heightMode == MeasureSpec.UNSPECIFIED ? -1 : MeasureSpec.getSize(heightMeasureSpec);

        // For example, exact bounds of 600 x 200 give width min(600, 400) = 400 and height 200,
        // while 300 x 400 (taller than wide) keeps width 300 and halves it to height 150.
        if (width >= 0 && height >= 0) {
            width = height > width ? width : Math.min(width, height * 2);
            height = width / 2;
        } else if (width >= 0) {
            height = width / 2;
        } else if (height >= 0) {
            width = height * 2;
        } else {
            // With both sizes unspecified, the view measures 0 x 0.
            width = 0;
            height = 0;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // linePath holds absolute coordinates, so a new size forces it to be rebuilt on the next
        // draw.
        linePath = null;
    }

    /**
     * Needle from the left horizontal (0) to the right horizontal (maximum).
     */
    private void drawNeedle(Canvas canvas, RectF oval) {
        // For a 400-wide oval, the needle is 160 long and 9.6 across each half of its base.
        float length = oval.width() * 0.4f;
        float halfWidth = length * 0.06f;
        if (linePath == null) {
            // Built pointing left from the centre after each size change, then rotated on each
            // draw.
            linePath = new Path();
            linePath.moveTo(oval.centerX(), oval.centerY() - halfWidth);
            linePath.lineTo(oval.centerX() - length, oval.centerY());
            linePath.lineTo(oval.centerX(), oval.centerY() + halfWidth);
            linePath.close();
        }
        canvas.save();
        matrix.reset();
        // The angle is percent / maxPercent * 180 degrees clockwise about the centre. With a
        // maximum of 100, a value of 50 turns the left-pointing needle to 90 degrees, straight up,
        // and 100 turns it to the right.
        matrix.postRotate(percent / maxPercent * 180f, oval.centerX(), oval.centerY());
        canvas.concat(matrix);
        canvas.drawPath(linePath, needlePaint);
        canvas.restore();
        // The hub covers the needle's base.
        canvas.drawArc(getOval(canvas, 0.2f), 176f, 188f, true, backgroundPaint);
    }

    /**
     * Square of the smaller of the width and twice the height, centred so that its centre sits on
     * the bottom edge and only its upper half shows.
     */
    private RectF getOval(Canvas canvas, float factor) {
        // For example, a 400 x 200 canvas with no padding gives width 400 and doubled height 400,
        // so the side is 400 at offset (0, 0) and the circle's centre lands at y = 200, the bottom
        // edge. A factor of 0.2 gives an 80-wide square with the same centre.
        int width = canvas.getWidth() - getPaddingLeft() - getPaddingRight();
        int height = (canvas.getHeight() - getPaddingTop() - getPaddingBottom()) * 2;
        float side = Math.min(width, height) * factor;
        RectF oval = new RectF(0, 0, side, side);
        oval.offset((width - side) / 2.0f + getPaddingLeft(), (height - side) / 2.0f + getPaddingTop());
        return oval;
    }

    private void init(int faceId) {
        // Uses a hardware layer only from API 15 on, and never in the layout editor's edit mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && !isInEditMode()) {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(Color.rgb(127, 127, 127));

        gaugeNamePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gaugeNamePaint.setColor(Color.BLACK);
        gaugeNamePaint.setTextSize(26);
        gaugeNamePaint.setTextAlign(Paint.Align.CENTER);

        needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        needlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        needlePaint.setStrokeWidth(3);
        needlePaint.setColor(Color.RED);

        // Decoded once here; onDraw scales it to the oval's size on every draw.
        mMask = BitmapFactory.decodeResource(getResources(), faceId);
        matrix = new Matrix();
    }

    private boolean needleNeedsToMove() {
        // Within 0.01 dial units, the needle counts as arrived.
        return Math.abs(percent - percentTarget) > 0.01f;
    }

    /**
     * Accelerates the needle toward the target and snaps it there once it arrives or passes it;
     * each step asks for the next frame.
     */
    private void moveNeedle() {
        if (lastNeedleMoveTime == -1) {
            // The first call only starts the clock.
            lastNeedleMoveTime = System.currentTimeMillis();
            invalidate();
            return;
        }
        // Time in units of 500 ms.
        float t = (System.currentTimeMillis() - lastNeedleMoveTime) / 500f;
        float direction = Math.signum(needleVelocity);
        // Acceleration is 10 times the remaining distance while speed is under 90, otherwise zero
        // so the needle coasts. Traced with percent 0, target 50 and steps of t = 0.04: the step
        // after the clock starts moves nothing and sets velocity to 20, and the next moves 0.8 and
        // sets velocity to 40.
        float acceleration = Math.abs(needleVelocity) < 90 ? 10f * (percentTarget - percent) : 0f;

        // Position uses the velocity from before this step, and the velocity update follows.
        percent += needleVelocity * t;
        needleVelocity += acceleration * t;

        // direction is the sign of the velocity before the step, so this tests whether the needle
        // has reached or passed the target in the way it was moving. On the first timed step,
        // direction is 0 and the test is false.
        if (direction * (percentTarget - percent) < direction * 0.01f) {
            percent = percentTarget;
            needleVelocity = 0f;
            lastNeedleMoveTime = -1;
        } else {
            // The next step's t is measured from this moment.
            lastNeedleMoveTime = System.currentTimeMillis();
        }
        invalidate();
    }
}
