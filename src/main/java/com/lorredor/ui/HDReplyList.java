/*
 * Lists replies under an optional header view supplied at construction. When a header is given it
 * takes position 0, getCount adds one row for it and getView shifts every other position down by
 * one to index the reply list. New single replies go to the top, while batches are appended, and
 * each bound row starts an asynchronous avatar request.
 */
package com.lorredor.ui;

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

public class HDReplyList extends BaseAdapter{
	private Context mContext;
	private ArrayList<Reply> datas;
	/**
	 * Header shown as the first row when non-null; it is returned as is, never inflated or filled
	 * by this adapter.
	 */
	private View bindedView;

	public HDReplyList(Context context, View view) {
		this.mContext = context;
		bindedView = view;
		datas = new ArrayList<Reply>();
	}
	
	public void addData(ArrayList<Reply> data) {
		if (data != null) {
			datas.addAll(data);
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Puts a single reply in front of the rest, so it appears just below the header.
	 */
	public void addData(Reply data) {
		datas.add(0, data);
		notifyDataSetChanged();
	}
	
	public void clear() {
		datas.clear();
	}

	@Override
	public int getCount() {
		// With a header, two replies give a count of 3.
		return bindedView == null ? datas.size() : datas.size() + 1;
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
		// The bound view, if any, is shown as the first row
		if (position == 0 && bindedView != null) {
			return bindedView;
		}
		
		ViewHolder holder = null;
		// Only a view that carries a holder tag is reused; a view without one is inflated afresh
		// instead of being cast.
		if (convertView != null && convertView.getTag() != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_comment, null);
			
			holder = new ViewHolder();
			holder.avatarImg = (ImageView) convertView.findViewById(R.id.avatar_img);
			holder.nameTxt = (TextView) convertView.findViewById(R.id.name_txt);
			holder.timeTxt = (TextView) convertView.findViewById(R.id.time_txt);
			holder.commentTxt = (TextView) convertView.findViewById(R.id.comment_txt);
			
			// Avatar and name stay hidden in this list even though getView still fills them.
			holder.avatarImg.setVisibility(View.GONE);
			holder.nameTxt.setVisibility(View.GONE);
		}
		
		// With a header, position 3 reads reply index 2.
		int i = bindedView == null ? position : position - 1;
		
		Reply reply = datas.get(i);
		
		// Each bind starts a new avatar request, including when a row is scrolled back into view.
		GalHttpRequest request = GalHttpRequest.requestWithURL(mContext, reply.userAvatar);
		request.startAsynRequestBitmap(new MyImageCallBack(holder.avatarImg, TextUtil.formatUrl(reply.userAvatar)));
		
		holder.nameTxt.setText(reply.userName);
		holder.commentTxt.setText(reply.content);
		holder.timeTxt.setText(TextUtil.getTime(reply.time));
		
		convertView.setTag(holder);
		
		return convertView;
	}
	
	private class ViewHolder {
		public ImageView avatarImg;
		public TextView nameTxt;
		public TextView timeTxt;
		public TextView commentTxt;
	}

}
