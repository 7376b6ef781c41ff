/*
 * Shows Place objects in place_item rows with the neighborhood as the title and the street below,
 * the reverse of PlaceAdapter. Count, item lookup and row binding all read the list passed to the
 * constructor. Recycled rows reuse a holder kept in the view tag.
 */
package com.zenrozo.ntaxi.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenrozo.ntaxi.R;
import com.zenrozo.ntaxi.models.Place;

import java.util.List;

public class StringAdapter extends ArrayAdapter<Place>{

	private LayoutInflater inflater;
	private ViewHolder holder;
	private List<Place> items;

	static class ViewHolder{
		private TextView labelTitle;
		private TextView labelAddress;
	}

	public StringAdapter(Context context, int textViewResourceId, List<Place> items) {
		super(context, textViewResourceId, items);
		inflater = LayoutInflater.from(context);
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Place getItem(int position) {
		return items.get(position);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		Place item = items.get(position);
		// A new row is inflated without a parent and its TextViews are cached once. A recycled row
		// brings its holder back from the tag.
		if(view == null) {
			view = inflater.inflate(R.layout.place_item, null);
			holder = new ViewHolder();
			holder.labelTitle = (TextView)view.findViewById(R.id.simple_item_title); 
			holder.labelAddress = (TextView)view.findViewById(R.id.place_item_info);
			view.setTag(holder);
		} else {
			holder = (ViewHolder)view.getTag();
		}
		holder.labelTitle.setText(item.getNeighborhood());
		holder.labelAddress.setText(item.getStreet());
		return view;
	}

}
