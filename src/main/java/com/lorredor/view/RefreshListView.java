package com.lorredor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorredor.nongxun.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 第0行是下拉刷新头的ListView；拉到底部时加载更多
 */
public class RefreshListView extends ListView implements AbsListView.OnScrollListener {
	private static final int STATE_DONE = 0;
	private static final int STATE_PULL = 1;
	private static final int STATE_RELEASE = 2;
	private static final int STATE_REFRESHING = 3;

	private View header;
	private View footer;
	private View headerArrow;
	private View headerProgress;
	private TextView headerState;
	private TextView headerTime;
	private int headerHeight;
	private int state = STATE_DONE;
	private int scrollState = SCROLL_STATE_IDLE;
	private boolean isLoadingMore = false;
	private float startY = -1;
	private OnRefreshListener mListener;

	public RefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		header = inflater.inflate(R.layout.activity_listview_refresh_header, this, false);
		headerArrow = header.findViewById(R.id.iv_listview_header_down_arrow);
		headerProgress = header.findViewById(R.id.pb_listview_header_progress);
		headerState = (TextView) header.findViewById(R.id.tv_listview_header_state);
		headerTime = (TextView) header.findViewById(R.id.tv_listview_header_last_update_time);
		header.measure(0, 0);
		headerHeight = header.getMeasuredHeight();
		header.setPadding(0, -headerHeight, 0, 0);
		addHeaderView(header);
		footer = inflater.inflate(R.layout.activity_listview_refresh_footer, this, false);
		footer.setVisibility(View.GONE);
		addFooterView(footer);
		setOnScrollListener(this);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	/**
	 * 刷新或加载更多结束后调用
	 */
	public void onRefreshFinish() {
		if (state == STATE_REFRESHING) {
			headerTime.setText(new SimpleDateFormat("MM-dd HH:mm").format(new Date()));
		}
		setState(STATE_DONE);
		isLoadingMore = false;
		footer.setVisibility(View.GONE);
	}

	private void setState(int newState) {
		state = newState;
		headerArrow.setVisibility(state == STATE_REFRESHING ? View.GONE : View.VISIBLE);
		headerProgress.setVisibility(state == STATE_REFRESHING ? View.VISIBLE : View.GONE);
		headerArrow.setRotation(state == STATE_RELEASE ? 180 : 0);
		if (state == STATE_PULL) {
			headerState.setText("下拉刷新");
		} else if (state == STATE_RELEASE) {
			headerState.setText("松开刷新");
		} else if (state == STATE_REFRESHING) {
			headerState.setText("正在刷新...");
			header.setPadding(0, 0, 0, 0);
		} else {
			header.setPadding(0, -headerHeight, 0, 0);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startY = getFirstVisiblePosition() == 0 ? event.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (startY < 0 && getFirstVisiblePosition() == 0) {
				startY = event.getY();
			}
			if (startY >= 0 && state != STATE_REFRESHING) {
				int offset = (int) ((event.getY() - startY) / 2);
				if (offset > 0) {
					setState(offset >= headerHeight ? STATE_RELEASE : STATE_PULL);
					header.setPadding(0, offset - headerHeight, 0, 0);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (state == STATE_RELEASE) {
				setState(STATE_REFRESHING);
				if (mListener != null) {
					mListener.onRefresh();
				}
			} else if (state == STATE_PULL) {
				setState(STATE_DONE);
			}
			startY = -1;
			break;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// 用户滚动到最后一行，且头和尾之外有数据时加载更多
		if (scrollState != SCROLL_STATE_IDLE && totalItemCount > 2 && firstVisibleItem + visibleItemCount >= totalItemCount && !isLoadingMore
				&& state == STATE_DONE && mListener != null) {
			isLoadingMore = true;
			footer.setVisibility(View.VISIBLE);
			mListener.onLoadMoring();
		}
	}
}
