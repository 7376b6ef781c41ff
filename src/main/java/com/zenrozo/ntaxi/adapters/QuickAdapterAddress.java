/*
 * Shows android.location.Address results in place_item rows through BaseQuickAdapter, using the
 * caller's list as its data.
 */
package com.zenrozo.ntaxi.adapters;

import android.content.Context;
import android.location.Address;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.zenrozo.ntaxi.R;

import java.util.List;

public class QuickAdapterAddress extends BaseQuickAdapter<Address>{

    public QuickAdapterAddress(Context context, List<Address> data) {
        super(context, R.layout.place_item, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, Address item) {
        // The first address line becomes the title and the administrative area becomes the second
        // line. getAddressLine(0) gives null when the Address holds no lines.
        helper.setText(R.id.simple_item_title, item.getAddressLine(0))
                .setText(R.id.place_item_info,item.getAdminArea());
    }
}
