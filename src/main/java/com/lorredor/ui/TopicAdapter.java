/*
 * Binds a list of topics to item_topic rows in a ListView. Data only grows through addData, which
 * appends and refreshes; clear empties the list without refreshing. Each bind writes the date part
 * of the submit time, the counters and the up badge. When a picture path exists, it is resolved
 * against the image server and loaded asynchronously over a placeholder background. hideComment
 * must be called before rows are first inflated, because only newly created rows read the flag.
 */
package com.lorredor.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galhttprequest.GalHttpRequest;
import com.lorredor.model.Topic;
import com.lorredor.nongxun.R;
import com.lorredor.util.MyImageCallBack;
import com.lorredor.util.TextUtil;
import com.lorredor.util.Config;

import java.util.ArrayList;

public class TopicAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<Topic> datas;
	private boolean isHideComment = false;
	
	public TopicAdapter(Context context) {
		this.mContext = context;
		datas = new ArrayList<Topic>();
	}
	
	public void hideComment() {
		isHideComment = true;
	}
	
	//若要清楚数据，必须在更新UI的程序中使用该方法
	public void clear() {
		datas.clear();
	}
	
	public void addData(ArrayList<Topic> data) {
		if(data == null)
			return;
		
		datas.addAll(data);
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

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		
		// The ViewHolder is attached as the tag at the end of getView, so every recycled row
		// already carries one.
		if(convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_topic, null);
			
			viewHolder.timeTxt = (TextView) convertView.findViewById(R.id.time_txt);
			viewHolder.titleTxt = (TextView) convertView.findViewById(R.id.title_txt);
			viewHolder.submitorTxt = (TextView) convertView.findViewById(R.id.submitor_txt);
			viewHolder.pictureImg = (ImageView) convertView.findViewById(R.id.picture_img);
			viewHolder.upTxt = (TextView) convertView.findViewById(R.id.up_txt);
			viewHolder.likeTxt = (TextView) convertView.findViewById(R.id.like_txt);
			viewHolder.commentTxt = (TextView) convertView.findViewById(R.id.comment_txt);
			viewHolder.commentPanel = (LinearLayout) convertView.findViewById(R.id.comment_panel);
			
			// Only checked at inflation time, so rows created before hideComment keep their
			// comment panel.
			if(isHideComment)
				viewHolder.commentPanel.setVisibility(View.GONE);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		Topic item = datas.get(position);
		viewHolder.timeTxt.setText(formatTime(item.submitTime));
		viewHolder.titleTxt.setText(item.title);
		viewHolder.submitorTxt.setText(item.submitor);
		// Appending to an empty string turns the int counts into text, because passing a bare int
		// to setText would be taken as a resource id.
		viewHolder.likeTxt.setText(item.likeNum +"");
		viewHolder.commentTxt.setText(item.replyNum+"");
		
        // Visibility is set in both branches because a recycled row may still show the previous
        // topic's picture.
        if(TextUtil.isEmpty(item.pictureUrl)) {
        	viewHolder.pictureImg.setVisibility(View.GONE);
        } else {
			String pictureUrl = item.pictureUrl;
			// Relative paths are prefixed with Config.IMAGE_SERVER, so img/a.jpg becomes
			// IMAGE_SERVER followed by img/a.jpg. Any value beginning with http is used as it is.
			if(!pictureUrl.startsWith("http"))
				pictureUrl = Config.IMAGE_SERVER + pictureUrl;
        	viewHolder.pictureImg.setVisibility(View.VISIBLE);
        	viewHolder.pictureImg.setBackgroundResource(R.drawable.drawable_no_picture);
        	GalHttpRequest request = GalHttpRequest.requestWithURL(mContext, pictureUrl);
        	request.startAsynRequestBitmap(new MyImageCallBack(viewHolder.pictureImg, TextUtil.formatUrl(pictureUrl)));
        }

        if(item.isUp)
			viewHolder.upTxt.setVisibility(View.VISIBLE);
		else
			viewHolder.upTxt.setVisibility(View.GONE);
        
		convertView.setTag(viewHolder);
		return convertView;
	}
	
	private String formatTime(String time) {
		// Keeps the first 10 characters: a 19-character timestamp is cut to its first 10, and
		// shorter strings are returned unchanged. time must not be null.
		return (time.length() >= 10) ? time.substring(0, 10) : time;
	}
	
	private class ViewHolder {
		public TextView timeTxt;
		public TextView titleTxt;
		public TextView submitorTxt;
		public ImageView pictureImg;
		public TextView upTxt;
		public TextView likeTxt;
		public TextView commentTxt;
		public LinearLayout commentPanel;
	}
}
