/*
 * Collects a goods listing (name, description, price, contact, phone, address, category,
 * supply/demand flags) together with up to nine pictures, then publishes it. Pictures come from
 * the camera or from FileImportActivity; onActivityResult appends each one both to pictureFiles
 * and to the grid adapter, so the two stay in the same order. Posting runs validateData, then
 * postTopic, which resets pictureUrl and calls uploadFile. uploadFile uploads the pictures one at
 * a time and, after the last one, calls submit to send the form. currentFileId tracks upload
 * progress and returns to 0 after completion or failure, so each new attempt starts from the first
 * picture.
 */
package com.lorredor.nongxun;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galhttprequest.GalHttpRequest;
import com.galhttprequest.GalHttpRequest.GalHttpLoadTextCallBack;
import com.lorredor.model.CheckedFile;
import com.lorredor.model.Item;
import com.lorredor.ui.ItemDialog;
import com.lorredor.ui.ItemDialog.OnDataClickListener;
import com.lorredor.ui.PictureFileAdapter;
import com.lorredor.util.FileManager;
import com.lorredor.util.FileUploader;
import com.lorredor.util.FileUploader.UploadListener;
import com.lorredor.util.LogUtility;
import com.lorredor.util.Config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PostGoodsActivity extends BaseActivity implements OnClickListener {

	/**
	 * 启动相机intentRequestCode
	 */
	public static final int REQUEST_OPEN_CAMERA = 17;

	/**
	 * 启动剪裁图片intentRequestCode
	 */
	public static final int REQUEST_CODE_CUT_IMG = 19;

	/**
	 * 启动图片选择界面intentRequestCode
	 */
	private static final int REQUEST_CODE_PICTURE = 1;

	/**
	 * Endpoint that receives the finished form in submit, after every picture has been uploaded.
	 */
	private static final String POST_URL = Config.SERVER_NAME + "goods/addGoods";
	
	private static final String UPLOAD_FILE_URL = Config.SERVER_NAME + "uploadFile.do";

	public static final String CAMERA_PATH = "/com.lorredor.nongxun/camera/";
	/**
	 * Path of the file the camera writes to. It is set before the camera starts and read back in
	 * onActivityResult, so it is kept in the saved state in case the activity is recreated while
	 * the camera app is in front.
	 */
	protected String mUploadPhotoPath;

	protected LinearLayout imagePanel;
	private EditText nameEdt, contentEdt, priceEdt, contactEdt, contactPhoneEdt,addressEdt;
	private TextView remindTxt;
	private TextView categoryTxt;
	private CheckBox isSupplyCheck,isDemandCheck;
	private ItemDialog categoryDailog;
	private String category;

	private static final String KEY_FILE_PATH = "file_path";

	protected FileUploader mFileUploader;
	private PictureFileAdapter mAdapter;
	private ArrayList<CheckedFile> pictureFiles;
	/**
	 * Index of the next picture to upload. It is advanced only in the upload success callback and
	 * is 0 whenever no upload is in progress.
	 */
	private int currentFileId = 0;
	/**
	 * Semicolon-joined picture URLs; for two uploads named a and b it becomes
	 * IMAGE_SERVER+a;IMAGE_SERVER+b.
	 */
	private String pictureUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_goods);
		if (savedInstanceState != null) {
			mUploadPhotoPath = savedInstanceState.getString(KEY_FILE_PATH);
		}
		// Both start empty, so submit sends empty strings when no picture is uploaded or no
		// category is picked.
		pictureUrl = "";
		category = "";
		init();

		mFileUploader = FileUploader.getInstance();
		pictureFiles = new ArrayList<CheckedFile>();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(KEY_FILE_PATH, mUploadPhotoPath);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void init() {
		
		initBack();
		
		imagePanel = (LinearLayout) findViewById(R.id.image_panel);

		Button camearaBtn = (Button) findViewById(R.id.camera_btn);

		Button gallerButton = (Button) findViewById(R.id.gallery_btn);

		Button cancelButton = (Button) findViewById(R.id.cancel_btn);

		camearaBtn.setOnClickListener(imageListener);
		gallerButton.setOnClickListener(imageListener);
		cancelButton.setOnClickListener(imageListener);
		
		initBack();
		
		nameEdt = (EditText) findViewById(R.id.name_edt);
		// Prefills the goods name with the logged-in user's name.
		nameEdt.setText(mUserManager.getUserData().name);
		
		contentEdt = (EditText) findViewById(R.id.content_edt);
		
		priceEdt = (EditText) findViewById(R.id.price_edt);
		
		contactEdt = (EditText) findViewById(R.id.contact_edt);

		contactPhoneEdt = (EditText) findViewById(R.id.phone_edt);
		
		addressEdt = (EditText)findViewById(R.id.address_edt);
		
		TextView postBtn = (TextView) findViewById(R.id.post_btn);
		postBtn.setOnClickListener(this);

		GridView pictureGridView = (GridView) findViewById(R.id.picture_grid);
		mAdapter = new PictureFileAdapter(this);
		mAdapter.bindView(pictureGridView);

		remindTxt = (TextView) findViewById(R.id.remind_txt);

		pictureGridView.setAdapter(mAdapter);
		pictureGridView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				int size = mAdapter.getDataSize();
				// With 9 pictures, taps are ignored. Otherwise only a tap at the position equal to
				// the picture count opens the picture panel; with 3 pictures that is position 3,
				// the slot just after the last picture.
				if (size != 9) {
					if (position == size) {// 跳到选择图片界面
						// Hides the keyboard and disables the two text fields while the panel is
						// open; imageListener re-enables them.
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(
								nameEdt.getWindowToken(), 0);
						imagePanel.setVisibility(View.VISIBLE);
						nameEdt.setEnabled(false);
						contentEdt.setEnabled(false);
					}
				}
			}
		});
		
		isSupplyCheck = (CheckBox)findViewById(R.id.supply_check);
		isDemandCheck = (CheckBox)findViewById(R.id.demand_check);
		
		initCategory();
	}
	
	/**
	 * Builds the fixed category list for the dialog. Choosing an item shows its name and stores it
	 * in category, which submit sends as type.
	 */
	private void initCategory(){
		categoryTxt = (TextView)findViewById(R.id.category_txt);
		categoryTxt.setOnClickListener(this);
		
		categoryDailog = new ItemDialog(this);
		ArrayList<Item> categories = new ArrayList<Item>();
		
		Item item = new Item();
		item.name = "种子";
		categories.add(item);
		
		item = new Item();
		item.name = "农药";
		categories.add(item);
		
		item = new Item();
		item.name = "化肥";
		categories.add(item);
		
		item = new Item();
		item.name = "农具";
		categories.add(item);
		
		item = new Item();
		item.name = "农产品";
		categories.add(item);
		
		item = new Item();
		item.name = "其他";
		categories.add(item);
		
		categoryDailog.setData(categories);
		categoryDailog.setOnDataClickListener(new OnDataClickListener() {
			
			@Override
			public void onDataClick(Item data) {
				categoryTxt.setText(data.name);
				category = data.name;
			}
		});
		
	}

	/**
	 * Handles the panel's camera, gallery and cancel buttons. Whichever button is pressed, the
	 * panel closes and the fields are enabled again; cancel does only that.
	 */
	private OnClickListener imageListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.camera_btn:
				openCamera();
				break;
			case R.id.gallery_btn:
				Intent intent = new Intent();
				intent.setClass(PostGoodsActivity.this, FileImportActivity.class);
				// Passes the current picture count to the picker under size_key.
				intent.putExtra("size_key",
						mAdapter.getDataSize());
				startActivityForResult(intent, REQUEST_CODE_PICTURE);
				break;
			default:
				break;
			}
			nameEdt.setEnabled(true);
			contentEdt.setEnabled(true);
			imagePanel.setVisibility(View.GONE);
		}
	};

	/**
	 * Creates the camera folder if needed and a timestamped .jpg path. It pre-creates the file and
	 * passes it as EXTRA_OUTPUT, so the photo lands at mUploadPhotoPath. An IOException while
	 * creating the file is ignored, and the camera still starts.
	 */
	private void openCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File cameraFolder = new File(FileManager.getSDCardPath() + CAMERA_PATH);
		if (!cameraFolder.exists()) {
			cameraFolder.mkdirs();
		}
		mUploadPhotoPath = FileManager.getSDCardPath() + CAMERA_PATH
				+ System.currentTimeMillis() + ".jpg";
		File file = new File(mUploadPhotoPath);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
			}
		}
		intent.putExtra("outputX", 800);
		intent.putExtra("outputY", 600);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));

		startActivityForResult(intent, REQUEST_OPEN_CAMERA);
	}

	/**
	 * 裁剪图片方法实现
	 * 
	 * @param outuri 裁剪结果保存位置
	 * @param data 待裁剪的图片
	 */
	private void startPhotoZoom(Uri outuri, Uri data) {

		// Asks a crop activity to write its result to outuri; the result returns to
		// onActivityResult under REQUEST_CODE_CUT_IMG.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(data, "image/*");

		intent.putExtra(MediaStore.EXTRA_OUTPUT, outuri);
		intent.putExtra("crop", "true");

		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 1080);
		intent.putExtra("outputY", 720);
		intent.putExtra("scale", true);
		intent.putExtra("scaleUpIfNeeded", true);
		// 是否返回bitmap对象
		intent.putExtra("return-data", true);
		startActivityForResult(intent, REQUEST_CODE_CUT_IMG);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK, such as a cancelled camera, add nothing.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_OPEN_CAMERA) {
				// The returned intent is not read here; the photo is at the path chosen in
				// openCamera.
				CheckedFile file = new CheckedFile();
				file.setFilePath(mUploadPhotoPath);
				pictureFiles.add(file);
				mAdapter.addData(file);
				// The reminder text is hidden as soon as the grid holds at least one picture.
				if(mAdapter.getDataSize()!=0){
					remindTxt.setVisibility(View.GONE);
				}
			}
			
			// The picker returns its selection as a parcelable list under file_path_key; a null
			// intent is skipped.
			if (requestCode == REQUEST_CODE_PICTURE && data != null) {
				ArrayList<CheckedFile> files = data
						.getParcelableArrayListExtra("file_path_key");
				pictureFiles.addAll(files);
				mAdapter.addData(files);
				if(mAdapter.getDataSize()!=0){
					remindTxt.setVisibility(View.GONE);
				}
			}
			
			if (requestCode == REQUEST_CODE_CUT_IMG) {
				CheckedFile file = new CheckedFile();
				file.setFilePath(mUploadPhotoPath);
				pictureFiles.add(file);
				mAdapter.addData(file);
				if(mAdapter.getDataSize()!=0){
					remindTxt.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.category_txt:
			categoryDailog.show();
			break;
		case R.id.post_btn:
			if (validateData()) {
				postTopic();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Checks the fields in a fixed order and shows a toast only for the first blank one;
	 * whitespace-only text counts as blank. Price is not checked as a number, and neither category
	 * nor pictures are required.
	 */
	private boolean validateData() {
		boolean isValidate = false;
		String name = nameEdt.getText().toString();
		String content = contentEdt.getText().toString();
		String price = priceEdt.getText().toString();
		String contact = contactEdt.getText().toString();
		String phone = contactPhoneEdt.getText().toString();
		String address = addressEdt.getText().toString();
		
	
		if (TextUtils.isEmpty(name)||name.trim().equals("")) {
			Toast.makeText(this, "亲，商品名称不能为空", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(content)||content.trim().equals("")){
			Toast.makeText(this, "亲，商品描述不能为空", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(price)||price.trim().equals("")){
			Toast.makeText(this, "亲，商品价格不能为空", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(phone)||phone.trim().equals("")) {
			Toast.makeText(this, "商家电话不能为空，商家电话是客户联系您的直接途经哦", Toast.LENGTH_SHORT)
					.show();
		}else if(TextUtils.isEmpty(contact)||contact.trim().equals("")) {
			Toast.makeText(this, "亲，商家姓名不能为空", Toast.LENGTH_SHORT).show();
		}else if(TextUtils.isEmpty(address)||address.trim().equals("")) {
			Toast.makeText(this, "亲，商家地址不能为空", Toast.LENGTH_SHORT).show();
		
		}else {
			isValidate = true;
		}
		return isValidate;
	}
	

	private void postTopic() {
		// The progress indicator stays up through all uploads and is dismissed only by an upload
		// failure or by submit's callbacks.
		showProgress();
		// 重新发布时清空上次拼接的图片地址
		pictureUrl = "";
		uploadFile();
	}

	/**
	 * 逐个上传图片，全部上传完成后提交商品信息
	 */
	private void uploadFile() {
		// Base case of the upload chain: once every picture is done, or if there are none
		// (pictureUrl stays ""), the counter is reset and the form is sent.
		if (currentFileId == pictureFiles.size()) {
			currentFileId = 0;
			submit();
		} else {
			// Each upload starts on a new thread, but both callbacks move back to the UI thread,
			// so currentFileId and pictureUrl are updated there.
			new Thread() {
				@Override
				public void run() {
					final String filePath = pictureFiles.get(currentFileId)
							.getFilePath();
					HashMap<String, String> params = new HashMap<String, String>();
					// Every upload carries the user's token and phone.
					params.put("token", mUserManager.getUserData().token);
					params.put("phone", mUserManager.getUserData().phone);
					mFileUploader.uploadFile(Config.UPLOAD_FILE_URL,filePath, params,
							new UploadListener() {

								@Override
								public void onSuccess(final String json) {
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											String url = "";
											try {
												LogUtility.LOGI("tester",
														json);
												JSONObject figureJson = new JSONObject(
														json);
												int ret = figureJson
														.getInt("code");
												// Only code 0 with a fileName gives a URL. A JSON
												// error or a nonzero code leaves url empty and
												// routes the raw response to onFailed.
												if (ret == 0) {
													url = figureJson
															.getString("fileName");
													
												}
											} catch (JSONException e) {
												e.printStackTrace();
											}
											if (TextUtils.isEmpty(url)) {
												onFailed(json);
												return;
											}

											// The counter is advanced before the check, so a
											// separator follows every URL but the last. With two
											// files: after the first, 1 != 2 appends "A;"; after
											// the second, 2 == 2 appends "B", giving "A;B".
											currentFileId++;
											if (currentFileId != pictureFiles
													.size()) {
												pictureUrl += Config.IMAGE_SERVER+url+";";
											} else {
												pictureUrl += Config.IMAGE_SERVER+url;
												
											}

											// Recurses to upload the next picture or, once all are
											// done, to submit.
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
											// Resetting here makes a retry upload every picture
											// again from the first; postTopic clears pictureUrl at
											// the same time.
											currentFileId = 0;
											Toast.makeText(
													getApplicationContext(),
													"发表帖子失败",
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
	 * Rereads the fields, trimmed this time, and posts them with the joined picture URLs and the
	 * chosen category.
	 */
	private void submit() {
		String name = nameEdt.getText().toString().trim();
		String content = contentEdt.getText().toString().trim();
		String price = priceEdt.getText().toString().trim();

		String contact = contactEdt.getText().toString().trim();
		String phone = contactPhoneEdt.getText().toString().trim();
		String address = addressEdt.getText().toString().trim();
		
		
		GalHttpRequest request = GalHttpRequest.requestWithURL(this, POST_URL);
		request.setPostValueForKey("token", mUserManager.getUserData().token);
		request.setPostValueForKey("phone", mUserManager.getUserData().phone);
		request.setPostValueForKey("goodsName", name);
		request.setPostValueForKey("goodsImg", pictureUrl);
		request.setPostValueForKey("type", category);
		request.setPostValueForKey("contact", contact);
		request.setPostValueForKey("contactPhone", phone);		
		request.setPostValueForKey("address", address);
		request.setPostValueForKey("price", price);
		request.setPostValueForKey("goodsDetail", content);
	
		// Coordinates come from MainActivity's static fields, turned into strings.
		request.setPostValueForKey("longitude", MainActivity.longitude +"");
		request.setPostValueForKey("latitude", MainActivity.latitude +"");
		// The two flags are independent "0"/"1" values, so a listing can be supply, demand, both
		// or neither.
		String supply = "0",demand = "0";
		if(isSupplyCheck.isChecked()){
			supply = "1";
		}
		
		if(isDemandCheck.isChecked()){
			demand = "1";
		}
		
		request.setPostValueForKey("supply", supply);
		request.setPostValueForKey("demand", demand);

		request.startAsynRequestString(new GalHttpLoadTextCallBack() {

			@Override
			public void textLoaded(String result) {
				dismissProgress();
				try {
					JSONObject jsonObject = new JSONObject(result);
					int retCode = jsonObject.getInt("code");
					// A nonzero code shows the server's msg and keeps the screen open for another
					// attempt; code 0 closes it.
					if (retCode != 0) {
						String msg = jsonObject.getString("msg");
						Toast.makeText(getApplicationContext(), msg,
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getApplicationContext(), "发布商品成功",
								Toast.LENGTH_SHORT).show();
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "发布商品失败", Toast.LENGTH_SHORT)
							.show();
				}
			}

			@Override
			public void failed(String strErrorMessage) {
				dismissProgress();
				Toast.makeText(getApplicationContext(), "发布商品失败", Toast.LENGTH_SHORT)
						.show();
			}
		});
	}
}
