/*
 * Shows the user's saved cards in a RecyclerView and offers adding one from the toolbar. Each
 * onResume checks that Global holds an activated profile. With one it loads cards in the
 * background: it logs into Parse by phone, signs up when the user is unknown, then reads
 * "cartoes". Without one it asks to open the profile screen. Because loading happens on resume,
 * coming back from CardAdd reloads the list.
 */
package com.zenrozo.ntaxi.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.zenrozo.ntaxi.R;
import com.zenrozo.ntaxi.adapters.CardAdapter;
import com.zenrozo.ntaxi.global.Global;
import com.zenrozo.ntaxi.util.MenuFeature;
import com.zenrozo.ntaxi.util.ParseUtil;
import com.zenrozo.ntaxi.util.ToastCustom;
import com.zenrozo.ntaxi.util.dialog.BaseDialog;
import com.zenrozo.ntaxi.util.dialog.ConsumingDialog;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class CardList extends AppCompatActivity {

	/**
	 * Position passed to MenuFeature for this screen.
	 */
	public static final int		MENU_POSITION	= 8;
	RecyclerView				cardList;
	ConsumingDialog				progress	= null;
	ParseObject					current;
	private CardAdapter			cardAdapter;
	private MenuFeature			menu;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.my_cards);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setTitle(R.string.menu_card);

		cardList = (RecyclerView) findViewById(R.id.cards_list);
		cardList.setLayoutManager(new LinearLayoutManager(this));
		initAdapter();
		cardList.setAdapter(cardAdapter);
	}

	private void initAdapter() {
		cardAdapter = new CardAdapter(this);
		cardAdapter.openLoadAnimation();
		cardList.setAdapter(cardAdapter);
		cardAdapter.setOnRecyclerViewItemClickListener(new BaseQuickAdapter.OnRecyclerViewItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilt on every resume; the profile dialog below uses it to open the profile screen.
		menu = new MenuFeature(this, MENU_POSITION);
		// A missing profile or an activation value of zero or less blocks loading.
		if (Global.get().profile != null && Global.get().profile.getActivated() > 0) {
			getData();
		} else {

			// Yes dismisses the dialog and opens the profile screen; No closes this screen.
			final BaseDialog dialog = new BaseDialog(this, R.drawable.ic_refresh, R.string.screen_title_profile, R.string.need_profile_card, R.string.dialog_yes_button, R.string.dialog_no_button, R.layout.choice_dialog_red_green);
			dialog.setPositive(new BaseDialog.OnPositive() {

				@Override
				public void choice() {
					dialog.dismiss();
					menu.showProfileScreen();
				}
			});
			dialog.setNegative(new BaseDialog.OnNegative() {

				@Override
				public void choice() {
					finish();
				}
			});
			dialog.show();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Both checks fall through to the superclass call, which still gets the item.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		if (item.getItemId() == R.id.action_add_card) {
			startActivity(new Intent(this, CardAdd.class));
		}

		return super.onOptionsItemSelected(item);
	}

	private void getData() {
		new AsyncTask<Void, Void, List<ParseObject>>() {

			@Override
			protected List<ParseObject> doInBackground(Void... params) {
				// Starts empty so the adapter always receives a non-null list; with no user and no
				// profile it stays empty.
				List<ParseObject> listCards = new ArrayList<>();
				if (Global.get().parseUser == null && Global.get().profile != null) {
					try {
						Global.get().parseUser = ParseUser.logIn(Global.get().profile.getPhone(), Global.get().profile.getPhone());
					} catch (ParseException e) {
						// Unknown user: register it
						if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {
							try {
								// Whether signing up worked or not, the cards are read below only
								// if Global.get().parseUser is non-null at that point.
								ParseUtil.getInstance().signUp();
							} catch (ParseException ee) {
								// The toast must be posted to the UI thread because this runs in
								// the background.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										ToastCustom.makeText(CardList.this, R.string.card_error);
									}
								});
								// Finishing does not stop the task; onPostExecute still runs with
								// the empty list.
								finish();
								return listCards;
							}
						}
						e.printStackTrace();
					}
				}
				if (Global.get().parseUser != null) {
					try {
						listCards = ParseUser.getCurrentUser().getList("cartoes");
						// A user without "cartoes" gets an empty list rather than null.
						if (listCards == null) listCards = new ArrayList<>();
					} catch (Exception e) {
						e.printStackTrace();
					}
					progress.dismiss();
				}
				return listCards;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progress = new ConsumingDialog(CardList.this, -1);
				progress.show();
			}

			@Override
			protected void onPostExecute(List<ParseObject> cards) {
				super.onPostExecute(cards);
				// Replaces the adapter's contents with the loaded cards.
				cardAdapter.setNewData(cards);
				progress.dismiss();
			}

		}.execute();
	}

}
