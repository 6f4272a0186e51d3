package com.melsadex.join.homed.stb.user.jx.adapter;

import android.content.Context;

import com.melsadex.join.ui.user.R;

/**
 * The order rows of the user-centre order page (its own row layout).
 */
public class OrderLvAdapter2 extends OrderLvAdapter {

    public OrderLvAdapter2(Context context) {
        super(context);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.user_order_lv_item2;
    }
}
