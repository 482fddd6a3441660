/*
 * Feeds a ListView with a topic's replies, optionally preceded by one header row that a
 * TopicInfoView supplies. A batch of replies is appended and the list refreshed, while a single
 * new reply goes to the front. getView shifts positions by one when the header exists, fills a
 * recycled item_comment row, and starts an asynchronous avatar download on every bind.
 */
package com.lorredor.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galhttprequest.GalHttpRequest;
import com.lorredor.model.Reply;
import com.lorredor.nongxun.R;
import com.lorredor.util.MyImageCallBack;
import com.lorredor.util.TextUtil;

import java.util.ArrayList;

public class ReplyAdapter extends BaseAdapter{

	private ArrayList<Reply> datas;
	private Context mContext;
	private TopicInfoView topicInfoView;
	
	public ReplyAdapter(Context context, TopicInfoView topicInfoView) {
		this.mContext = context;
		this.topicInfoView = topicInfoView;
		datas = new ArrayList<Reply>();
	}
	
	/**
	 * A null batch is ignored. Otherwise replies are appended after the existing ones.
	 */
	public void addData(ArrayList<Reply> data) {
		if(data == null)
			return;
		
		datas.addAll(data);
		this.notifyDataSetChanged();
	}
	
	/**
	 * Inserts at index 0 so the newest reply appears first, directly under the header row.
	 */
	public void addData(Reply data) {
		datas.add(0, data);
		this.notifyDataSetChanged();
	}
	
	/**
	 * Does not call notifyDataSetChanged, so the caller must refresh the list afterwards.
	 */
	public void clear() {
		datas.clear();
	}
	
	@Override
	public int getCount() {
		// The header adds one row: three replies with a header give a count of four.
		return (topicInfoView == null) ? datas.size() : datas.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if(position == 0 && topicInfoView != null) {
			return topicInfoView.getView();
		}
		
		// The header view is never tagged here. A recycled header therefore fails this check, and
		// a fresh reply row is inflated instead of casting a null tag.
		if(convertView == null || convertView.getTag() == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_comment,null);
			viewHolder = new ViewHolder();
			
			viewHolder.avatarImg = (ImageView) convertView.findViewById(R.id.avatar_img);
			viewHolder.nameTxt = (TextView) convertView.findViewById(R.id.name_txt);
			viewHolder.timeTxt = (TextView) convertView.findViewById(R.id.time_txt);
			viewHolder.commentTxt = (TextView) convertView.findViewById(R.id.comment_txt);
			
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		int index = (topicInfoView == null) ? position : position - 1; //如果有第一个view，那么实际list的位置要减去1
		Reply reply = datas.get(index);
		
		// A download starts on every bind, including rebinds of recycled rows.
		GalHttpRequest request = GalHttpRequest.requestWithURL(mContext, reply.userAvatar);
		request.startAsynRequestBitmap(new MyImageCallBack(viewHolder.avatarImg, TextUtil.formatUrl(reply.userAvatar)));
		viewHolder.nameTxt.setText(reply.userName);
		viewHolder.commentTxt.setText(reply.content);
		viewHolder.timeTxt.setText(TextUtil.getTime(reply.time));
		
		convertView.setTag(viewHolder);
		return convertView;
	}

	private class ViewHolder {
		public ImageView avatarImg;
		public TextView nameTxt;
		public TextView timeTxt;
		public TextView commentTxt;
	}
}
