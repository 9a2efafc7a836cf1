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
 * This class implements a percent gauge view.
 */
public class FuelTrimGaugeView extends View {
	private static final String TAG = PercentGauge.class.getSimpleName();

	/**
	 * Max percent that can be displayed by gauge.
	 */
	private float maxPercent = DEFAULT_MAX_PERCENT;

	/**
	 * Current percent that gauge displays.
	 */
	private float percent = 60f;

	/**
	 * Default color.
	 */
	private int defaultColor = Color.rgb(180, 180, 180); // gray

	/**
	 * Major tick step.
	 */
	private float majorTickStep = DEFAULT_MAJOR_TICK_STEP;

	/**
	 * Minor ticks count between major ticks.
	 */
	private int minorTicks = DEFAULT_MINOR_TICKS;

	private String gaugeName = "Gauge: %";
	
	/* below is some specific values summarised */
	public static final float DEFAULT_MAX_PERCENT = 120;
	public static final float DEFAULT_MAJOR_TICK_STEP = 25;
	public static final int DEFAULT_MINOR_TICKS = 4;

	/*
	 * Various internal variables.
	 */
	private Paint maskPaint;
	private Paint backgroundPaint; 
	private Bitmap mMask;
	private Paint needlePaint;
	private Paint gaugeNamePaint;
	private Matrix matrix;
	
	private LabelConverter labelConverter;

	 /**
	 * Percent value the needle moves toward.
	 */
	private float percentTarget = 0f;

	/**
	 * Velocity of the needle.
	 */
	private float needleVelocity = 0f;

	/**
	 * Milliseconds at which position of the needle was calculated the last
	 * time. -1 indicates that needle doesn't need to be moved.
	 */
	private long lastNeedleMoveTime = -1;
	
	/**
	 * Path for needle 3 and etc
	 */
	private Path linePath = null;
	private ValueAnimator runningAnimator;

	public FuelTrimGaugeView(Context context) {
		super(context);
		init();
	}

