/*
 * Builds an on-screen search keyboard for remote-control navigation and keeps the typed text in
 * one buffer. Every edit goes through append, delLast or delAll, which report the whole text to
 * the listener. The main grid shows either T9 keys or a full letter-and-digit board. A second grid
 * holds the function keys, and a type row switches between T9, FULL and SMART, saving the choice
 * to shared preferences. Clicking a T9 key opens a popup to pick one character; SMART keys ask a
 * search service for suggestions and show them in a popup. The constructor runs init first, and
 * applyTheme must run before any key view is created, because every adapter's createView reads the
 * theme field.
 */
package com.melsadex.join.homed.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.widget.ArrayLoopWeightGridAdapter;
import cn.melsadex.android.widget.SelectorRelativeLayout;
import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.search.RespAssociateElements;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeSelectorHelper;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.melsadex.join.homed.stbportal.domain.FocusConfig;
import com.melsadex.join.protocol.a7.ServiceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Three layout styles are read from configuration in init: 0 draws divider lines, 1 uses round
 * keys, and 2 inflates a second layout with its own clear and delete buttons. Only one popup is
 * tracked at a time, in popupWindow.
 */
public class KeyboardLayout extends SelectorRelativeLayout {

    /**
     * Names for FocusConfig that style 1 attaches to round keys: 68 for T9 and function keys, 34
     * for full-board keys, matching the corner radii in dp used for their backgrounds.
     */
    final String CIRCLE_68 = "circle_68";
    final String CIRCLE_34 = "circle_34";

    /**
     * Private preferences file "keyboard"; its "type" entry holds the KeyboardType name last
     * chosen in the type row.
     */
    SharedPreferences preferences;
    /**
     * The only copy of the typed text. Key and popup handlers change it only through append,
     * delLast and delAll, so the listener sees every change.
     */
    StringBuilder inputBuf = new StringBuilder();

    /**
     * Replaced in init by the stored or configured type. applyTheme may reset it to T9 when SMART
     * is removed.
     */
    KeyboardType currentType = KeyboardType.T9;

    /**
     * grid holds the character keys, grid2 the function row, and typeGrid the type selector. All
     * three are looked up by id from the inflated layout.
     */
    WeightGridLayout grid;
    WeightGridLayout grid2;
    WeightGridLayout typeGrid;

    /**
     * Theme image key; when the theme supplies it, that image becomes the background of the style
     * 1 circle popup.
     */
    public static final String CIRCLE_BG = "t9_circle_bg";
    /**
     * Null until applyTheme runs; adapters and popups read colours, sizes and focus drawables from
     * it.
     */
    ThemeManager.Theme theme;

    /**
     * onInputChange receives the full buffer after each change, not just the new characters.
     * moveFocusToResult fires when the arrow cell of the suggestion popup is clicked.
     */
    public interface OnKeyboardActionListener {
        void onInputChange(String text);

        void moveFocusToResult();
    }

    OnKeyboardActionListener mListener;
    private TextView hint;

    public void setListener(OnKeyboardActionListener listener) {
        mListener = listener;
    }

    public KeyboardLayout(Context context) {
        super(context);
        init();
    }

    public KeyboardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * 0, 1 or 2 from configuration. Other values get the default layout and none of the per-style
     * branches below.
     */
    int style;

