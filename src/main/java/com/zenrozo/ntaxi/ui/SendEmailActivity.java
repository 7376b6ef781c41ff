/*
 * Collects named email addresses, typed in or taken from the address book, and sends an invite for
 * each one. contactItems is the list the adapter shows, so every add or clear changes what the
 * ListView displays. Sending runs one "inviteMailFriend" request per contact on a background
 * thread, then clears the list and shows a success dialog whose button closes the screen. Picking
 * a contact fills the two fields and, when both end up non-empty, triggers the add button so the
 * same validation applies.
 */
package com.zenrozo.ntaxi.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.zenrozo.ntaxi.AbstractController;
import com.zenrozo.ntaxi.R;
import com.zenrozo.ntaxi.adapters.ContactAdapder;
import com.zenrozo.ntaxi.global.Global;
import com.zenrozo.ntaxi.models.Contact;
import com.zenrozo.ntaxi.util.ServiceConsumer;
import com.zenrozo.ntaxi.util.ServiceConsumer.OnServiceResponse;
import com.zenrozo.ntaxi.util.dialog.BaseDialog;
import com.zenrozo.ntaxi.util.dialog.BaseDialog.OnPositive;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SendEmailActivity extends AbstractController {

	/**
	 * Request code for the contact picker; onActivityResult matches on it to recognise the
	 * picker's result.
	 */
	public static final int CONTACT_PICKER_RESULT = 199334;

	private EditText textName;
	private EditText textEmail;
	private Button btnAdd;
	private Button btnAddressBook;
	private Button btnSend;
	private Button btnBack;
	private ListView contactList;

	/**
	 * Shared with contactAdapter, which wraps this same instance; changes reach the list view once
	 * notifyDataSetChanged is called.
	 */
	private ArrayList<Contact> contactItems;
	private ContactAdapder contactAdapter;

	// Activity onCreate
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_email_screen);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		contactList = (ListView) findViewById(R.id.send_list);
		textName = (EditText) findViewById(R.id.contact_name);
		textEmail = (EditText) findViewById(R.id.contact_email);
		btnSend = (Button) findViewById(R.id.btn_send);
		btnAdd = (Button) findViewById(R.id.btn_add_email);
		btnAddressBook = (Button) findViewById(R.id.btn_get_address_book);
		btnBack = (Button) findViewById(R.id.btn_back);

		// Set listeners
		btnSend.setOnClickListener(onSendClick);
		btnAdd.setOnClickListener(onAddClick);
		btnAddressBook.setOnClickListener(onAddressBookClick);
		btnBack.setOnClickListener(onBackClick);

		setSendList();
	}

	private void setSendList() {
		// setup the adapter
		contactItems = new ArrayList<Contact>();
		contactAdapter = new ContactAdapder(this, R.layout.contact_item,
				contactItems);
		contactList.setAdapter(contactAdapter);
	}

	private boolean isValidEmail(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	private void invalidDataDialog() {
		BaseDialog dialog = new BaseDialog(SendEmailActivity.this,
				R.drawable.ic_refresh, R.string.dialog_title_invalid,
				R.string.validation_error,
				R.string.dialog_ok_button);
		dialog.show();
	}

	private OnClickListener onAddClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			String name = textName.getText().toString();
			String email = textEmail.getText().toString();
			// Name and email must both be non-empty and the email must match the pattern. The
			// Contact gets null as its third value. The fields are cleared after each add so the
			// next entry starts blank.
			if (email.length() > 0 && name.length() > 0
					&& isValidEmail(email)) {
				contactItems.add(new Contact(name, email, null));
				contactAdapter.notifyDataSetChanged();
				textEmail.setText("");
				textName.setText("");
				// Always true right after an add; it reveals the list once it holds an entry.
				if (contactItems.size() > 0)
					contactList.setVisibility(View.VISIBLE);
			} else
				invalidDataDialog();
		}
	};

	private OnClickListener onAddressBookClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
					ContactsContract.Contacts.CONTENT_URI);
			// The chosen contact comes back to onActivityResult under CONTACT_PICKER_RESULT.
			startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
		}
	};

	private OnClickListener onSendClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// With an empty list the button just closes the screen.
			if (contactItems.size() >= 1) {
				new AsyncTask<Void, Void, String>() {
					@Override
					protected String doInBackground(Void... params) {
						// The size is read once before the loop. Each contact becomes its own
						// request, with "friendmail" from toFriendMail and the invite message
						// type.
						int contactItemsSize = contactItems.size();
						for (int x = 0; x < contactItemsSize; x++) {
							JSONObject protocol = new JSONObject();
							try {
								protocol.put(
										"friendmail",
										contactItems.get(x)
												.toFriendMail());
								protocol.put("messagetype", Global.MESSAGE_TYPE_INVITE);
								// Responses are ignored and errors are only printed, and a
								// JSONException skips just that contact. The loop goes on either
								// way, so the success dialog appears even if some requests failed.
								new ServiceConsumer(SendEmailActivity.this,
										"inviteMailFriend", protocol,
										new OnServiceResponse() {
											@Override
											public void onResponse(String result) {

											}

											@Override
											public void onError(Exception e) {
												e.printStackTrace();
											}

										}).consume(false);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						return null;
					}

					@Override
					protected void onPostExecute(String result) {
						// Runs on the UI thread once doInBackground returns.
						contactItems.clear();
						successDialog();
					}

				}.execute();
			} else
				SendEmailActivity.this.finish();
		}
	};

	private OnClickListener onBackClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			SendEmailActivity.this.finish();
		}
	};

	/**
	 * OK dismisses the dialog and finishes the activity.
	 */
	private void successDialog() {
		final BaseDialog dialog = new BaseDialog(SendEmailActivity.this,
				R.drawable.ic_like_hand,
				R.string.success_sended_emails_title,
				R.string.success_sended_emails,
				R.string.dialog_ok_button);
		dialog.setPositive(new OnPositive() {
			@Override
			public void choice() {
				dialog.dismiss();
				SendEmailActivity.this.finish();
			}
		});
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Cancelled picks and other request codes leave the fields untouched.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case CONTACT_PICKER_RESULT:
				// handle contact results
				String id = data.getData().getLastPathSegment();
				Cursor cursor = getContentResolver().query(
						CommonDataKinds.Phone.CONTENT_URI, null,
						CommonDataKinds.Phone.CONTACT_ID + " = ?",
						new String[] { id }, null);

				String name = "";
				String email = "";
				// The name comes from the contact's last phone row. A contact with no phone number
				// fills nothing, and its emails are not looked up.
				if (cursor.moveToLast()) {
					name = cursor
							.getString(cursor
									.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME));

					Cursor cursorEmmail = getContentResolver().query(
							CommonDataKinds.Email.CONTENT_URI, null,
							CommonDataKinds.Email.CONTACT_ID + " = ?",
							new String[] { id }, null);

					// Only the first email row is used. If the contact has no email, the field
					// keeps any text already typed there.
					if (cursorEmmail.moveToFirst()) {
						email = cursorEmmail.getString(cursorEmmail
								.getColumnIndex(CommonDataKinds.Email.DATA));
						textEmail.setText(email);
					}
					cursorEmmail.close();
					textName.setText(name);
				}
				cursor.close();
				
				// Auto-adds only when both fields hold text; onAddClick still validates the email
				// and shows the dialog if it fails.
				if(!TextUtils.isEmpty(textName.getText().toString()) && !TextUtils.isEmpty(textEmail.getText().toString()))
					btnAdd.performClick();
				
				break;
			}

		}
	}

}
