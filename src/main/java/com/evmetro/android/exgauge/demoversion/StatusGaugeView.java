/*
 * Draws a semicircular gauge: a background bitmap scaled into a square, plus a title and a text
 * value centred above the square's middle. getOval computes that square for both drawBackground
 * and drawTicks, placing its centre on the bottom edge of the content area so only the upper half
 * of a round image shows. onMeasure keeps the view at 2:1 width to height so that half fills it.
 * Setters store state and call invalidate so the next onDraw repaints. The needle step in
 * moveNeedle advances percent toward percentTarget once per draw and calls invalidate again until
 * the two meet.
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
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * Полукруглый индикатор с фоновым изображением, названием и текстовым значением.
 */

public class StatusGaugeView extends View {

    /**
     * Scale maximum for the first constructor, and the fallback when the styled attribute at index
     * 0 is absent in the second.
     */
    public static final float DEFAULT_MAX_PERCENT = 24.0f;

    private static final String TAG = PercentGauge.class.getSimpleName();

    /**
     * maxPercent stays positive because setMaxGauge rejects zero and negatives. setPercent clamps
     * requests to it, so asking for 30 with the default maximum animates toward 24. percent is the
     * position that moveNeedle changes.
     */
    private float maxPercent = DEFAULT_MAX_PERCENT, percent = 0f;
    private int defaultColor = Color.rgb(180, 180, 180);



    private Paint maskPaint, gaugeNamePaint, valuePaint;
    private String gaugeName, value = "";

    /**
     * Loaded once in init and rescaled on every draw by drawBackground.
     */
    private Bitmap mMask;

    /**
     * @see LabelConverter
     */
    private LabelConverter labelConverter;


    /**
     * moveNeedle steers percent toward percentTarget. needleVelocity is in units per 500 ms of
     * wall time. A lastNeedleMoveTime of -1 means no step has been timed yet.
     */
    private float percentTarget = 0f;
    private float needleVelocity = 0f;
    private long lastNeedleMoveTime = -1; // время перемещения стрелки.

    public StatusGaugeView(Context context) {
        super(context);
        gaugeName = "Gauge: %";
        init();
    }

