/*
 * Lists the user's saved cards, read from Parse, and returns the chosen one. getData runs in
 * onStart on every start. It logs in from the background if Global holds no Parse user and reads
 * the current user's "cartoes" list. Then, back on the UI thread, it closes the progress dialog
 * and passes the cards to setData to build rows. Picking a row finishes with RESULT_CARD, the code
 * in "card" and the Parse object id in "card_id"; the back button finishes with NO_RESULT.
 */
package com.zenrozo.ntaxi.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.zenrozo.ntaxi.AbstractController;
import com.zenrozo.ntaxi.R;
import com.zenrozo.ntaxi.adapters.PaymentAppAdapder;
import com.zenrozo.ntaxi.global.Global;
import com.zenrozo.ntaxi.models.Payment;
import com.zenrozo.ntaxi.util.Util;
import com.zenrozo.ntaxi.util.dialog.BaseDialog;
import com.zenrozo.ntaxi.util.dialog.ConsumingDialog;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class CardChoiceAppActivity extends AbstractController {

	protected static final int	NO_RESULT	= 987;
	protected static final int	RESULT_CARD	= 988;
	private static final int	CARD		= 2;
	private static final int	VOUCHER		= 3;
	/**
	 * Created in getData's onPreExecute; loginParse dismisses it on a failed login, so it assumes
	 * getData has already run.
	 */
	ConsumingDialog				progress	= null;
	private ListView			creditCardList, voucherList;
	private Button				back;
	private int					method;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		initScreen();
		setActions();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Loaded in onStart rather than onCreate so the list refreshes whenever the screen becomes
		// visible again.
		getData();
	}

	protected void initScreen() {
		setContentView(R.layout.card_choice_credit_app);
		creditCardList = (ListView) findViewById(R.id.credit_cards_list);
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

	private void showErrorDialog(final String errorMessage) {
		final BaseDialog dialog = new BaseDialog(this, R.drawable.ic_talk_baloon, R.string.evoucher_error_title, errorMessage, R.string.dialog_ok_button);
		dialog.show();
	}

	/**
	 * A null argument, from a failed login or read, leaves the list without an adapter.
	 */
	protected final void setData(List<ParseObject> parsePayment) {

		final ArrayList<Payment> payments = new ArrayList<>();
		// The cards that are listed, at the same positions as payments
		final List<ParseObject> listed = new ArrayList<>();

		if (parsePayment != null) {

			for (ParseObject object : parsePayment) {
				try {
					// The label puts "ultimos4" into card_prefix_name and the icon comes from
					// "bandeira". Every row shares code "701", so only card_id tells cards apart.
					// A card whose fetch throws is left out of both lists, which keeps positions
					// aligned.
					payments.add(new Payment(String.format(getString(R.string.card_prefix_name), object.fetchIfNeeded().getString("ultimos4")), Util.getCardDrawable(object.fetchIfNeeded().getString("bandeira")), "701"));
					listed.add(object);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			creditCardList.setAdapter(new PaymentAppAdapder(this, R.layout.card_choice_voucher, payments));

			creditCardList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					method = Integer.parseInt(payments.get(position).getCode());
					Intent result = getIntent();
					result.putExtra("card", payments.get(position).getCode());

					try {
						// Looks up the object at the same position as the tapped row, which listed
						// guarantees.
						result.putExtra("card_id", listed.get(position).fetchIfNeeded().getObjectId());
					} catch (ParseException e) {
						e.printStackTrace();
					}

					setResult(RESULT_CARD, result);
					finish();
				}
			});
		}
	}

	/**
	 * On success it stores the user globally and reloads; on failure it only closes the progress
	 * dialog.
	 */
	public void loginParse() {
		Util.loginParse(new LogInCallback() {
			@Override
			public void done(ParseUser parseUser, ParseException e) {
				if (parseUser != null) {
					Global.get().parseUser = parseUser;
					getData();
				} else {
					progress.dismiss();
				}
			}
		});
	}

	private void getData() {
		new AsyncTask<Void, Void, List<ParseObject>>() {

			@Override
			protected List<ParseObject> doInBackground(Void... params) {
				List<ParseObject> listCards = null;
				if (Global.get().parseUser == null) {
					try {
						// Logs in using the profile phone as both username and password.
						Global.get().parseUser = ParseUser.logIn(Global.get().profile.getPhone(), Global.get().profile.getPhone());
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				if (Global.get().parseUser != null) {
					try {
						// Reads from ParseUser.getCurrentUser(), which a successful logIn above
						// sets.
						listCards = ParseUser.getCurrentUser().getList("cartoes");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Null when login failed, the user has no "cartoes" field or the read threw.
				return listCards;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progress = new ConsumingDialog(CardChoiceAppActivity.this, -1);
				progress.show();
			}

			@Override
			protected void onPostExecute(List<ParseObject> cards) {
				super.onPostExecute(cards);
				// Closes the dialog before building rows; setData copes with a null list.
				progress.dismiss();
				setData(cards);
			}

		}.execute();
	}

}
