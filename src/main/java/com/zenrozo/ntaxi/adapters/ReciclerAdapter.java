/*
 * RecyclerView adapter that shows Place objects in place_item rows, with the street as the title
 * and the neighborhood below. onCreateViewHolder inflates one row per holder, the holder
 * constructor looks up its TextViews once, and onBindViewHolder fills them from the list at the
 * given position.
 */
package com.zenrozo.ntaxi.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrozo.ntaxi.R;
import com.zenrozo.ntaxi.models.Place;

import java.util.List;

public class ReciclerAdapter extends RecyclerView.Adapter<ReciclerAdapter.ViewHolder> {

	private List<Place> itens;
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
	
	public ReciclerAdapter(List<Place> itens) {
		this.itens = itens;
	}
	
	/**
	 * This only replaces the list reference and tells the RecyclerView nothing, so callers must
	 * notify the adapter for the new items to show.
	 */
	public void setItens(List<Place> itens) {
		this.itens = itens;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Passing parent with attachToRoot false gives the row the RecyclerView's layout params
		// without adding the row to it; RecyclerView attaches rows itself.
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.place_item, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		Place item = itens.get(position);
		if(holder != null) {
			holder.labelTitle.setText(item.getStreet());
			holder.labelInfo.setText(item.getNeighborhood());
		}
	}

	@Override
	public int getItemCount() {
		return itens.size();
	}

}
