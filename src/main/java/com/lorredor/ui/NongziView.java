/*
 * Fetches the products of one category from the server and shows them in a grid, with six text
 * buttons that switch the category. The layout is inflated once, on the first getView call. init
 * then wires the grid, the buttons and the empty-data panel before it requests the first category,
 * so getData must not run before init has set mAdapter and noDataPanel. Each button press resets
 * every button's background, marks the pressed one and fetches again. Each grid tap opens
 * InformationDetailActivity with the tapped item's id.
 */
package com.lorredor.ui;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galhttprequest.GalHttpRequest;
import com.lorredor.model.Category;
import com.lorredor.model.Information;
import com.lorredor.nongxun.InformationDetailActivity;
import com.lorredor.nongxun.MainActivity;
import com.lorredor.nongxun.R;
import com.lorredor.util.Config;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NongziView extends BaseUi implements View.OnClickListener {

	/**
	 * Receives a POST with one categoryName field; getData parses the JSON reply.
	 */
	private static final String GET_DATA_URL = Config.SERVER_NAME + "information/queryProductsList";

	/**
	 * Created in init; getData hands it each list it parses from a successful reply.
	 */
	private InformationAdapter mAdapter;

	private TextView liangshiBtn;
	private TextView jingjiBtn;
	private TextView guoshuBtn;
	private TextView shucaiBtn;
	private TextView yuanlinBtn;
	private TextView zacaoBtn;

	/**
	 * Made visible when a reply has an empty product list or a nonzero code, and hidden when the
	 * list has items.
	 */
	private LinearLayout noDataPanel;

	public NongziView(MainActivity activity) {
		super(activity);
	}

	@Override
	public View getView() {
		// Inflating only while content is null keeps init from running twice and registering its
		// listeners again on repeated calls.
		if (this.content == null) {
			this.content = LayoutInflater.from(this.mActivity).inflate(
					R.layout.view_nongzi, null);
			init();
		}

		return this.content;
	}

	@Override
	protected void init() {

		GridView informationGrid = (GridView) this.content
				.findViewById(R.id.information_grid);
		informationGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The item at the tapped position is cast to Information, and only its id goes to
				// the detail screen, under "key_id".
				Information information = (Information) mAdapter
						.getItem(position);
				Intent intent = new Intent();

				intent.putExtra("key_id", information.id);
				intent.setClass(mActivity, InformationDetailActivity.class);
				mActivity.startActivity(intent);
			}
		});

		this.mAdapter = new InformationAdapter(this.mActivity);
		informationGrid.setAdapter(this.mAdapter);

		this.liangshiBtn = (TextView) this.content
				.findViewById(R.id.liangshi_btn);
		this.jingjiBtn = (TextView) this.content.findViewById(R.id.jingji_btn);
		this.guoshuBtn = (TextView) this.content.findViewById(R.id.guoshu_btn);
		this.shucaiBtn = (TextView) this.content.findViewById(R.id.shucai_btn);
		this.yuanlinBtn = (TextView) this.content
				.findViewById(R.id.yuanlin_btn);
		this.zacaoBtn = (TextView) this.content.findViewById(R.id.zacao_btn);

		this.liangshiBtn.setOnClickListener(this);
		this.jingjiBtn.setOnClickListener(this);
		this.guoshuBtn.setOnClickListener(this);
		this.shucaiBtn.setOnClickListener(this);
		this.yuanlinBtn.setOnClickListener(this);
		this.zacaoBtn.setOnClickListener(this);

		this.noDataPanel = (LinearLayout) this.content
				.findViewById(R.id.no_data_panel);

		// The first category is fetched as soon as the view is built, so the grid fills without a
		// button press.
		getData(Category.CATEGORY_LIANGSHI);
	}

	/**
	 * Sends the category as a POST field and fills the grid from the JSON reply asynchronously;
	 * the progress indicator shown here is dismissed in both the loaded and the failed callback.
	 */
	private void getData(String categoryName) {
		GalHttpRequest request = GalHttpRequest.requestWithURL(this.mActivity,
				GET_DATA_URL);
		request.setPostValueForKey("categoryName", categoryName);

		this.mActivity.showProgress();
		request.startAsynRequestString(new GalHttpRequest.GalHttpLoadTextCallBack() {

			@Override
			public void textLoaded(String result) {
				// Dismissed before parsing, so a JSONException, which is only printed, does not
				// leave the progress indicator on screen.
				mActivity.dismissProgress();
				try {
					JSONObject dataJson = new JSONObject(result);
					int retCode = dataJson.getInt("code");

					// Only code 0 counts as success; any other code shows the no-data panel and
					// leaves the grid with whatever it held before.
					if (retCode == 0) {
						ArrayList<Information> informations = new ArrayList<Information>();
						JSONArray dataArr = dataJson.getJSONArray("products");
						int size = dataArr.length();

						for (int index = 0; index < size; index++) {
							JSONObject data = dataArr.getJSONObject(index);
							Information information = new Information();

							information.id = data.getString("productid");
							information.name = data.getString("productname");

							// A field such as "a.jpg;b.jpg" yields two entries; an empty field
							// yields one empty string, because Java's split keeps a lone empty
							// element.
							String[] images = data.getString("productimg")
									.split(";");
							for (String image : images) {
								information.images.add(image);
							}

							informations.add(information);
						}

						if (informations.size() == 0) {
							noDataPanel.setVisibility(View.VISIBLE);
						} else {
							noDataPanel.setVisibility(View.GONE);
						}

						mAdapter.setData(informations);
					} else {
						noDataPanel.setVisibility(View.VISIBLE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// On failure only the progress indicator is dismissed, so the panel and the grid keep
			// their earlier state.
			@Override
			public void failed(String error) {
				mActivity.dismissProgress();
			}
		});
	}

	@Override
	public void onClick(View v) {
		// All six backgrounds are reset first, so at most one button is marked afterwards.
		clear();

		switch (v.getId()) {
		case R.id.liangshi_btn:
			this.liangshiBtn.setBackgroundResource(R.drawable.item_selected);
			getData(Category.CATEGORY_LIANGSHI);
			break;
		case R.id.jingji_btn:
			this.jingjiBtn.setBackgroundResource(R.drawable.item_selected);
			getData(Category.CATEGORY_JINGJI);
			break;
		case R.id.guoshu_btn:
			this.guoshuBtn.setBackgroundResource(R.drawable.item_selected);
			getData(Category.CATEGORY_GUOSHU);
			break;
		case R.id.shucai_btn:
			this.shucaiBtn.setBackgroundResource(R.drawable.item_selected);
			getData(Category.CATEGORY_SHUCAI);
			break;
		case R.id.yuanlin_btn:
			this.yuanlinBtn.setBackgroundResource(R.drawable.item_selected);
			// The yuanlin button sends Category.CATEGORY_HUAHUI.
			getData(Category.CATEGORY_HUAHUI);
			break;
		case R.id.zacao_btn:
			this.zacaoBtn.setBackgroundResource(R.drawable.item_selected);
			getData(Category.CATEGORY_ZACAO);
			break;
		default:
			break;
		}
	}

	/**
	 * Returns every category button to item_unselected; onClick calls it before it marks the new
	 * one.
	 */
	private void clear() {
		this.liangshiBtn.setBackgroundResource(R.drawable.item_unselected);
		this.jingjiBtn.setBackgroundResource(R.drawable.item_unselected);
		this.guoshuBtn.setBackgroundResource(R.drawable.item_unselected);
		this.shucaiBtn.setBackgroundResource(R.drawable.item_unselected);
		this.yuanlinBtn.setBackgroundResource(R.drawable.item_unselected);
		this.zacaoBtn.setBackgroundResource(R.drawable.item_unselected);
	}

}
