/*
 * Draws a five-point line chart over a grid: a bordered box whose horizontal lines divide the
 * height into STEP_NUM bands and whose vertical lines split the width into DAY_COUNT columns.
 * onDraw paints the grid first, then date labels running from today back four days, then the
 * middle and top value labels on the right, and finally the data points joined by lines. All four
 * passes take their positions from PADDING and from mWidth and mHeight, which onMeasure sets.
 * Values are scaled between startValue and endValue.
 */
package com.lorredor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class GraphView extends View {
	private final static int DEFAULT_WIDTH = 100;
	private final static int DEFAULT_HEIGHT = 300;
	private final static int STEP_NUM = 9;
	private final static int DAY_COUNT = 4;
	private int mWidth = DEFAULT_WIDTH;
	private int mHeight = DEFAULT_HEIGHT;
	private int PADDING = 32;
	private int TEXT_PADDING = 16;
	private int startValue = 0;
	private int endValue = 100;
	private Paint linePaint;
	private Paint dataPaint;

	private int DEFUALT_DATA_COLOR = Color.parseColor("#86d3ef");
	private int DEFAULT_DATA_LINE_SIZE = 6;
	private int DEFAULT_DATA_POINT_SIZE = 8;

	/**
	 * Always holds exactly five entries, one per date column from left to right, with index 0 on
	 * the y axis; setValues enforces the length.
	 */
	private int[] values = { 0, 20, 90, 70, 20 };

	private class Point {
		public float x, y;
	}

	public GraphView(Context context) {
		super(context);
		init();
	}

	public GraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void setValues(int[] values) {
		// STEP_NUM - 4 is 5, the DAY_COUNT + 1 points that drawData reads; null or any other
		// length is ignored and the previous values stay.
		if (values == null || values.length != STEP_NUM - 4) {
			return;
		}
		this.values = values;
		postInvalidate();
	}

	/**
	 * Sets the range mapped onto the plot height. Unlike setValues, this does not invalidate the
	 * view, and endValue must differ from startValue or the scaling divides by zero.
	 */
	public void setValue(int startValue, int endValue) {
		this.startValue = startValue;
		this.endValue = endValue;
	}

	private void init() {
		linePaint = new Paint();
		linePaint.setColor(Color.GRAY);
		linePaint.setStrokeWidth(2);
		linePaint.setTextSize(12);
		dataPaint = new Paint();
		dataPaint.setStrokeWidth(DEFAULT_DATA_LINE_SIZE);
		dataPaint.setColor(DEFUALT_DATA_COLOR);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawAxis(canvas);
		drawDates(canvas);
		drawValue(canvas);
		drawData(canvas);
	}

	public void drawAxis(Canvas canvas) {
		Point orign = new Point();
		orign.x = PADDING;
		orign.y = mHeight - PADDING;
		int xLength = mWidth - PADDING * 2;
		int yLength = mHeight - PADDING * 2;
		// 绘制主要的x,y轴
		canvas.drawLine(orign.x, orign.y, orign.x + xLength, orign.y, linePaint);
		canvas.drawLine(orign.x, orign.y, orign.x, orign.y - yLength, linePaint);
		// 补全缺失的x，y
		canvas.drawLine(orign.x, orign.y - yLength, orign.x + xLength, orign.y - yLength, linePaint);
		canvas.drawLine(orign.x + xLength, orign.y, orign.x + xLength, orign.y - yLength, linePaint);
		// Integer division: with the default height 300, yLength is 236 and step is 26, so the
		// eight inner lines sit 26 px apart and the top band is 2 px taller.
		int step = yLength / STEP_NUM;
		for (int i = 1; i < STEP_NUM; i++) {
			canvas.drawLine(orign.x, orign.y - i * step, orign.x + xLength, orign.y - i * step, linePaint);
		}
		step = xLength / DAY_COUNT;
		for (int i = 1; i < DAY_COUNT; i++) {
			canvas.drawLine(orign.x + i * step, orign.y, orign.x + i * step, orign.y - yLength, linePaint);
		}
	}

	private void drawDates(Canvas canvas) {
		SimpleDateFormat format = new SimpleDateFormat("MM-dd");
		Date date = new Date();
		int xLength = mWidth - PADDING * 2;
		// Today's label starts TEXT_PADDING to the left of the right axis; each earlier day goes
		// one column further left, giving five labels in total.
		int tmpX = mWidth - PADDING - TEXT_PADDING;
		int tmpY = mHeight - TEXT_PADDING;
		int step = xLength / DAY_COUNT;
		canvas.drawText(format.format(date), tmpX, tmpY, linePaint);
		for (int i = 1; i <= DAY_COUNT; i++) {
			date = getLastDate(date);
			tmpX -= step;
			canvas.drawText(format.format(date), tmpX, tmpY, linePaint);
		}
	}

	private void drawValue(Canvas canvas) {
		int scope = this.endValue - this.startValue;
		// Midpoint of the range: for 0..100 it is 100 - 100/2 = 50, drawn four grid steps
		// (STEP_NUM / 2) above the bottom axis; startValue itself gets no label.
		int middle = this.endValue - scope / 2;
		int yLength = mHeight - PADDING * 2;
		int step = yLength / STEP_NUM;
		int tmpX = mWidth - PADDING + 8;
		int tmpY = mHeight - PADDING;
		canvas.drawText("" + middle, tmpX, tmpY - step * (STEP_NUM / 2), linePaint);
		canvas.drawText("" + endValue, tmpX, PADDING, linePaint);
	}

	private void drawData(Canvas canvas) {
		int scope = this.endValue - this.startValue;
		int yLength = mHeight - PADDING * 2;
		Point orign = new Point();
		orign.x = PADDING;
		orign.y = mHeight - PADDING;
		int xLength = mWidth - PADDING * 2;
		int step = xLength / DAY_COUNT;
		Point begin = new Point();
		Point end = new Point();
		begin.x = orign.x;
		// Maps a value linearly onto the plot: with height 300 and range 0..100, a value of 90
		// gives 268 - 0.9 * 236 ≈ 55.6. Values outside the range fall outside the box.
		begin.y = orign.y - (values[0] - startValue) * 1.0f / scope * yLength;
		dataPaint.setStrokeWidth(DEFAULT_DATA_LINE_SIZE);
		canvas.drawCircle(begin.x, begin.y, DEFAULT_DATA_POINT_SIZE, dataPaint);
		for (int i = 1; i <= DAY_COUNT; i++) {
			end.x = orign.x + i * step;
			end.y = orign.y - (values[i] - startValue) * 1.0f / scope * yLength;
			canvas.drawCircle(end.x, end.y, DEFAULT_DATA_POINT_SIZE, dataPaint);
			canvas.drawLine(begin.x, begin.y, end.x, end.y, dataPaint);
			// The end point becomes the start of the next segment, so each line joins two
			// consecutive values.
			begin.x = end.x;
			begin.y = end.y;
		}
	}

	/**
	 * Steps back one calendar day and lets Calendar handle month and year boundaries.
	 */
	private Date getLastDate(Date curDate) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(curDate);
		calendar.add(Calendar.DATE, -1);
		return calendar.getTime();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w_model = MeasureSpec.getMode(widthMeasureSpec);
		int h_model = MeasureSpec.getMode(heightMeasureSpec);
		int w_width = MeasureSpec.getSize(widthMeasureSpec);
		int h_height = MeasureSpec.getSize(heightMeasureSpec);
		// Sizes the parent does not fix become the 100 by 300 default; mWidth and mHeight cache
		// the chosen size for every drawing pass.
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
