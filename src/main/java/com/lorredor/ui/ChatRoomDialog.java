/*
 * Dialog that lists chat rooms with each room's name and online count. Tapping a row passes that
 * ChatRoom to the registered listener and closes the dialog. The inner adapter reads the datas
 * field directly, so setData swaps the whole list and refreshes it.
 */
package com.lorredor.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorredor.model.ChatRoom;
import com.lorredor.nongxun.R;

import java.util.ArrayList;

public class ChatRoomDialog extends Dialog {

	private OnDataClickListener mListener;
	private ItemAdapter mAdapter;
	private Context mContext;
	/**
	 * Shared with ItemAdapter and the click handler; setData replaces this reference instead of
	 * copying into it.
	 */
	private ArrayList<ChatRoom> datas;

	public ChatRoomDialog(Context context) {
		super(context, R.style.dialog);
		mContext = context;
		setContentView(R.layout.item_list);
		datas = new ArrayList<ChatRoom>();
		
		ListView itemList = (ListView)findViewById(R.id.item_list);
		itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long id) {
				if(mListener != null){
					mListener.onDataClick(datas.get(position));
				}
				// The dialog closes on any tap, even when no listener is set.
				dismiss();
			}
		});
		mAdapter = new ItemAdapter();
		itemList.setAdapter(mAdapter);
	}
	
	private class ItemAdapter extends BaseAdapter{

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
			ViewHolder holder;
			// A new row gets a ViewHolder, while a recycled row reuses the one stored in its tag.
			if(convertView == null){
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_chat_room, null);
				holder = new ViewHolder();
				holder.itemTxt = (TextView)convertView.findViewById(R.id.item_txt);
				holder.numTxt = (TextView)convertView.findViewById(R.id.num_txt);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			ChatRoom item = datas.get(position);
			holder.itemTxt.setText(item.name);
			// The online count is shown with the suffix "人".
			holder.numTxt.setText(item.onlineNum + "人");
			convertView.setTag(holder);
			return convertView;
		}
	}
	
	private class ViewHolder{
		public TextView itemTxt;
		public TextView numTxt;
	}
	
	
	/**
	 * data must not be null, because getCount calls size() on it.
	 */
	public void setData(ArrayList<ChatRoom> data){
		datas = data;
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Behaves exactly like setData: it replaces the list and refreshes the adapter.
	 */
	public void setDataHidden(ArrayList<ChatRoom> data){
		datas = data;
		mAdapter.notifyDataSetChanged();
	}
	
	public interface OnDataClickListener {
		public void onDataClick(ChatRoom data);
	}

	public void setOnDataClickListener(OnDataClickListener listener) {
		mListener = listener;
	}
}
