/*
 * Feeds Place items to a BaseQuickAdapter through the place_item layout. It starts from an empty
 * list, so rows appear only once data is added through the base class.
 */
package com.zenrozo.ntaxi.adapters;

import android.content.Context;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.zenrozo.ntaxi.R;
import com.zenrozo.ntaxi.models.Place;

import java.util.ArrayList;

public class QuickAdapter extends BaseQuickAdapter<Place>{

    public QuickAdapter(Context context) {
        super(context, R.layout.place_item, new ArrayList<Place>());
    }


    @Override
    protected void convert(BaseViewHolder helper, Place item) {
        // This is the reverse of PlaceAdapter's order: the neighborhood goes on the title line and
        // the street below it.
        helper.setText(R.id.simple_item_title, item.getNeighborhood())
                .setText(R.id.place_item_info,item.getStreet());
    }
}
