/*
 * Shows a list of Item names in a dialog, reports the tapped item to one optional listener, and
 * then closes. The inner adapter reads the dialog's datas field directly, so swapping that list
 * through a setter and notifying the adapter is how the rows change.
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

import com.lorredor.model.Item;
import com.lorredor.nongxun.R;

import java.util.ArrayList;

public class ItemDialog extends Dialog {
	private ArrayList<Item> datas;
	private OnDataClickListener mListener;
	private Context mContext;
	private ItemAdapter mAdapter;

	public ItemDialog(Context context) {
		super(context, R.style.dialog);
		mContext = context;
		setContentView(R.layout.item_list);
		datas = new ArrayList<Item>();
		ListView itemList = (ListView) findViewById(R.id.item_list);
		itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (mListener != null) {
					// The list has no header, so the position indexes datas directly. The dialog
					// dismisses whether or not a listener is set.
					mListener.onDataClick(datas.get(position));
				}
				dismiss();
			}
		});
		mAdapter = new ItemAdapter();
		itemList.setAdapter(mAdapter);
	}

	/**
	 * The list is kept by reference; notifying makes the adapter recount and rebind its rows from
	 * the new list.
	 */
	public void setData(ArrayList<Item> data) {
		this.datas = data;
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Takes the same steps as setData: it replaces the list and notifies the adapter.
	 */
	public void setDataHidden(ArrayList<Item> data) {
		this.datas = data;
		mAdapter.notifyDataSetChanged();
	}

	public void setOnDataClickListener(OnDataClickListener listener) {
		this.mListener = listener;
	}

	private class ViewHolder {
		public TextView itemTxt;
	}

	private class ItemAdapter extends BaseAdapter {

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
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.item_sorted, null);
				holder = new ViewHolder();
				holder.itemTxt = (TextView) convertView
						.findViewById(R.id.item_txt);

			} else {
				// A reused row carries the holder that the end of its first bind stored in the
				// tag.
				holder = (ViewHolder) convertView.getTag();
			}
			Item item = datas.get(position);
			holder.itemTxt.setText(item.name);
			convertView.setTag(holder);
			return convertView;
		}

	}

	public interface OnDataClickListener {
		public void onDataClick(Item item);
	}
}
