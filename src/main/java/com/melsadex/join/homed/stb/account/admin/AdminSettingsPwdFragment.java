/*
 * Lists the administrator's password options as pager rows, each opening another screen when
 * clicked. The first row always opens the change-password fragment. The second row depends on the
 * ext option set.security.question: a value of 1 gives a security-question row that opens a hosted
 * entry, and any other value, including the fallback 0, gives a forgot-password row. The adapter
 * follows the payment screen's, except that toggling a Boolean row flips it locally and redraws
 * without a server request.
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

import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.ui.ext.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the title and pager set in initView. The pager is later given the adapter in initItems.
 */
public class AdminSettingsPwdFragment extends BaseFragment {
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
        title.setText("密码设置");
        pager = (VerticalViewPager2) view.findViewById(R.id.pager);
        // Set before the adapter is attached in onActivityCreated, as in the payment screen.
        pager.allowNoneFocusPaging = false;
        pager.setSelector(getResources().getDrawable(R.drawable.t9_f1));
        pager.setPageMargin(SysUtils.dp2px(10));
        ThemeManager.mainTheme.setBackground(view, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initItems();
    }

    private void initItems() {
        List<ItemData> items = new ArrayList<>();

        // intent(...) returns the item itself, so each row is created and given its target in one
        // expression.
        items.add(new ItemData("修改密码").intent(EntryRouter.getFragmentEntry(AdminSettingsChangePwdFragment.class)));
        // Exactly one of the two second-row variants is added, so the list always holds two rows.
        if (BusinessConfig.getExtIntOption("set.security.question", 0) == 1) {
            items.add(new ItemData("安全问题").intent(EntryRouter.getHostedEntry("set_security_question")));
        } else {
            items.add(new ItemData("忘记密码").intent(EntryRouter.getFragmentEntry(AdminSettingsForgotPwdHintFragment.class)));
        }

        ItemAdapter adapter = new ItemAdapter();
        adapter.setItems(items);
        pager.setAdapter(adapter);
        pager.requestFocus();
    }

    /**
     * Rows are found through the view tag that bindData sets, so key and click handling only work
     * on views that have been bound.
     */
    public class ItemAdapter extends ArrayPagerAdapter<ItemData> implements View.OnKeyListener, View.OnClickListener {
        @Override
        public void bindData(View convertView, int position) {
            ItemData data = getItem(position);
            TextView name = (TextView) convertView.findViewById(R.id.name);
            name.setText(data.name);
            TextView text = (TextView) convertView.findViewById(R.id.state);
            // A null state leaves the label blank, and a Boolean shows the on or off text.
            if (data.state == null) {
                text.setText("");
            } else if (data.state instanceof Boolean) {
                text.setText(((Boolean) data.state) ? "开启" : "关闭");
            }
            ThemeManager.Theme theme = ThemeManager.mainTheme;
            float r = SysUtils.dp2px(8f);
            convertView.setBackgroundDrawable(ResUtils.getDrawableList(StaticResources.buildRoundRect(theme.primaryFocusColor, r),
                    StaticResources.buildRoundRect(theme.commonItemBgColor, r)));
            convertView.setTag(data);
        }

        @Override
        public View createView(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.user_item_label_switch, parent, false);
            TextView name = (TextView) view.findViewById(R.id.state);
            // Type 1 rows get a right-arrow icon beside their state label.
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
            // Each row takes 0.135 of the pager's extent, so about seven rows fit on screen.
            return 0.135f;
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // On a type 0 row, left and right are consumed on key-down. All other keys and actions
            // fall through to the pager.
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
         * Flips a Boolean state in place and rebinds at once, with no server call. The rebind runs
         * even when the state is not a Boolean.
         */
        private void changeState(ItemData data, int dir) {
            if (data.state instanceof Boolean) {
                data.state = !((Boolean)data.state);
            }
            pager.rebindDataSet();
        }

        /**
         * Rows without an intent ignore clicks. NEW_TASK lets startActivity work from a context
         * that is not an Activity.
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
