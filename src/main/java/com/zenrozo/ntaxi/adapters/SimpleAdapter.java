/*
 * Shows Message objects as one-line rows of simple_item, each displaying the message's title. Both
 * constructors keep the list they pass to ArrayAdapter. getCount and getItem read that same list,
 * and getView reuses rows through a holder stored in the view tag.
 */
package com.zenrozo.ntaxi.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenrozo.ntaxi.R;
import com.zenrozo.ntaxi.models.Message;

import java.util.List;

public class SimpleAdapter extends ArrayAdapter<Message>{

	private LayoutInflater inflater;
	private ViewHolder holder;
	private List<Message> items;
	/**
	 * Optional color set by the second constructor. It stays 0 with the first constructor, and 0
	 * means the layout's own text color is kept.
	 */
	private int textColor;

	static class ViewHolder{
		private TextView labelTitle;
	}

	public SimpleAdapter(Context context, int textViewResourceId, List<Message> items) {
		super(context, textViewResourceId, items);
		inflater = LayoutInflater.from(context);
		this.items = items;
	}

	public SimpleAdapter(Context context, int textViewResourceId, List<Message> items, int textColor) {
		super(context, textViewResourceId, items);
		inflater = LayoutInflater.from(context);
		this.items = items;
		this.textColor = textColor;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Message getItem(int position) {
		return items.get(position);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		Message item = items.get(position);
		if(view == null) {
			view = inflater.inflate(R.layout.simple_item, null);
			holder = new ViewHolder();
			holder.labelTitle = (TextView)view.findViewById(R.id.simple_item_title); 
			// The color is applied only when a row is first inflated, because recycled rows
			// already carry it.
			if(textColor != 0) {
				holder.labelTitle.setTextColor(textColor);
			}
			view.setTag(holder);
		} else {
			holder = (ViewHolder)view.getTag();
		}
		holder.labelTitle.setText(item.getTitle());
		return view;
	}

}
