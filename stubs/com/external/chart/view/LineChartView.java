// Stand-in for the chart library: a view that draws line sets (line, dots, labels, axis) and
// reports taps on their entries.
package com.external.chart.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.external.chart.listener.OnEntryClickListener;
import com.external.chart.model.LineSet;
import com.external.chart.model.Point;
import com.external.chart.view.animation.Animation;

import java.util.ArrayList;

/**
 * The y axis runs from 0 to the value set by setMaxAxisValue (or the highest value when none is
 * set); entries are spread evenly across the width, borderSpacing in from each side. An animation
 * raises every point from 0 to its value, starting when animate is called.
 */
public class LineChartView extends View {

	private final ArrayList<LineSet> mSets = new ArrayList<LineSet>();
	private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mAxisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mDensity;

	private float mBorderSpacing;
	private boolean mAxisX;
	private boolean mLabels;
	private int mMaxAxisValue;
	private int mAxisStep;
	private int mSelectedIndex = -1;
	private OnEntryClickListener mEntryListener;
	private Animation mAnimation;
	private long mAnimationStart;

	public LineChartView(Context context) {
		this(context, null);
	}

	public LineChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDensity = context.getResources().getDisplayMetrics().density;
		mLinePaint.setStyle(Paint.Style.STROKE);
		mLinePaint.setStrokeWidth(2 * mDensity);
		mDotPaint.setStyle(Paint.Style.FILL);
		mAxisPaint.setStyle(Paint.Style.STROKE);
		mAxisPaint.setStrokeWidth(mDensity);
		mAxisPaint.setColor(0xFF999999);
		mLabelPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
				context.getResources().getDisplayMetrics()));
		mLabelPaint.setColor(0xFF000000);
	}

	/** Space between the chart's sides and its first and last entries, in pixels. */
	public void setBorderSpacing(float spacing) {
		mBorderSpacing = spacing;
		invalidate();
	}

	public void setOnEntryClickListener(OnEntryClickListener listener) {
		mEntryListener = listener;
	}

	/** Draws the entry at this index larger, with its value above it; -1 selects none. */
	public void setSelectedIndex(int index) {
		mSelectedIndex = index;
		invalidate();
	}

	/** Removes all data. */
	public void reset() {
		mSets.clear();
		invalidate();
	}

	public void addData(LineSet set) {
		mSets.add(set);
		invalidate();
	}

	public LineChartView setAxisX(boolean show) {
		mAxisX = show;
		invalidate();
		return this;
	}

	public LineChartView setLabels(boolean show) {
		mLabels = show;
		invalidate();
		return this;
	}

	public LineChartView setLabelColor(int color) {
		mLabelPaint.setColor(color);
		invalidate();
		return this;
	}

	/** Top of the y axis, labelled every step from 0 when labels are on. */
	public void setMaxAxisValue(int max, int step) {
		mMaxAxisValue = max;
		mAxisStep = step;
		invalidate();
	}

	public void animate(Animation animation) {
		mAnimation = animation;
		mAnimationStart = SystemClock.uptimeMillis();
		invalidate();
	}

	private float axisMax() {
		if (mMaxAxisValue > 0) {
			return mMaxAxisValue;
		}
		float max = 0;
		for (LineSet set : mSets) {
			for (int i = 0; i < set.size(); i++) {
				max = Math.max(max, set.getEntry(i).getValue());
			}
		}
		return max > 0 ? max : 1;
	}

	private float labelHeight() {
		return mLabels ? -mLabelPaint.ascent() + mLabelPaint.descent() : 0;
	}

	private float chartLeft() {
		if (!mLabels) {
			return getPaddingLeft();
		}
		float width = mLabelPaint.measureText(String.valueOf((int) axisMax()));
		return getPaddingLeft() + width + 4 * mDensity;
	}

	private float chartTop() {
		// Room for the value shown above a selected entry and for the dots.
		return getPaddingTop() + labelHeight() + 12 * mDensity;
	}

	private float chartBottom() {
		return getHeight() - getPaddingBottom() - (mLabels ? labelHeight() + 4 * mDensity : 0);
	}

	private float chartRight() {
		return getWidth() - getPaddingRight() - 8 * mDensity;
	}

	private float entryX(int index, int count) {
		float left = chartLeft() + mBorderSpacing;
		float right = chartRight() - mBorderSpacing;
		if (count <= 1) {
			return (left + right) / 2;
		}
		return left + index * (right - left) / (count - 1);
	}

	private float entryY(float value, float progress) {
		float top = chartTop();
		float bottom = chartBottom();
		float y = bottom - (value / axisMax()) * (bottom - top) * progress;
		return Math.max(top, Math.min(bottom, y));
	}

	private float progress() {
		if (mAnimation == null) {
			return 1f;
		}
		return mAnimation.progressAt(SystemClock.uptimeMillis() - mAnimationStart);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float progress = progress();
		float left = chartLeft();
		float right = chartRight();
		float bottom = chartBottom();

		if (mLabels && mAxisStep > 0 && mMaxAxisValue > 0) {
			mLabelPaint.setTextAlign(Paint.Align.RIGHT);
			for (int v = 0; v <= mMaxAxisValue; v += mAxisStep) {
				float y = entryY(v, 1f);
				canvas.drawText(String.valueOf(v), left - 4 * mDensity,
						y + (-mLabelPaint.ascent() - mLabelPaint.descent()) / 2, mLabelPaint);
			}
		}
		if (mAxisX) {
			canvas.drawLine(left, bottom, right, bottom, mAxisPaint);
		}

		for (LineSet set : mSets) {
			int count = set.size();
			if (count == 0) {
				continue;
			}
			Path path = new Path();
			for (int i = 0; i < count; i++) {
				float x = entryX(i, count);
				float y = entryY(set.getEntry(i).getValue(), progress);
				if (i == 0) {
					path.moveTo(x, y);
				} else {
					path.lineTo(x, y);
				}
			}
			mLinePaint.setColor(set.getLineColor());
			canvas.drawPath(path, mLinePaint);

			mDotPaint.setColor(set.getDotsColor());
			mLabelPaint.setTextAlign(Paint.Align.CENTER);
			for (int i = 0; i < count; i++) {
				Point point = set.getEntry(i);
				float x = entryX(i, count);
				float y = entryY(point.getValue(), progress);
				if (set.hasDots() && point.getPointState() == Point.PointStateStandard) {
					canvas.drawCircle(x, y, set.getDotsRadius(), mDotPaint);
				}
				if (i == mSelectedIndex) {
					canvas.drawCircle(x, y, set.getDotsRadius() * 1.6f, mDotPaint);
					canvas.drawText(formatValue(point.getValue()), x,
							y - set.getDotsRadius() * 1.6f - mLabelPaint.descent() - 2 * mDensity, mLabelPaint);
				}
				String label = point.getLabel();
				if (mLabels && label != null && label.length() > 0) {
					canvas.drawText(label, x, bottom + 4 * mDensity - mLabelPaint.ascent(), mLabelPaint);
				}
			}
		}

		if (progress < 1f) {
			postInvalidateOnAnimation();
		}
	}

	private static String formatValue(float value) {
		if (value == (int) value) {
			return String.valueOf((int) value);
		}
		return String.valueOf(value);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			return true;
		case MotionEvent.ACTION_UP: {
			int[] hit = findEntry(event.getX(), event.getY());
			if (hit != null) {
				performClick();
				if (mEntryListener != null) {
					mEntryListener.onClick(hit[0], hit[1]);
				}
			}
			return true;
		}
		default:
			return super.onTouchEvent(event);
		}
	}

	/**
	 * The entry whose column holds the point: the view's full height, and half the gap to each
	 * neighbour (at least twice the dot radius) either side of the entry. The entry nearest in x
	 * wins; between sets with entries at the same x, the one nearest in y. Returns
	 * {setIndex, entryIndex} or null.
	 */
	private int[] findEntry(float x, float y) {
		if (y < getPaddingTop() || y > getHeight() - getPaddingBottom()) {
			return null;
		}
		float progress = progress();
		int[] best = null;
		float bestDx = Float.MAX_VALUE;
		float bestDy = Float.MAX_VALUE;
		for (int s = 0; s < mSets.size(); s++) {
			LineSet set = mSets.get(s);
			int count = set.size();
			float halfGap = count > 1 ? (entryX(1, count) - entryX(0, count)) / 2 : chartRight() - chartLeft();
			float reach = Math.max(halfGap, set.getDotsRadius() * 2);
			for (int i = 0; i < count; i++) {
				float dx = Math.abs(x - entryX(i, count));
				if (dx > reach) {
					continue;
				}
				float dy = Math.abs(y - entryY(set.getEntry(i).getValue(), progress));
				if (dx < bestDx - 0.5f || (dx <= bestDx + 0.5f && dy < bestDy)) {
					bestDx = dx;
					bestDy = dy;
					best = new int[] { s, i };
				}
			}
		}
		return best;
	}
}
