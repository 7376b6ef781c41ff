/*
 * Confirms the pickup address held in the shared Global place before ordering. onCreate shows its
 * street, prefills number and complement when set, and puts the "observations" extra in the
 * reference field. Confirm requires a number, writes number and complement back into the Global
 * place, and opens OrderActivity with the reference and the place's coordinates, then finishes.
 */
package com.zenrozo.ntaxi.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenrozo.ntaxi.AbstractController;
import com.zenrozo.ntaxi.R;
import com.zenrozo.ntaxi.global.Global;
import com.zenrozo.ntaxi.models.Place;
import com.zenrozo.ntaxi.util.dialog.BaseDialog;

public class PreOrderActivity extends AbstractController {

	public static final String TAG = "PreOrderActivity";

	private TextView currentAddress;
	private Button btnConfirm;
	private Button btnBack;
	private EditText textNumber;
	private EditText textComplement;
	private EditText edtOrderReference;

	private View.OnClickListener onBackClick = new View.OnClickListener() {
		public void onClick(View view) {
			finish();
		}
	};

	private View.OnClickListener onConfirmClick = new View.OnClickListener() {
		public void onClick(View view) {
			// An empty number shows the invalid-data dialog and leaves the Global place unchanged.
			if (!textNumber.getText().toString().equals("")) {
				int number = Integer.valueOf(textNumber.getText().toString());
				Global.get().place.setNumber(number);
				Global.get().place.setComplement(textComplement.getText().toString());
				showOrderActivity();
			} else {
				invalidDataDialog();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pre_order_screen);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		currentAddress = (TextView) findViewById(R.id.current_address);
		textNumber = (EditText) findViewById(R.id.order_number);
		textComplement = (EditText) findViewById(R.id.order_complement);
		btnConfirm = (Button) findViewById(R.id.btn_confirm_call_taxi);
		edtOrderReference = (EditText) findViewById(R.id.order_reference);

		btnBack = (Button) findViewById(R.id.btn_back);

		btnConfirm.setOnClickListener(onConfirmClick);
		btnBack.setOnClickListener(onBackClick);
		btnConfirm.setOnClickListener(onConfirmClick);

		final Place place = Global.get().place;

		currentAddress.setText(place.getStreet());

		// A stored number of 0 or less leaves the field empty, so the user must type one before
		// confirming.
		if (place.getNumber() > 0)
			textNumber.setText(String.valueOf(place.getNumber()));

		if ((place.getComplement() != null) && (place.getComplement().length() > 0)) {
			textComplement.setText(place.getComplement());
		}

		// PlacesActivity starts this screen with the observation text in these extras.
		if (getIntent().getExtras() != null) {
			edtOrderReference.setText(getIntent().getExtras().getString("observations"));
		}
	}

	private void invalidDataDialog() {
		BaseDialog dialog = new BaseDialog(this, R.drawable.ic_refresh, R.string.dialog_title_invalid, R.string.dialog_text_invalid_cab, R.string.dialog_ok_button);
		dialog.show();
	}

	private void showOrderActivity() {
		Intent intent = new Intent(this, OrderActivity.class);
		// The observations extra is added only when the reference text is not empty, so
		// OrderActivity gets no such key otherwise.
		if (!"".equals(edtOrderReference.getText().toString())) intent.putExtra("observations", edtOrderReference.getText().toString());
		intent.putExtra("latitude",Global.get().place.getLat());
		intent.putExtra("longitude", Global.get().place.getLng());
		startActivity(intent);
		finish();
	}

}