    /**
     * In a layout editor preview nothing is inflated, so the view stays empty there.
     */
    private void init() {
        if (isInEditMode()) {
            return;
        }
        style = BusinessConfig.sSearchKeyboardStyle;
        preferences = getContext().getSharedPreferences("keyboard", Context.MODE_PRIVATE);
        // Falls back to FULL for style 2 and to T9 otherwise. valueOf throws
        // IllegalArgumentException if the stored name is not one of the three constants.
        currentType = KeyboardType.valueOf(preferences.getString("type", ((style == 2) ? KeyboardType.FULL : KeyboardType.T9).name()));
        // A configured default wins over the saved choice, so it applies again every time the view
        // is built.
        if (!TextUtils.isEmpty(BusinessConfig.sSearchKeyboardTypeDefault)) {
            currentType = KeyboardType.valueOf(BusinessConfig.sSearchKeyboardTypeDefault);
        }
        int layout = R.layout.portal_keyboad;
        if (style == 2) {
            layout = R.layout.portal_keyboad_2;
        }
        LayoutInflater.from(getContext()).inflate(layout, this, true);
        grid = findViewById(R.id.grid);
        grid2 = findViewById(R.id.grid2);
        typeGrid = findViewById(R.id.type_grid);
        hint = findViewById(R.id.hint);
        if (hint != null) {
            hint.setText(StringConfig.sPortalSearchHint);
        }

        // One divider drawable serves as both the horizontal and the vertical divider of both
        // grids.
        if (style == 0) {
            ColorDrawable d = new ColorDrawable(Color.parseColor("#1affffff"));
            grid.setDivider(d, d);
            grid2.setDivider(d, d);
        } else if (style == 1) {
            // Only children whose class is exactly View are hidden. Subclasses such as the grids
            // or TextViews keep their visibility.
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getClass() == View.class) {
                    child.setVisibility(GONE);
                }
            }
            // Style 1 gives the function row 20 dp of top padding and a fixed 87 dp height.
            grid2.setPadding(0, SysUtils.dp2px(20), 0, 0);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) grid2.getLayoutParams();
            lp.height = SysUtils.dp2px(87);
            grid2.setLayoutParams(lp);
        } else if (style == 2) {
            // Style 2 adds clear at the left and delete at the right of btn_line. These buttons
            // are built with ThemeManager.mainTheme, and their labels and final style are set
            // later in applyTheme, which only then sees them as non-null.
            FrameLayout btnLine = findViewById(R.id.btn_line);
            final ThemeManager.Theme theme = ThemeManager.mainTheme;
            btnClear = ThemeWidgetBuilder.buildButton(getContext(), theme, theme.textDp20);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.CENTER_VERTICAL;
            btnLine.addView(btnClear, lp);
            btnClear.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    delAll();
                }
            });

            btnDel = ThemeWidgetBuilder.buildButton(getContext(), theme, theme.textDp20);
            lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            btnLine.addView(btnDel, lp);
            btnDel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    delLast();
                }
            });
        }
        // Pairs with the setSelected calls in each adapter's bindData, which mark the current type
        // and a middle key as the selected children.
        typeGrid.setFocusOnSelectedChildFirst(true);
        grid.setFocusOnSelectedChildFirst(true);
    }

    public View btnClear;
    public View btnDel;

    /**
     * Builds the type row, redraws the keys with the new theme, styles the style 2 buttons and
     * installs the theme selector. It must be called before the keyboard is shown, since adapter
     * views read the theme.
     */
    public void applyTheme(final ThemeManager.Theme theme) {
        this.theme = theme;
        List<KeyboardType> typeList = new ArrayList<>();
        if (BusinessConfig.sSearchKeyboardTypes != null) {
            // Names are turned into constants with valueOf, so an unknown name in the
            // configuration throws here.
            for (String type : BusinessConfig.sSearchKeyboardTypes) {
                typeList.add(KeyboardType.valueOf(type));
            }
        }
        // Filtering for elder mode or a disabled smart keyboard only happens in this fallback. A
        // configured list is used exactly as given.
        if (typeList.isEmpty()) {
            typeList.addAll(Arrays.asList(KeyboardType.values()));
            if (theme.isElderVersion || BusinessConfig.sDisableSmartKeyboard) {
                if (currentType == KeyboardType.SMART) {
                    currentType = KeyboardType.T9;//老人模式没有智能键盘
                }
                typeList.remove(KeyboardType.SMART);
            }
        }
        typeGrid.setAdapter(new TypeAdapter(typeList));
        if (hint != null) {
            hint.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp18);
        }
        showKeyboardByType();

        // Non-null only in style 2, where init created both buttons, so btnClear is also set
        // inside this block.
        if (btnDel != null) {
            // Uses theme-defined buttons when present. Otherwise it uses built-in default labels
            // with 26 units of horizontal padding.
            ThemeManager.ButtonItem item = ThemeManager.getButton("search_keyboard_del");
            if (item == null) {
                item = new ThemeManager.ButtonItem();
                item.text = "删除";
                item.padding = new Rect(26, 0, 26, 0);
            }
            ThemeWidgetBuilder.setButtonStyle(btnDel, theme, item, SysUtils.dp2px(24));
            ThemeWidgetBuilder.setButtonText(btnDel, item);

            item = ThemeManager.getButton("search_keyboard_clear");
            if (item == null) {
                item = new ThemeManager.ButtonItem();
                item.text = "清空";
                item.padding = new Rect(26, 0, 26, 0);
            }
            ThemeWidgetBuilder.setButtonStyle(btnClear, theme, item, SysUtils.dp2px(24));
            ThemeWidgetBuilder.setButtonText(btnClear, item);
        }
        ThemeSelectorHelper.setupSelector(getViewGroupSelector(), theme);
    }

    /**
     * Lets the caller pick types by number: each entry is a 1-based position in
     * KeyboardType.values(), so 1 is T9, 2 FULL and 3 SMART. Example: [3, 1] gives SMART then T9.
     * Entries of 0 or less are skipped, and a null or empty list gives all three types. Unlike the
     * other overload, it applies no elder-mode filtering, does not style the style 2 buttons and
     * sets the "main" focus drawable directly.
     */
    public void applyTheme(final ThemeManager.Theme theme, final List<Integer> keylayout, final String keyHint) {
        this.theme = theme;
        List<KeyboardType> keyTypes = new ArrayList<>();
        KeyboardType[] type = KeyboardType.values();
        if (keylayout != null && keylayout.size() > 0) {
            for (Integer integer : keylayout) {
                int index = integer - 1;
                Log.d("KeyboardLayout", integer + " - " + index);
                if (index >= 0) {
                    keyTypes.add(type[index]);
                }
            }
        } else {
            keyTypes.addAll(Arrays.asList(type));
        }
        typeGrid.setAdapter(new TypeAdapter(keyTypes));
        if (hint != null) {
            // The hint text is replaced only when keyHint is non-empty; its text size is always
            // updated.
            if (!TextUtils.isEmpty(keyHint)) {
                hint.setText(keyHint);
            }
            hint.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp18);
        }
        showKeyboardByType();

        setSelector(theme.getFocusDrawable("main"));
    }

    /**
     * Both grids get fresh adapters because the function row depends on the type: three cells with
     * "0" for T9, two otherwise. SMART shows the same full board as FULL; the difference is only
     * in FullAdapter.onClick.
     */
    private void showKeyboardByType() {
        grid2.setAdapter(new FuncAdapter());
        switch (currentType) {
            case T9:
                T9Adapter t9Adapter = new T9Adapter();
                grid.setAdapter(t9Adapter);
                break;
            case FULL:
                grid.setAdapter(new FullAdapter());
                break;
            case SMART:
                grid.setAdapter(new FullAdapter());
                break;
        }
    }

    /**
     * The single open popup, overwritten by each show method and cleared by dismissPopups. Opening
     * a second popup without dismissing the first leaves the first unreferenced here.
     */
    PopupWindow popupWindow;

    private void showT9CirclePopup(View v, String tag) {
        // Moves the leading digit after the letters, so "2ABC" becomes "ABC2" and the letters come
        // first around the circle.
        String fixed = tag.substring(1) + tag.charAt(0);
        final int pad = StbApp.dp2px(10);

        CircleSelectView view = new CircleSelectView(getContext()) {
            @Override
            public void onSelect(char ch) {
                append(String.valueOf(ch));
                dismissPopups();
            }
        };
        view.setFocusable(true);
        view.setColors(theme);
        view.setText(fixed, theme.textDp26);
        view.setPadding(pad, pad, pad, pad);
        int wh = StbApp.dp2px(154);

        // The key's own background is hidden while the popup covers it and put back by the dismiss
        // listener. The drawable is captured before it is cleared.
        final Drawable bg = v.getBackground();
        v.setBackgroundDrawable(null);
        popupWindow = new PopupWindow(view, wh, wh);
        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                v.setBackgroundDrawable(bg);
            }
        });
        ThemeManager.ImageItem imageItem = theme.getImgFile(CIRCLE_BG);
        if (imageItem != null) {
            view.setBackground(theme.syncGetImageItem(imageItem));
        }
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // showAsDropDown offsets are measured from the key's bottom-left corner. With wh = 300 px
        // and a 100 px key, x = -100 and y = -200, so the popup spans from 100 px left and above
        // the key to 100 px right and below it, centred on the key.
        popupWindow.showAsDropDown(v, -(wh - v.getWidth()) / 2, -(wh + v.getHeight()) / 2);
    }

    /**
     * Cross-layout counterpart of the circle popup for style 2. It is larger (192 dp), uses 5 dp
     * for setColors and never applies the CIRCLE_BG image.
     */
    private void showT9CrossPopup(View v, String tag) {
        String fixed = tag.substring(1) + tag.charAt(0);
        final int pad = StbApp.dp2px(10);
        CrossSelectView view = new CrossSelectView(getContext()) {
            @Override
            public void onSelect(char ch) {
                append(String.valueOf(ch));
                dismissPopups();
            }
        };
        view.setFocusable(true);
        view.setColors(theme, SysUtils.dp2px(5));
        view.setText(fixed, theme.textDp28);
        view.setPadding(pad, pad, pad, pad);
        int wh = StbApp.dp2px(192);

        Drawable bg = v.getBackground();
        v.setBackgroundDrawable(null);
        popupWindow = new PopupWindow(view, wh, wh);
        popupWindow.setFocusable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                v.setBackgroundDrawable(bg);
            }
        });
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.showAsDropDown(v, -(wh - v.getWidth()) / 2, -(wh + v.getHeight()) / 2);
    }

    /**
     * Returns false and does nothing when the type is unchanged. Otherwise it saves the name
     * synchronously with commit before rebuilding both grids, and returns true.
     */
    public boolean setKeyboardType(KeyboardType type) {
        if (type != currentType) {
            currentType = type;
            preferences.edit().putString("type", currentType.name()).commit();
            showKeyboardByType();
            return true;
        }
        return false;
    }

    /**
     * The declaration order is what the numeric list in applyTheme indexes, and the constant names
     * are what preferences and configuration store.
     */
    public enum KeyboardType {
        T9, FULL, SMART,
    }

    /**
     * Sends the current input to the associate-elements service and shows a suggestion popup
     * anchored at v. Nothing is shown when the call fails, the response reports failure or its
     * elements string is empty.
     */
    public void getSmartKeys(final View v) {
        final ServiceHelper sHelper = ServiceHelper.getHelper();
        sHelper.setRootUrl(HomedAPI.SEARCH_GET_ASSOCIATE_ELEMENTS);
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        sHelper.callServiceAsync(getContext(), new SmartKeyRequest(), RespAssociateElements.class, new ServiceHelper.ResponseHandlerT<RespAssociateElements>() {
            @Override
            public void onResponse(boolean succ, RespAssociateElements response) {
                if (succ && response.isSuccess() && !TextUtils.isEmpty(response.elements)) {
                    showSmartPopup(v, response.elements);
                }
            }
        });
    }

    /**
     * Serialized as JSON. Its fields are set when the object is built, so keyword is the buffer at
     * call time, after the key that triggered it was appended. num stays at 8, the number of
     * letter cells the suggestion popup has room for.
     */
    class SmartKeyRequest {
        public String accesstoken = HomedDataManager.getToken();
        public String keyword = getInput();
        public int num = 8;
    }

    /**
     * A 3x3 popup grid: one cell per character of str followed by an arrow cell. showSmartPopup
     * limits str to 8 characters, so the arrow is at most the ninth cell.
     */
    class SmartItemAdapter extends ArrayLoopWeightGridAdapter<String> implements OnClickListener {
        String rightArrow = "➡";
        View origin;

        public SmartItemAdapter(View v, String str) {
            super(9);
            origin = v;
            setOrientation(ORIENTATION_VERTICAL);
            setEnableLoop(false);
            setLineSize(3);
            for (int i = 0; i < str.length(); i++) {
                String text = String.valueOf(str.charAt(i));
                items.add(text);
            }
            items.add(rightArrow);
        }

        @Override
        public void bindData(View v, int position) {
            TextView tv = (TextView) v;
            String text = getItem(position);
            tv.setText(text);
            tv.setTag(text);
            // The first cell, which is the pressed key, starts selected.
            v.setSelected(position == 0);
        }

        @Override
        public View createView(ViewGroup parent, int i) {
            TextView tv = new TextView(parent.getContext());
            tv.setFocusable(true);
            tv.setGravity(Gravity.CENTER);
            tv.setOnClickListener(this);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            tv.setBackgroundDrawable(ResUtils.getDrawableList(theme.getPrimaryFocusDrawable(0), new ColorDrawable(Color.TRANSPARENT)));
            tv.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, Color.parseColor("#FFe400")));
            return tv;
        }

        /**
         * The arrow hands focus to the results. Any other cell appends its letter and starts a new
         * suggestion request anchored at the matching main-grid key. The current popup is
         * dismissed in both cases, and a new one replaces it when that response arrives.
         */
        @Override
        public void onClick(View v) {
            String text = (String) v.getTag();
            if (rightArrow.equals(text)) {
                if (mListener != null) {
                    mListener.moveFocusToResult();
                }
            } else {
                append(text);
                getSmartKeys(getOriginView(text));
            }
            dismissPopups();
        }

        /**
         * The full board tags each key with its single letter, so the lookup finds it and moves
         * focus there. If no key has that tag, the popup's original anchor is used instead.
         */
        private View getOriginView(String text) {
            View v = grid.findViewWithTag(text);
            if (v != null) {
                v.requestFocus();
                return v;
            }
            return origin;
        }

        @Override
        public int getXSpace() {
            return style == 2 ? 1 : 0;
        }

        @Override
        public int getYSpace() {
            return style == 2 ? 1 : 0;
        }

        /**
         * The first cell, the pressed key, is pinned at column 1, row 1, the middle of the 3x3
         * grid.
         */
        @Override
        public int getChildXPos(int position) {
            if (position == 0) {
                return 1;
            }
            return super.getChildXPos(position);
        }

        @Override
        public int getChildYPos(int position) {
            if (position == 0) {
                return 1;
            }
            return super.getChildYPos(position);
        }
    }

    /**
     * One cell per available type in a single row. Focusing a cell switches the type at once; no
     * click is needed.
     */
    class TypeAdapter extends ArrayLoopWeightGridAdapter<KeyboardType> implements OnFocusChangeListener {
        public TypeAdapter(List<KeyboardType> types) {
            super(types.size());
            setOrientation(ORIENTATION_HORIZONTAL);
            setEnableLoop(false);
            setItems(types);
        }

        @Override
        public int getXSpace() {
            return style == 2 ? SysUtils.dp2px(5) : 0;
        }

        @Override
        public void bindData(View v, int position) {
            TextView tv = (TextView) v;
            KeyboardType item = getItem(position);
            tv.setText(getTypeName(item));
            tv.setTag(item);
            // Marks the cell of the active type so focus entering the row lands on it.
            tv.setSelected(item == currentType);
        }

        @Override
        public View createView(ViewGroup parent, int i) {
            TextView tv = new TextView(parent.getContext());
            tv.setFocusable(true);
            tv.setOnFocusChangeListener(this);
            tv.setSingleLine(true);
            tv.setGravity(Gravity.CENTER);
            if (style == 2) {
                tv.setBackgroundDrawable(theme.getStateListBgDrawable(SysUtils.dp2px(5), false));
                tv.setTextColor(theme.getTextColorList(true));
                tv.setTag(R.id.tag_focus_type, new FocusConfig("").noFocusFrame(true));
            } else {
                tv.setBackgroundDrawable(ResUtils.getDrawableList(theme.getPrimaryFocusDrawable(0), theme.getPrimarySelectedDrawable(0), new ColorDrawable(Color.TRANSPARENT)));
                tv.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextColor));
            }
            // The theme may override the label size with text_size_search_keyboard_type. Otherwise
            // the default is 24 dp for style 2 and 18 dp for the others.
            int ts = theme.getExtNumber("text_size_search_keyboard_type", style == 2 ? theme.textDp24 : theme.textDp18).intValue();
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ts);
            return tv;
        }

        /**
         * Only focus gains act. setKeyboardType rebuilds the key grids, and notifyDataSetChanged
         * rebinds this row so the selected mark follows the new type.
         */
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                KeyboardType type = (KeyboardType) v.getTag();
                if (type != currentType) {
                    setKeyboardType(type);
                    notifyDataSetChanged();
                }
            }
        }
    }

    public String getInput() {
        return inputBuf.toString();
    }

    public void append(String text) {
        inputBuf.append(text);
        notifyInputChange();
    }

    private void notifyInputChange() {
        if (mListener != null) {
            mListener.onInputChange(inputBuf.toString());
        }
    }

    /**
     * Removes one character and returns true. On an empty buffer it returns false and the listener
     * is not called.
     */
    public boolean delLast() {
        if (inputBuf.length() > 0) {
            inputBuf.setLength(inputBuf.length() - 1);
            notifyInputChange();
            return true;
        }
        return false;
    }

    /**
     * Does not notify when the buffer is already empty.
     */
    public void delAll() {
        if (inputBuf.length() > 0) {
            inputBuf.setLength(0);
            notifyInputChange();
        }
    }

    /**
     * Function row: "back", then "0" only for T9, then "clear". The capacity passed to super
     * matches that count.
     */
    class FuncAdapter extends ArrayLoopWeightGridAdapter<String> implements OnClickListener {

        public FuncAdapter() {
            super(currentType == KeyboardType.T9 ? 3 : 2);
            setOrientation(ORIENTATION_HORIZONTAL);
            setEnableLoop(false);

            items.add("back");
            if (currentType == KeyboardType.T9) {
                items.add("0");
            }
            items.add("clear");
        }

        @Override
        public int getXSpace() {
            return style == 1 ? SysUtils.dp2px(20) : 1;
        }

        @Override
        public int getYSpace() {
            return style == 1 ? SysUtils.dp2px(20) : 1;
        }

        @Override
        public void bindData(View v, int position) {
            // In style 1, T9 uses round 68 dp keys with the CIRCLE_68 focus shape; other types use
            // the theme corner radius and clear the focus-type tag left from earlier binds.
            if (style == 1) {
                float radius = theme.posterCornerRaiusDp;
                if (currentType == KeyboardType.T9) {
                    radius = SysUtils.dp2px(68);
                    v.setTag(R.id.tag_focus_type, new FocusConfig(CIRCLE_68, false));
                } else {
                    v.setTag(R.id.tag_focus_type, null);
                }
                Drawable bg = ResUtils.getDrawableList(theme.getPrimaryFocusDrawable(radius), StaticResources.buildRoundRect(theme.commonItemBgColor, radius));
                v.setBackgroundDrawable(bg);
            } else {
                v.setBackgroundDrawable(ResUtils.getDrawableList(theme.getPrimaryFocusDrawable(0), new ColorDrawable(Color.TRANSPARENT)));
            }
            String code = getItem(position);
            TextView v1 = v.findViewById(R.id.l1);
            TextView v2 = v.findViewById(R.id.l2);
            // Codes longer than one character are commands: l1 shows their icon, with a white and
            // a gray variant for the two states, and l2 shows their label. The single-character
            // "0" goes in l1 and l2 is hidden.
            if (code.length() > 1) {
                if(theme.isElderVersion){//老人模式屏蔽图标
                    v1.setVisibility(GONE);
                }else{
                    v1.setVisibility(VISIBLE);
                    if ("back".equals(code)) {
                        v1.setCompoundDrawablesWithIntrinsicBounds(ResUtils.getDrawableList(getResources(), R.drawable.portal_icon_del_white, R.drawable.portal_icon_del_gray), null, null, null);
                    }
                    if ("clear".equals(code)) {
                        v1.setCompoundDrawablesWithIntrinsicBounds(ResUtils.getDrawableList(getResources(), R.drawable.portal_icon_clear_white, R.drawable.portal_icon_clear_gray), null, null, null);
                    }
                }
                v2.setText(getDisplayString(code));
            } else {
                v1.setText(code);
                v2.setVisibility(GONE);
            }
            // The plain tag carries the code that onClick reads. The focus configuration lives
            // under its own key, so the two do not collide.
            v.setTag(code);
            v.setSelected(position == 4);
        }

        private CharSequence getDisplayString(String code) {
            if ("back".equals(code)) {
                return StringConfig.sPortalKeyBoardDel;
            }
            if ("clear".equals(code)) {
                return StringConfig.sPortalKeyBoardClear;
            }
            return code;
        }

        @Override
        public View createView(ViewGroup parent, int i) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.portal_keyboard_item, parent, false);
            v.setFocusable(true);
            v.setOnClickListener(this);
            TextView l1 = v.findViewById(R.id.l1);
            l1.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextColor));
            TextView l2 = v.findViewById(R.id.l2);
            l2.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, Color.parseColor("#b8b8bebe")));
            l2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, style == 1 ? theme.textDp18 : theme.textDp24);
            return v;
        }

        /**
         * "0" is not a command, so it is appended like any typed character.
         */
        @Override
        public void onClick(View v) {
            String text = (String) v.getTag();
            if ("back".equals(text)) {
                delLast();
            } else if ("clear".equals(text)) {
                delAll();
            } else {
                append(text);
            }
        }
    }

    /**
     * Nine keys in a 3x3 grid. Each item is a digit followed by the letters it offers. Style 2
     * uses the phone pattern, with 1 alone as "01" and letters from 2. The other styles pack three
     * letters per key starting at 1, so "9YZ" has only two letters.
     */
    class T9Adapter extends ArrayLoopWeightGridAdapter<String> implements OnClickListener {

        public T9Adapter() {
            super(9);
            setOrientation(ORIENTATION_VERTICAL);
            setEnableLoop(false);
            setLineSize(3);
            if (style == 2) {
                items.add("01");
                items.add("2ABC");
                items.add("3DEF");
                items.add("4GHI");
                items.add("5JKL");
                items.add("6MNO");
                items.add("7PQRS");
                items.add("8TUV");
                items.add("9WXYZ");
            } else {
                items.add("1ABC");
                items.add("2DEF");
                items.add("3GHI");
                items.add("4JKL");
                items.add("5MNO");
                items.add("6PQR");
                items.add("7STU");
                items.add("8VWX");
                items.add("9YZ");
            }
        }

        @Override
        public void bindData(View v, int position) {
            String code = getItem(position);
            TextView v1 = v.findViewById(R.id.l1);
            // l1 shows the digit and l2 the letters. The whole code is kept as the tag because
            // every popup needs both.
            v1.setText(code.substring(0, 1));
            TextView v2 = v.findViewById(R.id.l2);
            v2.setText(code.substring(1));
            v.setTag(code);
            // Position 4 is the middle key of the 3x3 grid, "5JKL" or "5MNO" depending on style.
            v.setSelected(position == 4);
        }

        @Override
        public int getXSpace() {
            return style == 1 ? SysUtils.dp2px(20) : 1;
        }

        @Override
        public int getYSpace() {
            return style == 1 ? SysUtils.dp2px(20) : 1;
        }

        @Override
        public View createView(ViewGroup parent, int i) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.portal_keyboard_item, parent, false);
            v.setFocusable(true);
            if (style == 1) {
                v.setBackgroundDrawable(ResUtils.getDrawableList(theme.getPrimaryFocusDrawable(SysUtils.dp2px(68)), StaticResources.buildRoundRect(theme.commonItemBgColor, SysUtils.dp2px(68))));
                v.setTag(R.id.tag_focus_type, new FocusConfig(CIRCLE_68, false));
            } else if (style == 2) {
                ThemeWidgetBuilder.setBgStyle(v, theme, new ThemeManager.ButtonItem(), SysUtils.dp2px(5), 0);
                View divider = v.findViewById(R.id.divider);
                divider.setBackgroundDrawable(ResUtils.getDrawableList(theme.primaryTextFocusColor, theme.primaryTextColor));
            } else {
                v.setBackgroundDrawable(ResUtils.getDrawableList(theme.getPrimaryFocusDrawable(0), new ColorDrawable(Color.TRANSPARENT)));
            }
            TextView l1 = v.findViewById(R.id.l1);
            l1.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextColor));
            l1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, style == 1 ? theme.textDp24 : theme.textDp28);
            TextView l2 = v.findViewById(R.id.l2);
            l2.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, Color.parseColor("#b8b8bebe")));
            l2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, style == 2 ? theme.textDp28 : style == 1 ? theme.textDp18 : theme.textDp20);
            v.setOnClickListener(this);
            return v;
        }

        /**
         * Picks the picker by style. The default style has two variants, selected by a
         * configuration flag.
         */
        @Override
        public void onClick(View v) {
            if (style == 1) {
                showT9CirclePopup(v, (String) v.getTag());
            } else if (style == 2) {
                showT9CrossPopup(v, (String) v.getTag());
            } else {
                if (!BusinessConfig.sEnableSearchT9KeyBoardInputStyleOne) {
                    showT9Popup(v, (String) v.getTag());
                } else {
                    showT9PopupStyleOne(v, (String) v.getTag());
                }
            }
        }
    }

    /**
     * Returns the configured label for each type, or an empty string for anything else.
     */
    public CharSequence getTypeName(KeyboardType type) {
        switch (type) {
            case T9:
                return StringConfig.sPortalKeyBoardT9;
            case FULL:
                return StringConfig.sPortalKeyBoardFull;
            case SMART:
                return StringConfig.sPortalKeyBoardSmart;
        }
        return "";
    }

    /**
     * 36 keys, A-Z then 0-9, six per line, so a 6x6 board.
     */
    class FullAdapter extends ArrayLoopWeightGridAdapter<String> implements OnClickListener {
        public FullAdapter() {
            super(36);
            setOrientation(ORIENTATION_VERTICAL);
            setEnableLoop(false);
            setLineSize(6);
            for (char i = 'A'; i <= 'Z'; i++) {
                items.add(String.valueOf(i));
            }
            for (char i = '0'; i <= '9'; i++) {
                items.add(String.valueOf(i));
            }
        }

        @Override
        public void bindData(View v, int position) {
            TextView tv = (TextView) v;
            String text = getItem(position);
            tv.setText(text);
            // The "O" key starts selected, so focus entering the board lands on it.
            v.setSelected("O".equals(text));
            tv.setTag(text);
        }

        @Override
        public int getXSpace() {
            return style == 1 ? SysUtils.dp2px(8) : 1;
        }

        @Override
        public int getYSpace() {
            return style == 1 ? SysUtils.dp2px(8) : 1;
        }

        @Override
        public View createView(ViewGroup parent, int i) {
            TextView tv = new TextView(parent.getContext());
            tv.setFocusable(true);
            tv.setGravity(Gravity.CENTER);
            if (style == 1) {
                tv.setBackgroundDrawable(ResUtils.getDrawableList(theme.getPrimaryFocusDrawable(SysUtils.dp2px(34)), StaticResources.buildRoundRect(theme.commonItemBgColor, SysUtils.dp2px(34))));
                tv.setTag(R.id.tag_focus_type, new FocusConfig(CIRCLE_34, false));
            } else if (style == 2) {
                ThemeWidgetBuilder.setBgStyle(tv, theme, new ThemeManager.ButtonItem(), SysUtils.dp2px(5), 0);
            } else {
                tv.setBackgroundDrawable(ResUtils.getDrawableList(theme.getPrimaryFocusDrawable(0), new ColorDrawable(Color.TRANSPARENT)));
            }
            tv.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextColor));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, style == 2 ? theme.textDp26 : theme.textDp20);
            tv.setOnClickListener(this);
            return tv;
        }

        /**
         * Appends the key's character. Only in SMART does it also request suggestions, anchored at
         * this key so the popup appears over it.
         */
        @Override
        public void onClick(View v) {
            append((String) v.getTag());
            if (currentType == KeyboardType.SMART) {
                getSmartKeys(v);
            }
        }
    }

    /**
     * Styles one cell of the four-cell T9 popup. The character is stored as the tag because the
     * shared onclick reads it from there.
     */
    public void setTxtStyle(TextView txt, String value) {
        txt.setFocusable(true);
        txt.setGravity(Gravity.CENTER);
        txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp32);
        txt.setBackgroundDrawable(ResUtils.getDrawableList(theme.primaryFocusColor, theme.primaryBgColor));
        txt.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, Color.parseColor("#FFe400")));
        txt.setText(value);
        txt.setTag(value);
        txt.setOnClickListener(onclick);
    }

    /**
     * Only the four popup cells append; clicks from any other view id are ignored.
     */
    OnClickListener onclick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.txt_top:
                case R.id.txt_left:
                case R.id.txt_center:
                case R.id.txt_right: {
                    append((String) v.getTag());
                    dismissPopups();
                }
                break;
            }
        }
    };

    /**
     * Shows the key's characters in a fixed popup. A four-character code puts the digit on top and
     * three letters left, centre and right; otherwise the top cell is hidden and the first three
     * characters fill the row, so "9YZ" shows 9, Y and Z. The popup is placed relative to the
     * whole grid, 240 dp up, and the centre cell gets focus.
     */
    public void showT9PopupStyleOne(View v, String str) {
        v.setBackgroundDrawable(null);
        FrameLayout frameLayout = new FrameLayout(getContext());
        FrameLayout itemFayout = new FrameLayout(getContext());
        LayoutInflater inflater = (LayoutInflater) v.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.popuwindow_keyboard_t9, null);
        TextView txt_top = (TextView) contentView.findViewById(R.id.txt_top);
        TextView txt_left = (TextView) contentView.findViewById(R.id.txt_left);
        TextView txt_center = (TextView) contentView.findViewById(R.id.txt_center);
        TextView txt_right = (TextView) contentView.findViewById(R.id.txt_right);
        if (!TextUtils.isEmpty(str) && str.length() == 4) {
            setTxtStyle(txt_top, String.valueOf(str.charAt(0)));
            setTxtStyle(txt_left, String.valueOf(str.charAt(1)));
            setTxtStyle(txt_center, String.valueOf(str.charAt(2)));
            setTxtStyle(txt_right, String.valueOf(str.charAt(3)));
        } else {
            txt_top.setVisibility(GONE);
            setTxtStyle(txt_left, String.valueOf(str.charAt(0)));
            setTxtStyle(txt_center, String.valueOf(str.charAt(1)));
            setTxtStyle(txt_right, String.valueOf(str.charAt(2)));
        }
        frameLayout.setClipChildren(false);
        frameLayout.setClipToPadding(false);
        frameLayout.addView(itemFayout);
        itemFayout.addView(contentView);
        popupWindow = new PopupWindow(frameLayout, StbApp.dp2px(240), StbApp.dp2px(160));
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The keyboard's focus frame is removed while the popup is open; the dismiss listener
        // restores it.
        setSelector(null);
        popupWindow.showAsDropDown(grid, 0, StbApp.dp2px(-240));
        txt_center.requestFocus();
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // The key gets back the same focus/transparent background that style 0 keys are
                // created with, not the drawable it had before.
                v.setBackgroundDrawable(ResUtils.getDrawableList(theme.getPrimaryFocusDrawable(0), new ColorDrawable(Color.TRANSPARENT)));
                setSelector(theme.getFocusDrawable("main"));
            }
        });
    }

    /**
     * Lays the key's characters out in one row, with the letters first and the digit last.
     */
    public void showT9Popup(View v, String str) {
        final int pad = StbApp.dp2px(40);
        FrameLayout frameLayout = new FrameLayout(getContext());
        FrameLayout itemFayout = new FrameLayout(getContext());
        WeightGridLayout itemGrid = new WeightGridLayout(getContext());
        itemGrid.setAdapter(new T9ItemAdapter(str));
        itemGrid.setSelector(theme.getFocusDrawable("main"));
        itemGrid.setClipChildren(false);
        itemGrid.setClipToPadding(false);

        frameLayout.setClipChildren(false);
        frameLayout.setClipToPadding(false);
        // The 40 dp padding leaves room around the grid inside the popup. Clipping is turned off
        // on the containers so the focus frame can draw past their edges.
        frameLayout.setPadding(pad, pad, pad, pad);
        itemFayout.setClipChildren(false);
        frameLayout.addView(itemFayout);
        itemFayout.addView(itemGrid);
        popupWindow = new PopupWindow(frameLayout, StbApp.dp2px(320), StbApp.dp2px(160));
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        itemFayout.setBackgroundColor(theme.primaryBgColor);
        itemGrid.setBackgroundColor(Color.parseColor("#26ffffff"));
        setSelector(null);
        // v.getLeft() is the key's x inside its grid, so subtracting it moves the popup to the
        // grid's left edge. The extra -pad cancels the frame's padding. For example, a key at left
        // 200 with pad 40 gives an x offset of -240.
        popupWindow.showAsDropDown(v, -v.getLeft() - pad, StbApp.dp2px(-120));
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setSelector(theme.getFocusDrawable("main"));
            }
        });
    }

    /**
     * Example: "2ABC" gives the cells A, B, C, 2 in one row, one cell per character.
     */
    class T9ItemAdapter extends ArrayLoopWeightGridAdapter<String> implements View.OnClickListener {

        public T9ItemAdapter(String str) {
            super(str.length());
            setOrientation(ORIENTATION_HORIZONTAL);
            setEnableLoop(false);
            // the leading digit goes to the end, after its letters
            String code = null;
            for (int i = 0; i < str.length(); i++) {
                String text = String.valueOf(str.charAt(i));
                if (i == 0) {
                    code = text;
                } else {
                    items.add(text);
                }
            }
            if (code != null) {
                items.add(code);
            }
        }

        @Override
        public View createView(ViewGroup parent, int position) {
            TextView tv = new TextView(parent.getContext());
            tv.setFocusable(true);
            tv.setGravity(Gravity.CENTER);
            tv.setOnClickListener(this);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp32);
            tv.setBackgroundDrawable(ResUtils.getDrawableList(theme.getPrimaryFocusDrawable(0), new ColorDrawable(Color.TRANSPARENT)));
            tv.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, Color.parseColor("#FFe400")));
            return tv;
        }

        @Override
        public void bindData(View v, int position) {
            TextView tv = (TextView) v;
            String text = getItem(position);
            tv.setText(text);
            tv.setTag(text);
        }

        @Override
        public void onClick(View v) {
            String text = (String) v.getTag();
            append(text);
            dismissPopups();
        }
    }

    /**
     * Safe to call with no popup open. Nulling the field makes repeated calls do nothing.
     */
    public void dismissPopups() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        popupWindow = null;
    }

    /**
     * With focus in the type row, DPAD_UP sends focus to the character grid instead of normal
     * focus search. The move happens on ACTION_DOWN only, but both the down and up events are
     * consumed so neither reaches the default handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (typeGrid.hasFocus() && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                grid.requestFocus();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public void showSmartPopup(View v, String str) {
        if (style == 2) {
            showSmartPopup2(v, str);
            return;
        }
        // the pressed key first, then at most 7 suggested keys
        String center = (String) v.getTag();
        // Every occurrence of the pressed letter is removed from the uppercased suggestions, and
        // anything longer than six is cut to seven. Example: center "A" and "abcdefghij" give
        // "BCDEFGHIJ", then "BCDEFGH", so str is "ABCDEFGH", eight cells plus the arrow.
        String rest = str.toUpperCase().replace(center, "");
        if (rest.length() > 6) {
            rest = rest.substring(0, 7);
        }
        str = center + rest;
        final int pad = StbApp.dp2px(40);
        FrameLayout frameLayout = new FrameLayout(getContext());
        FrameLayout itemFayout = new FrameLayout(getContext());
        WeightGridLayout itemGrid = new WeightGridLayout(getContext());
        itemGrid.setAdapter(new SmartItemAdapter(v, str));
        itemGrid.setSelector(theme.getFocusDrawable("main"));
        itemGrid.setClipChildren(false);
        itemGrid.setClipToPadding(false);

        frameLayout.setClipChildren(false);
        frameLayout.setClipToPadding(false);
        frameLayout.setPadding(pad, pad, pad, pad);
        itemFayout.setClipChildren(false);
        frameLayout.addView(itemFayout);
        itemFayout.addView(itemGrid);
        popupWindow = new PopupWindow(frameLayout, StbApp.dp2px(200), StbApp.dp2px(200));
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        itemFayout.setBackgroundColor(theme.primaryBgColor);
        itemGrid.setBackgroundColor(Color.parseColor("#26ffffff"));
        // Starts one pad left and two pads above the key. It shifts right when the key is closer
        // than pad to its parent's left or top edge, and shifts back when its right or bottom edge
        // is past five pads. Example with pad 40: left 10 and right 110 give x = -40 + 30 = -10,
        // and the popup is then shown at x - pad = -50.
        int x = -pad;
        int y = -pad * 2;
        int left = v.getLeft();
        int right = v.getRight();
        int top = v.getTop();
        int bottom = v.getBottom();
        if (left < pad) {
            x += pad - left;
        }
        if (right > pad * 5) {
            x -= right - pad * 5;
        }
        if (top < pad) {
            y += pad - top;
        }
        if (bottom > pad * 5) {
            y -= bottom - pad * 5;
        }
        setSelector(null);
        popupWindow.showAsDropDown(v, x - pad, y - pad);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setSelector(theme.getFocusDrawable("main"));
            }
        });
    }

    /**
     * Style 2 suggestion popup: the same string building, but centred on the key the way the cross
     * popup is, with black dividers and a rounded background. It neither clears nor restores the
     * keyboard's selector.
     */
    public void showSmartPopup2(View v, String str) {
        String center = (String) v.getTag();
        String rest = str.toUpperCase().replace(center, "");
        str = center + (rest.length() > 6 ? rest.substring(0, 7) : rest);
        final int pad = StbApp.dp2px(40);
        FrameLayout frameLayout = new FrameLayout(getContext());
        WeightGridLayout itemGrid = new WeightGridLayout(getContext());
        itemGrid.setAdapter(new SmartItemAdapter(v, str));
        itemGrid.setClipChildren(false);
        itemGrid.setClipToPadding(false);
        itemGrid.setDivider(new ColorDrawable(Color.BLACK), new ColorDrawable(Color.BLACK));

        frameLayout.setClipChildren(false);
        frameLayout.setClipToPadding(false);
        frameLayout.setPadding(pad, pad, pad, pad);
        frameLayout.addView(itemGrid);
        int wh = StbApp.dp2px(200);
        popupWindow = new PopupWindow(frameLayout, wh, wh);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        itemGrid.setBackgroundDrawable(StaticResources.buildRoundRect(theme.primaryTextColor, SysUtils.dp2px(5)));

        // Same centring as the T9 popups. With wh = 300 px and a 100 px key, the offsets are -100
        // and -200.
        popupWindow.showAsDropDown(v, -(wh - v.getWidth()) / 2, -(wh + v.getHeight()) / 2);
    }
}
