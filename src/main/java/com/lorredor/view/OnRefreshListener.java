package com.lorredor.view;

/**
 * RefreshListView的下拉刷新和上拉加载更多回调
 */
public interface OnRefreshListener {
	void onRefresh();

	void onLoadMoring();
}
