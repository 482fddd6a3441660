package com.lorredor.util;

import java.util.ArrayList;
import java.util.List;

public class ProvinceModel {
	private String name;
	private List<CityModel> cityList = new ArrayList<CityModel>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<CityModel> getCityList() {
		return cityList;
	}

	public CityModel getCity(String name) {
		for (CityModel city : cityList) {
			if (city.getName().equals(name)) {
				return city;
			}
		}
		return null;
	}
}
