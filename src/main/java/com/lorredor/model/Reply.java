/*
 * Holds a reply's author name, id, avatar (empty by default), time and content.
 */
package com.lorredor.model;

/**
 * 话题评论
 * @ClassName Reply
 */

public class Reply {
	public String userName;
	public String userId;
	public String userAvatar = "";
	public String time;
	public String content;
}
