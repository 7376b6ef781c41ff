/*
 * Lists geocoded addresses, with the first address line as the title and the administrative area
 * beneath it. The adapter's own items list drives the count, the items and the views, so setData
 * swaps the whole list and redraws.
 */
package com.zenrozo.ntaxi.adapters;

import android.content.Context;
import android.location.Address;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenrozo.ntaxi.R;

import java.util.List;

public class AddressAdapter extends ArrayAdapter<Address> {

    private LayoutInflater inflater;
    private List<Address> items;
    /**
     * A single holder field is reassigned on each getView call and only carries the current row's
     * holder during that call.
     */
    private ViewHolder holder;

    public AddressAdapter(Context context, int textViewResourceId, List<Address> objects) {
        super(context, textViewResourceId, objects);
        inflater = LayoutInflater.from(context);
        this.items = objects;
    }

    public void setData(List<Address> address) {
        this.items = address;
        notifyDataSetChanged();
    }

    /**
     * Counted from items, which setData may replace, not from the list the base adapter was given.
     */
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Address getItem(int position) {
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Address item = items.get(position);
        // Rows are inflated once and then recycled. The ViewHolder kept in the view's tag saves
        // repeating the findViewById lookups on each bind.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.place_item, null);
            holder = new ViewHolder();
            holder.labelTitle = (TextView) convertView.findViewById(R.id.simple_item_title);
            holder.labelInfo = (TextView) convertView.findViewById(R.id.place_item_info);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.labelTitle.setText(item.getAddressLine(0));
        // For an address without an admin area, getAdminArea gives null, and TextView shows null
        // as empty text.
        holder.labelInfo.setText(item.getAdminArea());

        return convertView;
    }

    static class ViewHolder {
        private TextView labelTitle;
        private TextView labelInfo;
    }
}
