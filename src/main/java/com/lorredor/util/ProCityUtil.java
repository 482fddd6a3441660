package com.lorredor.util;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 省、市、区数据，读自assets中的province_data.xml
 */
public class ProCityUtil {
	private static final String TAG = "ProCityUtil";
	private static final String DATA_FILE = "province_data.xml";

	private List<ProvinceModel> provinces = new ArrayList<ProvinceModel>();

	public ProCityUtil(Context context) {
		try {
			InputStream input = context.getAssets().open(DATA_FILE);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(input, "UTF-8");
			ProvinceModel province = null;
			CityModel city = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getAttributeValue(null, "name");
				if (parser.getName().equals("province")) {
					province = new ProvinceModel();
					province.setName(name);
					provinces.add(province);
				} else if (parser.getName().equals("city")) {
					city = new CityModel();
					city.setName(name);
					province.getCityList().add(city);
				} else if (parser.getName().equals("district")) {
					city.getDistrictList().add(new DistrictModel(name));
				}
			}
			input.close();
		} catch (Exception e) {
			LogUtility.LOGE(TAG, e.toString());
		}
	}

	public List<ProvinceModel> getProvinces() {
		return provinces;
	}

	public ProvinceModel getProvince(String name) {
		for (ProvinceModel province : provinces) {
			if (province.getName().equals(name)) {
				return province;
			}
		}
		return null;
	}
}
