/*
 * Stand-in for an Easemob chat room: its members and its text messages, kept in this process.
 */
package com.easemob.chat;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class EMChatRoom {
	final Set<String> members = new LinkedHashSet<String>();
	final List<EMMessage> messages = new ArrayList<EMMessage>();

	public List<String> getMembers() {
		return new ArrayList<String>(members);
	}
}
