/*
 * Shows the level description layout and calls initBack; the screen has no other behavior.
 */
package com.lorredor.nongxun;

import android.os.Bundle;

public class LevelDescriptionActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_level_description);
		init();
	}

	@Override
	protected void init() {
		initBack();
	}

}
