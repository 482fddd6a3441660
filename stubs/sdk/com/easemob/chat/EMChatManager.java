/*
 * Stand-in for the Easemob IM SDK's chat manager. The IM service can't be had here, so this keeps
 * accounts, chat rooms (by id, created when first asked for) and their messages in this process.
 * Callbacks run on the caller's thread.
 */
package com.easemob.chat;

import com.easemob.EMCallBack;
import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EMChatManager {
	private static final EMChatManager INSTANCE = new EMChatManager();

	private final Map<String, String> accounts = new HashMap<String, String>();
	private final Map<String, EMChatRoom> rooms = new HashMap<String, EMChatRoom>();
	private String currentUser;

	public static EMChatManager getInstance() {
		return INSTANCE;
	}

	public synchronized void createAccountOnServer(String username, String password) throws EaseMobException {
		if (username == null || username.isEmpty()) {
			throw new EaseMobException("empty user name");
		}
		if (accounts.containsKey(username)) {
			throw new EaseMobException("user already exists: " + username);
		}
		accounts.put(username, password);
	}

	public void login(String username, String password, EMCallBack callback) {
		synchronized (this) {
			if (password == null || !password.equals(accounts.get(username))) {
				callback.onError(-1, "invalid user name or password");
				return;
			}
			currentUser = username;
		}
		callback.onSuccess();
	}

	public synchronized String getCurrentUser() {
		return currentUser;
	}

	public synchronized EMChatRoom fetchChatRoomFromServer(String roomId) throws EaseMobException {
		if (roomId == null || roomId.isEmpty()) {
			throw new EaseMobException("no such chat room");
		}
		EMChatRoom room = rooms.get(roomId);
		if (room == null) {
			room = new EMChatRoom();
			rooms.put(roomId, room);
		}
		return room;
	}

	/** The logged-in user joins the room and becomes one of its members. */
	public synchronized void joinChatRoom(String roomId) throws EaseMobException {
		if (currentUser == null) {
			throw new EaseMobException("not logged in");
		}
		fetchChatRoomFromServer(roomId).members.add(currentUser);
	}

	public synchronized void sendTextMessage(String roomId, String text) throws EaseMobException {
		EMChatRoom room = fetchChatRoomFromServer(roomId);
		if (!room.members.contains(currentUser)) {
			throw new EaseMobException("not a member of this chat room");
		}
		room.messages.add(new EMMessage(currentUser, text));
	}

	public synchronized List<EMMessage> getMessages(String roomId) throws EaseMobException {
		return new ArrayList<EMMessage>(fetchChatRoomFromServer(roomId).messages);
	}
}
