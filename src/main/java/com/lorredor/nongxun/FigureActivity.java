/*
 * Lets the user replace their profile picture: it shows the current one, takes a new image from
 * the camera or the gallery, sends it through the system crop screen, then uploads the cropped
 * file and saves its server URL to the profile. Control runs from openCamera or openGallery into
 * onActivityResult twice (first for the picked image, then for the crop), then through
 * onGetPicture, uploadFigure and setFigure. mUploadPhotoPath is the state these steps share: by
 * the time the crop result arrives it must name the crop output file, because that file, not the
 * returned bitmap, is what gets uploaded. The progress dialog opened in uploadFigure is closed by
 * whichever later callback ends the chain.
 */
package com.lorredor.nongxun;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galhttprequest.GalHttpRequest;
import com.lorredor.util.BitmapManager;
import com.lorredor.util.FileManager;
import com.lorredor.util.FileUploader;
import com.lorredor.util.MyImageCallBack;
import com.lorredor.util.TextUtil;
import com.lorredor.util.Config;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FigureActivity extends BaseActivity{
    /**
     * Path of the image file the flow is working on: first the camera output, then the crop output
     * that uploadFigure sends. It is saved in onSaveInstanceState so it survives the activity
     * being recreated while the camera or crop screen is in front.
     */
    protected String mUploadPhotoPath;

    /**
     * The three request codes are distinct so that onActivityResult can tell which launched screen
     * is returning.
     */
    public static final int REQUEST_OPEN_CAMERA = 0x11;

    /**
     * Appended to FileManager.getSDCardPath() to form the directory for both camera captures and
     * crop outputs.
     */
    public static final String CAMERA_PATH = "/com.lorredor.nongxun/camera/";

    public static final int REQUEST_OPEN_GALLERY = 0x12;

    private static final String SET_FIGURE_URL = Config.SERVER_NAME + "phuser/updateUserImg";

    public static final int REQUEST_CODE_CUT_IMG = 0x13;

    protected FileUploader mFileUploader;

    protected LinearLayout imagePanel;

    /**
     * Used both as the crop output size requested in startPhotoZoom and as the target size when
     * onGetPicture resizes the returned bitmap.
     */
    protected int imageWidth = 200;
    protected int imageHeight = 200;
    private ImageView figureImg;

    private static final String KEY_FILE_PATH = "file_path";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_figure);
        
        // Restores the in-progress file path if the activity was destroyed while another screen
        // was on top; without it the camera result would find mUploadPhotoPath null.
        if (savedInstanceState != null) {
            mUploadPhotoPath = savedInstanceState.getString(KEY_FILE_PATH);
        }
        
        mFileUploader = FileUploader.getInstance();
        init();
    }

    @Override
    protected void init() {
        initBack();
        figureImg = (ImageView) findViewById(R.id.figure_img);    
        // Starts loading the current profile picture into figureImg before the picker buttons are
        // wired up.
        getFigure(mUserManager.getUserData().figureImg);
        initPicture();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Written before calling super so the path is part of the saved state that onCreate reads
        // back under KEY_FILE_PATH.
        outState.putString(KEY_FILE_PATH, mUploadPhotoPath);
        super.onSaveInstanceState(outState);
    }

    
    private void initPicture() {
        TextView camearaBtn = (TextView) findViewById(R.id.camera_btn);
        TextView gallerButton = (TextView) findViewById(R.id.gallery_btn);

        camearaBtn.setOnClickListener(imageListener);
        gallerButton.setOnClickListener(imageListener);
    }
    
    private View.OnClickListener imageListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.gallery_btn:
                openGallery();
                break;
            case R.id.camera_btn:
                openCamera();
                break;
            }
        }
    };

    /**
     * Asks the camera app to write its full-size image to a fresh file, named from the current
     * time in milliseconds, under the camera directory, and records that path in mUploadPhotoPath
     * for the result handler.
     */
    private void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File dir = new File(FileManager.getSDCardPath() + CAMERA_PATH);
        // The directory must exist before the file inside it can be created or written.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        mUploadPhotoPath = FileManager.getSDCardPath() + CAMERA_PATH + System.currentTimeMillis() + ".jpg";
        File file = new File(mUploadPhotoPath);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
            }
        }
        // Passing EXTRA_OUTPUT makes the camera save to this file, so the result intent is not
        // needed to get the image.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        startActivityForResult(intent, REQUEST_OPEN_CAMERA);
    }
    
    /**
     * Only creates the shared camera directory here, so that the crop output path built later in
     * onActivityResult has a folder to be written to.
     */
    private void openGallery() {
        File dir = new File(FileManager.getSDCardPath() + CAMERA_PATH);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, REQUEST_OPEN_GALLERY);
    }
        
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results fall through untouched, leaving the previous picture and
        // path as they were.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case REQUEST_OPEN_CAMERA:
                // The photo the camera just wrote is the crop source; a second, newer timestamped
                // file becomes the crop output.
                File file = new File(mUploadPhotoPath);
                String tmpFile = FileManager.getSDCardPath() + CAMERA_PATH + System.currentTimeMillis() + ".jpg";

                File desFile = new File(tmpFile);
                startPhotoZoom(Uri.fromFile(desFile), Uri.fromFile(file));

                // Switches mUploadPhotoPath to the crop output so that uploadFigure sends the
                // cropped image and not the raw camera file.
                mUploadPhotoPath = tmpFile;
                break;
            case REQUEST_OPEN_GALLERY:
                // The gallery returns a content Uri rather than a file path, so only the crop
                // output needs a new file path here.
                Uri uri = data.getData();
                
                mUploadPhotoPath = FileManager.getSDCardPath() + CAMERA_PATH + System.currentTimeMillis() + ".jpg";
                File gFile = new File(mUploadPhotoPath);

                startPhotoZoom(Uri.fromFile(gFile), uri);
                break;
            case REQUEST_CODE_CUT_IMG:
                // The crop screen's result carries the cropped bitmap and ends the selection flow.
                onGetPicture(data);
                break;
            }
        }
    }
    
    // Opens the system crop screen for the source image, writing a square result to uri
    private void startPhotoZoom(Uri uri, Uri source) {
        // Fixes aspectX and aspectY at 1 for a square crop sized imageWidth by imageHeight (200 by
        // 200 by default), and sets return-data so the bitmap also comes back in the result extras
        // that onGetPicture reads.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(source, "image/*");
        intent.putExtra("output", uri);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", imageWidth);
        intent.putExtra("outputY", imageHeight);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, REQUEST_CODE_CUT_IMG);
    }
    
    
    /**
     * Shows the cropped bitmap from the "data" extra, resized by BitmapManager to imageWidth by
     * imageHeight, then starts the upload of the file at mUploadPhotoPath. If the result has no
     * extras, nothing is shown or uploaded.
     */
    protected void onGetPicture(Intent data) {
        Bundle extras = data.getExtras();
        if (extras != null) {
            BitmapManager.getInstance();
            Bitmap bitmap = (Bitmap) data.getParcelableExtra("data");
            bitmap = BitmapManager.getBitmap(this.imageWidth, this.imageHeight, bitmap);
            figureImg.setImageBitmap(bitmap);
            uploadFigure();
        }
    }
    
    /**
     * The request is made with the raw avatar URL, while MyImageCallBack gets the URL after
     * TextUtil.formatUrl, along with figureImg as the view to fill.
     */
    private void getFigure(String avatar) {
        GalHttpRequest reqeust = GalHttpRequest.requestWithURL(this, avatar);
        reqeust.startAsynRequestBitmap(new MyImageCallBack(figureImg, TextUtil.formatUrl(avatar)));
    }
    
    /**
     * Second step after the file upload: posts the user's phone and token with the new image URL
     * to the profile endpoint. Its callbacks dismiss the progress dialog left open by
     * uploadFigure.
     */
    private void setFigure(final String figure) {
        GalHttpRequest request = GalHttpRequest.requestWithURL(this, SET_FIGURE_URL);
        request.setPostValueForKey("phone", mUserManager.getUserData().phone);
        request.setPostValueForKey("token", mUserManager.getUserData().token);
        request.setPostValueForKey("figureImg", figure);

        request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {

            @Override
            public void textLoaded(String result) {
                dismissProgress();
                try {
                    JSONObject data = new JSONObject(result);
                    int code = data.getInt("code");
                    // A non-zero code means the server refused; its msg text is shown as is.
                    if (code != 0) {
                        String msg = data.getString("msg");
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                    }else {
                        Toast.makeText(getApplicationContext(), "上传头像成功", Toast.LENGTH_SHORT).show();
                        // The cached profile only takes the new URL after the server confirms,
                        // then the screen closes.
                        mUserManager.getUserData().figureImg = figure;
                        FigureActivity.this.finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), R.string.parse_JSON_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void failed(String error) {
                dismissProgress();
                Toast.makeText(getApplicationContext(), "上传头像失败", Toast.LENGTH_SHORT).show();
            }

        });
    }
    
    private void uploadFigure() {
        // A null or empty path means no image has been chosen, so only a prompt is shown.
        if (mUploadPhotoPath != null && !mUploadPhotoPath.equals("")) {
            showProgress();
            // Runs uploadFile on a separate thread; its listener callbacks use runOnUiThread
            // before touching dialogs or toasts.
            new Thread(){
                @Override
                public void run() {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("token", mUserManager.getUserData().token);
                    params.put("phone", mUserManager.getUserData().phone);
                    
                    mFileUploader.uploadFile(Config.UPLOAD_FILE_URL, mUploadPhotoPath, params, new FileUploader.UploadListener() {
        
                        @Override
                        public void onSuccess(final String json) {
                            runOnUiThread(new Runnable() {
       
                                @Override
                                public void run() {
                                    try {
                                        JSONObject figureJson = new JSONObject(json);
                                        int ret = figureJson.getInt("code");
                                        // On code 0 the progress dialog is deliberately left open,
                                        // since setFigure continues the chain and dismisses it;
                                        // every other branch closes it here.
                                        if (ret == 0) {
                                            String url = figureJson.getString("fileName");
                                            // The server replies with a fileName only, which is
                                            // prefixed with Config.IMAGE_SERVER to form the stored
                                            // URL.
                                            setFigure(Config.IMAGE_SERVER+url);
                                        }else {
                                            dismissProgress();
                                            Toast.makeText(getApplicationContext(), "上传头像失败", Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        dismissProgress();
                                        Toast.makeText(getApplicationContext(), R.string.parse_JSON_error, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        
                        }
        
                        @Override
                        public void onFailed(final String error) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgress();
                                    Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });
                }
            }.start();
        } else {
            Toast.makeText(getApplicationContext(), "请选择图片", Toast.LENGTH_SHORT).show();
        }
    }
}
