/*
 * Mutable record of a posted topic with like and reply counts; isLiked and isUp start false.
 */
package com.lorredor.model;

public class Topic {
	public String id;
	public String title;
	public String submitor;
	public String submitTime;
	public String content;
	public String pictureUrl;
	public int likeNum;
	public int replyNum;
	
	public boolean isLiked = false;
	public boolean isUp = false;
}
