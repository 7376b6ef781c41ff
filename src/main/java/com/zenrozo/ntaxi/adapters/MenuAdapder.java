/*
 * Draws the navigation menu as rows with an icon and a title. The row at index selected gets the
 * selected state on both of its views, so state-list drawables and colours can highlight it.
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
import com.zenrozo.ntaxi.models.Menu;

import java.util.List;

public class MenuAdapder extends ArrayAdapter<Menu> {

	private LayoutInflater inflater;
	private List<Menu> items;
	private ViewHolder holder;
	/**
	 * Public and read only in getView. A new value shows only when rows are next bound, because
	 * nothing here calls notifyDataSetChanged.
	 */
	public int selected = 0;

	public MenuAdapder(Context context, int textViewResourceId, List<Menu> objects, int selected) {
		super(context, textViewResourceId, objects);
		inflater = LayoutInflater.from(context);
		this.items = objects;
		this.selected = selected;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Menu item = items.get(position);
		// A new row is inflated only when there is no recycled view. Otherwise the holder stored
		// in the tag is reused.
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.menu_item, null);
			holder = new ViewHolder();
			holder.labelTitle = (TextView) convertView.findViewById(R.id.menu_item_title);
			holder.icMenu = (ImageView) convertView.findViewById(R.id.menu_item_image);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.labelTitle.setText(item.getTitle());
		holder.icMenu.setImageResource(item.getIcon());


		// The state is set on every row, true or false, so a recycled view never keeps an old
		// highlight.
		holder.labelTitle.setSelected(position == selected);
		holder.icMenu.setSelected(position == selected);

		return convertView;
	}

	static class ViewHolder {
		private TextView labelTitle;
		private ImageView icMenu;

	}
}
