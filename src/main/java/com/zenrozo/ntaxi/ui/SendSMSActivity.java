/*
 * Collects named phone numbers, typed in or taken from the address book, and hands them all to an
 * SMS app in one message. contactItems is shared with the adapter that fills the ListView.
 * onSendClick joins the stored numbers into a single sms: URI with a prefilled body from the
 * twitter_text string and starts the SMS app. Picking a contact fills name and number and, when
 * both are non-empty, clicks the add button so the usual checks run.
 */
package com.zenrozo.ntaxi.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.zenrozo.ntaxi.AbstractController;
import com.zenrozo.ntaxi.R;
import com.zenrozo.ntaxi.adapters.ContactAdapder;
import com.zenrozo.ntaxi.models.Contact;
import com.zenrozo.ntaxi.util.ToastCustom;
import com.zenrozo.ntaxi.util.dialog.BaseDialog;

import java.util.ArrayList;
import java.util.Iterator;

public class SendSMSActivity extends AbstractController {

	/**
	 * Request code for the contact picker, one above the email screen's, and matched in
	 * onActivityResult.
	 */
	public static final int CONTACT_PICKER_RESULT = 199335;

	private EditText textName;
	private EditText textPhone;
	private Button btnAdd;
	private Button btnAddressBook;
	private Button btnSend;
	private Button btnBack;
	private ListView contactList;

	/**
	 * Same instance that contactAdapter wraps; notifyDataSetChanged after each change keeps the
	 * list view in step.
	 */
	private ArrayList<Contact> contactItems;
	private ContactAdapder contactAdapter;

	// Activity onCreate
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_sms_screen);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		contactList = (ListView) findViewById(R.id.send_list);
		textName = (EditText) findViewById(R.id.contact_name);
		textPhone = (EditText) findViewById(R.id.contact_phone);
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

	/**
	 * Uses the validation_error_ text, separate from the email screen's message.
	 */
	private void invalidDataDialog() {
		BaseDialog dialog = new BaseDialog(this,
				R.drawable.ic_refresh, R.string.dialog_title_invalid,
				R.string.validation_error_,
				R.string.dialog_ok_button);
		dialog.show();
	}

	private OnClickListener onAddClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			String name = textName.getText().toString();
			// Contact stores the phone number in its email slot, and onSendClick reads it back with
			// getEmail. Only emptiness is checked, not the number format.
			String phone = textPhone.getText().toString();
			if (phone.length() > 0 && name.length() > 0) {
				contactItems.add(new Contact(name, phone, null));
				contactAdapter.notifyDataSetChanged();
				textPhone.setText("");
				textName.setText("");
				// Always true after an add; it reveals the list once it has an entry.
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
			if (contactItems.size() > 0) {
				StringBuilder phones = new StringBuilder();

				// Numbers are comma-joined with no trailing comma: "111" and "222" give
				// "sms:111,222".
				for (Iterator<Contact> i = contactItems.iterator(); i.hasNext();) {
					phones.append(i.next().getEmail());
					if (i.hasNext())
						phones.append(",");
				}

				// If no app handles the SMS intent, the user is told and the screen stays open
				// with its contacts.
				try {
					Uri uri = Uri.parse("sms:" + phones.toString());
					Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
					// "sms_body" carries the prefilled message text for the SMS app.
					smsIntent.putExtra("sms_body",
							getText(R.string.twitter_text));
					startActivity(smsIntent);
				} catch (ActivityNotFoundException e) {
					ToastCustom.makeText(SendSMSActivity.this, R.string.error_sms);
					return;
				}
			}
			// Otherwise finishes, including with an empty list, and does not wait for the SMS app.
			SendSMSActivity.this.finish();
		}
	};

	private OnClickListener onBackClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			SendSMSActivity.this.finish();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Cancelled picks and other request codes do nothing.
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
				String phone = "";
				// Name and number both come from the contact's last phone row; a contact with no
				// phone row leaves both fields unchanged.
				if (cursor.moveToLast()) {
					name = cursor
							.getString(cursor
									.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME));
					phone = cursor
							.getString(cursor
									.getColumnIndex(CommonDataKinds.Phone.NUMBER));

					textName.setText(name);
					textPhone.setText(phone);
				}
				cursor.close();
				
				// Auto-adds only when both fields hold text, reusing onAddClick's checks.
				if(!TextUtils.isEmpty(textName.getText().toString()) && !TextUtils.isEmpty(textPhone.getText().toString()))
					btnAdd.performClick();
				
				break;
			}

		}
	}

}
