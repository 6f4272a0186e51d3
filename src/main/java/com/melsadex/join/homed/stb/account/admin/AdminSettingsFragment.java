/*
 * Child-lock settings menu showing one row per setting in a vertical pager. The row data comes
 * from AccountAdminManager.getState(). The lock row's Boolean state controls whether every other
 * row is focusable or dimmed. Rows of type 0 toggle with left/right keys. Rows with an intent open
 * it on click, behind a password check when identity verification is on. onResume reloads the lock
 * state and rebinds, picking up changes made in the activities started from here.
 */
package com.melsadex.join.homed.stb.account.admin;

import android.os.Bundle;
import android.support.v4.view.VerticalViewPager2;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.melsadex.android.Log;
import cn.melsadex.android.fragment.BaseFragment;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.widget.ArrayPagerAdapter;

import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.account.admin.RespRestrict;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.Messager;
import com.melsadex.join.ui.ext.R;

import java.util.ArrayList;
import java.util.List;

public class AdminSettingsFragment extends BaseFragment {
    private VerticalViewPager2 pager;
    private TextView title;

    /**
     * These references let bindData and the key and click handlers recognise rows by identity; pay
     * and iv stay null when their option hides them.
     */
    ItemData lock, pwd, time, pay, iv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.admin_frag_settings, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        title = view.findViewById(R.id.title);
        title.setText("儿童锁设置");
        pager = view.findViewById(R.id.pager);
        pager.allowNoneFocusPaging = false;
        pager.setSelector(ThemeManager.mainTheme.getFocusDrawable("main"));
        pager.setPageMargin(SysUtils.dp2px(10));
        ThemeManager.mainTheme.setBackground(view, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initItems();

        if (AccountAdminManager.emulateApi) {
            Messager.show("儿童锁接口异常， 使用接口模拟方式", 3000);
        }
    }

    private void initItems() {
        List<ItemData> items = new ArrayList<>();
        // Pager positions follow this list order, so the lock row is always first.
        items.add(lock = new ItemData("儿童锁", getState()));
        items.add(time = new ItemData("时间设置").intent(EntryRouter.getFragmentEntry(AdminSettingsTimeLimitFragment.class)));
        items.add(pwd = new ItemData("密码设置")
                .intent(EntryRouter.getFragmentEntry(AdminSettingsPwdFragment.class)));
        // Both options default to 1, so these rows appear unless the extended config sets another
        // value.
        int show_pay_limit = BusinessConfig.getExtIntOption("show_pay_limit", 1);
        int show_identity_verify = BusinessConfig.getExtIntOption("show_identity_verify", 1);
        Log.d("AdminSettingsFragment", "show_pay_limit = " + show_pay_limit + ",  show_identity_verify = " + show_identity_verify);
        if (show_pay_limit == 1) {
            items.add(pay = new ItemData("支付限制").intent(EntryRouter.getFragmentEntry(AdminSettingsPayFragment.class)));
        }
        if (show_identity_verify == 1) {
            items.add(iv = new ItemData("身份验证", AccountAdminManager.get().getState().identity_verify == 1));
        }
        ItemAdapter adapter = new ItemAdapter();
        adapter.setItems(items);
        pager.setAdapter(adapter);
        pager.requestFocus();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Turning the lock on without a password, or turning it off, happens in other activities,
        // so the row is refreshed when this screen comes back.
        lock.state = getState();
        pager.rebindDataSet();
    }

    private boolean getState() {
        RespRestrict state = AccountAdminManager.get().getState();
        // A missing state and mode 0 both read as off.
        return (state != null && state.mode != 0);
    }

    /**
     * Enabling with an existing password (restric_pwd non-zero) marks the row on at once and calls
     * setMode(2). Without a password it opens the set-password screen and leaves the row
     * unchanged. Disabling always goes through the verification entry; the row then updates in
     * onResume.
     */
    private void changeLockState(ItemData item, boolean state) {
        AccountAdminManager man = AccountAdminManager.get();
        RespRestrict st = man.getState();

        if (state) {
            if (st != null && st.restric_pwd != 0) {
                item.state = true;
                man.setMode(2, null, null);
            } else {
                startActivity(EntryRouter.getFragmentEntry(AdminSettingsSetPwdFragment.class));
            }
        } else {
            startActivity(EntryRouter.getHostedEntry("child_lock_vfy"));
        }
    }

    public int getDuration() {
        int duration;
        RespRestrict state = AccountAdminManager.get().getState();
        // Without a work_time object the duration is reported as 0.
        if (state.work_time != null) {
            duration = state.work_time.duration;
        } else {
            duration = 0;
        }
        return duration;
    }

    /**
     * A switch value of 1 shows the custom duration and 2 shows the work-period text. Any other
     * value returns null, which the TextView shows as empty.
     */
    public String getTimeDisplay() {
        RespRestrict state = AccountAdminManager.get().getState();

        if (state.work_time._switch == 1) {
            return getCustomDuration(state.work_time.duration);
        } else if (state.work_time._switch == 2) {
            String str = AccountAdminManager.get().getWorkPeriodDisplay(AccountAdminManager.get().getWorkPeriod());
            return str;
        }
        return null;
    }

