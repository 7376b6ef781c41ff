/*
 * RecyclerView adapter for lists of android.location.Address, laid out like the Place adapter.
 * Each holder caches the two TextViews of place_item once. Binding puts the first address line on
 * the title and the administrative area below it.
 */
package com.zenrozo.ntaxi.adapters;

import android.location.Address;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrozo.ntaxi.R;

import java.util.List;

public class ReciclerAdressAdapter extends RecyclerView.Adapter<ReciclerAdressAdapter.ViewHolder> {

	private List<Address> itens;
	private LayoutInflater mInflater;
	
	public static class ViewHolder extends RecyclerView.ViewHolder {
		private TextView labelTitle;
		private TextView labelInfo;
        public ViewHolder(View itemView) {
            super(itemView);
            labelTitle = (TextView)itemView.findViewById(R.id.simple_item_title);
    		labelInfo = (TextView)itemView.findViewById(R.id.place_item_info);
        }
        
    }
	
	public ReciclerAdressAdapter(List<Address> itens) {
		this.itens = itens;
	}
	
	/**
	 * Swapping the list does not refresh the RecyclerView; a notify call on the adapter is needed
	 * afterward.
	 */
	public void setItens(List<Address> itens) {
		this.itens = itens;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.place_item, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// The position is bounded by getItemCount, so it stays inside the list as long as the list
		// is not swapped without notifying.
		Address item = itens.get(position);
		if(holder != null) {
			holder.labelTitle.setText(item.getAddressLine(0));
			holder.labelInfo.setText(item.getAdminArea());
		}
	}

	@Override
	public int getItemCount() {
		return itens.size();
	}

}
