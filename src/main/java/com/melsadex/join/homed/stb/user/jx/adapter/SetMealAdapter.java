/*
 * Binds bought-package records to ListView rows. Each row shows a name, the description and the
 * expiry date formatted by DateUtils.formatter_ymd. The record list is held as passed, not copied.
 */
package com.melsadex.join.homed.stb.user.jx.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melsadex.join.homed.lib.data.feemanager.RespBoughtRecord;
import com.melsadex.join.homed.stb.user.utils.DateUtils;
import com.melsadex.join.ui.user.R;

import java.util.Date;
import java.util.List;

/**
 * The packages the user bought: name, description and due date (expired_time in seconds).
 */
public class SetMealAdapter extends BaseAdapter {
    private final List<RespBoughtRecord.Record> mRecords;
    private final Context mContext;

    public SetMealAdapter(List<RespBoughtRecord.Record> records, Context context) {
        mRecords = records;
        mContext = context;
    }

    @Override
    public int getCount() {
        // A null list shows no rows.
        return mRecords == null ? 0 : mRecords.size();
    }

    @Override
    public RespBoughtRecord.Record getItem(int position) {
        return mRecords.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.user_set_meal_lv_item, parent, false);
            // Focusability is set only on inflation; recycled rows already carry it.
            convertView.setFocusable(true);
        }
        // The name falls back to program_name when target_name is null. expired_time is multiplied
        // by 1000 because Date takes milliseconds.
        RespBoughtRecord.Record record = mRecords.get(position);
        ((TextView) convertView.findViewById(R.id.set_meal_name_tv)).setText(record.target_name != null ? record.target_name : record.program_name);
        ((TextView) convertView.findViewById(R.id.set_meal_desc)).setText(record.desc);
        ((TextView) convertView.findViewById(R.id.tv_due_time)).setText(DateUtils.formatter_ymd.format(new Date(record.expired_time * 1000)));
        return convertView;
    }
}
