/*
 * Draws a custom Android view: a half-circle dial made from a bitmap scaled into a square whose
 * center sits at the bottom of the content area, a caption, and a red triangular needle.
 * setPercent shifts the caller's value by 64, clamps it to the maximum and stores it as a target;
 * it does not move the needle itself. Each onDraw paints the dial and then steps a spring
 * simulation in moveNeedle, which moves the displayed value toward the target and invalidates
 * again, so redraws continue until the needle settles within 0.01. The animated setPercent
 * overloads run a ValueAnimator whose frames feed back into the plain setPercent, so the spring
 * follows each new target. The needle path is cached in view coordinates and cleared whenever the
 * size changes.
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
 * Values are stored shifted by 64, so with the default maximum an input from -64 to 64 maps to 0
 * to 128 and to a needle angle from 30 to 150 degrees.
 */
public class TimingAdvanceGaugeView extends View {

    /**
     * With the 64 shift, an input of 0 lands in the middle of this range: 64 of 128 gives 90
     * degrees, straight up.
     */
    public static final float DEFAULT_MAX_PERCENT = 128.0f;

    public interface LabelConverter {
        public String getLabelFor(double progress, double maxProgress);
    }

    /**
     * Pairs a color with a begin and end value.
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

    private static final String TAG = PercentGauge.class.getSimpleName();
    private float maxPercent              = DEFAULT_MAX_PERCENT;
    /**
     * Displayed value in shifted units. Only moveNeedle changes it, stepping it toward
     * percentTarget.
     */
    private float percent                 = 0;
    private int defaultColor             = Color.rgb(180, 180, 180);
    private Paint backgroundPaint;
    private Paint gaugeNamePaint;
    private String gaugeName = "Gauge: %";
    private LabelConverter labelConverter;
    private Bitmap mMask;
    private Paint maskPaint;
    private Paint needlePaint;
    private Matrix matrix;
    private float percentTarget = 0.0f;         // Which number we are trying to converge to
    private float needleVelocity = 0.0f;        // How fast the needle is moving in the simulation
    /**
     * The value -1 means no step is in progress, so the next moveNeedle starts timing afresh.
     */
    private long lastNeedleMoveTime = -1;         // Last time, in millis, when the needle was moved
    private Path linePath = null;      // This is optimization to store one instance of the path!
    private ValueAnimator runningAnimator;

    public void setGaugeName(String name)
    {
        gaugeName = name;
    }
    public double getMaxSpeed() {
        return (double)maxPercent;
    }

