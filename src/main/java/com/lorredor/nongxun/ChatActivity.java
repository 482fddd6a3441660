package com.lorredor.nongxun;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.exceptions.EaseMobException;
import com.lorredor.util.Constant;
import com.lorredor.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天室：加入房间，显示和发送消息，进入本聊天室的活动
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener {
	private String roomId;
	private String roomName;
	private EditText messageEdt;
	private ListView messageList;
	private MessageAdapter mAdapter = new MessageAdapter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		roomId = getIntent().getStringExtra("userId");
		roomName = getIntent().getStringExtra(Constant.CHAT_NAME_KEY);
		init();
	}

	@Override
	protected void init() {
		initBack();
		TextView nameTxt = (TextView) findViewById(R.id.name_txt);
		nameTxt.setText(roomName);
		messageEdt = (EditText) findViewById(R.id.et_sendmessage);
		messageList = (ListView) findViewById(R.id.list);
		messageList.setAdapter(mAdapter);
		findViewById(R.id.btn_send).setOnClickListener(this);
		findViewById(R.id.huodong_btn).setOnClickListener(this);
		try {
			EMChatManager.getInstance().joinChatRoom(roomId);
			refresh();
		} catch (EaseMobException e) {
			Toast.makeText(this, "加入聊天室失败", Toast.LENGTH_SHORT).show();
		}
	}

	private void refresh() throws EaseMobException {
		mAdapter.messages = EMChatManager.getInstance().getMessages(roomId);
		mAdapter.notifyDataSetChanged();
		messageList.setSelection(mAdapter.getCount() - 1);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_send:
			String text = messageEdt.getText().toString().trim();
			if (TextUtil.isEmpty(text)) {
				Toast.makeText(this, "请输入消息内容", Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				EMChatManager.getInstance().sendTextMessage(roomId, text);
				messageEdt.setText("");
				refresh();
			} catch (EaseMobException e) {
				Toast.makeText(this, R.string.send_fail, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.huodong_btn:
			Intent intent = new Intent();
			intent.setClass(this, ChatRoomAcActivity.class);
			intent.putExtra(Constant.CHAT_NAME_KEY, roomName);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	private class MessageAdapter extends BaseAdapter {
		List<EMMessage> messages = new ArrayList<EMMessage>();

		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Object getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return isMine(messages.get(position)) ? 0 : 1;
		}

		private boolean isMine(EMMessage message) {
			return message.getFrom().equals(EMChatManager.getInstance().getCurrentUser());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			EMMessage message = messages.get(position);
			if (convertView == null) {
				convertView = LayoutInflater.from(ChatActivity.this).inflate(
						isMine(message) ? R.layout.row_sent_message : R.layout.row_received_message, parent, false);
			}
			((TextView) convertView.findViewById(R.id.tv_userid)).setText(message.getFrom());
			((TextView) convertView.findViewById(R.id.tv_chatcontent)).setText(message.getText());
			return convertView;
		}
	}
}
