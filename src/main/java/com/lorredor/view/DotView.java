/*
 * Draws a horizontal row of filled circles centred in the view, painting the circle at the current
 * index in a highlight colour and the rest grey. onMeasure records the size that drawDot centres
 * on, and falls back to 100 by 60 when the parent does not fix the size.
 */
package com.lorredor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class DotView extends View {
	private final static int DEFAULT_WIDTH = 100;
	private final static int DEFAULT_HEIGHT = 60;
	private final static int DOT_SPACE = 30;
	private int mWidth = DEFAULT_WIDTH;
	private int mHeight = DEFAULT_HEIGHT;
	private Paint paint;
	private int dotNum = 3;
	private int currentDotId = 0;

	private int CHECKED_COLOR = Color.parseColor("#86d3ef");

	private int UNCHECKED_COLOR = Color.GRAY;

	public DotView(Context context) {
		super(context);
		init();
	}

	public DotView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(UNCHECKED_COLOR);
	}

	/**
	 * Takes effect on the next redraw; unlike setCurrentId, this does not invalidate the view.
	 */
	public void setDotNum(int num) {
		dotNum = num;

	}

	public int getCurrentId() {
		return currentDotId;
	}

	/**
	 * postInvalidate schedules the redraw, so this may be called off the UI thread. An index
	 * outside 0..dotNum-1 leaves every dot grey.
	 */
	public void setCurrentId(int currentId) {
		this.currentDotId = currentId;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawDot(canvas);
	}

	private void drawDot(Canvas canvas) {
		int xCenter = mWidth / 2;
		int yCenter = mHeight / 2;
		// Centres the row: with width 100 and 3 dots, xStart = 50 - 2*30/2 = 20, which puts the
		// dots at 20, 50 and 80, each with radius 8.
		int xStart = xCenter - (dotNum - 1) * DOT_SPACE / 2;
		for (int i = 0; i < dotNum; i++) {
			if (i == currentDotId) {
				paint.setColor(CHECKED_COLOR);
			} else {
				paint.setColor(UNCHECKED_COLOR);
			}
			canvas.drawCircle(xStart + i * DOT_SPACE, yCenter, 8, paint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w_model = MeasureSpec.getMode(widthMeasureSpec);
		int h_model = MeasureSpec.getMode(heightMeasureSpec);
		int w_width = MeasureSpec.getSize(widthMeasureSpec);
		int h_height = MeasureSpec.getSize(heightMeasureSpec);
		// A size the parent fixes (EXACTLY) is kept; otherwise the default is forced, so drawDot
		// and the measured size agree.
		if (w_model == MeasureSpec.UNSPECIFIED
				|| w_model == MeasureSpec.AT_MOST) {
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(DEFAULT_WIDTH,
					MeasureSpec.EXACTLY);
			mWidth = DEFAULT_WIDTH;
		} else {
			mWidth = w_width;
		}
		if (h_model == MeasureSpec.UNSPECIFIED
				|| h_model == MeasureSpec.AT_MOST) {
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(DEFAULT_HEIGHT,
					MeasureSpec.EXACTLY);
			mHeight = DEFAULT_HEIGHT;
		} else {
			mHeight = h_height;
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
