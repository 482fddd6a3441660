/*
 * Splash activity that decides where the app goes after launch. With no stored user name it waits
 * two seconds through a Handler message and then opens MainActivity. Otherwise it logs in with the
 * stored credentials through UserManager. On success it waits one second, logs into EMChatManager
 * with the same name, and opens MainActivity whether that IM login succeeds or fails. It also
 * writes the display's density and width into static BitmapManager fields, and every path ends in
 * jumpToMain, which closes this screen.
 */
package com.lorredor.nongxun;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.lorredor.util.BitmapManager;
import com.lorredor.util.Constant;
import com.lorredor.util.LogUtility;
import com.lorredor.util.UserDataUtil;
import com.lorredor.util.UserManager;

public class WelcomeScreen extends Activity {

    /**
     * The only message code the guest-path handler reacts to; any other code is ignored.
     */
    private final static int MSG_JUMP = 1;
    /**
     * Delay in milliseconds for the guest path only; the auto-login path waits for the login
     * callbacks instead.
     */
    private final static int DELAY_TIME = 2000;

    /**
     * Source of the stored user name and password, read in onCreate and again in autoLogin.
     */
    private UserDataUtil dataUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_screen);

        dataUtil = new UserDataUtil(this);
        // An empty stored user name is taken as having no saved account, so the screen only waits
        // and moves on.
        if (dataUtil.getUserName().equals("")) {
            // Created on the main thread in onCreate, so handleMessage and the jump it makes run
            // on the UI thread.
            Handler mHandler = new Handler() {
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case MSG_JUMP:
                            jumpToMain();
                            break;
                    }
                }
            };

            mHandler.sendEmptyMessageDelayed(MSG_JUMP, DELAY_TIME);
        } else {
            autoLogin();
        }

        // These static fields are shared by the whole process, and each launch overwrites them
        // with the current display's values.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        BitmapManager.SCREEN_DENSITY = dm.density;
        BitmapManager.screenWidth = dm.widthPixels;
    }

    /**
     * The callback is set before login is called so the result comes back to this screen; only
     * onLoginSuccess and onFailed lead anywhere.
     */
    private void autoLogin() {
        final String userName = dataUtil.getUserName();
        String password = dataUtil.getPassword();
        UserManager userManager = UserManager.getInstance(this);
        userManager.setCallback(new UserManager.Callback() {

            @Override
            public void onRegisterSuccess() {

            }

            @Override
            public void onLoginSuccess() {
                // Waits one second after the app login before starting the IM login.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // The IM account uses the stored user name but the shared
                        // Constant.DEFAULT_IM_PW, not the user's app password.
                        EMChatManager
                                .getInstance()
                                .login(userName,
                                        Constant.DEFAULT_IM_PW,
                                        new EMCallBack() {
                                            @Override
                                            public void onSuccess() {
                                                // jumpToMain is posted with runOnUiThread so the
                                                // activity switch happens on the UI thread, whatever
                                                // thread runs this callback.
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        jumpToMain();
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onProgress(int arg0,
                                                                   String arg1) {
                                            }

                                            @Override
                                            public void onError(int arg0,
                                                                final String arg1) {
                                                // An IM login error is only logged under the tag
                                                // "easeMob"; the user still reaches MainActivity.
                                                LogUtility.LOGI("easeMob", arg1);
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        jumpToMain();
                                                    }
                                                });
                                            }
                                        });
                    }

                }, 1000);
            }

            @Override
            public void onGetVerifyCode(String randomCode, String receivePhone) {

            }

            @Override
            public void onFailed(String msg) {
                // A failed app login goes straight to MainActivity with no IM login attempted.
                jumpToMain();
            }

            @Override
            public void onChangePWSuccess() {
                new Handler().postDelayed(new Runnable() {
                    public void run() {

                    }

                }, 1000);

            }
        });

        userManager.login(userName, password);
    }

    /**
     * finish removes the splash from the back stack, so pressing back in MainActivity does not
     * return here.
     */
    private void jumpToMain() {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), MainActivity.class);
        startActivity(intent);
        finish();
    }
}
