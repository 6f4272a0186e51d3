/*
 * Edits one value held by dataProvider, entered through a twelve-key on-screen pad instead of the
 * system keyboard. updateDisplay reads the first content item and copies its text, title, type,
 * limits and name id into fields. Pad clicks then go through addNum and deleteNum, which shape the
 * text according to that type, and the confirm key checks the text and hands it to
 * dataProvider.modify. The edit field and the pad share focus handling: while the field has focus,
 * the down key moves focus to the pad, and the selector draws its frame over every focused view
 * except the field. initView runs from onCreateView, which comes before onResume's updateDisplay,
 * so the views it looks up are ready when they are filled.
 */
package com.melsadex.join.homed.stb.user.fragment;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.util.ViewGroupSelector;
import cn.melsadex.android.widget.ArrayLoopWeightGridAdapter;
import cn.melsadex.android.widget.SelectorRelativeLayout;
import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.user.CommonActivity;
import com.melsadex.join.homed.stb.user.basedata.SuperDataProviderFragment;
import com.melsadex.join.homed.stb.user.data.CommonDataProvider_3;
import com.melsadex.join.homed.stb.user.utils.ToastHelper;
import com.melsadex.join.homed.stbportal.ThemeManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonFragment_3 extends SuperCommonBaseFragment {
    public final static String TAG =CommonFragment_3.class.getSimpleName();

    private  TextView tv_title_name;
    private  TextView tv_title_name_tip;
    /**
     * Holds the value being edited; its text is read on confirm and rewritten by addNum, deleteNum
     * and updateDisplay.
     */
    private  EditText showResult;
    private WeightGridLayout gridLayout;
    /**
     * Key labels in pad order: digits 1 to 9, then the delete label, 0 and the confirm label.
     * bindData and onClick compare against the same two labels.
     */
    private List<String> mList;
    private RelativeLayout bottomBg;

    private List<LinearLayout> layoutList = new ArrayList<LinearLayout>();

    private ThemeManager.Theme theme = ThemeManager.mainTheme;
    private SelectorRelativeLayout mSelector;


    /**
     * Starts as the all-digits type and is replaced by the first item's type in updateDisplay.
     * addNum, the confirm key and the field's click handler all branch on it.
     */
    private int dataType = DATA_TYPE_ALL_NUM;
    /**
     * minValue and maxValue bound the range type. maxValue also caps the password length, where
     * zero or less means a cap of 10.
     */
    private int minValue;
    private int maxValue;
    private String nameId;
    /**
     * Value shown when the item was loaded. With modify type 0, the confirm key submits only if
     * the trimmed text differs from it.
     */
    private String oldValue="";
    private int mIndex;

    /**
     * Type codes compared with the data item's dataType. For any other code, addNum appends
     * nothing.
     */
    private static final int DATA_TYPE_ALL_NUM = 0;
    private static final int DATA_TYPE_IP = 1;
    private static final int DATA_TYPE_LINE = 2;
    private static final int DATA_TYPE_RANGE = 3;
    private static final int DATA_TYPE_PSW = 4;


    /**
     * Short toast through the activity's base context, used by addNum when a length cap is
     * reached.
     */
    private void showMsg(String msg){
        Toast.makeText(getActivity().getBaseContext(), msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_fragment_common_3, null);
        // Views are looked up and wired here so that onResume's updateDisplay finds them ready.
        initView(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
         }

    //处理按键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the edit field has focus, down moves focus to the pad and up is swallowed.
        // Returning true marks the key as handled, so focus cannot leave the field upward.
        if(showResult.hasFocus() && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            gridLayout.requestFocus();
            return true;
        }
        if(showResult.hasFocus() && keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initView(View view) {
        int radius= SysUtils.dp2px(0);
        Drawable focusDrawable = StaticResources.buildRoundRect(theme.primaryFocusColor,radius);
        Drawable normalDrawable = StaticResources.buildRoundRect(theme.commonItemBgColor,radius);

        tv_title_name = view.findViewById(R.id.tv_title_name);
        tv_title_name_tip = view.findViewById(R.id.tv_title_name_tip);
        showResult = view.findViewById(R.id.et_result);
        gridLayout = view.findViewById(R.id.grid_keyboard);
        gridLayout.setPopulateOptimization(true);
        gridLayout.setFocusOnSelectedChildFirst(true);
        gridLayout.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        bottomBg=view.findViewById(R.id.rl_bottom_bg);
        bottomBg.setFocusable(false);

        mSelector = view.findViewById(R.id.sr_layout);

        // applyTheme runs after the lookups above because it colours those views; called earlier,
        // it would use null fields.
        applyTheme();
        // The selector frames whatever view holds focus inside the host. For the edit field it
        // returns no drawable, so only the other focused views get the search_f1 frame.
        mSelector.getViewGroupSelector().setSelectorHost(new ViewGroupSelector.ISelectorHost() {
            @Override
            public View getSelectorView(ViewGroup host) {
                return host.findFocus();
            }

            @Override
            public Drawable getSelector(View focus) {
                if(focus.getId() == showResult.getId())return null;
                return getActivity().getResources().getDrawable(R.drawable.search_f1);
            }
        });


        // i runs from 1 to 9, then the delete, 0 and confirm labels follow, giving twelve keys.
        mList = new ArrayList<>();
        for (int i = 1; i < 10; i++) {
            mList.add(i + "");
        }
        mList.add("删除");
        mList.add("0");
        mList.add("确定");

        gridLayout.setAdapter(new KeyboardAdapter(mList));
        showResult.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });
         // Turns off the system keyboard for the field so text comes only from the pad.
         closekeyboard(showResult);

        // Tints the cursor with the theme's focus colour; see setCursorColor.
        setCursorColor(showResult, theme.primaryFocusColor);
        // Clicking the field checks the current text without using the confirm key. For the
        // all-digits type it toasts the result of checkPhoneNum. For the range type it submits
        // in-range values straight to dataProvider.modify and otherwise toasts the bounds. For the
        // IP and line types it does nothing.
        showResult.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String resultStr = showResult.getText().toString();
                if (dataType == DATA_TYPE_ALL_NUM) {
                    if (checkPhoneNum(resultStr)) {
                        ToastHelper.showToast(getActivity(), ToastHelper.ToastLevel.TOAST_LEVEL_SUCCESS, "手机号验证通过");
                    } else {
                        ToastHelper.showToast(getActivity(), ToastHelper.ToastLevel.TOAST_LEVEL_SUCCESS, "请输入正确的联系方式");
                    }
                } else if (dataType == DATA_TYPE_IP || dataType == DATA_TYPE_LINE) {
                } else if (dataType == DATA_TYPE_RANGE) {
                    // empty or overlong input counts as out of range
                    Integer number = null;
                    try {
                        number = Integer.valueOf(resultStr);
                    } catch (NumberFormatException ignored) {
                    }
                    // Example: with minValue 1 and maxValue 100, "100" is submitted and "101"
                    // shows the bounds toast.
                    if (number != null && number >= minValue && number <= maxValue) {
                                     dataProvider.modify(resultStr, nameId);
                    } else {
                        ToastHelper.showToast(getActivity(), ToastHelper.ToastLevel.TOAST_LEVEL_SUCCESS, "超出范围！请设置" + minValue + "-" + maxValue + "的值！");
                    }
                }
            }
        });
        updateUserInfo();

        // fragmentRequestFocus is a one-shot flag: it is cleared right after, so only the first
        // initView after it is set moves focus to the pad.
        if(CommonActivity.fragmentRequestFocus) {
            gridLayout.requestFocus();
        }
        CommonActivity.fragmentRequestFocus = false;
    }
    
    /**
     * Reads TextView's private cursor resource id and editor through reflection, loads that
     * drawable twice, tints both copies with SRC_IN and stores the pair as the editor's cursor
     * drawables. Any exception, such as a field not found by getDeclaredField, is swallowed and
     * the cursor keeps its default look.
     */
    private void setCursorColor(EditText view, int color) {
        try {
            Field fCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            fCursorDrawableRes.setAccessible(true);
            int mCursorDrawableRes = fCursorDrawableRes.getInt(view);
            Field fEditor = TextView.class.getDeclaredField("mEditor");
            fEditor.setAccessible(true);
            Object editor = fEditor.get(view);
            Field fCursorDrawable = editor.getClass().getDeclaredField("mCursorDrawable");
            fCursorDrawable.setAccessible(true);
            Drawable[] drawables = new Drawable[2];
            drawables[0] = view.getContext().getResources().getDrawable(mCursorDrawableRes);
            drawables[1] = view.getContext().getResources().getDrawable(mCursorDrawableRes);
            drawables[0].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            drawables[1].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            fCursorDrawable.set(editor, drawables);
        } catch (Throwable ignored) {
        }
    }
    /**
     * 关闭自带键盘
     *
     */
    public void closekeyboard(EditText editText){
        // At API level 10 and below the field gets a null input type. Later levels hide the
        // window's soft input and call setShowSoftInputOnFocus(false) by reflection, printing and
        // ignoring any exception.
        if (Build.VERSION.SDK_INT <= 10) {
            editText.setInputType(InputType.TYPE_NULL);
        } else {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            try {
                Class<EditText> cls = EditText.class;
                Method setSoftInputShownOnFocus;
                setSoftInputShownOnFocus = cls.getMethod("setShowSoftInputOnFocus", boolean.class);
                setSoftInputShownOnFocus.setAccessible(true);
                setSoftInputShownOnFocus.invoke(editText, false);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    private void updateUserInfo() {
    }

    private void applyTheme() {
        tv_title_name.setTextColor(theme.primaryTextColor);
        tv_title_name_tip.setTextColor(Color.parseColor("#7d8184"));        
        showResult.setTextColor(theme.primaryTextColor);
        showResult.setBackgroundColor(theme.commonItemBgColor);
        bottomBg.setBackgroundColor(theme.commonItemBgColor);
        // Both branches give the title the same size; only the field's size differs, textDp50
        // against textDp65.
        if(BusinessConfig.sEnableUserCenterOwnTextSize){
            tv_title_name.setTextSize(TypedValue.COMPLEX_UNIT_DIP,theme.textDp34);
            showResult.setTextSize(TypedValue.COMPLEX_UNIT_DIP,theme.textDp50);
        }else{
            tv_title_name.setTextSize(TypedValue.COMPLEX_UNIT_DIP,theme.textDp34);
            showResult.setTextSize(TypedValue.COMPLEX_UNIT_DIP,theme.textDp65);
        }

    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume: ");
        super.onResume();
        // Reloads the field from dataProvider each time the fragment resumes, so text that was
        // typed but not confirmed is replaced by the stored value.
        updateDisplay();
        setPageInfo(0,0,false);
    }

    @Override
    public void updateDisplay() {
        super.updateDisplay();
        Log.d(TAG, "updateDisplay: dataProvider = " + dataProvider);
        // Only the first content item is used. With a null or empty list, every field and view
        // keeps its earlier state.
        if(dataProvider.currentContentList != null && dataProvider.currentContentList.size() > 0) {
            int position = 0;
            SuperDataProviderFragment.BaseContentItem contentItem = dataProvider.currentContentList.get(position);
            // The cast needs the list's first entry to be a ContentItem_3; any other type throws
            // ClassCastException here.
            CommonDataProvider_3.ContentItem_3 item_3 = (CommonDataProvider_3.ContentItem_3)contentItem;
            // The password setup tests the item's own type, because the item's type is copied
            // into dataType only further down.
            if (item_3.dataType == DATA_TYPE_PSW) {
                maxValue = item_3.maxValue;
                // A maxValue of zero or below falls back to 10 here, as in addNum. Any other value
                // is used directly as the length filter.
                int max = maxValue > 0 ? maxValue : 10;
                // The length filter also applies to setText below. Example: with maxValue 6, a
                // stored value longer than six characters is cut to six.
                showResult.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
                showResult.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                showResult.setTransformationMethod(new PasswordTransformationMethod());

                if (item_3.pwdHintTxt != null) {
                    showResult.setHint(item_3.pwdHintTxt);
                }

                // The tip line is shown only when the item carries titleIip text. Otherwise it is
                // made INVISIBLE, so it still takes up its space.
                if (item_3.titleIip != null){
                    tv_title_name_tip.setVisibility(View.VISIBLE);
                    tv_title_name_tip.setText(item_3.titleIip);
                } else {
                    tv_title_name_tip.setVisibility(View.INVISIBLE);
                }
            }

            showResult.setText(item_3.contentValueOne);
            tv_title_name.setText(Html.fromHtml(item_3.contentTitleName));
            // Places the cursor at the end, where addNum appends and deleteNum removes.
            showResult.setSelection(showResult.getText().length());
            oldValue = item_3.contentValueOne;
            dataType = item_3.dataType;
            // Bounds are read only for the range type. For other types minValue keeps its earlier
            // value, and maxValue keeps what the password branch or an earlier load set.
            if (dataType == DATA_TYPE_RANGE) {
                minValue = item_3.minValue;
                maxValue = item_3.maxValue;
            }
            nameId = item_3.nameId;
            Log.d(TAG, "updateDisplay: minValue = " + minValue + " ,maxValue = " + maxValue + " ,nameId = " + nameId);
        }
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

    /**
     * Creates and binds the pad keys and is the click and focus listener for every key view it
     * creates. Each view is tagged with its label, so onClick can tell the keys apart.
     */
    class KeyboardAdapter extends ArrayLoopWeightGridAdapter<String> implements View.OnFocusChangeListener, View.OnClickListener {
        public KeyboardAdapter(List<String> list) {
            super(12);

            setOrientation(ORIENTATION_HORIZONTAL);
            setEnableLoop(false);
            setItems(list);
            setLineSize(4);
        }

        @Override
        protected void onPageChange(int prePageIndex, int currentPageIndex) {
            super.onPageChange(prePageIndex, currentPageIndex);
        }

        /**
         * Sets the key's label and tag, gives the key a state drawable built from the theme
         * colours and makes the confirm and delete labels smaller. It also resets the title and
         * field text sizes each time a key is bound.
         */
        @Override
        public void bindData(View convertView, int position) {
            Log.d(TAG, "bindData: ");
            String num = getItem(position);
            TextView textView = convertView.findViewById(R.id.tv_keyboard_item);
            if(BusinessConfig.sEnableUserCenterOwnTextSize){
                tv_title_name.setTextSize(TypedValue.COMPLEX_UNIT_DIP,theme.textDp34);
                showResult.setTextSize(TypedValue.COMPLEX_UNIT_DIP,theme.textDp50);
            }else{
                tv_title_name.setTextSize(TypedValue.COMPLEX_UNIT_DIP,theme.textDp34);
                showResult.setTextSize(TypedValue.COMPLEX_UNIT_DIP,theme.textDp65);
            }
            convertView.setBackgroundDrawable(ResUtils.getDrawableList(theme.primaryFocusColor, theme.primaryFocusColor, theme.commonItemBgColor));
            textView.setText(num);
            if(num.equals("确定")||num.equals("删除"))
            {
                // This call has no unit argument, so the value is taken in scaled pixels, unlike
                // the dip sizes set in createView.
                textView.setTextSize(theme.textDp24);
            }
            convertView.setTag(num);
        }

        @Override
        public View createView(ViewGroup parent, int position) {
            Log.d(TAG, "createView: ");
            // Inflates with the parent for layout params but does not attach the view, since the
            // grid adds it itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_keyboard_item,parent,false);
            TextView textView = view.findViewById(R.id.tv_keyboard_item);
            if(BusinessConfig.sEnableUserCenterOwnTextSize){
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,theme.textDp28);
            }else{
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,theme.textDp30);
            }
            

            view.setOnClickListener(this);
            view.setOnFocusChangeListener(this);
            return view;
        }

        @Override
        public int getXSpace() {
            return StbApp.dp2px(12);
        }

        @Override
        public int getYSpace() {
            return StbApp.dp2px(11);
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            Log.d(TAG, "onFocusChange: ");
            String tag = (String)v.getTag();
        }

        @Override
        public void onClick(View v) {
            Log.d(TAG, "onClick: ");
            String num = (String)v.getTag();
            if(num.equals("确定")) {
                String newValue="";
                // Empty text gives an empty newValue; otherwise leading and trailing spaces are
                // trimmed before the value is checked and compared.
                if(!TextUtils.isEmpty(showResult.getText())){
                    newValue = showResult.getText().toString().trim();
                }

                // Range values are parsed and checked before any submit. A failed parse or an
                // out-of-bounds number toasts the limits and returns, so nothing is sent. Example:
                // with bounds 0 to 10, the text "12" is rejected.
                if (dataType == DATA_TYPE_RANGE) {
                    Integer number = null;
                    try {
                        number = Integer.valueOf(newValue);
                    } catch (NumberFormatException ignored) {
                    }
                    if (number == null || number < minValue || number > maxValue) {
                        ToastHelper.showToast(getActivity(), ToastHelper.ToastLevel.TOAST_LEVEL_SUCCESS, "超出范围！请设置" + minValue + "-" + maxValue + "的值！");
                        return;
                    }
                }

                // modify type 0: only submit when the value has changed
                if(dataProvider.modifyType() == 0){
                    // Example: oldValue "8" and newValue "8" skip the call. Any other modify type
                    // submits on every confirm.
                    if(!oldValue.equals(newValue)){
                        dataProvider.modify(newValue,nameId);
                    }
                }else{

                    dataProvider.modify(newValue,nameId);
                }

            }else if(num.equals("删除")){
                deleteNum();
            }else {
                addNum(num);
            }
         }
    }

    private void addNum(String num) {
        if(dataType == DATA_TYPE_ALL_NUM || dataType == DATA_TYPE_RANGE) {
            showResult.append(num);
        } else if(dataType == DATA_TYPE_PSW){
            int textLen = showResult.getText().length();
            int max = maxValue > 0 ? maxValue : 10;
            // Password input stops once the text length reaches the cap. Example: with maxValue 0
            // the cap is 10, so the eleventh digit shows the limit toast instead.
            if (textLen == max) {
                showMsg("已达最大长度");
                return;
            } else {
                showResult.append(num);
            }
        }else if(dataType == DATA_TYPE_IP) {
            int textLen = showResult.getText().length();
            if(textLen == 15){
                showMsg("已达最大长度");
                return;
            }
            // A length of 2, 6 or 10 means the third digit of a group is being typed, so the
            // separator follows it. Lengths 0, 1 and 2 give "123." at length 4, the next group
            // reaches 8, and the third reaches 12.
            if (textLen == 2 || textLen == 6 || textLen == 10) {
                showResult.append(num + ".");
            } else {
                showResult.append(num);
            }
        } else if(dataType == DATA_TYPE_LINE) {
            int textLen = showResult.getText().length();
            if(textLen == 15){
                showMsg("已达最大长度");
                return;
            }
            if (textLen == 2 || textLen == 6 || textLen == 10) {
                showResult.append(num + "-");
            } else {
                showResult.append(num);
            }
        }
    }

    /**
     * Removes only the last character, so a dot or dash separator goes in one step like a digit.
     * Empty text is left as it is.
     */
    private void deleteNum() {
        Editable editable = showResult.getText();
        int len = editable.length();
        if(len > 0) {
            editable.delete(len - 1, len);
        }
    }
    private void deleteAllNum(){
        showResult.setText("");
    }

    /**
     * Matches the whole string against a three-digit prefix from the listed set followed by
     * exactly eight digits, so only 11-character strings can pass. The pattern is compiled on each
     * call.
     */
    private boolean checkPhoneNum(String phoneNumber) {
        String regex = "^((13[0-9])|(14[5,7,9])|(15([0-3]|[5-9]))|(166)|(17[0,1,3,5,6,7,8])|(18[0-9])|(19[8|9]))\\d{8}$";
        Pattern p= Pattern.compile(regex);
        Matcher m = p.matcher(phoneNumber);
        return m.matches();
    }
}
