/*
 * Mutable record of one goods entry with seller, price, texts, image URL and like and reply
 * counts; isUp starts false.
 */
package com.lorredor.model;

public class Goods {
	public String id;
	public String name;
	public String seller;
	public double price;
	public String details;
	public String supply;
	public String demand;
	public String address;
	public String imageUrl;
	public int likeNum;
	public int replyNum;
	public boolean isUp = false;
}
