/*
 * Collects search filters for goods (keyword, supply and demand flags, category, and a city chosen
 * through province then city) and returns them to the caller as intent extras. Province, city and
 * category each have an ItemDialog whose click callback updates the shown text and the chosen
 * value. The city list depends on the chosen province, so it is rebuilt each time the city field
 * is tapped, and choosing a province clears any earlier city.
 */
package com.lorredor.nongxun;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorredor.model.Item;
import com.lorredor.ui.ItemDialog;
import com.lorredor.util.CityModel;
import com.lorredor.util.ProCityUtil;
import com.lorredor.util.ProvinceModel;
import com.lorredor.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

public class FilterGoodsActivity extends BaseActivity implements View.OnClickListener {

    public static final String KEY_CITY = "city";
    public static final String KEY_KEYWORDS = "keywords";
    public static final String KEY_IS_SUPPLY = "is_supply";
    public static final String KEY_IS_NEED = "is_need";
    public static final String KEY_CATEGORY = "category";

    private EditText keywordEdt;
    private CheckBox demandCheck;
    private CheckBox supplyCheck;
    
    private TextView categoryTxt;
    private TextView provinceTxt;
    private TextView cityTxt;
    
    private ItemDialog categoryDailog;
    private ItemDialog provinceDialog;
    private ItemDialog cityDialog;

    /**
     * Both stay empty strings until the user picks a value, and are returned as empty in that
     * case.
     */
    private String city = "";
    private String category = "";

    /**
     * Set only from the province dialog; while null the city dialog refuses to open.
     */
    private ProvinceModel province;
    private ProCityUtil proCityUtil;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_goods);
        init();
    }

    @Override
    protected void init() {
        initBack();
        keywordEdt = (EditText) findViewById(R.id.keyword_edt);
        supplyCheck = (CheckBox) findViewById(R.id.supply_check);
        demandCheck = (CheckBox) findViewById(R.id.demand_check);
        cityTxt = (TextView) findViewById(R.id.city_txt);
        provinceTxt = (TextView) findViewById(R.id.province_txt);
        
        cityTxt.setOnClickListener(this);
        provinceTxt.setOnClickListener(this);

        TextView confirmBtn = (TextView) findViewById(R.id.confirm_btn);
        confirmBtn.setOnClickListener(this);

        initProCity();
        initCategory();
    }

    /**
     * The province dialog lists every name from ProCityUtil; the city dialog is created here
     * without data because its items are filled in onClick from the current province.
     */
    private void initProCity() {
        proCityUtil = new ProCityUtil(this);
        List<ProvinceModel> provinces = proCityUtil.getProvinces();
        ArrayList<Item> provinceItems = new ArrayList<Item>();
        for(ProvinceModel model : provinces) {
            Item item = new Item();
            item.name = model.getName();
            provinceItems.add(item);
        }
        provinceDialog = new ItemDialog(this);
        provinceDialog.setData(provinceItems);
        provinceDialog.setOnDataClickListener(new ItemDialog.OnDataClickListener() {
            
            @Override
            public void onDataClick(Item data) {
                provinceTxt.setText(data.name);
                // Looks the province up again by its display name to get its city list.
                province = proCityUtil.getProvince(data.name);
                // Clears the old city so that a city from a previous province is never returned
                // with the new one.
                city = "";
                cityTxt.setText("点击选择城市");
            }
        });
        
        cityDialog = new ItemDialog(this);
        cityDialog.setOnDataClickListener(new ItemDialog.OnDataClickListener() {
            
            @Override
            public void onDataClick(Item data) {
                city = data.name;
                cityTxt.setText(city);
            }
        });
    }

    /**
     * The category choices are a fixed list of six names, and the chosen name itself is what gets
     * returned.
     */
    private void initCategory() {
        categoryTxt = (TextView) findViewById(R.id.category_txt);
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
        categoryDailog.setOnDataClickListener(new ItemDialog.OnDataClickListener() {
            
            @Override
            public void onDataClick(Item data) {
                categoryTxt.setText(data.name);
                category = data.name;
            }
        });
        
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.category_txt:
            categoryDailog.show();
            break;
        case R.id.province_txt:
            provinceDialog.show();
            break;
        case R.id.city_txt:
            if(province == null) {
                Toast.makeText(this, "请选择省份", Toast.LENGTH_SHORT).show();
                return;
            }
            // Rebuilt on every tap from the current province, so the dialog always matches the
            // latest province choice.
            List<CityModel> cities = province.getCityList();
            ArrayList<Item> cityItems = new ArrayList<Item>();
            for(CityModel city : cities) {
                Item item = new Item();
                item.name = city.getName();
                cityItems.add(item);
            }
            cityDialog.setData(cityItems);
            cityDialog.show();
            break;
        case R.id.confirm_btn:
            String keyword = keywordEdt.getText().toString();
            // A keyword that TextUtil.isEmpty reports as empty is replaced by an empty string.
            if(TextUtil.isEmpty(keyword)) {
                keyword = "";
            }

            Intent intent = new Intent();
            // The result carries the city name but not the province name; the two check boxes are
            // returned independently, so both, one or neither may be set.
            intent.putExtra(KEY_CITY, city);
            intent.putExtra(KEY_KEYWORDS, keyword);
            intent.putExtra(KEY_IS_NEED, demandCheck.isChecked());
            intent.putExtra(KEY_IS_SUPPLY, supplyCheck.isChecked());
            intent.putExtra(KEY_CATEGORY, category);
            setResult(RESULT_OK, intent);
            finish();
            break;
        }
    }
}
