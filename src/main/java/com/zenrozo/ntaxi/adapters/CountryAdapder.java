/*
 * Shows countries in country_item rows, each with a title and a flag bitmap that
 * SerializerController.deserialize rebuilds from the item's flag name.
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
import com.zenrozo.ntaxi.models.Country;
import com.zenrozo.ntaxi.util.SerializerController;

import java.util.List;

public class CountryAdapder extends ArrayAdapter<Country> {

	private LayoutInflater inflater;
	private List<Country> items;
	private ViewHolder holder;	

	public CountryAdapder(Context context, int textViewResourceId, List<Country> objects) {
		super(context, textViewResourceId, objects);
		inflater = LayoutInflater.from(context);
		this.items = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Country item = items.get(position);
		// A new row is inflated only when there is no recycled view to reuse, and its holder is
		// stored in the tag.
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.country_item, null);
			holder = new ViewHolder();
			holder.labelTitle = (TextView) convertView.findViewById(R.id.country_item_title);
			holder.icItem = (ImageView) convertView.findViewById(R.id.country_item_image);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.labelTitle.setText(item.getTitle());
		// Nothing here caches the bitmap, so the flag is deserialized again on every bind,
		// recycled rows included.
		holder.icItem.setImageBitmap(SerializerController.deserialize(item.getFlagName(),convertView.getContext()));
		
		
		return convertView;
	}

	static class ViewHolder {
		private TextView labelTitle;
		private ImageView icItem;
	}
}
