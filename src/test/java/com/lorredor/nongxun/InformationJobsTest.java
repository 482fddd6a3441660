/*
 * Checks the product information screens against the back end's catalogue. These are the main grid
 * per category, a product's detail with its text size buttons and its reference and pest grids,
 * and a reference's detail that opens its pictures. names flattens a grid of Information or
 * Reference items into one space-separated string, so each check compares a whole grid at once.
 */
package com.lorredor.nongxun;

import static com.lorredor.nongxun.TestSupport.click;
import static com.lorredor.nongxun.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.lorredor.model.Information;
import com.lorredor.model.Reference;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InformationJobsTest {

	/**
	 * Every item must be an Information or a Reference, or the cast fails. Two items give "小麦 玉米",
	 * with the trailing space removed by trim.
	 */
	static String names(GridView grid) {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			Object item = grid.getAdapter().getItem(i);
			names.append(item instanceof Information ? ((Information) item).name : ((Reference) item).name).append(' ');
		}
		return names.toString().trim();
	}

	@Test
	public void categoryButtonsLoadTheirProducts() {
		MainActivity main = TestSupport.open(MainActivity.class, new Intent());
		GridView grid = main.findViewById(R.id.information_grid);
		// The default category shows its two products before any button is pressed.
		waitFor(() -> names(grid).equals("小麦 玉米"));
		click(main, R.id.guoshu_btn);
		waitFor(() -> names(grid).equals("苹果 葡萄"));
		assertEquals(View.GONE, main.findViewById(R.id.no_data_panel).getVisibility());
	}

	@Test
	public void productDetailShowsTextSizesReferencesAndPests() {
		InformationDetailActivity detail = TestSupport.open(InformationDetailActivity.class, new Intent().putExtra("key_id", "1"));
		TextView name = detail.findViewById(R.id.name_txt);
		waitFor(() -> name.getText().toString().equals("小麦"));
		TextView text = detail.findViewById(R.id.desription_txt);
		click(detail, R.id.max_btn);
		float large = text.getTextSize();
		click(detail, R.id.min_btn);
		// The small size is 15/25 of the large one, so 25 pixels become 15.
		assertEquals(large * 15 / 25, text.getTextSize(), 0.01);
		GridView references = detail.findViewById(R.id.reference_list);
		GridView pests = detail.findViewById(R.id.pest_list);
		assertEquals("多菌灵", names(references));
		assertEquals("蚜虫虫害", names(pests));
		// The pest button brings the pest grid into view in place of the references.
		click(detail, R.id.pest_reference_btn);
		assertEquals(View.VISIBLE, pests.getVisibility());
		shadowOf(pests).performItemClick(0);
		Intent next = shadowOf(detail).getNextStartedActivity();
		assertEquals(ReferenceDetailActivity.class.getName(), next.getComponent().getClassName());
		// Tapping a pest opens the reference detail, keyed by the pest's name.
		assertEquals("蚜虫虫害", next.getStringExtra("reference"));
	}

	@Test
	public void productPicturesStopSlidingWhenTheDetailCloses() {
		TestSupport.assertSlidesStopWhenClosed(InformationDetailActivity.class, new Intent().putExtra("key_id", "1"));
	}

	@Test
	public void referenceDetailShowsItsTextAndATapOpensItsPictures() {
		ReferenceDetailActivity detail = TestSupport.open(ReferenceDetailActivity.class, new Intent().putExtra("reference", "吡虫啉"));
		TextView text = detail.findViewById(R.id.desription_txt);
		waitFor(() -> text.getText().toString().startsWith("吡虫啉是内吸性杀虫剂"));
		ViewPager pager = detail.findViewById(R.id.img_content);
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point 50 ms apart make a tap, not a swipe. The pager then
		// opens the picture viewer with the reference's image list.
		pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		Intent pictures = shadowOf(detail).getNextStartedActivity();
		assertEquals(new ArrayList<>(Arrays.asList("bichonglin.png")), pictures.getStringArrayListExtra("images"));
		ViewPictureActivity view = TestSupport.open(ViewPictureActivity.class, pictures);
		// The viewer makes one page for each image name.
		assertEquals(1, ((ViewPager) view.findViewById(R.id.tab_content)).getAdapter().getCount());
	}
}