    /**
     * Only later setPercent calls are clamped to the new maximum; the current target is kept as it
     * is.
     */
    public void setMaxGauge(float maxSpeed) {
        if ( maxSpeed <= 0 ) throw new IllegalArgumentException("Non-positive value specified as max speed.");
        this.maxPercent = maxSpeed;
        invalidate();
    }
    public double getPercent() {
        return (double)percent;
    }
    public void setPercent(double speed) {
        // Shift into stored units: -64 becomes 0, 0 becomes 64, and 100 becomes 164, which is
        // clamped to 128 with the default maximum.
        speed += 64;
        if ( speed < 0 ) throw new IllegalArgumentException("Non-positive value specified as a speed.");
        this.setPercentTarget((float) (speed > maxPercent ? maxPercent : speed));
        invalidate();
    }
    /**
     * Interpolates linearly from the currently displayed percent, less its 64 shift and not from
     * the target, to the clamped value. Each frame goes through setPercent(double).
     */
    public ValueAnimator setPercent(double speed, long duration, long startDelay) {
        // Takes raw, unshifted values, so the lower limit is -64; the end value is clamped to
        // maxPercent before any shift.
        if ( speed < -64 ) throw new IllegalArgumentException("Non-positive value specified as a speed.");
        speed = speed > maxPercent ? maxPercent : speed;
        // A new animation replaces the one still running, so the two don't fight over the target.
        if ( runningAnimator != null ) runningAnimator.cancel();
        ValueAnimator va = ValueAnimator.ofObject(new TypeEvaluator<Double>() {
            @Override
            public Double evaluate(float fraction, Double startValue, Double endValue) {
                return startValue + fraction * (endValue - startValue);
            }
        }, getPercent() - 64, speed);
        va.setDuration(duration);
        va.setStartDelay(startDelay);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Double value = (Double) animation.getAnimatedValue();
                if ( value != null ) {
                    setPercent(value);
                }
                Log.d(TAG, "setSpeed(): onAnumationUpdate() -> value = " + value);
            }
        });
        va.start();
        // Kept so that the next call can cancel this animator.
        runningAnimator = va;
        return va;
    }
    public ValueAnimator setPercent(double speed, boolean animated) {
        // Without the animated flag the value is set at once; else it uses a 1500 ms duration
        // after a 200 ms delay.
        if ( !animated ) {
            setPercent(speed);
            return null;
        }
        return setPercent(speed, 1500, 200);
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
        // Rejects empty or reversed ranges. Begin is raised to at least -maxPercent/32 and end
        // lowered to at most maxPercent*33/32, which is -4 and 132 with a maximum of 128.
        if ( begin >= end ) throw new IllegalArgumentException("Incorrect number range specified!");
        if ( begin < -maxPercent / 32 && begin < -maxPercent / 32 ) begin = -maxPercent/32;
        if ( end > maxPercent && end > maxPercent *33/32 ) end = maxPercent*33/32;

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawColor(Color.TRANSPARENT);
        drawBackground(canvas);
        drawTicks(canvas);

        drawNeedle3(canvas);
        // The needle is drawn before this step, so each frame shows the previous step's value.
        // moveNeedle invalidates to request the next frame until the needle settles.
        if (needleNeedsToMove()) moveNeedle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec) ;
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize =  MeasureSpec.getSize(heightMeasureSpec);

        // UNSPECIFIED is treated as having no size limit.
        if (widthMode != MeasureSpec.EXACTLY && widthMode != MeasureSpec.AT_MOST){
            widthSize = -1;
        }
        if (heightMode != MeasureSpec.EXACTLY && heightMode != MeasureSpec.AT_MOST) {
            heightSize = -1;
        }

        // The gauge is a half circle: width is twice the height
        int chosenWidth, chosenHeight;

        // Unspecified modes were marked -1 above. When both sizes are given and height exceeds
        // width, the width is kept: 300 x 500 gives 300 x 150. Otherwise the smaller of width and
        // doubled height sets it: 600 x 200 gives 400 x 200, and 300 x 250 gives 300 x 150.
        if (heightSize >= 0 && widthSize >= 0) {
            if ( heightSize > widthSize ) {
                chosenWidth = Math.min(heightSize, widthSize);
                chosenHeight = chosenWidth / 2;
            } else {
                chosenWidth = Math.min(heightSize * 2, widthSize);
                chosenHeight = chosenWidth / 2;
            }
        } else if (widthSize >= 0) {
            chosenWidth = widthSize;
            chosenHeight = chosenWidth / 2;
        } else if (heightSize >= 0) {
            chosenHeight = heightSize;
            chosenWidth = chosenHeight * 2;
        } else {
            // With neither side constrained, the view measures as zero by zero.
            chosenWidth = 0;
            chosenHeight = 0;
        }
        setMeasuredDimension(chosenWidth, chosenHeight);
    }

    public TimingAdvanceGaugeView(Context context) {
        super(context);
        init();
    }

    public TimingAdvanceGaugeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Index 0 is read as the maximum and index 1 as the starting value. The maximum is set
        // first so that the value is clamped against it, and a default of 0 becomes target 64.
        // init runs after both.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SpeedometerView, 0, 0);
        try {
            this.setMaxGauge(a.getFloat(0, DEFAULT_MAX_PERCENT));
            this.setPercent(a.getFloat(1, 0));
        } finally {
            a.recycle();
        }
        init();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The needle path holds absolute coordinates from the old oval, so it must be rebuilt.
        linePath = null;
    }

    private void drawNeedle(Canvas canvas) {
        // Draws a straight-line needle from the center, 36% of the dial width long, with the angle
        // measured from the left horizontal over the top. A hub is drawn over its base.
        RectF oval = getOval(canvas, 1);
        float needleWidth = 0.36f * oval.width();
        float needleAngle = (float) (getPercent() / getMaxSpeed() * 120.0f) + 30; // between 30 and 150

        canvas.drawLine(0 + oval.centerX(), oval.centerY() - 0, (float)(oval.centerX() - Math.cos(Math.PI * (needleAngle/180.0f)) * needleWidth), (float)(oval.centerY() - Math.sin(Math.PI * (needleAngle/180.0f)) * needleWidth), needlePaint);

        canvas.drawArc(getOval(canvas, 0.2f), 180, 180, true, backgroundPaint);
    }

    private void drawNeedle3(Canvas canvas) {
        RectF oval = getOval(canvas, 1);
        float needleWidth = 0.36f * oval.width();
        // Example: a percent of 64 with a maximum of 128 gives 64/128*120+30 = 90.
        float needleAngle = (float) (getPercent() / getMaxSpeed() * 120.0f) + 30; // between 30 and 150
        // Sets where the side vertices sit along the needle axis, at a quarter of the needle
        // length.
        float needleHalfWidth = needleWidth/4;

        // The path is built pointing at 30 degrees after each size change and rotated into place
        // on each draw
        if (linePath == null) {
            linePath = new Path();
            linePath.moveTo(oval.centerX(), oval.centerY());
            // Dividing by cos 10° makes each side vertex, 10° off the tip direction, project
            // exactly needleHalfWidth onto the 30° axis. That gives a narrow diamond.
            linePath.lineTo((float)(oval.centerX() - needleHalfWidth/Math.cos(Math.PI * 10/180) * Math.cos(Math.PI * (20.0f/180.0f))), (float)(oval.centerY() - needleHalfWidth/Math.cos(Math.PI * 10/180) * Math.sin(Math.PI * (20.0f/180.0f))));
            linePath.lineTo((float)(oval.centerX() - Math.cos(Math.PI * (30.0f/180.0f)) * needleWidth), (float)(oval.centerY() - Math.sin(Math.PI * (30.0f/180.0f)) * needleWidth));
            linePath.lineTo((float)(oval.centerX() - needleHalfWidth/Math.cos(Math.PI * 10/180) * Math.cos(Math.PI * (40.0f/180.0f))), (float)(oval.centerY() - needleHalfWidth/Math.cos(Math.PI * 10/180) * Math.sin(Math.PI * (40.0f/180.0f))));
            linePath.lineTo(oval.centerX(), oval.centerY());
            linePath.close();
        }

        {
            canvas.save();
            {
                matrix.reset();
                // The path points at 30°, so it is rotated by the difference. A positive
                // postRotate turns clockwise on screen, so an angle of 150 rotates it 120° over
                // the top to the right.
                matrix.postRotate(needleAngle - 30, oval.centerX(), oval.centerY());
                canvas.concat(matrix);
                canvas.drawPath(linePath, needlePaint);
            }
            canvas.restore();
        }

        // A filled hub one fifth the dial's size covers the needle base. It sweeps from 176° to
        // 360°, slightly more than the upper half.
        canvas.drawArc(getOval(canvas, 0.2f), 176, 360-176, true, backgroundPaint);
    }

    private void drawTicks(Canvas canvas) {
        RectF oval = getOval(canvas, 1);
        float needleWidth = 0.36f * oval.width();
        // The caption is centered horizontally and sits above the center by half the needle
        // length, which is 18% of the dial width.
        canvas.drawText(gaugeName, oval.centerX(), oval.centerY() - needleWidth/2, gaugeNamePaint);
    }

    private RectF getOval(Canvas canvas, float ratio) {
        int width = canvas.getWidth() - getPaddingLeft() - getPaddingRight();
        // The height is doubled because the view shows only the top half of a circle.
        int height = (canvas.getHeight() - getPaddingTop() - getPaddingBottom())*2;
        RectF oval;
        if (height >= width) {
            oval = new RectF(0, 0, width * ratio, width * ratio);
        } else {
            oval = new RectF(0, 0, height * ratio, height * ratio);
        }
        // Example: a 400×200 canvas with no padding gives a 400×400 square at (0,0), centered at
        // (200,200), the bottom edge. A ratio of 0.2 gives 80×80 at (160,160), with the same
        // center.
        oval.offset((width - oval.width()) / 2 + getPaddingLeft(), (height - oval.height()) / 2 + getPaddingTop());
        return oval;
    }

    private void drawBackground(Canvas canvas) {
        RectF oval = getOval(canvas, 1);
        // The mask is rescaled to the oval's size on every draw and placed at the oval's top-left
        // corner.
        canvas.drawBitmap(Bitmap.createScaledBitmap(mMask, (int) oval.width(), (int) oval.height(), true),
                oval.centerX() - oval.width()/2,
                oval.centerY() - oval.width() / 2, maskPaint);
    }

    private void init() {
        // A hardware layer is requested on API 15 and above, but not in the layout editor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && !isInEditMode()) {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(Color.rgb(127, 127, 127));

        Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tickPaint.setColor(Color.WHITE);
        tickPaint.setTextSize(18);
        tickPaint.setTextAlign(Paint.Align.CENTER);

        gaugeNamePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gaugeNamePaint.setColor(Color.BLACK);
        gaugeNamePaint.setTextSize(26);
        gaugeNamePaint.setTextAlign(Paint.Align.CENTER);

        mMask = BitmapFactory.decodeResource(getResources(), R.drawable.timingadvance_gauge_gnd);
        mMask = Bitmap.createBitmap(mMask, 0, 0, mMask.getWidth(), mMask.getHeight());

        Paint needleNodePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        needleNodePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        needleNodePaint.setStrokeWidth(3);
        needleNodePaint.setColor(Color.BLACK);

        needlePaint = new Paint();
        needlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        needlePaint.setStrokeWidth(3);
        needlePaint.setColor(Color.RED);
        needlePaint.setAntiAlias(true);

        matrix = new Matrix();
    }

    private boolean needleNeedsToMove() {
        // Differences of 0.01 or less count as settled, which stops the redraw loop started by
        // onDraw.
        return Math.abs(percent-percentTarget) > 0.01f;
    }

    private void moveNeedle() {
        if (!needleNeedsToMove()) {
            return;
        }

        if (lastNeedleMoveTime != -1) {
            // Example: 16 ms since the last step gives tpf = 0.032.
            float tpf = (System.currentTimeMillis() - lastNeedleMoveTime)/500.0f;              // 1 == half a second
            float pushForce, acceleration, velocity, position;

            // Direction
            float direction = Math.signum(needleVelocity);

            // Velocity
            velocity = needleVelocity;

            // Acceleration
            // The springer force formula is F = (SpringConstant)*(CurrentLength-ExnpandedLength)
            // Acceleration is force/mass. Assume mass is 1
            if (Math.abs(needleVelocity) < 90.0f) {
                // Spring pull with a constant of 10. Example: target 100, percent 64 and tpf 0.032
                // give a force of 360 and a new velocity of 11.52. At speeds of 90 or more the
                // push stops until the needle slows.
                pushForce = (percentTarget - percent) * 10;
            } else {
                pushForce = 0;
            }

            acceleration = pushForce;

            // New position
            position = this.percent + velocity * tpf;
            // New velocity
            velocity = needleVelocity + acceleration * tpf;

            // Make sure needle doesn't fly too far
            {
                float distanceToTarget = (percentTarget - position) * direction;

                // Moving upward, this snaps to the target once the new position is within 0.01 of
                // it or past it. Moving downward, the sign flip makes it compare against -0.01.
                if (distanceToTarget < 0.01f*direction) {
                    // Reset the needle: It's here.
                    this.percent = this.percentTarget;
                    this.needleVelocity = 0;
                    // Clearing the time keeps the next movement from using a stale elapsed
                    // interval.
                    lastNeedleMoveTime = -1;
                } else {
                    this.percent = position;
                    this.needleVelocity = velocity;
                    lastNeedleMoveTime = System.currentTimeMillis();
                }
            }

            this.invalidate();
        } else {
            // The first call only stamps the time and recurses. The elapsed time is then about
            // zero, so that step barely moves.
            lastNeedleMoveTime = System.currentTimeMillis();
            moveNeedle();
        }
    }

    private void setPercentTarget(float target) {
        // The needle moves only through the redraw loop that invalidate starts.
        percentTarget = target;
        invalidate();
    }
}
