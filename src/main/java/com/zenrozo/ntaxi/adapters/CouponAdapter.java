/*
 * Binds coupons to coupon_item rows. Each row shows the code, the end of the validity period as
 * day/month/year hour:minute, and a title with either a fixed amount or a percentage.
 */
package com.zenrozo.ntaxi.adapters;

import android.content.Context;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.zenrozo.ntaxi.R;
import com.zenrozo.ntaxi.models.parse.Cupom;
import com.zenrozo.ntaxi.util.DateFormatter;

import java.util.ArrayList;

public class CouponAdapter extends BaseQuickAdapter<Cupom> {
    private Context context;

    public CouponAdapter(Context context) {
        super(context,R.layout.coupon_item, new ArrayList<Cupom>());
        this.context=context;
    }

    @Override
    protected void convert(BaseViewHolder helper, Cupom coupon) {
        try {

            // The fixed-amount title wins whenever getValorAbsoluto is positive or
            // getValorPorcentagem is not. For example, 10 and 15 show the amount 10, 0 and 15 show
            // 15 percent, and 0 and 0 show the amount 0.
            if ((coupon.getValorAbsoluto() > 0) || (coupon.getValorPorcentagem() <=0)) {
                helper
                        .setText(R.id.txtCouponInfo, String.format(context.getString(R.string.coupon_text), coupon.getCodigo()))
                        .setText(R.id.txtCouponExpires,
                                String.format(context.getString(R.string.coupon_expiration), DateFormatter.format("dd/MM/yyyy HH:mm", coupon.getPeriodoFinal())))

                        .setText(R.id.txtCouponTitle, String.format(context.getString(R.string.coupon_title), coupon.getValorAbsoluto()));

            } else {
                helper
                        .setText(R.id.txtCouponInfo, String.format(context.getString(R.string.coupon_text), coupon.getCodigo()))
                        .setText(R.id.txtCouponExpires,
                                String.format(context.getString(R.string.coupon_expiration), DateFormatter.format("dd/MM/yyyy HH:mm", coupon.getPeriodoFinal())))

                        .setText(R.id.txtCouponTitle, String.format(context.getString(R.string.coupon_title_percent), coupon.getValorPorcentagem()));
            }
        } catch (Exception e) {
            // A formatting or date failure is only logged, which can leave the row partly or
            // wholly unbound.
            e.printStackTrace();
        }
    }
}
