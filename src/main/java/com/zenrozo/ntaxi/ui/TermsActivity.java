/*
 * Shows the terms layout with the screen kept on; its back button closes the activity.
 */
package com.zenrozo.ntaxi.ui;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.zenrozo.ntaxi.AbstractController;
import com.zenrozo.ntaxi.R;

public class TermsActivity extends AbstractController {

	private Button btnBack;

	/**
	 * Finishing returns to whichever activity opened the terms screen.
	 */
	private View.OnClickListener onBackClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.terms_screen);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Initiate views

		btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(onBackClick);

	}

}
