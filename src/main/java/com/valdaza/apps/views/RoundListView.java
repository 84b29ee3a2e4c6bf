package com.valdaza.apps.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * <p>
 * Round listview where the user can include rounded items.
 * </p>
 * 
 */
public class RoundListView extends ListView {

	private static final int DEFAULT_RADIUS = 40;

	/**
	 * Horizontal and vertical corner radii in pixels; both start at DEFAULT_RADIUS and a change
	 * takes effect on the next draw.
	 */
	public int roundingRadiusX;
	public int roundingRadiusY;

	public RoundListView(Context context) {
		super(context);
		initParameters();
	}

	public RoundListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initParameters();
	}

	public RoundListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initParameters();
	}

	/**
	 * <p>
	 * Initialize our Round ListView
	 * </p>
	 */
	private void initParameters() {
		this.roundingRadiusX = DEFAULT_RADIUS;
		this.roundingRadiusY = DEFAULT_RADIUS;
	}

	@Override
	public void onDraw(Canvas theCanvas) {
		super.onDraw(theCanvas);

		Path path = new Path();
		// Uses the measured size, so the rounded rectangle covers the whole view from its top-left
		// corner; the path is rebuilt on every draw.
		RectF rect = new RectF(0, 0, this.getMeasuredWidth(),
				this.getMeasuredHeight());
		path.addRoundRect(rect, this.roundingRadiusX, this.roundingRadiusY,
				Path.Direction.CCW);

		// The clip is set after super.onDraw has drawn, so it only affects what is drawn later on
		// this canvas in the same pass, such as the children drawn after onDraw.
		theCanvas.clipPath(path);
	}

	/**
	 * @return the roundingRadiusY
	 */
	public int getRoundingRadiusY() {
		return this.roundingRadiusY;
	}

	/**
	 * @param roundingRadiusY
	 *            the roundingRadiusY to set
	 */
	public void setRoundingRadiusY(int roundingRadiusY) {
		this.roundingRadiusY = roundingRadiusY;
	}

	/**
	 * @return the roundingRadiusX
	 */
	public int getRoundingRadiusX() {
		return this.roundingRadiusX;
	}

	/**
	 * @param roundingRadiusX
	 *            the roundingRadiusX to set
	 */
	public void setRoundingRadiusX(int roundingRadiusX) {
		this.roundingRadiusX = roundingRadiusX;
	}
}
