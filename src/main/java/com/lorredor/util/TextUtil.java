package com.lorredor.util;

import java.util.regex.Pattern;

/**
 * 文本工具
 */
public class TextUtil {

	public static boolean isEmpty(String text) {
		return text == null || text.equals("");
	}

	/**
	 * 图片地址作为缓存的键
	 */
	public static String formatUrl(String url) {
		return url == null ? "" : url.trim();
	}

	/**
	 * 服务器时间"yyyy-MM-dd HH:mm:ss"只显示到分钟
	 */
	public static String getTime(String time) {
		if (time == null) {
			return "";
		}
		return time.length() >= 16 ? time.substring(0, 16) : time;
	}

	public static boolean isPhone(String phone) {
		return Pattern.matches("^[1][358]\\d{9}$", phone.trim());
	}

	/**
	 * 密码是否可用：6到20位数字或字母
	 */
	public static boolean isPWEasy(String pw) {
		return Pattern.matches("[\\da-zA-Z]{6,20}", pw);
	}
}
