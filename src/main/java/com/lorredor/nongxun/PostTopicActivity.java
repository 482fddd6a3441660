/*
 * Lets the user compose a forum post with a title, body text, a crop category and pictures from
 * the camera or an import screen, then uploads each picture before sending the post. Chosen
 * pictures are kept twice, in pictureFiles for uploading and in the grid adapter for display, and
 * both grow together in onActivityResult. Posting runs as a chain: validateData gates postTopic,
 * which calls uploadFile once per picture using the shared index currentFileId, collects the
 * returned names into pictureUrl, and finally calls submit. The camera target path is kept in
 * saved state so it outlives recreation of the activity while the camera is open.
 */
package com.lorredor.nongxun;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galhttprequest.GalHttpRequest;
import com.lorredor.model.CheckedFile;
import com.lorredor.model.Item;
import com.lorredor.ui.ItemDialog;
import com.lorredor.ui.PictureFileAdapter;
import com.lorredor.util.FileManager;
import com.lorredor.util.FileUploader;
import com.lorredor.util.TextUtil;
import com.lorredor.util.Config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发表帖子页面
 */
public class PostTopicActivity extends BaseActivity implements View.OnClickListener {
    /**
     * 标题点文本框
     */
    private EditText titleEdt;

    /**
     * 详细的文本框
     */
    private EditText contentEdt;

    /**
     * 文件上传的工具
     */
    protected FileUploader mFileUploader;

    /**
     * 作物分类
     */
    private TextView categoryTxt;

    /**
     * 拍照
     */
    public static final int REQUEST_OPEN_CAMERA = 17;

    /**
     * 文件保存路径
     */
    protected String mUploadPhotoPath;

    /**
     * 剪切图片
     */
    public static final int REQUEST_CODE_CUT_IMG = 19;

    /**
     * 获得sd卡中图片
     */
    private static final int REQUEST_CODE_PICTURE = 1;

    /**
     * 保存文件的路径
     */
    private static final String KEY_FILE_PATH = "file_path";

    /**
     * 临时保存的选中的路径
     */
    private ArrayList<CheckedFile> pictureFiles;

    /**
     * 在拍照或者导入图片的时候用到
     */
    protected LinearLayout imagePanel;

    /**
     * 照片适配器
     */
    private PictureFileAdapter mAdapter;

    /**
     * 提醒添加图片
     */
    private TextView remindTxt;

    /**
     * 当前的文件id
     */
    private int currentFileId = 0;

    /**
     * 发表帖子的url
     */
    private static final String POST_URL = Config.SERVER_NAME + "topic/addTopic";

    /**
     * 最后返回的图片地址
     */
    private String pictureUrl = "";

    /**
     * 分类对话框
     */
    private ItemDialog categoryDialog;

    /**
     * 图片保存的文件路径
     */
    public static final String CAMERA_PATH = "/com.lorredor.nongxun/camera/";

