/*
 * Custom view that draws a pie chart once from a list of slices, each holding a count and a color.
 * Callers set geometry, background color and then data. setData arms the IS_READY_TO_DRAW state,
 * the next onDraw paints every slice and moves to IS_DRAW, and later onDraw passes paint nothing
 * until setData or setState arms the view again.
 */
package com.valdaza.apps.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

public class PieChart extends View {

	/**
	 * Angle in degrees where the first slice begins, measured clockwise from the three o'clock
	 * position as drawArc defines it.
	 */
	private static final float START_INC = 30;
	private static final int WAIT = 0;
	private static final int IS_READY_TO_DRAW = 1;
	private static final int IS_DRAW = 2;

	private int mWidth;
	private int mHeight;
	private int mGapLeft;
	private int mGapRight;
	private int mGapTop;
	private int mGapBottom;

	private int mBgColor;

	private long mMaxConnection;

	private List<PieChartItem> mDataArray;

	private float mStart;
	private float mSweep;

	private Paint mBgPaints = new Paint();
	private Paint mLinePaints = new Paint();

	private int mState = WAIT;

	public PieChart(Context context, AttributeSet s) {
		super(context, s);
	}

	public PieChart(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas inputCanvas) {
		super.onDraw(inputCanvas);
		switch (mState) {
		case WAIT:
			break;
		case IS_READY_TO_DRAW: {
			inputCanvas.drawColor(mBgColor);
			mBgPaints.setAntiAlias(true);
			mBgPaints.setStyle(Paint.Style.FILL);
			mBgPaints.setColor(Color.TRANSPARENT);
			mBgPaints.setStrokeWidth(0.5f);

			mLinePaints.setAntiAlias(true);
			mLinePaints.setStyle(Paint.Style.STROKE);
			mLinePaints.setColor(Color.TRANSPARENT);
			mLinePaints.setStrokeWidth(0.5f);

			// The oval fits the width and height given to setGeometry minus the gaps, not the
			// view's measured size.
			RectF ovals = new RectF(mGapLeft, mGapTop, mWidth - mGapRight,
					mHeight - mGapBottom);
			mStart = START_INC;

			for (int i = 0; i < mDataArray.size(); i++) {
				PieChartItem item = mDataArray.get(i);
				mBgPaints.setColor(item.color);

				// Each slice's angle is the item's share of mMaxConnection: with a total of 200,
				// counts 50 and 150 give 90 and 270 degrees, drawn from 30 and then from 120.
				mSweep = 360 * ((float) item.count / mMaxConnection);

				inputCanvas.drawArc(ovals, mStart, mSweep, true, mBgPaints);
				// Second pass with the outline paint over the same wedge, whose stroke color is
				// set to transparent above.
				inputCanvas.drawArc(ovals, mStart, mSweep, true, mLinePaints);

				mStart += mSweep;
			}
			mState = IS_DRAW;
			break;
		}
		case IS_DRAW:
			break;
		}
	}

	public void setGeometry(int width, int height, int gapLeft, int gapRight,
			int gapTop, int gapBottom) {
		mWidth = width;
		mHeight = height;
		mGapLeft = gapLeft;
		mGapRight = gapRight;
		mGapTop = gapTop;
		mGapBottom = gapBottom;
	}

	public void setSkinParams(int bgColor) {
		mBgColor = bgColor;
	}

	public void setData(List<PieChartItem> data, long maxConnection) {
		mDataArray = data;
		mMaxConnection = maxConnection;
		mState = IS_READY_TO_DRAW;
	}

	public void setState(int state) {
		mState = state;
	}

	/**
	 * Indices out of range are clamped to the first or last item; returns transparent when no data
	 * has been set.
	 */
	public int getColorValue(int index) {
		if (mDataArray != null) {
			if (index < 0) {
				return mDataArray.get(0).color;
			} else if (index >= mDataArray.size()) {
				return mDataArray.get(mDataArray.size() - 1).color;
			} else {
				return mDataArray.get(index).color;
			}
		}
		return Color.TRANSPARENT;
	}

	public static class PieChartItem {
		public long count;
		public int color;

		public PieChartItem() {
		}

		public PieChartItem(long count, int color) {
			this.count = count;
			this.color = color;
		}
	}
}
