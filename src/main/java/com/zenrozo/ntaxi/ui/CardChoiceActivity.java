/*
 * Lets the user pick a payment option and returns that option's code to the caller. The "method"
 * extra read in initScreen selects both the layout and which lists setData fills, so onCreate must
 * call initScreen before setActions and setData. Tapping an entry finishes with RESULT_CARD and
 * the option's code in the "card" extra; the back button finishes with NO_RESULT. requestEVoucher
 * sends an empty request through ServiceConsumer and either returns the evoucher code or turns a
 * SOAP fault code into a message dialog or a toast.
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
import com.zenrozo.ntaxi.adapters.PaymentAdapder;
import com.zenrozo.ntaxi.models.Payment;
import com.zenrozo.ntaxi.util.ServiceConsumer;
import com.zenrozo.ntaxi.util.ToastCustom;
import com.zenrozo.ntaxi.util.dialog.BaseDialog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapFault;

public class CardChoiceActivity extends AbstractController {

	/**
	 * Result codes for the caller: NO_RESULT when the user backs out, RESULT_CARD when a "card"
	 * extra has been attached.
	 */
	protected static final int	NO_RESULT	= 987;
	protected static final int	RESULT_CARD	= 988;
	/**
	 * Values of the "method" extra; each picks its own layout and set of lists.
	 */
	private static final int	CARD		= 2;
	private static final int	VOUCHER		= 3;
	private ListView			creditCardList, debitCardList, voucherList;
	private Button				back;
	/**
	 * Starts as the launch extra and is overwritten with the parsed code of whichever entry gets
	 * chosen.
	 */
	private int					method;
	private Payment				evoucherPayment;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		initScreen();
		setActions();
		setData();
	}

	protected void initScreen() {
		// The caller must put "method" in the extras; only CARD and VOUCHER select a layout below.
		method = getIntent().getExtras().getInt("method");
		if (method == CARD) {
			setContentView(R.layout.card_choice_debit_credit);
		}
		if (method == VOUCHER) {
			setContentView(R.layout.card_choice_voucher);
		}
		// Each layout holds only some of these lists, so the others come back null; setData
		// touches only the lists that belong to the current method.
		creditCardList = (ListView) findViewById(R.id.credit_cards_list);
		debitCardList = (ListView) findViewById(R.id.debit_cards_list);
		voucherList = (ListView) findViewById(R.id.cards_list);
		back = (Button) findViewById(R.id.btn_back);
	}

	protected void setActions() {
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(NO_RESULT);
				finish();
			}
		});
	}

	private void requestEVoucher() {

		JSONObject protocol = null;
		try {
			// The literal is an empty object, so parsing succeeds and the request goes out with no
			// fields.
			protocol = new JSONObject("{" + "}");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		new ServiceConsumer(this, "requestEvoucher", protocol, new ServiceConsumer.OnServiceResponse() {

			@Override
			public void onResponse(final String response) {
				try {
					JSONObject res = new JSONObject(response);
					// Only a true "success" closes the screen; a false one leaves it open with no
					// message.
					if (res.getBoolean("success")) {
						method = Integer.parseInt(evoucherPayment.getCode());
						// Reuses the launching intent as the result, so the caller gets its
						// original extras, including "method", plus "card".
						Intent result = getIntent();
						result.putExtra("card", evoucherPayment.getCode());
						setResult(RESULT_CARD, result);
						finish();
					}
				} catch (JSONException e) {
					onError(e);
					e.printStackTrace();
				}
			}

			@Override
			public void onError(Exception e) {

				// Only a SoapFault carries a server code; any other failure is reported as a lost
				// connection.
				if (e instanceof SoapFault) {
					// A fault code that is not a number is treated as code 12
					int code = 12;
					String message = "";
					try {
						code = Integer.parseInt(((SoapFault) e).faultcode);
					} catch (NumberFormatException e2) {
						e2.printStackTrace();
					}

					// Codes 16 to 24 each have their own message, shown in a dialog. For example,
					// fault code "20" shows evoucher_error_20, while a non-numeric code becomes 12
					// and gets the generic fail toast.
					if (code >= 16 && code <= 24) {
						switch (code) {
						case 16:
							message = getString(R.string.evoucher_error_16);
							break;

						case 17:
							message = getString(R.string.evoucher_error_17);
							break;

						case 18:
							message = getString(R.string.evoucher_error_18);
							break;

						case 19:
							message = getString(R.string.evoucher_error_19);
							break;

						case 20:
							message = getString(R.string.evoucher_error_20);
							break;

						case 21:
							message = getString(R.string.evoucher_error_21);
							break;

						case 22:
							message = getString(R.string.evoucher_error_22);
							break;

						case 23:
							message = getString(R.string.evoucher_error_23);
							break;

						case 24:
							message = getString(R.string.evoucher_error_24);
							break;

						} // switch

						showErrorDialog(message);

					} else {
						ToastCustom.makeText(CardChoiceActivity.this, R.string.fail);
					}
				} else {
					ToastCustom.makeText(CardChoiceActivity.this, R.string.no_internet_connection);
				}
			}
		}).consume(true);
	}

	private void showErrorDialog(final String errorMessage) {
		// One-button dialog under the evoucher error title, showing the message text.
		final BaseDialog dialog = new BaseDialog(this, R.drawable.ic_talk_baloon, R.string.evoucher_error_title, errorMessage, R.string.dialog_ok_button);
		dialog.show();
	}

	/**
	 * Depends on initScreen having already set method and looked up the list views.
	 */
	protected final void setData() {

		// Under CARD, payments holds the credit entries and debitPayments the debit ones; under
		// VOUCHER, payments holds the voucher entries.
		final ArrayList<Payment> payments = new ArrayList<Payment>();
		final ArrayList<Payment> debitPayments = new ArrayList<Payment>();

		switch (method) {
		case CARD:
			// The codes are strings, but the click handlers run them through Integer.parseInt, so
			// they must stay numeric.
			payments.add(new Payment(R.string.credit_visa, R.drawable.ic_pay_visa, "101"));
			payments.add(new Payment(R.string.credit_master, R.drawable.ic_pay_master, "102"));
			// All three lists use card_choice_voucher as the row layout.
			creditCardList.setAdapter(new PaymentAdapder(this, R.layout.card_choice_voucher, payments));

			creditCardList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// position indexes the same list that backs the adapter, so a tap maps
					// directly to its Payment.
					method = Integer.parseInt(payments.get(position).getCode());
					Intent result = getIntent();
					result.putExtra("card", payments.get(position).getCode());
					setResult(RESULT_CARD, result);
					finish();
				}
			});

			// Debit options sit in a separate list with its own adapter and listener, yet they
			// finish the same way as credit ones.
			debitPayments.add(new Payment(R.string.debit_visae, R.drawable.ic_pay_visa_e, "201"));
			debitPayments.add(new Payment(R.string.debit_maestro, R.drawable.ic_pay_maestro, "202"));
			debitPayments.add(new Payment(R.string.debit_elo, R.drawable.ic_pay_elo, "204"));

			debitCardList.setAdapter(new PaymentAdapder(this, R.layout.card_choice_voucher, debitPayments));

			debitCardList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					method = Integer.parseInt(debitPayments.get(position).getCode());
					Intent result = getIntent();
					result.putExtra("card", debitPayments.get(position).getCode());
					setResult(RESULT_CARD, result);
					finish();
				}
			});
			break;
		case VOUCHER:
			// Voucher options use the cards_list view that the voucher layout provides.
			payments.add(new Payment(R.string.credit_voucher, R.drawable.voucher, "104"));
			payments.add(new Payment(R.string.redetaxi, R.drawable.ic_redetaxi, "106"));
			voucherList.setAdapter(new PaymentAdapder(this, R.layout.card_choice_voucher, payments));

			voucherList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					method = Integer.parseInt(payments.get(position).getCode());
					Intent result = getIntent();
					result.putExtra("card", payments.get(position).getCode());
					setResult(RESULT_CARD, result);
					finish();
				}
			});

			break;
		}
	}
}
