/*
 * Profile and session holder; name and phone start null while every other string starts empty.
 */
package com.lorredor.model;

public class UserData{
	
	public String name;
	public String phone;
	public String figureImg = "";
	public String token = "";
	public String province = "";
	public String city = "";
	public String job = "";
	public String level = "";
}
