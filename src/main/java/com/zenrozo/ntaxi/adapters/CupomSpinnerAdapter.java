/*
 * Feeds coupons to a spinner through the base adapter's default views. The count and the items
 * come from its own cupons list, which setCupons replaces before redrawing.
 */
package com.zenrozo.ntaxi.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.zenrozo.ntaxi.models.parse.Cupom;

import java.util.ArrayList;
import java.util.List;

public class CupomSpinnerAdapter extends ArrayAdapter<Cupom> {
    private Context context;
    private List<Cupom> cupons = new ArrayList<>();

    public CupomSpinnerAdapter(Context context, int textViewResourceId, List<Cupom> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.cupons = objects;
    }

    public void setCupons(List<Cupom> cupons) {
        this.cupons = cupons;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount(){
        return cupons.size();
    }

    @Override
    public long getItemId(int position){
        // The id is just the position, so the same coupon can get a different id after the list is
        // replaced.
        return position;
    }

    @Override
    public Cupom getItem(int position){
        return cupons.get(position);
    }
}
