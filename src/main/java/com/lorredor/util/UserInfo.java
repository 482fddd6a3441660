package com.lorredor.util;

/**
 * 注册、找回密码时提交的用户信息
 */
public class UserInfo {
	public String phone;
	public String password;
	public String verifyCode;
}
