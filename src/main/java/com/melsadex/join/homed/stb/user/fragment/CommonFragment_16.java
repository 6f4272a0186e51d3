/*
 * Shows a single settings row whose value is the viewing-time schedule, and runs a three-dialog
 * wizard to change it. When the ext option sLockAfterTimeSet is 1, clicking the value field first
 * asks AccountAdminManager to verify the child-lock password. It then opens step one (start and
 * end time), step two (days of the week) and step three (confirmation). All three steps edit the
 * same RespRestrict.WorkPeriod object in place, so going back from step two to step one keeps what
 * was entered. Confirming in step three hands that object to setSchedule, which sends it to the
 * server, and writes the formatted period back into the field.
 */
package com.melsadex.join.homed.stb.user.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.melsadex.android.graphics.drawable.TextDrawable;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.widget.ArrayLoopWeightGridAdapter;
import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.account.admin.RespRestrict;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.account.admin.AccountAdminManager;
import com.melsadex.join.homed.stb.user.CommonActivity;
import com.melsadex.join.homed.stb.user.basedata.SuperDataProviderFragment;
import com.melsadex.join.homed.stb.user.utils.EditTextUtil;
import com.melsadex.join.homed.stb.user.utils.ToastHelper;
import com.melsadex.join.homed.stb.util.DialogUtils;
import com.melsadex.join.homed.stbportal.FontIcon;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.Messager;
import com.melsadex.join.ui.ext.R;

import java.util.ArrayList;
import java.util.List;

