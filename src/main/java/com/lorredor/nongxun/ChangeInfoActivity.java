/*
 * Screen for editing the signed-in user's nickname, job, province and city. On start it fetches
 * the current profile using the phone and token held by UserManager and fills the fields. Province
 * and city can then be changed through two ItemDialog pickers fed by ProCityUtil. Confirming
 * validates the inputs and posts them to the update endpoint; on a zero result code it copies the
 * values into the cached UserData and closes the screen. Both requests show the loading dialog and
 * hide it on every outcome.
 */
package com.lorredor.nongxun;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galhttprequest.GalHttpRequest;
import com.lorredor.model.Item;
import com.lorredor.ui.ItemDialog;
import com.lorredor.util.CityModel;
import com.lorredor.util.DistrictModel;
import com.lorredor.util.ProCityUtil;
import com.lorredor.util.ProvinceModel;
import com.lorredor.util.TextUtil;
import com.lorredor.util.Config;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeInfoActivity extends BaseActivity implements View.OnClickListener {

	private static final String GET_INFO_URL = Config.SERVER_NAME + "phuser/queryUserInfoByPhone";
	private static final String UPDATE_INFO_URL = Config.SERVER_NAME + "phuser/updateUserInfo";
	private EditText userNameEdt;
	private EditText jobEdt;
	private TextView provinceTxt;
	private TextView cityTxt;
	private ItemDialog provinceDialog;
	private ItemDialog cityDialog;
	private ProCityUtil proCityUtil;
	/**
	 * Current selection: either a name-only model built from the server reply or a model picked in
	 * the province dialog; validateData and updateInfo read it.
	 */
	private ProvinceModel province;
	/**
	 * Reset to null whenever a new province is picked, so validation demands a fresh city choice.
	 */
	private CityModel city;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_info);
		init();
	}

	@Override
	protected void init() {
		// 初始化返回按钮
		initBack();
		userNameEdt = (EditText) findViewById(R.id.nickname_edt);
		provinceTxt = (TextView) findViewById(R.id.province_txt);
		cityTxt = (TextView) findViewById(R.id.city_txt);
		jobEdt = (EditText) findViewById(R.id.job_edt);
		provinceTxt.setOnClickListener(this);
		cityTxt.setOnClickListener(this);
		Button confirmBtn = (Button) findViewById(R.id.confirm_btn);
		confirmBtn.setOnClickListener(this);
		// The profile request is asynchronous, so its reply can arrive after the pickers are
		// built, and it then replaces province and city with name-only models.
		getUserInfo();
		initProCity();
	}
	
	/**
	 * Fills the province dialog with every province name; the city dialog stays empty until a
	 * province is chosen, because its items are built in the province callback.
	 */
	private void initProCity(){
		provinceDialog = new ItemDialog(this);
		cityDialog = new ItemDialog(this);
		proCityUtil = new ProCityUtil(this);
		List<ProvinceModel> provinces = proCityUtil.getProvinces();
		ArrayList<Item> proviceItems = new ArrayList<Item>();
		for (ProvinceModel model : provinces) {
			Item item = new Item();
			item.name = model.getName();
			proviceItems.add(item);
		}
		provinceDialog.setData(proviceItems);
		provinceDialog.setOnDataClickListener(new ItemDialog.OnDataClickListener() {
			
			@Override
			public void onDataClick(Item data) {
				// Looks the province up again by its display name to get a model that carries the
				// city list.
				province = proCityUtil.getProvince(data.name);
				provinceTxt.setText(data.name);
				city = null;
				List<CityModel> cities = province.getCityList();
				ArrayList<Item> cityItems = new ArrayList<Item>();
				for (CityModel cityMode : cities) {
					Item cityItem = new Item();
					cityItem.name = cityMode.getName();
					cityItems.add(cityItem);
				}
				cityDialog.setData(cityItems);
			}
		});
		
		cityDialog.setOnDataClickListener(new ItemDialog.OnDataClickListener() {
			
			@Override
			public void onDataClick(Item data) {
				// The offered names come from the selected province's city list, so the lookup
				// runs against that same province.
				city = province.getCity(data.name);
				cityTxt.setText(data.name);
				List<DistrictModel> districts = city.getDistrictList();
				ArrayList<Item> districtItems = new ArrayList<Item>();
				for (DistrictModel districtModel : districts) {
					Item districtItem = new Item();
					districtItem.name = districtModel.getName();
					districtItems.add(districtItem);
				}
			}
		});
	}

	/**
	 * Posts phone and token; a reply with code 0 carries the profile under info, and any other
	 * code carries a msg that is shown as a toast.
	 */
	private void getUserInfo() {
		GalHttpRequest request = GalHttpRequest.requestWithURL(this,
				GET_INFO_URL);
		request.setPostValueForKey("phone", mUserManager.getUserData().phone);
		request.setPostValueForKey("token", mUserManager.getUserData().token);
		showProgress();
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {

			@Override
			public void textLoaded(String result) {
				dismissProgress();
				try {
					JSONObject dataJson = new JSONObject(result);
					int retCode = dataJson.getInt("code");
					if (retCode != 0) {
						String msg = dataJson.getString("msg");
						Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT)
								.show();
					} else {
						dataJson = dataJson.getJSONObject("info");
						String userName = dataJson.getString("nickName");
						String province = dataJson.getString("province");
						String city = dataJson.getString("city");
						String job = dataJson.getString("job");
						// Only the names are kept, so these models carry no city list, and the
						// city dialog stays empty until a province is chosen in its dialog.
						ChangeInfoActivity.this.province = new ProvinceModel();
						ChangeInfoActivity.this.province.setName(province);
						ChangeInfoActivity.this.city = new CityModel();
						ChangeInfoActivity.this.city.setName(city);
						userNameEdt.setText(userName);
						provinceTxt.setText(province);
						cityTxt.setText(city);
						jobEdt.setText(job);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "获取用户详情失败",
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void failed(String error) {
				dismissProgress();
				Toast.makeText(getApplicationContext(), "获取用户详情失败",
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Called only after validateData passes, which ensures province and city are non-null with
	 * non-empty names; values are captured as final locals so the callback caches exactly what was
	 * sent.
	 */
	private void updateInfo() {
		final String nickName = userNameEdt.getText().toString().trim();
		final String job = jobEdt.getText().toString().trim();
		final String provinceString = province.getName();
		final String cityStr = city.getName();

		GalHttpRequest request = GalHttpRequest.requestWithURL(this,
				UPDATE_INFO_URL);
		request.setPostValueForKey("phone", mUserManager.getUserData().phone);
		request.setPostValueForKey("token", mUserManager.getUserData().token);
		request.setPostValueForKey("nickName", nickName);
		request.setPostValueForKey("province", provinceString);
		request.setPostValueForKey("city", cityStr);
		request.setPostValueForKey("job", job);
		showProgress();
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {

			@Override
			public void textLoaded(String result) {
				dismissProgress();
				try {
					JSONObject dataJson = new JSONObject(result);
					int retCode = dataJson.getInt("code");
					if (retCode != 0) {
						String msg = dataJson.getString("msg");
						Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT)
								.show();
					} else {
						// The in-memory UserData changes only after the server accepts the update,
						// so a rejected request leaves the cached profile untouched.
						mUserManager.getUserData().city = cityStr;
						mUserManager.getUserData().province = provinceString;
						mUserManager.getUserData().job = job;
						mUserManager.getUserData().name = nickName;
						Toast.makeText(getApplicationContext(), "提交用户信息成功",
								Toast.LENGTH_SHORT).show();
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), R.string.parse_JSON_error, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void failed(String error) {
				dismissProgress();
				Toast.makeText(getApplicationContext(), "提交用户信息失败",
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Checks name, job, province and city in that order, shows a toast only for the first missing
	 * value, and returns true when all four are present; for example, an empty job with a chosen
	 * province shows only the job prompt.
	 */
	private boolean validateData() {
		boolean valid = false;
		String nickName = userNameEdt.getText().toString();
		String job = jobEdt.getText().toString();
		if (TextUtil.isEmpty(nickName)) {
			Toast.makeText(this, "请输入用户名", Toast.LENGTH_SHORT).show();
		} else if (TextUtil.isEmpty(job)) {
			Toast.makeText(this, "请输入您的职业", Toast.LENGTH_SHORT).show();
		} else if (province == null
				|| TextUtil.isEmpty(province.getName())) {
			Toast.makeText(this, "请选择您所在的省份", Toast.LENGTH_SHORT).show();
		} else if (city == null || TextUtil.isEmpty(city.getName())) {
			Toast.makeText(this, "请选择您所在的城市", Toast.LENGTH_SHORT).show();
		} else {
			valid = true;
		}
		return valid;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.confirm_btn:
			if (validateData()) {
				updateInfo();
			}
			break;
		case R.id.province_txt:
			provinceDialog.show();
			break;
		case R.id.city_txt:
			cityDialog.show();
			break;
		}
	}
}