    public StatusGaugeView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The finally block recycles the TypedArray even when setMaxGauge throws for a
        // non-positive attribute value.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SpeedometerView, 0, 0);
        try {
            setMaxGauge(typedArray.getFloat(0, DEFAULT_MAX_PERCENT));
        } finally {
            typedArray.recycle();
        }
        gaugeName = "Gauge: %";
        init();
    }
    /**
     *  Задаёт текстовое значение для отображения.
     */
    public void setStrValue(String value) {
        this.value = value;
        invalidate();
    }

    public void setGaugeName(String name) {
        this.gaugeName = name;
        invalidate();
    }



    public double getMaxSpeed() {
        return maxPercent;
    }




    /**
     *  Меняет максимальное значение шкалы.
     *  @param maxSpeed новое максимальное значение.
     */
    public void setMaxGauge(float maxSpeed) {
        if (maxSpeed <= 0)
            throw new IllegalArgumentException("Non-positive value specified as max speed.");

        this.maxPercent = maxSpeed;
        invalidate();
    }

    public double getPercent() {
        return percent;
    }

    /**
     *  Запускает анимацию от текущего значения к новому; промежуточные значения только пишутся в лог.
     *  @param percent новое значение.
     *  @param duration время анимации в мс.
     *  @param startdelay задержка перед стартом в мс.
     */
    public ValueAnimator setPercent(double percent, long duration, long startdelay) {
        // Zero and negative requests throw instead of animating to the bottom of the scale; values
        // above maxPercent are clamped on the next line.
        if (percent <= 0.0)
            throw new IllegalArgumentException("Non-positive value specified as a speed.");
        double val = percent > maxPercent ? maxPercent : percent;
        // The evaluator interpolates linearly between boxed doubles, so fraction 0.25 from 0 to 20
        // gives 5. The start value is the current percent, read once when the animator is built,
        // and the updates never write back to percent.
        ValueAnimator anim = ValueAnimator.ofObject(new TypeEvaluator<Double>() {
            public Double evaluate(float fraction, Double startValue, Double endValue) {
                return startValue + fraction * (endValue - startValue);
            }
        }, getPercent(), val);
        anim.setDuration(duration);
        anim.setStartDelay(startdelay);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                Double value = (Double) animation.getAnimatedValue();
                if(value != null) {
                    Log.d(TAG, "setSpeed(): onAnumationUpdate() -> value = " + value);
                }
            }
        });
        // The caller gets the already running animator, so it can cancel it or add listeners.
        anim.start();
        return anim;
    }

    /**
     *  Запускает анимацию со стандартными параметрами (1500 мс, задержка 200 мс).
     *  @param percent новое значение.
     *  @param isStandartBehavior стандартное поведение анимации, не имеет значения, но нужно для перегрузки.
     */
    public ValueAnimator setPercent(double percent, boolean isStandartBehavior) {
        return setPercent(percent, 1500, 200);
    }

    /**
     *  @return стандартный цвет делений.
     */
    public int getDefaultColor() {
        return defaultColor;
    }

    /**
     *  @param defaultColor устанавливает цвет делений по умолчанию.
     */
    public void setDefaultColor(int defaultColor) {
        this.defaultColor = defaultColor;
        invalidate();
    }

    public LabelConverter getLabelConverter() {
        return labelConverter;
    }

    /**
     *  Задаёт конвертер подписей.
     */
    public void setLabelConverter(LabelConverter labelConverter) {
        this.labelConverter = labelConverter;
        invalidate();
    }



    /**
     *  Перерисовывает индикатор.
     */
    public void clearColoredRanges() {
        invalidate();
    }



    /**
     * Проверяет диапазон и перерисовывает индикатор.
     * @param begin начало "зоны".
     * @param end конец "зоны".
     * @param color цвет зоны.
     */
    public void addColoredRange(double begin, double end, int color) {
        // Equal bounds throw as well, so a range always has positive width here.
        if (begin >= end)
            throw new IllegalArgumentException("Incorrect number range specified!");

        float maxDegrees = maxPercent;
        int beginSide = begin < -maxDegrees * 0.03125 ? -1 : (begin == -maxDegrees * 0.03125 ? 0 : 1);
        int endSide = end > maxDegrees * 1.03125 ? 1 : (end == maxDegrees * 1.03125 ? 0 : -1);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw order matters: the background goes first so the title and value paint over the
        // bitmap.
        canvas.drawColor(Color.TRANSPARENT);
        drawBackground(canvas);
        drawTicks(canvas);
        // The needle step runs after drawing, and each step calls invalidate, so redraws keep
        // coming until percent settles within 0.01 of percentTarget.
        if(needleNeedsToMove())
            moveNeedle();
        else
            return;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int chosenWidth, chosenHeight;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // -1 marks a dimension the parent left UNSPECIFIED.
        chosenWidth = chosenHeight = -1;

        if (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST)
            chosenWidth = widthSize;
        if (heightMode == MeasureSpec.EXACTLY || heightMode == MeasureSpec.AT_MOST)
            chosenHeight = heightSize;

        // Width to height is kept at 2:1 within both bounds. For example, 300x500 becomes 300x150,
        // and 600x400 becomes 600x300, since the width is the smaller of itself and twice the
        // height.
        if(chosenHeight >= 0 && chosenWidth >= 0){
            if(chosenHeight > chosenWidth){
                chosenWidth = Math.min(chosenHeight, chosenWidth);
                chosenHeight = chosenWidth / 2;
            }else{
                chosenWidth = Math.min(chosenHeight * 2, chosenWidth);
                chosenHeight = chosenWidth / 2;
            }
        }else if(chosenWidth >= 0)
            chosenHeight = chosenWidth / 2;
        else if(chosenHeight >= 0)
            chosenWidth = chosenHeight * 2;
        else{chosenWidth = chosenHeight = 0;}

        // With both modes UNSPECIFIED the view measures 0x0. With only one bound, the other
        // follows at 2:1, so a width of 400 alone gives a height of 200.
        setMeasuredDimension(chosenWidth, chosenHeight);
    }

    private void drawTicks(Canvas canvas) {
        RectF arcBounds = getOval(canvas, 1f);

        // Margins scale with the square's side. With a side of 400, needleMargin is 360, the name
        // baseline sits 156.5 px above the centre and the value baseline 45 px above it. Both
        // paints are centre-aligned, so x is centerX.
        float needleMargin = arcBounds.width() * 0.90f;
        float gaugeNameMargin = needleMargin /  2.3f;
        float valueMargin = needleMargin / 8;


        canvas.drawText(gaugeName, arcBounds.centerX(), arcBounds.centerY() - gaugeNameMargin, gaugeNamePaint);
        // value starts empty until setStrValue is called.
        canvas.drawText(value, arcBounds.centerX(),arcBounds.centerY() - valueMargin, valuePaint);

    }

    private RectF getOval(Canvas canvas, float offset) {
        // The height is doubled so that a full circle fits, with its lower half falling below the
        // view. The side is min(w, 2h) times offset. Centring inside w by 2h puts the centre at
        // paddingTop plus the real height. For example, 600x200 with no padding gives 2h = 400, a
        // side of 400, left 100, top 0 and centre (300, 200).
        int w = canvas.getWidth() - getPaddingLeft() - getPaddingRight();
        int h = canvas.getHeight() - getPaddingTop() - getPaddingBottom();
        h *= 2;



        RectF arcBounds = h >= w ? new RectF(0, 0, w * offset, w * offset) : new RectF(0, 0, h * offset, h * offset);
        arcBounds.offset(
                (w - arcBounds.width()) / 2f + getPaddingLeft(),
                (h - arcBounds.height()) / 2f + getPaddingTop());
        return arcBounds;
    }

    private void drawBackground(Canvas canvas) {
        RectF arcBounds = getOval(canvas, 1f);

        // A new scaled copy is made on every draw with filtering on. It is placed at the square's
        // top-left, and width serves for both axes because the square's sides are equal.
        Bitmap scaledBitMap =
                Bitmap.createScaledBitmap(mMask,(int) arcBounds.width(), (int) arcBounds.height(), true);
        canvas.drawBitmap(
                scaledBitMap,
                arcBounds.centerX() - arcBounds.width() / 2,
                arcBounds.centerY() - arcBounds.width() / 2,
                maskPaint);

    }

    private void init() {
        // Аппаратный слой, кроме режима редактора разметки
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && !isInEditMode()) {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.rgb(127, 127, 127));


        gaugeNamePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gaugeNamePaint.setColor(Color.WHITE);
        gaugeNamePaint.setTextSize(18);
        gaugeNamePaint.setTextAlign(Paint.Align.CENTER);

        // This is the paint drawTicks uses for the name: dark grey, size 50, centred.
        gaugeNamePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gaugeNamePaint.setColor(Color.DKGRAY);
        gaugeNamePaint.setTextSize(50);
        gaugeNamePaint.setTextAlign(Paint.Align.CENTER);

        valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        valuePaint.setColor(Color.DKGRAY);
        valuePaint.setTextSize(70);
        valuePaint.setTextAlign(Paint.Align.CENTER);



        // Decoded from the status_gauge drawable, then copied over its full width and height with
        // createBitmap.
        mMask = BitmapFactory.decodeResource(getResources(),  R.drawable.status_gauge);
        mMask = Bitmap.createBitmap(mMask, 0, 0, mMask.getWidth(), mMask.getHeight());

        Paint testPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
        testPainter.setStrokeWidth(6);
        testPainter.setStyle(Paint.Style.STROKE);
        testPainter.setColor(Color.argb(200, 255, 0, 0));




    }

    private boolean needleNeedsToMove() {
        // Both fields start at 0, so a freshly built view takes no needle step.
        return Math.abs(percent - percentTarget) > 0.01f;
    }

    private void moveNeedle() {
        if (!needleNeedsToMove())
            return;
        // The first call only stamps the time and recurses. The real step then measures elapsed
        // time from that stamp, not from some earlier moment.
        if (lastNeedleMoveTime != -1) {
            // realDelta counts 500 ms units, so 50 ms gives 0.1.
            float realDelta = (System.currentTimeMillis() - lastNeedleMoveTime) / 500f;

            float aheadness = Math.signum(needleVelocity); // ahead?
            float aheadnessCoeff = 10f;

            float acceleration = 0;

            // At speed 90 or more, acceleration is zero and the needle coasts. Below that, it is a
            // spring toward the target with stiffness 10. Take percent 0, target 10, velocity 0
            // and realDelta 0.1: acceleration is 100, percent stays 0 and velocity becomes 10. The
            // next 0.1 step moves percent to 1.
            if (Math.abs(needleVelocity) < 90 ){
                acceleration = aheadnessCoeff * (percentTarget - percent);
            }

            // Position uses the velocity from before this step's update, so a needle starting at
            // rest does not move on its first step.
            percent = percent + needleVelocity * realDelta;
            needleVelocity = needleVelocity + acceleration * realDelta;

            // With positive velocity, the needle snaps once the remaining gap drops below 0.01,
            // overshoot included. With zero velocity the test is 0 < 0, which is false, so
            // stepping continues. Snapping zeroes velocity and restores the -1 timestamp.
            if ((percentTarget - percent) * aheadness < aheadness * 0.01f) {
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

    /**
     * Цветной сегмент шкалы.
     */
    public static class ColoredRange {
        /**
         * A plain mutable holder. The constructor and setters do no checks, so begin may exceed
         * end here, unlike in addColoredRange.
         */
        private int color;
        private double begin;
        private double end;

        /**
         *  Задаёт параметры сегмента
         *  @param color цвет зоны(сегмента).
         *  @param begin начало зоны(сегмента).
         *  @param end конец зоны(сегмента).
         */
        public ColoredRange(int color, double begin, double end) {
            this.color = color;
            this.begin = begin;
            this.end = end;
        }

        /**
         *  Возвращает цвет зоны(сегмента).
         */
        public int getColor() {
            return color;
        }

        /**
         *  Устанавливает цвет зоны(сегмента).
         *  @param color цвет.
         */
        public void setColor(int color) {
            this.color = color;
        }

        /**
         *  Возвращает начальное значение зоны.
         */
        public double getBegin() {
            return begin;
        }

        /**
         *  Устанавливает начальное значение зоны.
         *  @param begin начальное значение.
         */
        public void setBegin(double begin) {
            this.begin = begin;
        }

        /**
         *  Возвращает конечное значение зоны.
         */
        public double getEnd() {
            return end;
        }

        /**
         *  Устанавливает конечное значение зоны.
         *  @param end конечное значение.
         */
        public void setEnd(double end) {
            this.end = end;
        }

    }

    /**
     *  Интерфейс для переопределения внешнего вида подписей делений.
     */
    public interface LabelConverter {

        /**
         *  Возвращает подпись для деления.
         *  @param speed текущее деление.
         *  @param maxSpeed максимальное значение шкалы.
         */
        String getLabelFor(double speed, double maxSpeed);
    }
}