	/**
	 * Creates FuelTrimGaugeView by inflating it from XML.
	 * 
	 * @param context
	 * @param attrs
	 */
	public FuelTrimGaugeView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Initialization
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SpeedometerView, 0, 0);
		try {
			// Max is set before the initial value so that value is clamped against the configured
			// max rather than the default.
			setMaxGauge(a.getFloat(0, DEFAULT_MAX_PERCENT));
			setPercent(a.getFloat(1, 0f));
		} finally {
			a.recycle();
		}

		init();
	}

	public void setGaugeName(String name) {
		this.gaugeName = name;
	}
	
	/**
	 * @return In direct units
	 */
	public double getMaxSpeed() {
		return maxPercent;
	}

	/**
	 * 
	 * @param maxPercent
	 *            In direct units
	 */
	public void setMaxGauge(float maxPercent) {
		// Rejects zero and negatives, so the percent/max ratio used for the needle angle always
		// has a positive divisor.
		if (maxPercent <= 0)
			throw new IllegalArgumentException("Non-positive value specified as max speed.");

		this.maxPercent = maxPercent;
		invalidate();
	}

	/**
	 * 
	 * @return in direct units
	 */
	public double getPercent() {
		return percent;
	}

	/**
	 * 
	 * @param percent
	 *            in direct units
	 */
	public void setPercent(double percent) {
		// The raw value is shifted by 60 before it becomes the target, so with the default max of
		// 120 an input of 0 lands mid-scale. Example: -10 gives 50, and 75 gives 135, which is
		// clamped to 120; -70 gives -10, which is clamped to 0.
		percent = percent + 60;
		setPercentTarget((float) (percent > this.maxPercent ? this.maxPercent : percent < 0 ? 0 : percent));
		invalidate();
	}

	/**
	 * Set the percent and animate the needle to display the new value.
	 */
	public ValueAnimator setPercent(double percent, long duration, long startDelay) {
		if (percent < -60)
			throw new IllegalArgumentException("Non-positive value specified as a speed.");

		percent = percent > maxPercent ? maxPercent : percent;
		// A new animation replaces the one still running, so the two don't fight over the target.
		if (runningAnimator != null)
			runningAnimator.cancel();

		// Interpolates linearly between the current value, less its 60 shift, and the requested
		// one as Doubles, and each update is passed through the single-argument setPercent.
		ValueAnimator ret = ValueAnimator.ofObject(new TypeEvaluator<Double>() {
			@Override
			public Double evaluate(float fraction, Double startValue, Double endValue) {
				return startValue + fraction * (endValue - startValue);
			}
		}, getPercent() - 60, percent);
		ret.setDuration(duration);
		ret.setStartDelay(startDelay);
		ret.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator anim) {
				Double val = (Double) anim.getAnimatedValue();
				if (val != null)
					setPercent(val);

				Log.d(TAG, "setSpeed(): onAnumationUpdate() -> value = " + val);
			}
		});
		ret.start();
		runningAnimator = ret;
		return ret;
	}

	/**
	 * 
	 * @param percent
	 *            in direct units
	 */
	public ValueAnimator setPercent(double percent, boolean animate) {
		if (!animate) {
			setPercent(percent);
			return null;
		}
		return setPercent(percent, 1500L, 200L);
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
		if (majorTickStep <= 0)
			throw new IllegalArgumentException("Non-positive value specified as a major tick step.");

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

	public interface LabelConverter {
		public String getLabelFor(double percent, double maxPercent);
	}

	public void clearColoredRanges() {
		invalidate();
	}

	public void addColoredRange(double perS, double perE, int color) {
		if (perS >= perE) {
			throw new IllegalArgumentException("Incorrect number range specified!");
		}

		// Position of the range ends relative to the gauge limits; not used further.
		double lowerLimit = maxPercent * -0.03125;
		// Example with max 120: the lower limit is -3.75 and the upper limit is 123.75.
		int startPosition = perS < lowerLimit ? -1 : perS == lowerLimit ? 0 : 1;
		double upperLimit = maxPercent * 1.03125;
		int endPosition = perE > upperLimit ? 1 : perE == upperLimit ? 0 : -1;

		invalidate();
	}

	public static class ColoredRange {
		/** Color of the range */
		private int color;

		/** Begin of the range in percents. */
		private double begin;

		/** End of the range in percents. */
		private double end;

		public ColoredRange(int color, double begin, double end) {
			super();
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

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(Color.TRANSPARENT);
		this.drawBackground(canvas);
		this.drawTicks(canvas);
		drawNeedle3(canvas);
		// moveNeedle invalidates while the needle is off target, so drawing repeats each frame
		// until it settles.
		if (needleNeedsToMove()) {
			moveNeedle();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measure content as well as we can.
		final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

		// Determine size of the content.
		int contentWidth = ((widthSpecMode == MeasureSpec.EXACTLY || widthSpecMode == MeasureSpec.AT_MOST) ? widthSpecSize : -1);
		int contentHeight = ((heightSpecMode == MeasureSpec.EXACTLY || heightSpecMode == MeasureSpec.AT_MOST) ? heightSpecSize : -1);

		if (contentHeight >= 0 && contentWidth >= 0) {
			if (contentHeight > contentWidth) {
				contentWidth = Math.min(contentHeight, contentWidth);
				contentHeight = contentWidth / 2;
			} else {
				contentWidth = Math.min(contentHeight * 2, contentWidth);
				contentHeight = contentWidth / 2;
			}
		} else if (contentWidth >= 0) {
			contentHeight = contentWidth / 2;
		} else if (contentHeight >= 0) {
			contentWidth = 2 * contentHeight;
		} else {
			contentWidth = 0;
			contentHeight = 0;
		}

		// Set measured size.
		setMeasuredDimension(contentWidth, contentHeight);
	}


	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		linePath = null;
	}

	private void drawNeedle(Canvas canvas) {
		RectF face = getOval(canvas, 1.0f);

		float needleLength = face.width() * 0.36f;
		// Maps 0..max onto 10..170 degrees measured from the left horizontal, leaving a 10-degree
		// margin at each end.
		float angleInDegree = (float) (getPercent() / getMaxSpeed() * 160.0) + 10f;

		float x0 = 0.0f + face.centerX();
		float y0 = -0.0f + face.centerY();

		canvas.drawLine(x0, y0, (float) (face.centerX() - needleLength * Math.cos(angleInDegree / 180f * Math.PI)),
				(float) (face.centerY() - needleLength * Math.sin(angleInDegree / 180f * Math.PI)), needlePaint);

		RectF background = getOval(canvas, 0.2f);
		canvas.drawArc(background, 180f, 180f, true, backgroundPaint);
	}

	private void drawNeedle3(Canvas canvas) {
		RectF face = getOval(canvas, 1.0f);

		float needleLength = face.width() * 0.36f;
		// Example: percent 60 of max 120 gives 90 degrees, so the needle points straight up.
		float angleInDegree = (float) (getPercent() / getMaxSpeed() * 160.0) + 10f;

		float needleHalfWidth = needleLength * 0.25f;
		/* Path drawing Code, again after each size change */
		if (linePath == null) {
			linePath = new Path();
			linePath.moveTo(face.centerX(), face.centerY());
			linePath.lineTo((float) (face.centerX() - needleHalfWidth / Math.cos(0.055555556f * Math.PI)), face.centerY() - 0.0f);
			linePath.lineTo((float) (face.centerX() - needleLength * Math.cos(0.055555556f * Math.PI)),
					(float) (face.centerY() - needleLength * Math.sin(0.055555556f * Math.PI)));
			linePath.lineTo((float) (face.centerX() - needleHalfWidth / Math.cos(0.055555556f * Math.PI) + 2 * needleHalfWidth
					* Math.sin(0.055555556f * Math.PI) * Math.sin(0.055555556f * Math.PI) / Math.cos(0.055555556f * Math.PI)),
					(float) (face.centerY() - 2 * needleHalfWidth * Math.sin(0.055555556f * Math.PI)));
			linePath.lineTo(face.centerX(), face.centerY());
			linePath.close();
		}
		/* Path drawing Ended */

		canvas.save();

		matrix.reset();
		// Subtracts the 10 degrees already baked into the path.
		matrix.postRotate(angleInDegree - 10, face.centerX(), face.centerY());
		canvas.concat(matrix);
		canvas.drawPath(linePath, needlePaint);

		canvas.restore();

		RectF background = getOval(canvas, 0.2f);
		// The hub is drawn after the needle and spans 4 degrees past each side of the half circle,
		// so it covers the needle's base.
		canvas.drawArc(background, 176f, 184f, true, backgroundPaint);
	}

	private void drawTicks(Canvas canvas) {
		RectF face = getOval(canvas, 1.0f);
		float needleLength = face.width() * 0.36f;
		canvas.drawText(gaugeName,face.centerX() ,face.centerY()-needleLength/2, gaugeNamePaint );

	}
	
	private RectF getOval(Canvas canvas, float factor) {
		int maxWidth = canvas.getWidth() - getPaddingLeft() - getPaddingRight();
		// Height is doubled because only the upper half of the square face is shown. The side is
		// the smaller of the width and twice the height, centred, so the face centre sits at the
		// bottom of the content. Example: 400x150 with no padding gives a side of 300, offset 50
		// in x and 0 in y, and a centre y of 150.
		int maxHeight = 2 * (canvas.getHeight() - getPaddingTop() - getPaddingBottom());

		RectF face;
		if (maxHeight >= maxWidth) {
			face = new RectF(0, 0, maxWidth * factor, maxWidth * factor);
		} else {
			face = new RectF(0, 0, maxHeight * factor, maxHeight * factor);
		}
		face.offset((maxWidth - face.width()) / 2.0f + getPaddingLeft(), (maxHeight - face.height()) / 2.0f + getPaddingTop());
		return face;
	}

	private void drawBackground(Canvas canvas) {
		RectF face = getOval(canvas, 1.0f);
		// Rescales the face bitmap to the current face size on every draw.
		canvas.drawBitmap(Bitmap.createScaledBitmap(mMask, (int) face.width(), (int) face.height(), true), face.centerX() - face.width() / 2f,
				face.centerY() - face.width() / 2f, maskPaint);
	}

	private void init() {
		// Hardware layers are requested only on API 15 and above, and never in the layout editor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && !isInEditMode()) {
			setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}

		// Background
		backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		backgroundPaint.setStyle(Paint.Style.FILL);
		backgroundPaint.setColor(Color.rgb(0x7f, 0x7f, 0x7f));

		// Labels
		Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		labelPaint.setColor(Color.WHITE);
		labelPaint.setTextSize(18);
		labelPaint.setTextAlign(Paint.Align.CENTER);
		
		gaugeNamePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		gaugeNamePaint.setColor(Color.BLACK);
		gaugeNamePaint.setTextSize(26);
		gaugeNamePaint.setTextAlign(Paint.Align.CENTER);

		// Gauge face image
		mMask = BitmapFactory.decodeResource(this.getResources(), (R.drawable.fueltrim_gauge));
		// The face bitmap is copied once at init and scaled only when drawn.
		mMask = Bitmap.createBitmap(mMask, 0, 0, mMask.getWidth(), mMask.getHeight());

		// Needle
		needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		needlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		needlePaint.setStrokeWidth(3);

		needlePaint.setColor(Color.BLACK);
		needlePaint = new Paint();
		needlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		needlePaint.setStrokeWidth(3);

		needlePaint.setColor(Color.RED);
		needlePaint.setAntiAlias(true);

		// Needle 3 Run Time Matrix
		matrix = new Matrix();
	}

	/* Animations */
	/**
	 * Checks if the needle needs to be moved.
	 */
	private boolean needleNeedsToMove() {
		// A difference of 0.01 or less counts as settled. The same tolerance ends the motion in
		// moveNeedle.
		return Math.abs(percent - percentTarget) > 0.01f;
	}

	/**
	 * Moves the needle to indicate the new value.
	 */
	private void moveNeedle() {
		if (!needleNeedsToMove()) {
			return;
		}

		if (lastNeedleMoveTime != -1L) {
			// Time is measured in units of 500 ms.
			float dT = (System.currentTimeMillis() - lastNeedleMoveTime) / 500f;

			// The velocity sign is taken before the update. At zero velocity, directionSign is 0, so
			// the snap test below cannot trigger on that step.
			float directionSign = Math.signum(needleVelocity);

			// Calculate acceleration.
			float a = (Math.abs(needleVelocity) < 90) ? 10f * (percentTarget - percent) : 0f;

			// Update velocity and position.
			percent += needleVelocity * dT;
			needleVelocity += a * dT;

			// If needle passed the equilibrium point move it there at once and
			// stop further moves.
			if (directionSign * (percentTarget - percent) < directionSign * 0.01f) {
				percent = percentTarget;
				needleVelocity = 0f;
				lastNeedleMoveTime = -1;
			} else {
				lastNeedleMoveTime = System.currentTimeMillis();
			}

			// Request repaint
			invalidate();
		} else {
			// The first call only starts the clock. The recursive call then runs with dT near 0 and
			// schedules the next frame.
			lastNeedleMoveTime = System.currentTimeMillis();
			moveNeedle();
		}
	}

	private void setPercentTarget(float target) {
		percentTarget = target;
		invalidate();
	}

}
