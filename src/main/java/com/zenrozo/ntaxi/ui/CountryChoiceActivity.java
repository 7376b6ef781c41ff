/*
 * Shows the countries in Global.get().preloadCountry and returns the position of the one tapped.
 * The back button finishes without setting a result.
 */
package com.zenrozo.ntaxi.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.zenrozo.ntaxi.AbstractController;
import com.zenrozo.ntaxi.R;
import com.zenrozo.ntaxi.adapters.CountryAdapder;
import com.zenrozo.ntaxi.global.Global;

public class CountryChoiceActivity extends AbstractController {

	/**
	 * Result code whose "index" extra holds the chosen position.
	 */
	protected static final int	RESULT_COUNTRY	= 989;

	private ListView			countries;
	private Button				back;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.country_choice);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		countries = (ListView) findViewById(R.id.country_list);
		back = (Button) findViewById(R.id.btn_back);
		back.setOnClickListener(onBack);

		setData();
	}

	private final void setData() {

		// Rows follow the order of Global's list, so the returned index points into
		// Global.get().preloadCountry.
		countries.setAdapter(new CountryAdapder(this, R.layout.country_item, Global.get().preloadCountry));

		countries.setOnItemClickListener(onItemClick);
	}

	/**
	 * Field initializers run when the object is built, before onCreate, so this listener exists
	 * when setData assigns it.
	 */
	private AdapterView.OnItemClickListener	onItemClick	= new AdapterView.OnItemClickListener() {

												@Override
												public void onItemClick(final AdapterView<?> parent, final View view, int pos, final long id) {
													// A fresh Intent, so the result carries only
													// "index".
													final Intent result = new Intent();
													result.putExtra("index", pos);
													setResult(RESULT_COUNTRY, result);
													finish();
												}
											};
	private View.OnClickListener		onBack		= new View.OnClickListener() {

												@Override
												public void onClick(final View v) {
													// No setResult here, so the caller gets Android's
													// default canceled result.
													finish();
												}

											};
}
