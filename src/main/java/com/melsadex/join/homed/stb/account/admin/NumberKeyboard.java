/*
 * Builds an on-screen numeric keypad in a WeightGridLayout and routes its presses into a sequence
 * of InputGroups. The keyboard registers itself as each group's completion listener, so filling
 * one group moves input to the next, while delete or clear on an empty group moves back to the
 * previous one. The active group is the first whose index is not -1. Clicks and hardware digit
 * keys both end in KeyAdapter.onKeyCode, which updates the active group and then passes every key
 * to the OnKeyListener.
 */
package com.melsadex.join.homed.stb.account.admin;

import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stbportal.ThemeManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NumberKeyboard implements InputGroup.OnInputCompleteListener {
    /**
     * Function keys start at 1000 so they never collide with digits 0 to 9, which onKeyCode tells
     * apart with key < 10.
     */
    public static final int KEY_CLEAR = 1000;
    public static final int KEY_DEL = 1001;
    public static final int KEY_BACK = 1002;
    public static final int KEY_FORGET_PWD = 1003;

    private List<InputGroup> inputGroups;
    private WeightGridLayout grid;
    private OnKeyListener listener;
    private int mode;
    public NumberKeyboard(WeightGridLayout grid, OnKeyListener listener, InputGroup... groups){
        this(grid, 0, listener, groups);
    }
    public NumberKeyboard(WeightGridLayout grid, int mode, OnKeyListener listener, InputGroup... groups){
        this.grid = grid;
        this.listener = listener;
        this.mode = mode;
        if (groups != null){
            // The order of the groups given here is the order that moveTo steps through.
            inputGroups = Arrays.asList(groups);
            for (InputGroup group : groups) group.setOnInputCompleteListener(this);
        }

        grid.setSelector(ThemeManager.mainTheme.getFocusDrawable("main"));
        // Runs after mode is set because mode decides the last key and its span.
        initItems();
    }

    public InputGroup getActiveGroup(){
        if (inputGroups != null){
            for (InputGroup group : inputGroups){
                if (group.index != -1)
                    return group;
            }
        }
        return null;
    }

    private void initItems(){
        // Thirteen keys fill the 4 by 4 grid through spans: clear and delete each span two rows,
        // and the bottom pair is 0 spanning two columns plus back in mode 0, or 0 plus
        // forget-password spanning two columns otherwise, so either way the cells add up to 16.
        List<Integer> items = new ArrayList<>();
        items.add(1);
        items.add(2);
        items.add(3);
        items.add(KEY_CLEAR);
        items.add(4);
        items.add(5);
        items.add(6);
        items.add(7);
        items.add(8);
        items.add(9);
        items.add(KEY_DEL);
        items.add(0);
        if (mode == 0)
            items.add(KEY_BACK);
        else
            items.add(KEY_FORGET_PWD);
        grid.setAdapter(new KeyAdapter(items));
    }

    /**
     * Does nothing when the group is not in the list or the target lies outside it; otherwise the
     * current group is deactivated and the target gets its cursor on its next empty cell.
     */
    private void moveTo(InputGroup group, int offset){
        int index = inputGroups.indexOf(group);
        int newIndex = index + offset;
        if (index != -1 && newIndex >= 0 && newIndex < inputGroups.size()){
            group.setIndex(-1);
            inputGroups.get(newIndex).updateIndex();
        }
    }

    @Override
    public void onInputComplete(InputGroup group) {
        // Completing the last group leaves it active, since there is no next group to move to.
        moveTo(group, 1);
    }

    public interface OnKeyListener{
        void onKey(int key);
    }

    class KeyAdapter extends WeightGridLayout.WeightGridAdapter implements View.OnClickListener, View.OnKeyListener {
        List<Integer> items;
        int space = SysUtils.dp2px(10);

        public KeyAdapter(List<Integer> items) {
            this.items = items;
        }

        @Override
        public int getChildXSize(int y) {
            // The parameter is the item position, used directly as an index into items.
            int key = getItem(y);
            if (key == 0 && mode == 0)//数字0
                return 2;
            if (key == KEY_FORGET_PWD)//忘记密码
                return 2;
            return 1;
        }

        @Override
        public int getChildYSize(int y) {
            int key = getItem(y);
            if (key == KEY_CLEAR || key == KEY_DEL)//清除、删除
                return 2;
            return 1;
        }

        @Override
        public int getXSize() {
            return 4;
        }

        @Override
        public int getYSize() {
            return 4;
        }

        @Override
        public int getXSpace() {
            return space;
        }

        @Override
        public int getYSpace() {
            return space;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Integer getItem(int y) {
            return items.get(y);
        }

        @Override
        public long getItemId(int y) {
            return 0;
        }

        @Override
        public View getView(int y, View convertView, ViewGroup root) {
            // Listeners are attached only when a view is created, because reused views already
            // carry them.
            if (convertView == null){
                convertView = createView(root);
                convertView.setOnClickListener(this);
                convertView.setOnKeyListener(this);
            }
            Integer key = getItem(y);
            TextView text = (TextView) convertView;
            String str = String.valueOf(key);
            switch (key){
                case KEY_CLEAR:
                    str = "清除";
                    break;
                case KEY_DEL:
                    str = "删除";
                    break;
                case KEY_BACK:
                    str = "返回";
                    break;
                case KEY_FORGET_PWD:
                    str = "忘记密码";
                    break;
            }
            text.setText(str);
            // The key is stored as the tag so onClick can read it back.
            text.setTag(key);
            return convertView;
        }

        private View createView(ViewGroup root) {
            TextView text = new TextView(root.getContext());
            ThemeManager.Theme theme = ThemeManager.mainTheme;
            // Zero radius gives square corners.
            float rd = SysUtils.dp2px(0.0F);
            text.setBackgroundDrawable(ResUtils.getDrawableList(StaticResources.buildRoundRect(theme.primaryFocusColor, rd), StaticResources.buildRoundRect(theme.commonItemBgColor, rd)));
            text.setGravity(Gravity.CENTER);
            text.setTextSize(theme.textDp24);
            text.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextColor));
            // Focusable so each key can be reached and pressed with directional keys.
            text.setFocusable(true);
            return text;
        }

        @Override
        public void onClick(View v) {
            Integer key = (Integer) v.getTag();
            if (key != null)
                onKeyCode(key);
        }

        public void onKeyCode(Integer key){
            // With no active group, digits and editing keys change nothing but are still passed to
            // the listener.
            InputGroup group = NumberKeyboard.this.getActiveGroup();
            if (group != null){
                if (key == KEY_DEL){// 删除
                    // Delete or clear on an empty group steps back to the previous group instead
                    // of editing.
                    if (group.builder.length() == 0)
                        moveTo(group, -1);
                    else
                        group.del();
                }else if (key == KEY_CLEAR){// 清除
                    if (group.builder.length() == 0)
                        moveTo(group, -1);
                    else
                        group.clear();
                }else if (key < 10){
                    group.append(String.valueOf(key));
                }
            }
            if (listener != null)
                listener.onKey(key);
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Hardware digit keys map by offset, so KEYCODE_5 gives 5; input happens on key down
            // only, while both down and up are consumed, and other keys return false for default
            // handling.
            if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9){
                if (event.getAction() == KeyEvent.ACTION_DOWN){
                    onKeyCode(keyCode - KeyEvent.KEYCODE_0);
                }
                return true;
            }
            return false;
        }
    }
}
