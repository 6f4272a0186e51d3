/*
 * Lists Device rows for a ListView from a private copy of the last refreshed list. Rows are
 * recycled, so every getView resets the text, focusability and both listeners for the row's
 * device. Real devices report clicks and focus gains to the optional listeners, while filler
 * entries are drawn empty and inert.
 */
package com.melsadex.join.homed.stb.user.jx.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melsadex.join.homed.lib.data.account.Device;
import com.melsadex.join.homed.stb.user.listener.OnFocusListener;
import com.melsadex.join.homed.stb.user.listener.OnItemClickListener;
import com.melsadex.join.ui.user.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the devices signed in to an account; a row of a filler device (type 100) is blank and not focusable.
 */
public class MultiDeviceLvAdapter extends BaseAdapter {
    private static final int TYPE_FILLER = 100;
    private final Context mContext;
    /**
     * This is the adapter's own copy: refreshData replaces its contents, so later changes to the
     * caller's list are not seen.
     */
    private final List<Device> mDevices = new ArrayList<>();
    private OnItemClickListener<Device> mClickListener;
    private OnFocusListener<Device> mFocusListener;

    public MultiDeviceLvAdapter(Context context) {
        mContext = context;
    }

    public void setOnItemClickListener(OnItemClickListener<Device> listener) {
        mClickListener = listener;
    }

    public void setOnItemFocusListener(OnFocusListener<Device> listener) {
        mFocusListener = listener;
    }

    public void refreshData(List<Device> devices) {
        mDevices.clear();
        // A null list leaves the adapter empty rather than failing.
        if (devices != null) {
            mDevices.addAll(devices);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDevices.size();
    }

    @Override
    public Device getItem(int position) {
        return mDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.user_multi_device_lv_item, parent, false);
        }
        final Device device = mDevices.get(position);
        boolean filler = device.device_type == TYPE_FILLER;
        ((TextView) convertView.findViewById(R.id.divice_name_tv)).setText(filler ? "" : device.device_name);
        convertView.setFocusable(!filler);
        // Listeners are set to null for filler rows rather than left alone, because a recycled
        // view from a real device would otherwise keep firing that device's handlers.
        convertView.setOnClickListener(filler ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mClickListener != null) {
                    mClickListener.OnItemClick(device);
                }
            }
        });
        convertView.setOnFocusChangeListener(filler ? null : new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Listeners are read when the event fires, so ones set after the rows were drawn
                // still apply; losing focus reports nothing.
                if (hasFocus && mFocusListener != null) {
                    mFocusListener.onFocus(position, device);
                }
            }
        });
        return convertView;
    }
}
