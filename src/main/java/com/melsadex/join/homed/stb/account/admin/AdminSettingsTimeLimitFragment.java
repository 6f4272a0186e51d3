/*
 * Shows the two play-time limits as rows of a vertical pager built from the account manager's
 * current restriction state. Left and right keys on a row compute the next step and send a whole
 * new WorkTime, copied from the latest state with only that row's limit and the switch changed. A
 * row's value changes only in the server callback, which then rebinds the pager. onCreateView must
 * run before onActivityCreated, because the adapter is attached to the pager created there.
 */
package com.melsadex.join.homed.stb.account.admin;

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

/**
 * Settings screen of the play-time limits: the daily limit and the single-session limit, each
 * chosen with left and right among the steps (0 is off). A change is sent through
 * AccountAdminManager.timeLimit and shows only once the server accepts it.
 */
public class AdminSettingsTimeLimitFragment extends BaseFragment {
    /**
     * The limits offered, in minutes.
     */
    static final int[] STEPS = {0, 30, 60, 90, 120, 180, 240};
    /**
     * Used both as the daily row's label and, in onKey, to tell which limit a row changes, so the
     * two uses must stay the same string.
     */
    static final String DAILY = "每日观看时长";

    private TextView title;
    private VerticalViewPager2 pager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.admin_frag_settings, container, false);
        title = (TextView) view.findViewById(R.id.title);
        title.setText("时间设置");
        pager = (VerticalViewPager2) view.findViewById(R.id.pager);
        pager.allowNoneFocusPaging = false;
        pager.setSelector(getResources().getDrawable(R.drawable.t9_f1));
        pager.setPageMargin(SysUtils.dp2px(10));
        // Assumes the theme is already loaded; mainTheme is dereferenced without a check, here and
        // in bindData.
        ThemeManager.mainTheme.setBackground(view, null);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Never null: with no state fetched, a fresh WorkTime with default field values is used.
        RespRestrict.WorkTime wt = currentWorkTime();
        List<ItemData> items = new ArrayList<>();
        // The daily row shows a limit only when _switch is 1; any other switch value shows 0,
        // which is "不限制", even if duration is set.
        items.add(new ItemData(DAILY, 0, wt._switch == 1 ? wt.duration : 0));
        // The single-session row shows single_duration as stored, whatever the switch value.
        items.add(new ItemData("单次观看时长", 0, wt.single_duration));
        ItemAdapter adapter = new ItemAdapter();
        adapter.setItems(items);
        pager.setAdapter(adapter);
        // Focus goes to the pager, so the rows receive the left and right keys.
        pager.requestFocus();
    }

    static RespRestrict.WorkTime currentWorkTime() {
        RespRestrict state = AccountAdminManager.get().getState();
        return state != null && state.work_time != null ? state.work_time : new RespRestrict.WorkTime();
    }

    /**
     * Zero and negative values read as off; 90 reads as "90分钟".
     */
    static String display(int minutes) {
        return minutes <= 0 ? "不限制" : minutes + "分钟";
    }

    /**
     * The step after (dir 1) or before (-1) minutes, wrapping around.
     */
    static int step(int minutes, int dir) {
        // idx ends on the last step not above minutes, so a value between steps snaps down first:
        // 100 with dir 1 gives 90 then 120, and with dir -1 it gives 60.
        int idx = 0;
        for (int i = 0; i < STEPS.length; i++) {
            if (STEPS[i] <= minutes) idx = i;
        }
        // Adding STEPS.length keeps the index non-negative for dir -1, so 0 goes back to 240, and
        // 240 with dir 1 wraps to 0.
        return STEPS[(idx + dir + STEPS.length) % STEPS.length];
    }

    private void setLimit(final ItemData data, final int minutes, final boolean daily) {
        // Reads the latest state rather than the rows, so the limit this row does not change is
        // sent as it is now.
        RespRestrict.WorkTime old = currentWorkTime();
        RespRestrict.WorkTime wt = new RespRestrict.WorkTime();
        wt.workperiod = old.workperiod;
        wt.workstart = old.workstart;
        wt.workend = old.workend;
        wt.used = old.used;
        wt.duration = daily ? minutes : old.duration;
        wt.single_duration = daily ? old.single_duration : minutes;
        // For the daily row the switch becomes 1 when a limit is set and 0 when it is cleared; for
        // the single row it becomes 5 only when it was 0 and a limit is being set, and otherwise
        // it is kept.
        wt._switch = daily ? (minutes > 0 ? 1 : 0) : (old._switch == 0 && minutes > 0 ? 5 : old._switch);
        AccountAdminManager.get().timeLimit(wt, new ServiceHelper.ResponseHandlerT<BaseResponse>() {
            @Override
            public void onResponse(boolean success, BaseResponse response) {
                // Both a null response and a failed one leave data.state unchanged, so the row
                // keeps its old value. Until a reply arrives, repeated presses step from the same
                // value and send the same request.
                if (response != null && response.isSuccess()) {
                    data.state = minutes;
                    pager.rebindDataSet();
                } else {
                    Messager.show("设置失败", 3000);
                }
            }
        });
    }

    public class ItemAdapter extends ArrayPagerAdapter<ItemData> implements View.OnKeyListener {
        @Override
        public void bindData(View convertView, int position) {
            ItemData data = getItem(position);
            ((TextView) convertView.findViewById(R.id.name)).setText(data.name);
            ((TextView) convertView.findViewById(R.id.state)).setText(display((Integer) data.state));
            ThemeManager.Theme theme = ThemeManager.mainTheme;
            float r = SysUtils.dp2px(8f);
            // Two rounded rectangles with an 8 dp radius, one in the theme's focus colour and one
            // in its item background colour.
            convertView.setBackgroundDrawable(ResUtils.getDrawableList(StaticResources.buildRoundRect(theme.primaryFocusColor, r),
                    StaticResources.buildRoundRect(theme.commonItemBgColor, r)));
            // The tag is how onKey finds the row's data, since the listener is shared by all rows.
            convertView.setTag(data);
        }

        @Override
        public View createView(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_item_label_switch, parent, false);
            view.setOnKeyListener(this);
            return view;
        }

        @Override
        public float getPageWidth(int index) {
            return 0.135f;
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only key-down of left and right is consumed; up and down return false, so the pager
            // still moves between rows.
            if (event.getAction() != KeyEvent.ACTION_DOWN
                    || (keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT)) {
                return false;
            }
            ItemData data = (ItemData) v.getTag();
            int dir = keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1;
            // The new value is only requested here; the row shows it once setLimit's callback
            // reports success.
            setLimit(data, step((Integer) data.state, dir), DAILY.equals(data.name));
            return true;
        }
    }
}
