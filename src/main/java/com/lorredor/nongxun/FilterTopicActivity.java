/*
 * Lets the user pick a category from a fixed list in a dialog and type keywords, then hands both
 * back to the calling activity as a result. init wires the category row to open the dialog and the
 * confirm button to pack the current values into an Intent under KEY_CATEGORY and KEY_KEYWORDS.
 * The dialog's listener writes the chosen name into the category field, which the confirm handler
 * reads. Until the user picks one, the result carries an empty category.
 */
package com.lorredor.nongxun;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorredor.model.Item;
import com.lorredor.ui.ItemDialog;
import com.lorredor.ui.ItemDialog.OnDataClickListener;
import com.lorredor.util.TextUtil;

import java.util.ArrayList;

public class FilterTopicActivity extends BaseActivity implements
		OnClickListener {
	public static final String KEY_CATEGORY = "category";
	public static final String KEY_KEYWORDS = "keywords";
	private TextView categoryTxt;
	private EditText keywordEdt;
	private ItemDialog categoryDialog;
	/**
	 * Starts empty so that confirming without picking a category returns "" rather than null.
	 */
	private String category = "";
	private String keywords = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filter_topic);
		init();
	}

	/**
	 * Builds seven Item entries with only name set, in display order, and installs a listener that
	 * keeps the category field and its label in step with the last pick.
	 */
	private void initCategory() {
		categoryDialog = new ItemDialog(this);
		ArrayList<Item> categories = new ArrayList<Item>();
		Item item = new Item();
		item.name = "粮食作物";
		categories.add(item);
		item = new Item();
		item.name = "经济作物";
		categories.add(item);
		item = new Item();
		item.name = "果树";
		categories.add(item);
		item = new Item();
		item.name = "蔬菜";
		categories.add(item);
		item = new Item();
		item.name = "园林花卉";
		categories.add(item);
		item = new Item();
		item.name = "杂草";
		categories.add(item);
		item = new Item();
		item.name = "其他";
		categories.add(item);
		categoryDialog.setData(categories);
		categoryDialog.setOnDataClickListener(new OnDataClickListener() {

			@Override
			public void onDataClick(Item data) {
				category = data.name;
				categoryTxt.setText(category);
			}
		});
	}
	@Override
	protected void init() {
		initBack();
		LinearLayout categoryBtn = (LinearLayout) findViewById(R.id.category_btn);
		categoryBtn.setOnClickListener(this);
		categoryTxt = (TextView) findViewById(R.id.category_txt);
		keywordEdt = (EditText) findViewById(R.id.keyword_edt);
		TextView submitBtn = (TextView) findViewById(R.id.confirm_btn);
		submitBtn.setOnClickListener(this);
		// categoryDialog must exist before category_btn is tapped, because onClick calls show() on
		// it directly.
		initCategory();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.category_btn:
			categoryDialog.show();
			break;
		case R.id.confirm_btn:
			String keyword = keywordEdt.getText().toString();
			// Whatever TextUtil.isEmpty treats as empty is turned into "", so the keywords extra
			// is always a non-null string.
			if (TextUtil.isEmpty(keyword)) {
				keyword = "";
			}
			Intent intent = new Intent();
			intent.putExtra(KEY_CATEGORY, category);
			intent.putExtra(KEY_KEYWORDS, keyword);
			setResult(RESULT_OK, intent);
			finish();
			break;

		default:
			break;
		}
	}

}
