/*
 * Holds the shared keys and codes for server JSON replies and request parameters. It also holds
 * activity request codes, user identity types and chat-related names.
 */
package com.lorredor.util;

/**
 * 常量类
 * 
 */
public class Constant {
	
	/**
	 * ClientUpdater reads this field from a reply and treats any value other than RET_CODE_SUCCESS
	 * as a failure.
	 */
	public static final String KEY_RET_CODE = "code";
	public static final int RET_CODE_SUCCESS = 0;
	public static final String KEY_MSG = "msg";
	public static final String KEY_DATA = "data";
	public static final String KEY_URL = "key_url";
	
	public static final String APP_KEY = "YOUR_APP_KEY";
	
	/**
	 * Separator used when joining image strings into one string; splitting the string apart must
	 * use the same character.
	 */
	public static final String STRING_SPARATOR = ";";//转图片拼串时分割的字符
	
	/**
	 * 请求标识符
	 */
	public static final String REQUEST_KEY_INFO = "info";
	/**
	 *请求标示符，表明请求做签名
	 */
	public static final String REQUEST_KEY_SIGN = "sign";
	/**
	 * 请求标识符，表明请求做认证
	 */
	public static final String REQUEST_KEY_AUTH = "auth";

	/**
	 * 请求标识符，表明请求上传的是手机号
	 */
	public static final String REQEUST_KEY_PHONE = "cellPhone";

	public static final String CAMERA_PATH = "/com.lorredor.shequxiawy/camera/";//相机临时文件存储路径
    /**
     * These request codes are distinct values, so a result handler can tell camera, gallery and
     * crop results apart.
     */
    public static final int REQUEST_OPEN_CAMERA = 0x11;//打开摄像头 
    public static final int REQUEST_OPEN_GALLERY = 0x12;//打开相册
    public static final int REQUEST_CODE_CUT_IMG = 0x13;//裁剪头像
    
    public static final String KEY_NAME = "name";
    public static final String KEY_ID = "user_id";
    /**
     * Identity types are strings, so they must be compared as text rather than as numbers.
     */
    public static final String ID_NONE = "0";//普通身份
    public static final String ID_FARMER = "1";//农人身份
    public static final String ID_MERCHANT = "2";//商家身份
    public static final String ID_EXPERT = "3";//专家身份
    
    public static final String CHAT_NAME_KEY = "chat_name";
    public static final int CHANGE_NICK_NAME = 0x21;//请求修改昵称
    public static final String BD_PUSH_CHANNEL_ID = "BDPushChannelId";
    public static final String BD_PUSH_USER_ID = "BDPushUserId";
    
    public static final String DEFAULT_IM_PW = "000000";
    public static final String MESSAGE_ATTR_IS_VOICE_CALL = "is_voice_call";
}
