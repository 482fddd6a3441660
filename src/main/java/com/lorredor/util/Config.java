/*
 * Builds every server endpoint URL by appending a path to one base address, which the
 * nongxun.server system property can replace.
 */
package com.lorredor.util;

public class Config {
	
	// 服务器地址，可由系统属性nongxun.server指定
	public static final String SERVER_NAME = System.getProperty("nongxun.server", "https://203.0.113.9/");
	
	/**
	 * These URLs are computed once, when the class is first initialized, so the property must be
	 * set before Config is touched. The base must end in a slash, because each path is appended
	 * directly.
	 */
	public static final String UPLOAD_FILE_URL = SERVER_NAME+"upload/uploadFile";//上传文件接口
	
	public static final String REGISTER_URL = SERVER_NAME+"phuser/register";//注册接口
	
	public static final String GET_VERIFYCODE_URL = SERVER_NAME+"verCode/getVerCode";//获得我的验证码接口
	
	public static final String LOGIN_URL = SERVER_NAME+"phuser/loginUser";//登陆接口
	
	public static final String CHANGE_PASSWORD_URL = SERVER_NAME+"forgetPasswordWY_Mobile.action";//修改密码接口
	
	public static final String GET_PROVINCECITY_URL = SERVER_NAME+"getProviceCity_Mobile.action";//获取省市区
	
	public final static String IMAGE_SERVER = SERVER_NAME + "upimg/";

	public static final String DATA_PATH = "/data/";
	
	public static final String CHECK_VERSION_URL = "xxxxxx";// 检查版本更新的url
	public static final String UPDATE_NAME = "update.apk";
	
	public static final String DATABASE_NAME = "xxxxxx";// 数据库名
	
}