    /**
     * Minutes split into hours and remainder. For 90, h=1 and m=30, giving the hour part plus the
     * short minute unit. For 45 only the long minute unit is used, and for 120 only the hour part.
     * Zero or negative gives null.
     */
    public String getCustomDuration(int duration) {
        if (duration > 0) {
            int h = duration / 60;
            int m = duration % 60;
            StringBuilder sb = new StringBuilder();
            if (h > 0) {
                sb.append(h + "小时");
            }
            if (m > 0) {
                sb.append(m + (h > 0 ? "分" : "分钟"));
            }
            return sb.toString();
        }
        return null;
    }

    private boolean getPayState() {
        RespRestrict state = AccountAdminManager.get().getState();
        // Only the first expense_limit entry decides the pay row.
        return (state.expense_limit != null && state.expense_limit.size() > 0 && state.expense_limit.get(0)._switch != 0);
    }

    public class ItemAdapter extends ArrayPagerAdapter<ItemData> implements
            View.OnKeyListener, View.OnClickListener {

        @Override
        public void bindData(View view, int index) {
            ItemData data = getItem(index);
            TextView name = view.findViewById(R.id.name);
            name.setText(data.name);
            TextView state = view.findViewById(R.id.state);
            // The generic Boolean text is set first; the time and pay rows then overwrite it from
            // the live manager state.
            if (data.state == null) {
                state.setText("");
            } else if (data.state instanceof Boolean) {
                state.setText(((Boolean) data.state).booleanValue() ? "开启" : "关闭");
            }

            if (data == time) {
                state.setText(getTimeDisplay());
            } else if (data == pay) {
                state.setText(getPayState()? "开启" : "关闭");
            }

            // With the lock off, every other row loses focusability and drops to 0.3 alpha, so
            // only the lock row can be reached.
            if (data != lock) {
                boolean val = (Boolean) lock.state;
                view.setFocusable(val);
                name.setAlpha(val ? 1.0f : 0.3f);
                state.setAlpha(val ? 1.0f : 0.3f);
            }

            ThemeManager.Theme theme = ThemeManager.mainTheme;
            float r = SysUtils.dp2px(3.0F);
            view.setBackgroundDrawable(ResUtils.getDrawableList(
                    StaticResources.buildRoundRect(theme.primaryFocusColor, r),
                    StaticResources.buildRoundRect(theme.commonItemBgColor, r)));
            // The tag is how onKey and onClick find the row's ItemData.
            view.setTag(data);
        }

        @Override
        public View createView(ViewGroup container, int viewType) {
            View view = LayoutInflater.from(container.getContext()).inflate(
                    R.layout.user_item_label_switch, container, false);

            TextView state = view.findViewById(R.id.state);
            int type = getPageType(viewType);
            // Type 1 rows get a right arrow drawable next to their state text.
            if (type == 1) {
                state.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.user_icon_arrow_right, 0);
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
        public float getPageWidth(int position) {
            // Each page takes a fixed 0.135 share of the pager.
            return 0.135f;
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only key-down events on type 0 rows are handled; left and right are both consumed
            // and both simply toggle the row.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                final ItemData data = (ItemData) v.getTag();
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

        private void changeState(final ItemData data, int value) {
            if (data == lock) {
                changeLockState(data, !((Boolean) data.state));
                // Rebinding right away updates the dimming and focusability of the other rows.
                pager.rebindDataSet();
            } else if (data == iv) {
                // Identity verification can be changed only after verifyChildLockPwd(4, …)
                // succeeds. The row then takes the value read back from the manager state, not the
                // value that was requested.
                AccountAdminManager.get().verifyChildLockPwd(4, new AccountAdminManager.VerifyResult() {
                    @Override
                    public void onVerifyResult(boolean ok) {
                        if (ok) {
                            int val = (Boolean) data.state ? 0 : 1;
                            AccountAdminManager.get().setIdentityVerify(val, new ServiceHelper.ResponseHandlerT<BaseResponse>() {
                                @Override
                                public void onResponse(boolean ok, BaseResponse result) {
                                    if (result != null && result.isSuccess()) {
                                        data.state = (AccountAdminManager.get().getState().identity_verify == 1);
                                        pager.rebindDataSet();
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }

        @Override
        public void onClick(final View v) {
            final ItemData data = (ItemData) v.getTag();
            if (data.intent != null) {
                // When identity verification is on, every intent row except password settings
                // first requires the child-lock password check.
                if (AccountAdminManager.get().getState().identity_verify == 1 && data != pwd) {
                    AccountAdminManager.get().verifyChildLockPwd(4, new AccountAdminManager.VerifyResult() {
                        @Override
                        public void onVerifyResult(boolean ok) {
                            if (ok) {
                                v.getContext().startActivity(data.intent);
                            }
                        }
                    });
                } else {
                    v.getContext().startActivity(data.intent);
                }
            }
        }
    }
}
