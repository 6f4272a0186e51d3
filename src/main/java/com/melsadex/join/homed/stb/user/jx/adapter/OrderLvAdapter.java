/*
 * Backs a ListView of OrderItem rows copied in by refreshData. Entries whose description is null
 * or the filler marker count as non-orders: they render blank, are disabled and unfocusable, and
 * never show the delete mark. Subclasses swap the row layout through getItemLayout, which is why
 * every view lookup tolerates a missing id. Delete mode is a flag read on each getView, so
 * toggling it redraws all rows.
 */
package com.melsadex.join.homed.stb.user.jx.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.melsadex.android.res.ResUtils;

import com.melsadex.join.homed.lib.data.feemanager.OrderItem;
import com.melsadex.join.homed.stb.pay.PayUtils;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stb.user.listener.OnItemClickListener;
import com.melsadex.join.ui.user.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Rows of a user's orders; in delete mode each row shows its delete mark.
 */
public class OrderLvAdapter extends BaseAdapter {
    protected final Context mContext;
    private final List<OrderItem> mOrders = new ArrayList<>();
    private OnItemClickListener<OrderItem> mClickListener;
    private boolean mDeleteMode;

    public OrderLvAdapter(Context context) {
        mContext = context;
    }

    /**
     * The row layout.
     */
    protected int getItemLayout() {
        return R.layout.user_order_lv_item;
    }

    public void setOnItemClickListener(OnItemClickListener<OrderItem> listener) {
        mClickListener = listener;
    }

    public void refreshData(List<OrderItem> orders) {
        mOrders.clear();
        if (orders != null) {
            mOrders.addAll(orders);
        }
        notifyDataSetChanged();
    }

    /**
     * listView must be non-null; focus is put back on it after the rows are redrawn.
     */
    public void setDeleteMode(boolean deleteMode, ListView listView) {
        mDeleteMode = deleteMode;
        notifyDataSetChanged();
        listView.requestFocus();
    }

    @Override
    public int getCount() {
        return mOrders.size();
    }

    @Override
    public OrderItem getItem(int position) {
        return mOrders.get(position);
    }

    /**
     * The rows that fill up a page (CommonFragment_6) read 无效: they show nothing and can be neither selected nor
     * focused.
     */
    @Override
    public boolean isEnabled(int position) {
        return isOrder(mOrders.get(position));
    }

    @Override
    public boolean areAllItemsEnabled() {
        // This must be false because isEnabled rejects filler rows; ListView then consults
        // isEnabled for each row.
        return false;
    }

    private static boolean isOrder(OrderItem item) {
        // A null description counts as a non-order, just like the filler marker.
        return item.order_desc != null && !"无效".equals(item.order_desc);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(getItemLayout(), parent, false);
            // The focus background is built only when a row is first inflated, using the theme's
            // colour at that time; recycled rows keep it.
            convertView.setBackground(ResUtils.getDrawableList(ThemeManager.mainTheme.primaryFocusColor, Color.TRANSPARENT));
        }
        final OrderItem item = mOrders.get(position);
        boolean order = isOrder(item);
        setText(convertView, R.id.order_name_tv, order ? item.order_desc : "");
        // The sum is PayUtils.formatPrice of amount with a fixed suffix appended; non-orders get
        // empty text.
        setText(convertView, R.id.order_sum_tv, order ? PayUtils.formatPrice(item.amount) + "元" : "");
        // create_time is multiplied by 1000 because Date takes milliseconds, so the field is read
        // as seconds. The date is formatted in the device's default time zone.
        setText(convertView, R.id.order_start_time_tv, order
                ? new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date(item.create_time * 1000)) : "");
        // A status of 1 picks the paid label; every other value picks the unpaid one.
        setText(convertView, R.id.status, !order ? "" : item.status == 1 ? "已支付" : "未支付");
        View deleteIv = convertView.findViewById(R.id.delete_iv);
        // Layouts without a delete_iv simply never show the mark.
        if (deleteIv != null) {
            deleteIv.setVisibility(mDeleteMode && order ? View.VISIBLE : View.GONE);
        }
        convertView.setFocusable(order);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mClickListener != null) {
                    mClickListener.OnItemClick(item);
                }
            }
        });
        return convertView;
    }

    /**
     * Skips ids that the current row layout lacks instead of failing.
     */
    private static void setText(View row, int id, String text) {
        TextView tv = (TextView) row.findViewById(id);
        if (tv != null) {
            tv.setText(text);
        }
    }
}
