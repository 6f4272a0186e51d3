package com.melsadex.join.homed.stb.user.jx.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melsadex.join.homed.lib.data.feemanager.OrderItem;
import com.melsadex.join.homed.stb.user.listener.OnItemClickListener;
import com.melsadex.join.ui.user.R;

import java.util.ArrayList;
import java.util.List;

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

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(getItemLayout(), parent, false);
        }
        final OrderItem item = mOrders.get(position);
        ((TextView) convertView.findViewById(R.id.order_name_tv)).setText(item.order_desc);
        View deleteIv = convertView.findViewById(R.id.delete_iv);
        if (deleteIv != null) {
            deleteIv.setVisibility(mDeleteMode && item.order_desc != null ? View.VISIBLE : View.GONE);
        }
        convertView.setFocusable(item.order_desc != null);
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
}
