/*
 * Shows Place objects as rows of the place_item layout, with the street on the title line and the
 * neighborhood below it. The constructor keeps the same list it hands to ArrayAdapter, and getView
 * reads rows from that list by position.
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

public class PlaceAdapter extends ArrayAdapter<Place>{

	private LayoutInflater inflater;
	private ViewHolder holder;
	private List<Place> items;

	static class ViewHolder{
		private TextView labelTitle;
		private TextView labelInfo;
	}
	
	public PlaceAdapter(Context context, int textViewResourceId, List<Place> items) {
		super(context, textViewResourceId, items);
		inflater = LayoutInflater.from(context);
		this.items = items;
	}
	
	@Override
    public View getView(int position, View view, ViewGroup parent) {
        Place item = items.get(position);
        // With no recycled row, a new one is inflated and its two TextViews are cached in a holder
        // stored as the view's tag. A recycled row returns that holder, so the id lookups run once
        // per inflated row.
        if(view == null) {
            view = inflater.inflate(R.layout.place_item, null);
            holder = new ViewHolder();
            holder.labelTitle = (TextView)view.findViewById(R.id.simple_item_title); 
            holder.labelInfo = (TextView)view.findViewById(R.id.place_item_info);
            view.setTag(holder);
        } else {
            holder = (ViewHolder)view.getTag();
        }
        holder.labelTitle.setText(item.getStreet());
        holder.labelInfo.setText(item.getNeighborhood());
        return view;
    }

}