public class CommonFragment_16 extends SuperCommonBaseFragment{
    public static final String TAG = CommonFragment_16.class.getSimpleName();
    /**
     * Captured once when the fragment is created; applyTheme and the cursor colour use it, while
     * the dialogs and grid cells read ThemeManager.mainTheme afresh each time.
     */
    private ThemeManager.Theme theme = ThemeManager.mainTheme;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_fragment_common_16, null);
        initView(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private TextView tv_title_name;
    private EditText result;
    /**
     * Runs from onCreateView, so tv_title_name and result are set before onResume calls
     * updateDisplay; it looks up both views, themes them and wires the click that starts the
     * schedule wizard.
     */
    private void initView(View view) {
        tv_title_name = (TextView) view.findViewById(R.id.tv_title_name);
        result = (EditText) view.findViewById(R.id.et_result);
        EditTextUtil.setCursorDrawableColor(result, theme.primaryTextSelectedColor);
        applyTheme();
        result.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With the option absent, or set to any value other than 1, the click does nothing
                // and the wizard cannot be reached from here.
                if(BusinessConfig.getExtIntOption("sLockAfterTimeSet",0)==1){
                    // The wizard opens only after a successful password check; a failed check
                    // leaves the lock state alone and shows no dialog. Step one starts from the
                    // work period AccountAdminManager currently returns, and the wizard edits that
                    // object.
                    AccountAdminManager.get().verifyChildLockOffPwd(2, new AccountAdminManager.VerifyResult() {
                        @Override
                        public void onVerifyResult(boolean rs) {
                            if (rs) {
                                AccountAdminManager.get().setChildLocked(true);
                                showScheduleStep1(AccountAdminManager.get().getWorkPeriod());
                            }
                        }
                    });
                }

            }
        });
    }

    /**
     * Makes the field focusable in both key and touch mode before asking for focus, then asks the
     * window to show the soft keyboard; updateDisplay calls it only when
     * CommonActivity.fragmentRequestFocus is set.
     */
    public void showSoftInputFromWindow(EditText editText) {
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    private void applyTheme() {
        tv_title_name.setTextColor(theme.primaryTextColor);
        result.setTextColor(theme.primaryTextColor);
        result.setBackgroundColor(theme.commonItemBgColor);
    }

    private boolean hasFocus;

    @Override
    public void onResume() {
        Log.d(TAG, "onResume: ");
        // Each resume refreshes the field from the data provider and AccountAdminManager, so it
        // shows their current values.
        super.onResume();
        updateDisplay();
        setPageInfo(0,0,false);
    }

    @Override
    public void updateDisplay() {
        super.updateDisplay();
        Log.d(TAG, "updateDisplay: dataProvider = "+dataProvider);
        // When the provider has no content items nothing is shown and the focus flag is left set;
        // otherwise only the first item is used.
        if (dataProvider.currentContentList != null && dataProvider.currentContentList.size() > 0) {
            SuperDataProviderFragment.BaseContentItem baseContentItem = dataProvider.currentContentList.get(0);
            Log.d(TAG, "updateDisplay: contentTitleName = " + baseContentItem.contentTitleName + ", contentValueOne = " + baseContentItem.contentValueOne);
            tv_title_name.setText(baseContentItem.contentTitleName);
            // When the restriction mode is non-zero the field shows AccountAdminManager's
            // formatted work period; in mode 0 it falls back to the provider item's value.
            if (AccountAdminManager.get().getState().mode != 0) {
                result.setText(AccountAdminManager.get().getWorkPeriodDisplay(AccountAdminManager.get().getWorkPeriod()));
            } else {
                result.setText(baseContentItem.contentValueOne);
            }
            // The static flag is consumed once: it is cleared after any display that has data, so
            // only the first refresh after it is set raises the keyboard.
            if (CommonActivity.fragmentRequestFocus) {
                showSoftInputFromWindow(result);
            }
            CommonActivity.fragmentRequestFocus = false;
        }
    }

    public void setPageInfo(boolean isAllPage) {
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause: ");
        super.onPause();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyDown = " + keyCode);
        // DPAD_RIGHT moves focus into the value field and consumes the key only when the field
        // lacks focus; otherwise that key, like BACK after save, goes on to the superclass.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (!result.hasFocus()) {
                    result.requestFocus();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_BACK:
                save();
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void save() {
    }

    private boolean checkContains(List<String> StringList, String str) {
        for (int j = 0; j < StringList.size(); j++)
            if (str.equals(StringList.get(j)))
                return true;
        return false;
    }

    /**
     * Binds the day choices of step two, where each item is an Integer: -1 stands for the workday
     * preset, -2 for the weekend preset and 1 to 7 for single days. Two instances share one
     * WorkPeriod and both grids. A click in either grid therefore changes the shared days list and
     * refreshes both grids, which keeps the preset check marks and the single days in step.
     */
    private class DayAdapter extends ArrayLoopWeightGridAdapter<Integer> implements View.OnClickListener {
        private RespRestrict.WorkPeriod period;
        private WeightGridLayout grid1;
        private WeightGridLayout grid2;

        public DayAdapter(int size,RespRestrict.WorkPeriod period, WeightGridLayout grid1, WeightGridLayout grid2) {
            super(size);
            this.period = period;
            this.grid1 = grid1;
            this.grid2 = grid2;
            setOrientation(ORIENTATION_VERTICAL);
            // A size of 2, used for the preset grid, lays items two per line; any other size, such
            // as the 8 used for the day grid, puts four per line.
            setLineSize(size == 2 ? 2 : 4);
            setEnableLoop(false);
        }

        @Override
        public void bindData(View contentView, int position) {
            Integer d = getItem(position);
            TextView convertView = (TextView) contentView;
            boolean isDayCheck = false;
            CharSequence textVal = null;
            // Values other than -2, -1 and 1 to 7 leave the text null and the box unchecked.
            if (d == -1) {
                isDayCheck = period.isWorkDay();
                textVal = Html.fromHtml("工作日<small>(周一至周五)</small>");
            } else if (d == -2) {
                isDayCheck = period.isWeekend();
                textVal = Html.fromHtml("休息日<small>(周六周日)</small>");
            } else if (d > 0 && d <= 7) {
                isDayCheck = period.days.contains(d);
                // Day d maps to array index d - 1, so day 1 reads the first entry and day 7 the
                // seventh.
                textVal = getResources().getStringArray(R.array.week_7_days_two)[d - 1];
            }

            // An unchecked item gets an empty icon string, so its drawable shows only the bordered
            // box.
            String checkMark = isDayCheck ? getString(R.string.iconfont_check_mark) : "";

            // The two icons differ only in colour: the first uses the theme's focus text colour
            // and the second a fixed colour. They are combined into one drawable list.
            Drawable iconItem = ResUtils.getDrawableList(
                    buildIcon(25, 22, ThemeManager.mainTheme.primaryTextFocusColor, 20, checkMark, 0),
                    buildIcon(25, 22, 0xff0084fd, 20, checkMark, 0)
            );
            convertView.setCompoundDrawablesWithIntrinsicBounds(iconItem, null, null, null);
            convertView.setText(textVal);
            // The tag carries the item value to onClick, which reads it back to decide what to
            // toggle.
            convertView.setTag(d);
        }

        /**
         * Sizes arrive in dp and are converted to pixels; the border uses the text colour, so the
         * box and the check mark match.
         */
        Drawable buildIcon(int width, int height, int color, int fontSize, String icon, int bgColor) {
            return TextDrawable.builder()
                    .width(StbApp.dp2px(width)).height(StbApp.dp2px(height))
                    .textColor(color)
                    .useFont(FontIcon.getNormal(StbApp.sApp))
                    .withBorder(1, color)
                    .fontSize(StbApp.dp2px(fontSize))
                    .endConfig().buildRect(icon, bgColor);
        }

        @Override
        public View createView(ViewGroup parent, int position) {
            // Each cell is a plain focusable TextView that sends its clicks to this adapter, so
            // one listener serves every cell of the grid.
            TextView convertView = new TextView(parent.getContext());
            convertView.setFocusable(true);
            convertView.setOnClickListener(this);
            convertView.setGravity(Gravity.CENTER_VERTICAL);
            convertView.setPadding(SysUtils.dp2px(8), 0, SysUtils.dp2px(8), 0);
            convertView.setCompoundDrawablePadding(SysUtils.dp2px(5));
            convertView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            final ThemeManager.Theme theme = ThemeManager.mainTheme;
            convertView.setBackgroundDrawable(ResUtils.getDrawableList(theme.primaryFocusColor, 0));
            convertView.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, 0xff8f9498));
            return convertView;
        }

        @Override
        public void onClick(View v) {
            Integer data = (Integer) v.getTag();
            // Presets toggle as a whole. If isWorkDay or isWeekend already reports true, the days
            // list is cleared to empty; otherwise setWorkday or setWeekend replaces the selection.
            if (data == -1) {
                if (period.isWorkDay()) {
                    period.days.clear();
                } else {
                    period.setWorkday();
                }
            } else if (data == -2) {
                if (period.isWeekend()) {
                    period.days.clear();
                } else {
                    period.setWeekend();
                }
            } else {
                if (period.days.contains(data)) {
                    // data is an Integer, so this calls remove(Object) and drops the day value,
                    // not the element at that index; for example, tapping day 3 removes the entry
                    // 3 wherever it sits in the list.
                    period.days.remove(data);
                } else {
                    period.days.add(data);
                }
            }
            // Both grids are refreshed because a single-day change can alter whether a preset
            // shows as checked, and a preset click changes the single days.
            grid1.getAdapter().notifyDataSetChanged();
            grid2.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Fills the hints above and below the focused field with the neighbouring values, wrapping at
     * both ends: below 0 wraps to max and above max wraps to 0. For hours max is 24, so 00 shows
     * 24 above and 01 below, and 24 shows 23 above and 00 below. For minutes, 59 shows 58 above
     * and 00 below. hourVal must parse as an integer or parseInt throws.
     */
    private void updateUpDownHint(TextView up, TextView down, CharSequence hourVal, int max, int period) {
        int curr = Integer.parseInt(String.valueOf(hourVal));
        int i = curr - period;
        i = i < 0 ? max : i;
        int j = curr + period;
        j = j > max ? 0 : j;
        up.setText(String.format("%02d", i));
        down.setText(String.format("%02d", j));
    }

    /**
     * Views of the dialogs built by DialogUtils are looked up by resource name at runtime;
     * getIdentifier returns 0 when no id of that name exists.
     */
    private int getId(String idName) {
        return getResources().getIdentifier(idName, "id", getActivity().getPackageName());
    }

    /**
     * Shows the start/end time dialog for the first period of the work period, creating the list
     * and an empty period when needed so there is always one to edit. Up and down keys change each
     * of the four fields, taking the hint views as the next values. ENTER walks through start
     * hour, start minute, end hour and end minute, then to the confirm button.
     */
    private void showScheduleStep1(final RespRestrict.WorkPeriod workPeriod) {
        if (workPeriod.periods == null) {
            workPeriod.periods = new ArrayList<RespRestrict.Period>();
        }
        if (workPeriod.periods.size() == 0) {
            workPeriod.periods.add(new RespRestrict.Period());
        }
        final RespRestrict.Period period = workPeriod.periods.get(0);

        final View view = getActivity().getLayoutInflater().inflate(R.layout.admin_dlg_view_set_schedule_s1, null);
        final TextView hour = (TextView) view.findViewById(R.id.hour);
        final TextView min = (TextView) view.findViewById(R.id.minute);
        final TextView hour2 = (TextView) view.findViewById(R.id.hour2);
        final TextView min2 = (TextView) view.findViewById(R.id.minute2);
        final TextView up = (TextView) view.findViewById(R.id.up);
        final TextView down = (TextView) view.findViewById(R.id.down);
        final View upDownWrap = view.findViewById(R.id.up_down_wrap);
        final ThemeManager.Theme theme = ThemeManager.mainTheme;

        hour.setBackgroundDrawable(ResUtils.getDrawableList(theme.primaryFocusColor, 0));
        hour.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, 0xFF000000));

        min.setBackgroundDrawable(ResUtils.getDrawableList(theme.primaryFocusColor, 0));
        min.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, 0xFF000000));

        hour2.setBackgroundDrawable(ResUtils.getDrawableList(theme.primaryFocusColor, 0));
        hour2.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, 0xFF000000));

        min2.setBackgroundDrawable(ResUtils.getDrawableList(theme.primaryFocusColor, 0));
        min2.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, 0xFF000000));

        // The hint backgrounds fade from the focus colour at alpha 100 to transparent, pointing
        // away from the fields: upward for the upper hint and downward for the lower one.
        int r = Color.red(theme.primaryFocusColor);
        int g = Color.green(theme.primaryFocusColor);
        int b = Color.blue(theme.primaryFocusColor);
        GradientDrawable d_up = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{Color.argb(100, r, g, b), 0x00000000});
        d_up.setShape(GradientDrawable.RECTANGLE);
        up.setBackgroundDrawable(d_up);

        GradientDrawable d_down = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.argb(100, r, g, b), 0x00000000});
        d_down.setShape(GradientDrawable.RECTANGLE);
        down.setBackgroundDrawable(d_down);

        // Falls back to the app's current activity when the fragment has no activity.
        Activity ctx = getActivity() != null ? getActivity() : StbApp.sApp.getCurrentActivity();
        final Dialog alertDialog = DialogUtils.getTimeSetDialog(ctx, "自定义时段设置", null, "取消", "下一步", new DialogUtils.OnDialogResultListener() {
            @Override
            public void onDialogResult(boolean result) {
                Log.d(TAG, "showScheduleStep1 onDialogResult = " + result);
                if (result) {
                    int H1 = Integer.parseInt(hour.getText().toString());
                    int M1 = Integer.parseInt(min.getText().toString());
                    int H2 = Integer.parseInt(hour2.getText().toString());
                    int M2 = Integer.parseInt(min2.getText().toString());
                    // Times are stored as minutes since midnight, capped at 1440; for example,
                    // 08:30 gives 510 and 24:45 is capped to 1440.
                    period.starttime = Math.min(24 * 60, H1 * 60 + M1);
                    period.endtime = Math.min(24 * 60, H2 * 60 + M2);
                    // The entered values are written to the period before this check, so reopening
                    // step one on a bad range shows them again for correction. An equal start and
                    // end also counts as a bad range.
                    if (period.starttime >= period.endtime) {
                        showScheduleStep1(workPeriod);
                        Messager.show("开始时间不能大于等于结束时间", 3000);
                    } else {
                        showScheduleStep2(workPeriod);
                    }
                }
            }
        });
        View yesView = alertDialog.findViewById(getId("yes"));
        View notView = alertDialog.findViewById(getId("no"));
        ViewGroup content_wrap = (ViewGroup) alertDialog.findViewById(getId("content_wrap"));
        View root_wrap = alertDialog.findViewById(getId("root_wrap"));
        root_wrap.getLayoutParams().height = SysUtils.dp2px(300);
        root_wrap.getLayoutParams().width = SysUtils.dp2px(500);
        content_wrap.addView(view);

        View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The hint column appears only under a focused time field, shifted to that field's
                // left edge. The confirm and cancel buttons share this listener, so focusing
                // either of them hides the hints.
                if ((v == hour
                        || v == min
                        || v == hour2
                        || v == min2)
                        && hasFocus) {
                    TextView tv = (TextView) v;
                    upDownWrap.setVisibility(View.VISIBLE);
                    upDownWrap.setTranslationX(v.getLeft());
                    if (v == hour || v == hour2) {
                        // Hours run from 00 to 24 and minutes from 00 to 59.
                        updateUpDownHint(up, down, tv.getText(), 24, 1);
                    } else {
                        updateUpDownHint(up, down, tv.getText(), 59, 1);
                    }
                } else {
                    upDownWrap.setVisibility(View.GONE);
                }
            }
        };

        View.OnKeyListener keyListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                TextView tv = (TextView) v;
                switch (event.getAction()) {
                    case KeyEvent.ACTION_DOWN:
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_DPAD_DOWN:
                            case KeyEvent.KEYCODE_DPAD_UP:
                                if (v == hour || v == hour2) {
                                    // UP copies the upper hint and DOWN the lower one, and the
                                    // hints are then recomputed; from 08, UP gives 07 and DOWN
                                    // gives 09, and from 00 UP wraps to 24.
                                    tv.setText(keyCode == KeyEvent.KEYCODE_DPAD_UP ? up.getText() : down.getText());
                                    updateUpDownHint(up, down, tv.getText(), 24, 1);
                                } else {
                                    tv.setText(keyCode == KeyEvent.KEYCODE_DPAD_UP ? up.getText() : down.getText());
                                    updateUpDownHint(up, down, tv.getText(), 59, 1);
                                }
                                return true;
                            case KeyEvent.KEYCODE_DPAD_CENTER:
                            case KeyEvent.KEYCODE_ENTER:
                                // ENTER or centre moves focus forward through the four fields and
                                // then to the confirm button; returning true keeps the key from
                                // reaching the view's default handling.
                                if (v == hour) {
                                    min.requestFocus();
                                } else if (v == min) {
                                    hour2.requestFocus();
                                } else if (v == hour2) {
                                    min2.requestFocus();
                                } else {
                                    yesView.requestFocus();
                                }
                                return true;
                        }
                        break;
                    case KeyEvent.ACTION_UP:
                        break;
                }
                // Key-up events and any other keys are not consumed, so left and right still reach
                // the normal focus handling.
                return false;
            }
        };

        hour.setOnFocusChangeListener(onFocusChangeListener);
        min.setOnFocusChangeListener(onFocusChangeListener);
        hour2.setOnFocusChangeListener(onFocusChangeListener);
        min2.setOnFocusChangeListener(onFocusChangeListener);
        yesView.setOnFocusChangeListener(onFocusChangeListener);
        notView.setOnFocusChangeListener(onFocusChangeListener);
        hour.setOnKeyListener(keyListener);
        min.setOnKeyListener(keyListener);
        hour2.setOnKeyListener(keyListener);
        min2.setOnKeyListener(keyListener);

        // Splits the stored minutes back into the fields, so 510 shows 08 and 30.
        int H1 = period.starttime / 60;
        int M1 = period.starttime % 60;
        int H2 = period.endtime / 60;
        int M2 = period.endtime % 60;
        hour.setText(String.format("%02d", H1));
        min.setText(String.format("%02d", M1));
        hour2.setText(String.format("%02d", H2));
        min2.setText(String.format("%02d", M2));
        alertDialog.show();
        // Focus is requested in a posted runnable so it runs after the dialog has been shown.
        hour.post(new Runnable() {
            @Override
            public void run() {
                hour.requestFocus();
            }
        });
    }

    /**
     * Shows the day-selection dialog: grid1 holds the two presets and grid2 the seven days, both
     * bound to the same WorkPeriod through DayAdapter. Confirm goes on to step three and cancel
     * goes back to step one, each with the same object, so the day choices made here survive a
     * trip back.
     */
    private void showScheduleStep2(final RespRestrict.WorkPeriod workPeriod) {
        if (workPeriod.days == null) {
            workPeriod.days = new ArrayList<Integer>();
        }
        View view = getActivity().getLayoutInflater().inflate(R.layout.admin_dlg_view_set_schedule_s2, null);
        final WeightGridLayout grid1 = (WeightGridLayout) view.findViewById(R.id.grid1);
        final WeightGridLayout grid2 = (WeightGridLayout) view.findViewById(R.id.grid2);
        DayAdapter adapter = new DayAdapter(2,workPeriod, grid1, grid2);
        adapter.add(new Integer[]{-1, -2});
        grid1.setAdapter(adapter);

        DayAdapter adapter2 = new DayAdapter(8,workPeriod, grid1, grid2);
        adapter2.add(new Integer[]{1, 2, 3, 4, 5, 6, 7});
        grid2.setAdapter(adapter2);

        final Dialog alertDialog = DialogUtils.getTimeSetDialog(getActivity() != null ? getActivity() : StbApp.sApp.getCurrentActivity(), "周期设置", null, "上一步", "下一步", new DialogUtils.OnDialogResultListener() {
            @Override
            public void onDialogResult(boolean result) {
                Log.d(TAG, "showScheduleStep2 onDialogResult = " + result);
                if (result) {
                    showScheduleStep3(workPeriod);
                } else {
                    showScheduleStep1(workPeriod);
                }
            }
        });

        ViewGroup content_wrap = (ViewGroup) alertDialog.findViewById(getId("content_wrap"));
        View root_wrap = alertDialog.findViewById(getId("root_wrap"));
        root_wrap.getLayoutParams().height = SysUtils.dp2px(300);
        content_wrap.addView(view);

        alertDialog.show();

        // Initial focus goes to the preset grid.
        grid1.requestFocus();
    }

    /**
     * Asks for confirmation, with the formatted work period highlighted in the message. Only
     * confirm saves the period through setSchedule, and it shows the period in the field at once
     * without waiting for the server reply.
     */
    private void showScheduleStep3(final RespRestrict.WorkPeriod workPeriod) {
        StringBuilder sb = new StringBuilder();
        sb.append("您已选择在 <font color='#0084FD'>").append(AccountAdminManager.get().getWorkPeriodDisplay(workPeriod)).append("</font> 该时间段内观看");

        Dialog alertDialog = DialogUtils.getDialog(getActivity() != null ? getActivity() : StbApp.sApp.getCurrentActivity(), "时段设置确认", Html.fromHtml(sb.toString()), "确定", "取消", new DialogUtils.OnDialogResultListener() {
            @Override
            public void onDialogResult(boolean result) {
                Log.d(TAG, "showScheduleStep3 onDialogResult = " + result);
                if (result) {
                    setSchedule(workPeriod);
                    CommonFragment_16.this.result.setText(AccountAdminManager.get().getWorkPeriodDisplay(workPeriod));
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Replaces the work-time list in the restriction state with a one-entry list holding this
     * period and sends it through timeLimit. On a successful reply, when sLockAfterTimeSet is 1,
     * the restriction is fetched again after 100 ms. Both outcomes show a toast at the same level,
     * with different text.
     */
    public void setSchedule(RespRestrict.WorkPeriod workPeriod) {
        Log.d(TAG, "setSchedule: ");
        RespRestrict r = AccountAdminManager.get().getState();
        r.work_time.workperiod = new ArrayList<RespRestrict.WorkPeriod>();

        r.work_time._switch = 2; //开启时间
        r.work_time.workperiod.add(workPeriod);

        AccountAdminManager.get().timeLimit(r.work_time, new ServiceHelper.ResponseHandlerT<BaseResponse>() {
            @Override
            public void onResponse(boolean success, BaseResponse result) {
                Log.d(TAG, "setSchedule: " + result);
                // A null result counts as failure, whatever the success flag says.
                if (result != null && result.isSuccess()) {
                    if(BusinessConfig.getExtIntOption("sLockAfterTimeSet",0)==1) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                AccountAdminManager.get().getRestrict();
                            }
                        }, 100);
                    }

                    ToastHelper.showToast(getActivity() != null ? getActivity() : StbApp.sApp.getCurrentActivity(), ToastHelper.ToastLevel.TOAST_LEVEL_SUCCESS, "设置成功");
                } else {
                    ToastHelper.showToast(getActivity() != null ? getActivity() : StbApp.sApp.getCurrentActivity(), ToastHelper.ToastLevel.TOAST_LEVEL_SUCCESS, "设置失败");
                }
            }
        });
    }
}
