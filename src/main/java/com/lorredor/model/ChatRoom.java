/*
 * Plain record of a chat room's id, name and onlineNum count.
 */
package com.lorredor.model;

public class ChatRoom{
	public String id;
	public String name;
	public int onlineNum;
}
