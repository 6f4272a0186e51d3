/*
 * Shows a one-row settings screen where the account administrator turns the payment restriction on
 * or off. The row's starting value is read from the restriction state cached by
 * AccountAdminManager. Pressing left or right on the row sends a pay-limit request with the
 * flipped value, and the row changes and the pager redraws only after a successful response. The
 * view is built in onCreateView and the adapter is attached in onActivityCreated, so initItems
 * relies on initView having already set pager.
 */
package com.melsadex.join.homed.stb.account.admin;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.VerticalViewPager2;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.melsadex.android.fragment.BaseFragment;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.widget.ArrayPagerAdapter;

import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.account.admin.RespRestrict;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.Messager;
import com.melsadex.join.ui.ext.R;

import java.util.ArrayList;
import java.util.List;

public class AdminSettingsPayFragment extends BaseFragment {
    private TextView title;
    private VerticalViewPager2 pager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.admin_frag_settings, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        title = (TextView) view.findViewById(R.id.title);
        title.setText("支付限制");
        pager = (VerticalViewPager2) view.findViewById(R.id.pager);
        pager.allowNoneFocusPaging = false;
        pager.setSelector(getResources().getDrawable(R.drawable.t9_f1));
        // The 10dp page gap is converted to pixels, because the pager takes its margin in pixels.
        pager.setPageMargin(SysUtils.dp2px(10));
        ThemeManager.mainTheme.setBackground(view, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initItems();
    }

    /**
     * Reads the cached state and does not query the server. Only the first expense_limit entry
     * counts, and a null or empty list reads as not restricted. Any nonzero _switch means on, so 1
     * and 2 both give true.
     */
    private boolean getPayState() {
        RespRestrict rest = AccountAdminManager.get().getState();
        if (rest.expense_limit != null && rest.expense_limit.size() > 0) {
            return rest.expense_limit.get(0)._switch != 0;
        }
        return false;
    }

    /**
     * Sends exactly one ExpenseLimit of type 1, with _switch set to 1 for on and 0 for off; for
     * example, state=true sends one entry with _switch=1 and type=1. The outcome is judged by
     * response.isSuccess() alone, and a null response counts as failure.
     */
    private void setPayState(final ItemData data, final boolean state) {
        RespRestrict.RequestPayLimit param = new RespRestrict.RequestPayLimit();
        RespRestrict.ExpenseLimit l = new RespRestrict.ExpenseLimit();
        l._switch = state ? 1 : 0;
        l.type = 1;
        param.expenselimit = new ArrayList<>();
        param.expenselimit.add(l);
        AccountAdminManager.get().payLimit(param, new ServiceHelper.ResponseHandlerT<BaseResponse>() {
            @Override
            public void onResponse(boolean success, BaseResponse response) {
                if (response != null && response.isSuccess()) {
                    // State is written before rebindDataSet so that bindData redraws the label
                    // with the value the server confirmed. On failure the row keeps its old value.
                    data.state = state;
                    pager.rebindDataSet();
                } else {
                    showMessage("设置失败");
                }
            }
        });
    }

    private void showMessage(String text) {
        Messager.show(text, 3000);
    }

    /**
     * Builds the single row from getPayState and then moves focus to the pager, so that
     * remote-control keys reach its rows.
     */
    private void initItems() {
        List<ItemData> items = new ArrayList<>();

        items.add(new ItemData("是否限制支付", getPayState()));

        ItemAdapter adapter = new ItemAdapter();
        adapter.setItems(items);
        pager.setAdapter(adapter);
        pager.requestFocus();
    }

    /**
     * Each page is one row view. bindData stores the row's ItemData in the view's tag, and onKey
     * and onClick read it back from there, so those handlers depend on the view having been bound
     * first.
     */
    public class ItemAdapter extends ArrayPagerAdapter<ItemData> implements View.OnKeyListener, View.OnClickListener {
        @Override
        public void bindData(View convertView, int position) {
            ItemData data = getItem(position);
            TextView name = (TextView) convertView.findViewById(R.id.name);
            name.setText(data.name);
            TextView text = (TextView) convertView.findViewById(R.id.state);
            // A null state shows an empty label and a Boolean shows the on or off text. Any other
            // type leaves the label text as it was.
            if (data.state == null) {
                text.setText("");
            } else if (data.state instanceof Boolean) {
                text.setText(((Boolean) data.state) ? "开启" : "关闭");
            }
            ThemeManager.Theme theme = ThemeManager.mainTheme;
            float r = SysUtils.dp2px(8f);
            // Both rounded rects use 8dp corners: the focus colour is passed first and the common
            // item colour second.
            convertView.setBackgroundDrawable(ResUtils.getDrawableList(StaticResources.buildRoundRect(theme.primaryFocusColor, r),
                    StaticResources.buildRoundRect(theme.commonItemBgColor, r)));
            convertView.setTag(data);
        }

        @Override
        public View createView(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.user_item_label_switch, parent, false);
            TextView name = (TextView) view.findViewById(R.id.state);
            // Rows of type 1 get a right-arrow icon at the end of their state label.
            if (getPageType(viewType) == 1) {
                name.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.user_icon_arrow_right, 0);
            }
            view.setOnKeyListener(this);
            view.setOnClickListener(this);
            return view;
        }

        @Override
        public int getPageType(int position) {
            return getItem(position).type;
        }

        @Override
        public float getPageWidth(int index) {
            // Each row takes 0.135 of the pager's extent, so about seven rows fit, since 7 × 0.135
            // = 0.945.
            return 0.135f;
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only key-down events are handled. On a type 0 row, left and right are consumed even
            // when the state does not change. Every other key, row type or action returns false
            // and is left to the pager.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                ItemData data = (ItemData) v.getTag();
                if (data.type == 0) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        changeState(data, -1);
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        changeState(data, 1);
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * States that are not Boolean are ignored. For a Boolean, the negated value goes to
         * setPayState, which changes the row only after the server confirms.
         */
        private void changeState(ItemData data, int dir) {
            if (data.state instanceof Boolean) {
                boolean s = !(Boolean)data.state;
                setPayState(data, s);
            }
        }

        /**
         * Rows with an intent start it with FLAG_ACTIVITY_NEW_TASK, which startActivity needs when
         * the context is not an Activity. The flag is added to the stored intent again on each
         * click.
         */
        @Override
        public void onClick(View v) {
            ItemData data = (ItemData) v.getTag();
            if (data.intent != null) {
                data.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                v.getContext().startActivity(data.intent);
            }
        }
    }
}
