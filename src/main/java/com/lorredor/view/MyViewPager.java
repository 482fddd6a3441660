package com.lorredor.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * 能报告点击了第几页的ViewPager
 */
public class MyViewPager extends ViewPager {
	private OnChildClickListener mListener;
	private float downX;
	private float downY;

	public interface OnChildClickListener {
		void onChildClick(int position);
	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnChildClickListener(OnChildClickListener listener) {
		mListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_UP && mListener != null) {
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (Math.abs(event.getX() - downX) < slop && Math.abs(event.getY() - downY) < slop) {
				mListener.onChildClick(getCurrentItem());
			}
		}
		return super.onTouchEvent(event);
	}
}
