/*
 * Shows contacts as rows with the name and the email. Each row has a remove button that deletes
 * its contact from the backing list and redraws.
 */
package com.zenrozo.ntaxi.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.zenrozo.ntaxi.R;
import com.zenrozo.ntaxi.models.Contact;

import java.util.List;

public class ContactAdapder extends ArrayAdapter<Contact> {

	private LayoutInflater inflater;
	private List<Contact> items;
	private ViewHolder holder;	

	public ContactAdapder(Context context, int textViewResourceId, List<Contact> objects) {
		super(context, textViewResourceId, objects);
		inflater = LayoutInflater.from(context);
		this.items = objects;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Contact item = items.get(position);
		// A new row is inflated only when there is no recycled view. Otherwise the holder stored
		// in the tag is reused.
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.contact_item, null);
			holder = new ViewHolder();
			holder.labelTitle = (TextView) convertView.findViewById(R.id.contact_title);
			holder.labelNumber = (TextView) convertView.findViewById(R.id.contact_number);
			holder.remove = (Button) convertView.findViewById(R.id.remove_contact);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.labelTitle.setText(item.getName());
		holder.labelNumber.setText(item.getEmail());

		// The listener is replaced on every bind, so a recycled row removes its current position
		// and not the one it showed before.
		holder.remove.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				remove(position);
			}
		});
		
		return convertView;	
	}
	
	/**
	 * Because it takes an int index, this overloads ArrayAdapter's remove(Contact) rather than
	 * overriding it. An index outside the list throws IndexOutOfBoundsException.
	 */
	public void remove(int position) {
		items.remove(position);
		notifyDataSetChanged();
	}

	static class ViewHolder {
		private TextView labelTitle;
		private TextView labelNumber;
		private Button remove;
	}
}
