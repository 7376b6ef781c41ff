/*
 * Binds saved cards, stored as Parse objects, to card_item rows: a label formatted from the
 * ultimos4 field and an icon that Util picks from the bandeira field.
 */
package com.zenrozo.ntaxi.adapters;

import android.content.Context;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.zenrozo.ntaxi.R;
import com.zenrozo.ntaxi.util.Util;
import com.parse.ParseObject;

import java.util.ArrayList;

public class CardAdapter extends BaseQuickAdapter<ParseObject> {

    private Context context;

    public CardAdapter(Context context) {
        super(context,R.layout.card_item, new ArrayList<ParseObject>());
        this.context=context;
    }

    @Override
    protected void convert(BaseViewHolder helper, ParseObject item) {
        // If the object has no data yet, fetchIfNeeded loads it first. Any exception is only
        // logged and leaves that row unbound.
        try {
            helper
                    .setText(R.id.txtCard,String.format(context.getString(R.string.card_prefix_name), item.fetchIfNeeded().getString("ultimos4")))
                    .setImageResource(R.id.imgCard, Util.getCardDrawable(item.fetchIfNeeded().getString("bandeira")));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
