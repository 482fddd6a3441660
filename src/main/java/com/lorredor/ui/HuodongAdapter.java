package com.lorredor.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorredor.model.Huodong;
import com.lorredor.nongxun.R;

import java.util.ArrayList;

/**
 * 聊天室活动列表
 */
public class HuodongAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<Huodong> datas = new ArrayList<Huodong>();

	public HuodongAdapter(Context context) {
		mContext = context;
	}

	public void addData(ArrayList<Huodong> data) {
		datas.addAll(data);
		notifyDataSetChanged();
	}

	public void clear() {
		datas.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_huodong, null);
		}
		TextView contentTxt = (TextView) convertView.findViewById(R.id.content_txt);
		contentTxt.setText(datas.get(position).content);
		return convertView;
	}
}
