/*
 * Builds the chat tab's screen, loads the list of chat rooms from the server and sends the user
 * into a room through ChatActivity. getView inflates the layout once and calls init. init starts a
 * background guest IM registration and login keyed by the device IMEI, wires the buttons and
 * checkboxes, and fetches the rooms into chatRooms by name. getOnLineNumber then asks the IM
 * server for each room's member count off the UI thread and hands the rooms to chatRoomDialog. The
 * join methods open a room at once when the user has a token or a guest login has finished;
 * otherwise they record the wanted room, register and log in, and loginIm's success callback calls
 * them again.
 */
package com.lorredor.ui;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatRoom;
import com.easemob.exceptions.EaseMobException;
import com.galhttprequest.GalHttpRequest;
import com.lorredor.model.ChatRoom;
import com.lorredor.model.Item;
import com.lorredor.nongxun.ChatActivity;
import com.lorredor.nongxun.MainActivity;
import com.lorredor.nongxun.R;
import com.lorredor.util.LogUtility;
import com.lorredor.util.ProCityUtil;
import com.lorredor.util.ProvinceModel;
import com.lorredor.util.TextUtil;
import com.lorredor.util.Utils;
import com.lorredor.util.Config;
import com.lorredor.util.Constant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatView extends BaseUi implements View.OnClickListener {
	
	private static final String CHAT_ROOM_URL = Config.SERVER_NAME + "chat/queryChatList";
    
    private CheckBox locationCheck;
    private CheckBox cityCheck;
    private TextView cityTxt;
    private TextView provinceTxt;
    private TextView myCityTxt;
    
    /**
     * Rooms keyed by their server name. getChatRoom fills it, the join methods read it, and
     * getOnLineNumber reads it on a background thread. A later entry with a duplicate name
     * replaces the earlier one.
     */
    private HashMap<String, ChatRoom> chatRooms = new HashMap<String, ChatRoom>();
    
    private ProCityUtil proCityUtil;
    
    private ChatRoomDialog chatRoomDialog;
    
    /**
     * Set to the IMEI-based username once a guest login triggered by a join succeeds. A non-empty
     * value lets later joins skip registration and open the room directly.
     */
    private String gusetName = "";
    private boolean isGusetJoined = false;
    
    /**
     * Together with joinProvince, records which join to retry after a guest login: the public room
     * if true, otherwise the room named by joinProvince.
     */
    private boolean isJoinPublic = false;
    private String joinProvince = "";
    
    /**
     * True only for the login started by init, so that login's success just dismisses the progress
     * dialog instead of opening a room.
     */
    private boolean isJustLogin = false;
    
    private String city;
    private String province;
    
    public ChatView(MainActivity activity) {
        super(activity);
    }
    
    @Override
    public View getView() {
        if (null == content) {
            content = LayoutInflater.from(mActivity).inflate(R.layout.view_chat, null);
            init();
        }
        return content;
    }
    
    /**
     * Must be called after getView, because myCityTxt is only looked up in init. The stored city
     * later builds the room name when the location box is checked.
     */
    public void setCity(String city) {
    	myCityTxt.setText(city);
    	this.city  = city;
    }
    
    public void joinPublicChatRoom() {
    	// If the room is not in chatRooms (the list has not loaded yet, or the server did not
    	// return it), there is no id to open, so the user is prompted and nothing else happens.
    	if (chatRooms.get("公共聊天室") == null) {
    		Toast.makeText(mActivity, "请选择聊天室", Toast.LENGTH_SHORT).show();
    		return;
    	}
    	if (!TextUtil.isEmpty(mUserManager.getUserData().token) || !TextUtil.isEmpty(gusetName) || isGusetJoined) {
    		String roomName = "公共聊天室";
    		Intent intent = new Intent();
            intent.setClass(mActivity, ChatActivity.class);
            intent.putExtra("chatType", 3);
            String roomId = chatRooms.get(roomName).id;
            intent.putExtra("userId", roomId);
            intent.putExtra(Constant.CHAT_NAME_KEY, roomName);
            mActivity.startActivity(intent);
    	}
    	else {
    		// Not logged in yet: remember the public room as the target so loginIm's success
    		// callback calls this method again, this time with gusetName set.
    		isJoinPublic = true;
    		registerIm(Utils.getIMEI(mActivity), Constant.DEFAULT_IM_PW);
    	}
    }

    
    public void joinProvinceChatRoom(String roomName) {
    	if (chatRooms.get(roomName) == null) {
    		Toast.makeText(mActivity, "请选择聊天室", Toast.LENGTH_SHORT).show();
    		return;
    	}
    	if (!TextUtil.isEmpty(mUserManager.getUserData().token) || !TextUtil.isEmpty(gusetName)) {
    		Intent intent = new Intent();
            intent.setClass(mActivity, ChatActivity.class);
            intent.putExtra("chatType", 3);
            String roomId = chatRooms.get(roomName).id;
            intent.putExtra("userId", roomId);
            intent.putExtra(Constant.CHAT_NAME_KEY, roomName);
            mActivity.startActivity(intent);
    	}
    	else {
    		// Same retry path as the public room, but joinProvince keeps the exact name so the
    		// retried call looks up the same chatRooms entry.
    		isJoinPublic = false;
    		joinProvince = roomName;
    		registerIm(Utils.getIMEI(mActivity), Constant.DEFAULT_IM_PW);
    	}
    }
    
    @Override
    protected void init() {
    	// Marks the login started here as the silent startup one, so its success does not open any
    	// room.
    	isJustLogin = true;
    	registerIm(Utils.getIMEI(mActivity), Constant.DEFAULT_IM_PW);
    	myCityTxt = (TextView) content.findViewById(R.id.my_city_txt);
    	cityTxt = (TextView) content.findViewById(R.id.city_txt);
    	provinceTxt = (TextView) content.findViewById(R.id.province_txt);
    	cityTxt.setOnClickListener(this);
    	provinceTxt.setOnClickListener(this);
    	TextView jionMyCityBtn = (TextView) content.findViewById(R.id.join_nation_btn);
    	TextView joinBtn = (TextView) content.findViewById(R.id.join_btn);
    	jionMyCityBtn.setOnClickListener(this);
    	joinBtn.setOnClickListener(this);
    	initProCity();
    	locationCheck = (CheckBox) content.findViewById(R.id.location_check);
    	cityCheck = (CheckBox) content.findViewById(R.id.city_check);
    	// Checking either box unchecks the other. Both may be unchecked, and then the join button
    	// uses the room picked in the dialog.
    	locationCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					cityCheck.setChecked(false);
				}
			}
		});
    	cityCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					locationCheck.setChecked(false);
				}
			}
		});
    	// Runs last, after initProCity has created chatRoomDialog, because the room fetch ends by
    	// giving the dialog its data.
    	getChatRoom();
    }
    
    private void initProCity(){
    	proCityUtil = new ProCityUtil(mActivity);
    	List<ProvinceModel> provinces = proCityUtil.getProvinces();
    	ArrayList<Item> provinceItems = new ArrayList<Item>();
	    	for (ProvinceModel model : provinces) {
    		Item item = new Item();
    		item.name = model.getName();
    		provinceItems.add(item);
    	}
	    	
	    chatRoomDialog = new ChatRoomDialog(mActivity);
	    // Picking a room in the dialog shows its name and stores it in province, which the join
	    // button uses when the location box is unchecked.
	    chatRoomDialog.setOnDataClickListener(new ChatRoomDialog.OnDataClickListener() {
			
			@Override
			public void onDataClick(ChatRoom data) {
				provinceTxt.setText(data.name);
				province = data.name;
			}
		});
    }
    
    @Override
    public void onClick(View v) {
    	Intent intent = new Intent();
        switch (v.getId()) {
        case R.id.join_nation_btn:
        	joinPublicChatRoom();
            break;
        // Example: with the location box checked and city set to X, the room looked up is X
        // followed by the chat room suffix. Otherwise the name picked in the dialog is used
        // exactly as shown.
        case R.id.join_btn:
           String roomName;
           if (locationCheck.isChecked()) {
        	   roomName = city + "聊天室";
           }
           else {
        	  if (province == null) {
        		  Toast.makeText(mActivity, "请选择聊天室", Toast.LENGTH_SHORT).show();
        		  return;
        	  }
        	  roomName = province;
           }
           joinProvinceChatRoom(roomName);
          break;
        case R.id.province_txt:
        	chatRoomDialog.show();
        	break;
        default:
            break;
        }
    }
    
    /**
     * Expects JSON with code 0 and a chatRooms array of chatname/chatid objects. Any other code, a
     * parse error or a failed request leaves chatRooms unchanged, and member counts are not
     * fetched.
     */
    private void getChatRoom() {
        GalHttpRequest request = GalHttpRequest.requestWithURL(mActivity, CHAT_ROOM_URL);
        request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {
            @Override
            public void textLoaded(String result) {
                LogUtility.LOGI("chenfei", result);
                try {
                	JSONObject dataJson = new JSONObject(result);
                	int retCode = dataJson.getInt("code");
                	if (retCode == 0) {
                		JSONArray dataArr = dataJson.getJSONArray("chatRooms");
                		int size = dataArr.length();
                		for (int index = 0; index < size; index++) {
                			JSONObject data = dataArr.getJSONObject(index);
                			String name = data.getString("chatname");
                			String id = data.getString("chatid");
                			ChatRoom chatRoom = new ChatRoom();
                			chatRoom.id = id;
                			chatRoom.name = name;
                			chatRooms.put(name, chatRoom);
                		}
                		getOnLineNumber();
                		
                	}
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failed(String error) {
            }
        });
    }
    
    private void getOnLineNumber() {
    	
    	// fetchChatRoomFromServer is called synchronously for each room, so the loop runs on its
    	// own thread. A room whose fetch throws is left out of the list, so the dialog may show
    	// fewer rooms than chatRooms holds.
    	new Thread() {
    		@Override
    		public void run() {
    			final ArrayList<ChatRoom> rooms = new ArrayList<ChatRoom>();
    			for (Map.Entry<String, ChatRoom> entry : chatRooms.entrySet()) {
    				ChatRoom chatRoom = entry.getValue();
    				try {
						EMChatRoom room = EMChatManager.getInstance().fetchChatRoomFromServer(chatRoom.id);
						chatRoom.onlineNum = room.getMembers().size();
						LogUtility.LOGI("easemob", entry.getKey() + "聊天室人数为" + chatRoom.onlineNum);
						rooms.add(chatRoom);
					} catch (EaseMobException e) {
						e.printStackTrace();
					}
    				
    			}
    			
    			// setData is posted to the UI thread because the dialog's views may only be
    			// touched there.
    			mActivity.runOnUiThread(new Runnable() {
    				public void run() {
    					chatRoomDialog.setData(rooms);
    				}
    			});
    		}
    	}.start();
    }
    
    /**
     * Creates the account and then logs in on a new thread. If creation throws, login is still
     * tried, so an account already on the server still logs in. The progress shown here is
     * dismissed only by loginIm's callbacks.
     */
    private void registerIm(final String username, final String pwd) {
    	mActivity.showProgress();
    	new Thread(new Runnable() {
    	    public void run() {
    	        try {
    	        	EMChatManager.getInstance().createAccountOnServer(username, pwd);
    	        	loginIm(username, pwd);
    	        } catch (final EaseMobException e) {
    	        	// the account may already exist, so try to log in anyway
    	        	loginIm(username, pwd);
    	            LogUtility.LOGE("easemob", e.toString());
    	        }
    	    }
    	}).start();
    }
    
    private void loginIm(final String username, String pwd) {
    	// Logs in with Constant.DEFAULT_IM_PW, the same value every caller passes as pwd. Each
    	// outcome is handled inside runOnUiThread, so dialogs, toasts and the retried join run on
    	// the UI thread.
    	EMChatManager.getInstance().login(username, Constant.DEFAULT_IM_PW, new EMCallBack() {//回调
    		@Override
    		public void onSuccess() {
    			if (isJustLogin) {
    				isJustLogin = false;
    				mActivity.runOnUiThread(new Runnable() {
    					public void run() {
    						mActivity.dismissProgress();
    					}
    				});
    			}
    			else {
	    			mActivity.runOnUiThread(new Runnable() {
	    				public void run() {
	    					mActivity.dismissProgress();
	    					// Setting gusetName before retrying makes the join take its direct
	    					// branch instead of registering again, which would otherwise loop.
	    					gusetName = username;
	    					
	    					if (isJoinPublic) {
    							joinPublicChatRoom();
    						} else {
    							joinProvinceChatRoom(joinProvince);
    						}
	    					
	    				}
	    			});
    			}
    		}
    		public void onProgress(int progress, String status) {}
    		@Override
    		public void onError(int code, String message) {
    			LogUtility.LOGI("easeMob", message);
    			mActivity.runOnUiThread(new Runnable() {
    				public void run() {
    					mActivity.dismissProgress();
    					Toast.makeText(mActivity, "以游客身份加入失败", Toast.LENGTH_SHORT).show();
    				}
    			});
    		}
    	});
    }


}