    /** {@inheritDoc}. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_topic);

        // restore activity
        if (savedInstanceState != null) {
            // The camera writes to mUploadPhotoPath, and onActivityResult reads that path later,
            // so it must come back from the bundle if the activity was destroyed while the camera
            // app was in front.
            mUploadPhotoPath = savedInstanceState.getString(KEY_FILE_PATH);
        }

        init();

        mFileUploader = FileUploader.getInstance();
        // The list is created after init(), which is safe only because the grid and button
        // listeners that read it cannot fire before onCreate returns.
        pictureFiles = new ArrayList<>();
    }

    /** {@inheritDoc}. */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Pairs with the restore in onCreate; without it a photo taken after recreation would be
        // added with a null path.
        outState.putString(KEY_FILE_PATH, mUploadPhotoPath);
        super.onSaveInstanceState(outState);
    }

    /** {@inheritDoc}. */
    @Override
    protected void init() {
        imagePanel = (LinearLayout) findViewById(R.id.image_panel);
        Button camearaBtn = (Button) findViewById(R.id.camera_btn);
        Button gallerButton = (Button) findViewById(R.id.gallery_btn);
        Button cancelButton = (Button) findViewById(R.id.cancel_btn);
        // One shared listener serves all three panel buttons and tells them apart by view id.
        camearaBtn.setOnClickListener(imageListener);
        gallerButton.setOnClickListener(imageListener);
        cancelButton.setOnClickListener(imageListener);

        initBack();

        titleEdt = (EditText) findViewById(R.id.title_txt);
        contentEdt = (EditText) findViewById(R.id.content_txt);
        TextView postBtn = (TextView) findViewById(R.id.post_btn);
        postBtn.setOnClickListener(this);

        // Find GridView, and create PictureFileAdapter
        GridView pictureGridView = (GridView) findViewById(R.id.picture_grid);
        mAdapter = new PictureFileAdapter(this);
        mAdapter.bindView(pictureGridView);
        remindTxt = (TextView) findViewById(R.id.remind_txt);
        pictureGridView.setAdapter(mAdapter);
        pictureGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The grid cell at position == size acts as the add-picture cell, and it is live
                // only while fewer than nine pictures are held. With 3 pictures, tapping position
                // 3 opens the panel; with 9, no position matches.
                int size = mAdapter.getDataSize();
                if (size != 9 && position == size) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(titleEdt.getWindowToken(), 0);
                    imagePanel.setVisibility(View.VISIBLE);
                    // The text fields stay disabled while the picture panel is open; imageListener
                    // enables them again when any panel button is pressed, including cancel.
                    titleEdt.setEnabled(false);
                    contentEdt.setEnabled(false);
                }
            }
        });

        initCategory();
    }

    /**
     * 初始化分类按钮
     */
    private void initCategory() {
        categoryTxt = (TextView) findViewById(R.id.category_txt);
        LinearLayout categoryBtn = (LinearLayout) findViewById(R.id.category_btn);
        categoryBtn.setOnClickListener(this);

        // init category data
        categoryDialog = new ItemDialog(this);

        // The names are fixed here, and the chosen name is sent as-is as the post's category
        // value.
        ArrayList<Item> categories = new ArrayList<>();
        Item data = new Item();
        data.name = "粮食作物";
        categories.add(data);

        data = new Item();
        data.name = "经济作物";
        categories.add(data);

        data = new Item();
        data.name = "果树";
        categories.add(data);

        data = new Item();
        data.name = "蔬菜";
        categories.add(data);

        data = new Item();
        data.name = "园林花卉";
        categories.add(data);

        data = new Item();
        data.name = "杂草";
        categories.add(data);

        data = new Item();
        data.name = "其他";
        categories.add(data);

        categoryDialog.setData(categories);
        categoryDialog.setOnDataClickListener(new ItemDialog.OnDataClickListener() {

            @Override
            public void onDataClick(Item data) {
                categoryTxt.setText(data.name);
                // category stays "" until the user picks an entry, which is what makes
                // validateData reject a post without a category.
                category = data.name;
            }
        });
    }

    /** 添加图片面板中按钮的点击监听 */
    private View.OnClickListener imageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.gallery_btn: {
                    Intent intent = new Intent();
                    intent.setClass(PostTopicActivity.this, FileImportActivity.class);
                    // The import screen receives the number of pictures already held, under
                    // "size_key".
                    intent.putExtra("size_key", mAdapter.getDataSize());
                    startActivityForResult(intent, REQUEST_CODE_PICTURE);
                    break;
                }
                case R.id.camera_btn:
                    openCamera();
                    break;
                default:
                    break;
            }

            // These three lines run for every panel button, cancel included, so they undo what the
            // grid click did whichever way the panel is closed.
            titleEdt.setEnabled(true);
            contentEdt.setEnabled(true);
            imagePanel.setVisibility(View.GONE);
        }
    };

    /**
     * open camera to take a photo
     */
    private void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera directory is created first; otherwise the empty target file below could not
        // be created in it.
        File file = new File(FileManager.getSDCardPath() + CAMERA_PATH);
        if (!file.exists()) {
            file.mkdirs();
        }

        // The file name comes from the current time in milliseconds, so each photo normally gets a
        // new file, and the path is remembered for onActivityResult.
        mUploadPhotoPath = FileManager.getSDCardPath() + CAMERA_PATH + System.currentTimeMillis()
                + ".jpg";
        file = new File(mUploadPhotoPath);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
            }
        }
        intent.putExtra("outputX", 800);
        intent.putExtra("outputY", 600);
        // EXTRA_OUTPUT makes the camera app write the full image to this file, and
        // onActivityResult therefore uses the path rather than the returned Intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        startActivityForResult(intent, REQUEST_OPEN_CAMERA);
    }

    /**
     * crop the photo
     * 
     * @param uri
     * @param source
     */
    private void startPhotoZoom(Uri uri, Uri source) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(source, "image/*");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1); // 输出是X方向的比例
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 1080);
        intent.putExtra("outputY", 720);
        intent.putExtra("scale", true);// 去黑边
        intent.putExtra("scaleUpIfNeeded", true);// 去黑边
        intent.putExtra("return-data", true);
        startActivityForResult(intent, REQUEST_CODE_CUT_IMG);
    }

    /** {@inheritDoc}. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed result adds nothing, so the panel closes with no new picture.
        if (resultCode != RESULT_OK) {
            return;
        }

        // On a camera result only the remembered path is used, because the image was written to
        // that file; the returned Intent is not read.
        if (requestCode == REQUEST_OPEN_CAMERA) {
            CheckedFile ckf = new CheckedFile();
            ckf.setFilePath(mUploadPhotoPath);
            pictureFiles.add(ckf);
            mAdapter.addData(ckf);

            if (mAdapter.getDataSize() != 0) {
                remindTxt.setVisibility(View.GONE);
            }
        }

        // Imported pictures arrive as a list of CheckedFile under "file_path_key" and are appended
        // to both the upload list and the grid, keeping the two in the same order.
        if (requestCode == REQUEST_CODE_PICTURE && data != null) {
            ArrayList<CheckedFile> filearray = data
                    .getParcelableArrayListExtra("file_path_key");
            pictureFiles.addAll(filearray);
            mAdapter.addData(filearray);

            // remindTxt is only ever hidden here; removing pictures does not bring the hint back.
            if (mAdapter.getDataSize() != 0) {
                remindTxt.setVisibility(View.GONE);
            }
        }

        // A crop result is recorded the same way as a camera result, using the same remembered
        // path.
        if (requestCode == REQUEST_CODE_CUT_IMG) {
            CheckedFile ckf = new CheckedFile();
            ckf.setFilePath(mUploadPhotoPath);
            pictureFiles.add(ckf);
            mAdapter.addData(ckf);

            if (mAdapter.getDataSize() != 0) {
                remindTxt.setVisibility(View.GONE);
            }
        }
    }

    /** {@inheritDoc}. */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.category_btn:
                categoryDialog.show();
                break;
            case R.id.post_btn:
                // Nothing is sent unless validation passes; validateData has already shown the
                // reason when it fails.
                if (validateData()) {
                    postTopic();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 验证所填写的数据是否完整
     */
    private boolean validateData() {
        boolean valid = false;

        String title = titleEdt.getText().toString();
        String content = contentEdt.getText().toString();
        // Checks run in a fixed order of title, content, then category, and only the first missing
        // field is reported. A title of only spaces counts as empty because of the trim.
        if (TextUtils.isEmpty(title) || title.trim().equals("")) {
            Toast.makeText(this, "亲，帖子标题不能为空", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(content) || content.trim().equals("")) {
            Toast.makeText(this, "亲，帖子内容不能为空", Toast.LENGTH_SHORT).show();
        } else if (TextUtil.isEmpty(category)) {
            Toast.makeText(this, "请选择帖子分类", Toast.LENGTH_SHORT).show();
        } else {
            valid = true;
        }

        return valid;
    }

    /**
     * 发表帖子
     */
    private void postTopic() {
        // The progress indicator stays up through every upload and the final post. It is dismissed
        // only by an upload failure or by either callback of submit.
        showProgress();

        // start a fresh list of uploaded picture urls for this attempt
        pictureUrl = "";
        uploadFile();
    }

    /**
     * 上传文件
     */
    private void uploadFile() {
        // This is the end of the recursion. When every picture is uploaded, or the list is empty,
        // the index is reset and the post is sent; with no pictures, submit runs at once with
        // pictureUrl still "".
        if (currentFileId == pictureFiles.size()) {
            currentFileId = 0;
            submit();
        } else {
            // The upload starts on a new thread, but its results are handled on the UI thread, so
            // currentFileId is only advanced there.
            new Thread() {

                @Override
                public void run() {
                    // The file is read at the current index. The next upload starts only after
                    // this one's result moves the index on, so uploads run one at a time, in list
                    // order.
                    String filePath = pictureFiles.get(currentFileId).getFilePath();
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("token", mUserManager.getUserData().token);
                    params.put("phone", mUserManager.getUserData().phone);
                    mFileUploader.uploadFile(Config.UPLOAD_FILE_URL, filePath, params,
                            new FileUploader.UploadListener() {

                                @Override
                                public void onSuccess(final String json) {
                                    runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            String url = "";
                                            try {
                                                JSONObject figureJson = new JSONObject(json);
                                                int ret = figureJson.getInt("code");
                                                // Only code 0 with a fileName counts as success. A
                                                // JSON error, another code or an empty name leaves
                                                // url empty and goes to the failure path.
                                                if (ret == 0) {
                                                    url = figureJson.getString("fileName");
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            // The raw response is passed as the error text, and
                                            // the same cleanup as a transport failure follows.
                                            if (TextUtil.isEmpty(url)) {
                                                onFailed(json);
                                                return;
                                            }

                                            currentFileId++;

                                            // Names are joined with ';' but no separator follows
                                            // the last one. With two pictures a and b, pictureUrl
                                            // becomes IMAGE_SERVER+a;IMAGE_SERVER+b.
                                            if (currentFileId != pictureFiles.size()) {
                                                pictureUrl = pictureUrl + Config.IMAGE_SERVER
                                                        + url + ";";
                                            } else {
                                                pictureUrl = pictureUrl + Config.IMAGE_SERVER
                                                        + url;
                                            }

                                            // Each successful upload starts the next one from the
                                            // UI thread; after the last one the size check in
                                            // uploadFile calls submit.
                                            uploadFile();
                                        }
                                    });
                                }

                                @Override
                                public void onFailed(String error) {
                                    runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            dismissProgress();
                                            // The index goes back to 0 so a later attempt uploads
                                            // every picture again, and postTopic clears pictureUrl
                                            // for that attempt.
                                            currentFileId = 0;
                                            Toast.makeText(getApplicationContext(), "发表帖子失败",
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            });
                }

            }.start();
        }
    }

    /**
     * 帖子类型
     */
    private String category = "";

    /**
     * 上传数据
     */
    private void submit() {
        // Title and content are trimmed here; validateData only used the trim to test for blank
        // input.
        String title = titleEdt.getText().toString().trim();
        String content = contentEdt.getText().toString().trim();
        GalHttpRequest request = GalHttpRequest.requestWithURL(this, POST_URL);
        request.setPostValueForKey("token", mUserManager.getUserData().token);
        request.setPostValueForKey("phone", mUserManager.getUserData().phone);
        request.setPostValueForKey("title", title);
        request.setPostValueForKey("content", content);
        request.setPostValueForKey("category", category);
        // The server receives the ';'-joined address list built by the upload chain, or "" when no
        // pictures were added.
        request.setPostValueForKey("pictures", pictureUrl);

        request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {

            @Override
            public void textLoaded(String result) {
                dismissProgress();

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int retCode = jsonObject.getInt("code");
                    // A nonzero code shows the server's msg text and keeps the screen open so the
                    // user can try again.
                    if (retCode != 0) {
                        String msg = jsonObject.getString("msg");
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        Toast.makeText(getApplicationContext(), "发表帖子成功", Toast.LENGTH_SHORT)
                                .show();
                        // The screen closes only after the server confirms the post with code 0.
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "发表帖子失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void failed(String error) {
                dismissProgress();
                // A transport failure only shows a toast. The pictures already uploaded are not
                // reused, since a new attempt uploads them again.
                Toast.makeText(getApplicationContext(), "操作失败", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
