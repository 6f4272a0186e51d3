/*
 * Supplies recharge amount cells to a WeightGridLayout laid out as 3 columns and 2 rows, with each
 * cell spanning one column and one row and 20 dp gaps between cells. Each cell shows a
 * denomination and a price formatted with string resources. A focused cell shows a themed
 * background with white text; an unfocused one hides the background and uses btn_blue text. A
 * click passes the cell's RechargeDenomination to the listener, which is expected to be set before
 * any cell can be clicked.
 */
package com.melsadex.join.homed.pay;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.homed.pay.data.RechargeDenomination;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.ui.user.R;

import java.util.List;

public class RechargeWeightGridAdapter extends WeightGridLayout.WeightGridAdapter {

    private OnItemClickListener<RechargeDenomination> mListener;
    private Context mContext;
    /**
     * COLUMN and ROW set the grid size through getXSize and getYSize: 3 × 2 gives six equal cells.
     */
    private static final int COLUMN = 3;
    private static final int ROW = 2;
    private List<RechargeDenomination> rechargeItems;

    public RechargeWeightGridAdapter(Context context, List<RechargeDenomination> rechargeItems) {
        this.mContext = context;
        this.rechargeItems = rechargeItems;
    }

    /**
     * Holder created once per inflated cell and kept as the view's tag so reused cells skip the
     * lookups.
     */
    static class RechargeHolder {
        TextView denominationTv;
        TextView priceTv;
        View viewBg;

        public RechargeHolder(View view) {
            denominationTv = (TextView) view.findViewById(R.id.recharge_denomination_tv);
            priceTv = (TextView) view.findViewById(R.id.recharge_price_tv);
            priceTv = (TextView) view.findViewById(R.id.recharge_price_tv);
            viewBg = view.findViewById(R.id.recharge_blue_bg);
            ThemeManager.Theme theme = ThemeManager.mainTheme;
            int color = theme.primaryFocusColor;
            // A radius of dp2px(0) gives square corners, so the focus background fills the cell as
            // a plain rectangle.
            int radius = SysUtils.dp2px(0);
            // The background color is read from the theme when the holder is built, so a theme
            // change affects only cells inflated later.
            viewBg.setBackgroundDrawable(StaticResources.buildRoundRect(color, radius));
        }
    }

    public void setOnItemClickLisener(OnItemClickListener<RechargeDenomination> listener) {
        mListener = listener;
    }

    @Override
    public int getCount() {
        return rechargeItems == null ? 0 : rechargeItems.size();
    }

    @Override
    public Object getItem(int i) {
        return rechargeItems == null ? null : rechargeItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        final RechargeHolder itemHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.pay_dialog_recharge_gv_item, null);
            itemHolder = new RechargeHolder(convertView);
            convertView.setTag(itemHolder);
        } else {
            itemHolder = (RechargeHolder) convertView.getTag();
        }

        final RechargeDenomination rechargeItem = rechargeItems.get(i);
        // The denomination and price values are fed to format patterns read from string resources
        // on every bind.
        itemHolder.denominationTv.setText(String.format(mContext.getString(R.string.user_recharge_denomination),
                rechargeItem.getDenomination()));
        itemHolder.priceTv.setText(String.format(mContext.getString(R.string.user_recharge_price),
                rechargeItem.getPrice()));
        View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Both texts and the background visibility are switched together so the focused
                // cell looks different from its neighbours.
                int color = mContext.getResources().getColor(
                        hasFocus ? R.color.white : R.color.btn_blue);
                itemHolder.priceTv.setTextColor(color);
                itemHolder.denominationTv.setTextColor(color);
                itemHolder.viewBg.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
            }
        };
        convertView.setOnFocusChangeListener(focusListener);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called without a null check, so it must be set before the user
                // can click a cell.
                mListener.OnItemClick(rechargeItem);
            }
        });

        return convertView;
    }

    @Override
    public int getChildXSize(int position) {
        // Returning 1 for both spans keeps every cell the same size in the grid.
        return 1;
    }

    @Override
    public int getChildYSize(int position) {
        return 1;
    }

    @Override
    public int getXSize() {
        return COLUMN;
    }

    @Override
    public int getYSize() {
        return ROW;
    }

    @Override
    public int getXSpace() {
        return StbApp.dp2px(20);
    }

    @Override
    public int getYSpace() {
        return StbApp.dp2px(20);
    }

    public interface OnItemClickListener<T> {
        void OnItemClick(T t);
    }
}
