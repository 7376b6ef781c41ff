/*
 * Uses the same payment_item rows and background icon as PaymentAdapder, but takes the title from
 * getTitleString instead of getTitle.
 */
package com.zenrozo.ntaxi.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrozo.ntaxi.R;
import com.zenrozo.ntaxi.models.Payment;

import java.util.List;

public class PaymentAppAdapder extends ArrayAdapter<Payment> {

	private LayoutInflater inflater;
	private List<Payment> items;
	private ViewHolder holder;	

	public PaymentAppAdapder(Context context, int textViewResourceId, List<Payment> objects) {
		super(context, textViewResourceId, objects);
		inflater = LayoutInflater.from(context);
		this.items = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Payment item = items.get(position);
		// A new row is inflated only when there is no recycled view, and its holder is kept in the
		// tag for later binds.
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.payment_item, null);
			holder = new ViewHolder();
			holder.labelTitle = (TextView) convertView.findViewById(R.id.payment_item_title);
			holder.icItem = (ImageView) convertView.findViewById(R.id.payment_item_image);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.labelTitle.setText(item.getTitleString());
		// As a background, the icon stretches to the view's bounds and ignores the ImageView's
		// scale type.
		holder.icItem.setBackgroundResource(item.getIcon());
		
		
		return convertView;
	}

	static class ViewHolder {
		private TextView labelTitle;
		private ImageView icItem;
	}
}
