/*
 * Shows a tree of options as a horizontal pager of columns and lets the user pick a value in each
 * column. A column is either a poster image or a vertical, possibly looping, list of choices for
 * an enum or number option. The fragment reads its context id, input source, listener and options
 * from TreeInputManager.sMe in onActivityCreated, then calls clearContext. Focusing a choice
 * records it and may insert or remove the columns after it through maybeExpandTopList, which
 * changes the shared topList that both adapters and onPause read. Results go to the listener when
 * the activity finishes, and onDestroy reports a cancel if nothing was reported.
 */
package com.melsadex.join.homed.stb.input;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.VerticalViewPager2;
import android.support.v4.view.ViewPager2;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.melsadex.android.Log;
import cn.melsadex.android.fragment.BaseFragment;
import cn.melsadex.android.net.imgcache.BaseImageFetchTask;
import cn.melsadex.android.net.imgcache.ImageFetchTask;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.widget.ArrayLoopPagerAdapter;
import cn.melsadex.android.widget.ArrayPagerAdapter;

import com.melsadex.cloud.model.treeinput.EnumOption;
import com.melsadex.cloud.model.treeinput.NumberOption;
import com.melsadex.cloud.model.treeinput.Option;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.util.LocalIntentUtils;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeSelectorHelper;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.melsadex.join.homed.stbportal.domain.FocusConfig;
import com.melsadex.join.homed.stbportal.ui.BgImgView;
import com.melsadex.join.topway.homed.live.Messager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class TreeInputFragment extends BaseFragment {
    static String TAG = TreeInputFragment.class.getSimpleName();
    /**
     * Made per view in onCreateView and stopped in onDestroy; loads both poster pages and choice
     * icons.
     */
    ImageFetcher imgFetcher;

    BgImgView bg;
    TextView titleView;
    View line;
    ViewPager2 pager;

    ThemeManager.Theme theme;
    ThemeManager.ButtonItem buttonItem;

    /**
     * Set only inside the runnable posted in onActivityCreated, so it stays null until the pager's
     * message queue runs it; maybeExpandTopList depends on it being set.
     */
    HOptionsListAdapter hAdapter;

    String contextId;
    TreeInputManager.InputSource inputSource;
    TreeInputManager.InputResultListener listener;

    /**
     * Live list of columns, shared by both adapters and changed in place by maybeExpandTopList and
     * maybeRemoveNextChild; onPause builds the result from it.
     */
    List<Option> topList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctx = inflater.getContext();
        imgFetcher = SharedImageFetcher.getNewFetcher(ctx, 2);

        FrameLayout root = new FrameLayout(ctx);
        root.addView(bg = new BgImgView(ctx));

        {
            LinearLayout ll = new LinearLayout(ctx);
            ll.setOrientation(LinearLayout.VERTICAL);
            root.addView(ll);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SysUtils.dp2px(70));
            lp.topMargin = SysUtils.dp2px(3);
            titleView = new TextView(ctx);
            titleView.setPadding(SysUtils.dp2px(52), 0, SysUtils.dp2px(52), 0);
            titleView.setAlpha(0.7f);
            titleView.setGravity(Gravity.CENTER_VERTICAL);
            titleView.setSingleLine();
            ll.addView(titleView, lp);

            line = new View(ctx);
            lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            ll.addView(line, lp);

            // Padding combined with clipToPadding(false) lets the pages beside the current one
            // draw inside the padding area.
            ll.addView(pager = new ViewPager2(ctx));
            pager.setPadding(SysUtils.dp2px(40), SysUtils.dp2px(30), SysUtils.dp2px(40), SysUtils.dp2px(30));
            pager.setClipToPadding(false);
            pager.setClipChildren(false);
            pager.setPageMargin(SysUtils.dp2px(20));
        }

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Precondition: the manager must hold a context id and options; without them there is
        // nothing to show and the activity is closed.
        if (TreeInputManager.sMe.contextId == null || TreeInputManager.sMe.currentOptions == null) {
            getActivity().finish();
            return;
        }

        // Copied into fields before clearContext is called at the end of this method, so the
        // fragment keeps them afterwards.
        this.contextId = TreeInputManager.sMe.contextId;
        this.inputSource = TreeInputManager.sMe.inputSource;
        this.listener = TreeInputManager.sMe.listener;
        this.theme = ThemeManager.mainTheme;

        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp34);
        titleView.setTextColor(theme.primaryTextColor);
        titleView.setTypeface(theme.primaryTypeface);
        if (TreeInputManager.sMe.titleHmtl != null) {
            StringConfig.setHtmlText(titleView, TreeInputManager.sMe.titleHmtl);
        }
        line.setBackgroundDrawable(theme.getPrimaryFocusDrawable(0));

        ThemeManager.TitleLine titleLine = TreeInputManager.getTitleLine(contextId);
        ThemeManager.ButtonItem bgItem = null;
        if (titleLine != null) {
            bgItem = titleLine.getOtherView("bg");
            this.buttonItem = titleLine.getOtherView("item");
        }
        // When the theme has no "item" view, a centred default is used, so the later buttonItem !=
        // null checks always pass.
        if (buttonItem == null) {
            this.buttonItem = new ThemeManager.ButtonItem();
            this.buttonItem.layout_gravity = "CENTER";
            this.buttonItem.layout = 0;
        }
        bg.loadForTheme(null, ThemeManager.sImageFetcher, theme, bgItem == null ? null : bgItem.bg);

        // A copy, so columns added and removed later do not change the manager's option list.
        topList = new ArrayList<>(TreeInputManager.sMe.currentOptions.list);
        if (titleLine != null) {
            pager.setPageMargin(SysUtils.dp2px(titleLine.btn_space));
        }

        // Enum options that declare zero children are dropped, since they would only produce an
        // empty column.
        Iterator<Option> it = topList.iterator();
        while (it.hasNext()) {
            Option op = it.next();
            if (op instanceof EnumOption && ((EnumOption) op).child_count == 0) {
                it.remove();
            }
        }
        pager.post(() -> pager.setAdapter(hAdapter = new HOptionsListAdapter(topList)));

        TreeInputManager.sMe.clearContext();
    }

    /**
     * Builds the result string from every column that is not a poster (type != 0, or no poster
     * URL) by joining their values in order. For example, values "1", "2" and "3" give "123". A
     * null value stops the loop and marks the input incomplete.
     */
    @Override
    public void onPause() {
        super.onPause();
        StringBuilder builder = new StringBuilder();
        boolean isComplete = true;
        Option last = null;
        for (Option option : topList) {
            if (option.type != 0 || TextUtils.isEmpty(option.getPoster())) {
                String value = option.getValue();
                last = option;
                if (value != null) builder.append(value);
                else {
                    isComplete = false;
                    break;
                }
            }
        }
        // The input is also incomplete when the last value column is an enum whose chosen child
        // has children of its own, because a deeper level has not been chosen yet.
        if (isComplete && last instanceof EnumOption) {
            Option opt = ((EnumOption) last).getCurrentOption();
            if (opt instanceof EnumOption && ((EnumOption) opt).child_count > 0) {
                isComplete = false;
            }
        }
        boolean isFinishing = getActivity().isFinishing();
        Log.d(TAG, "onPause isFinish = " + isFinishing + ", isComplete = " + isComplete);
        if (isFinishing) {
            // The result is reported here only when the source has no "ui_type" option. Clearing
            // contextId stops onDestroy from reporting a second time.
            if (inputSource == null || inputSource.getOption("ui_type") == null) {
                notifyResult(isComplete ? 0 : -1, builder.toString(), topList);
                contextId = null;
            }
        }
    }

    public void notifyResult(int state, String data, List<Option> selected_options) {
        Log.d(TAG, "notifyResult contextId = " + contextId + " state = " + state + ", data = " + data + ", options = " + selected_options);
        if (listener != null) listener.onInputResult(state, data, selected_options);
    }

    //横向Option 适配器
    class HOptionsListAdapter extends ArrayPagerAdapter<Option> {

        public HOptionsListAdapter(List<Option> topList) {
            setItems(topList);
        }

        /**
         * Rebuilds the list and keeps cached ItemInfo only where the same Option instance is still
         * at the same position (compared by identity). Columns that did not move keep their pages,
         * and changed positions are rebuilt.
         */
        @Override
        public void setItems(Collection<Option> items, boolean notifyChange) {
            SparseArray<ItemInfo> infos = new SparseArray<>();
            this.items = new ArrayList<>(items);
            for (int i = 0; i < this.items.size(); i++) {
                ItemInfo info = this.itemInfos.get(i);
                if (info != null && info.item == this.items.get(i)) {
                    infos.put(i, info);
                }
            }
            this.itemInfos = infos;
            if (notifyChange) notifyDataSetChanged();
        }

        /**
         * A value column's page is the VerticalViewPager2 from createView. If it already edits the
         * same option it is only rebound; otherwise it gets a fresh VOptionsListAdapter. A poster
         * page loads its image, with rounded corners when the theme radius is positive.
         */
        @Override
        public void bindData(View page, int position) {
            Option option = getItem(position);
            if (option.type != 0) {
                VerticalViewPager2 vpager = (VerticalViewPager2) page;
                VOptionsListAdapter adapter = (VOptionsListAdapter) vpager.getAdapter();
                if (adapter != null && adapter.current == option) {
                    vpager.rebindDataSet();
                } else {
                    vpager.setAdapter(new VOptionsListAdapter(vpager, option));
                }
            } else {
                BaseImageFetchTask task = imgFetcher.getBaseTask(option.getPoster());
                if (theme.posterCornerRaiusDp > 0) {
                    task.setCorners((int) SysUtils.dp2px(theme.posterCornerRaiusDp));
                    task.setTaskType(ImageFetchTask.TaskType.IMAGECORNER);
                }
                imgFetcher.loadImage(task, page);
            }
        }

        @Override
        public int getPageType(int position) {
            return getItem(position).type;
        }

        /**
         * Width as a fraction of a 1280-wide reference. For an enum whose longest child name is 3
         * ems and whose text size is 24: (40 + 24 × 3 × 1.4) / 1280 = 140.8 / 1280 ≈ 0.11. A
         * number option uses the digit count of max, so max 100 gives 3 ems. Any other option gets
         * the fixed 270/1280.
         */
        @Override
        public float getPageWidth(int position) {
            Option option = getItem(position);
            int ems = 1;
            if (option instanceof EnumOption) {
                ems = Math.max(((EnumOption) option).child_name_max_ems, ems);
            } else if (option instanceof NumberOption) {
                ems = Math.max(String.valueOf(((NumberOption) option).max).length(), ems);
            } else {
                return 0.2109375f;
            }
            float textSize = buttonItem != null ? buttonItem.getTextSize(theme, theme.textDp24) : theme.textDp24;
            return (40 + textSize * ems * 1.4f) / 1280f;
        }

        /**
         * Posters (type 0) get a plain ImageView. All other columns get a vertical pager that has
         * no scroll animation, uses the theme's selector and a focus offset of -2.
         */
        @Override
        public View createView(ViewGroup container, int position) {
            Option option = getItem(position);
            if (option.type == 0) {
                ImageView img = new ImageView(container.getContext());
                img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                return img;
            }
            VerticalViewPager2 vpager = new VerticalViewPager2(container.getContext());
            vpager.disableScrollAnimation = true;
            ThemeSelectorHelper.setupSelector(vpager.getViewGroupSelector(), theme);
            vpager.setFocusItemOffset(-2);
            return vpager;
        }

        /**
         * Removing the adapter means a reattached pager has a null adapter, so bindData takes its
         * else branch and builds a new one.
         */
        @Override
        protected void onViewDetached(View view) {
            if (view instanceof VerticalViewPager2) {
                ((VerticalViewPager2) view).setAdapter(null);
            }
        }
    }

    //竖向option 适配器
    class VOptionsListAdapter extends ArrayLoopPagerAdapter<Option> implements View.OnFocusChangeListener, View.OnClickListener, View.OnKeyListener {
        /**
         * More than five choices are reported as Integer.MAX_VALUE pages so the list loops. Five
         * or fewer show the real count with no looping.
         */
        @Override
        public int getCount() {
            int real = getRealCount();
            if (real > 5) return Integer.MAX_VALUE;
            return real;
        }

        /**
         * The column option this adapter edits; bindData compares each choice against its value.
         */
        Option current;
        VerticalViewPager2 vpager;
        /**
         * Digits typed so far in a number-only column; append limits it to maxNumberCount
         * characters.
         */
        private final StringBuffer inputBuf = new StringBuffer();

        float textSize;
        /**
         * True from the moment a pager is hidden for positioning until its posted runnable runs.
         * While it is true, onFocusChange ignores focus events, so a passing focus does not change
         * the selection.
         */
        boolean isNumberOnly, blockFocus = false;
        int maxNumberCount;

        @Override
        public float getPageWidth(int position) {
            return 0.1f;
        }

        /**
         * Enums with loaded children are filled at once. Enums that only declare a child count are
         * fetched asynchronously. Number options get a generated list from min to max by step. For
         * example, min 0, max 10 and step 5 give "0", "5" and "10", and maxNumberCount is 2.
         */
        public VOptionsListAdapter(VerticalViewPager2 vpager, Option option) {
            this.current = option;
            this.vpager = vpager;
            this.textSize = buttonItem != null ? buttonItem.getTextSize(theme, theme.textDp24) : theme.textDp24;
            if (option instanceof EnumOption) {
                EnumOption enumOption = (EnumOption) option;
                if (enumOption.children != null && enumOption.children.size() > 0) {
                    setItems(vpager, enumOption);
                } else if (enumOption.child_count > 0) {
                    getChildOptions(vpager, enumOption);
                }
            } else if (option instanceof NumberOption) {
                NumberOption numOption = (NumberOption) option;
                isNumberOnly = true;
                maxNumberCount = String.valueOf(numOption.max).length();
                List<Option> optList = new ArrayList<>();
                for (int i = numOption.min; i <= numOption.max; i += numOption.step) {
                    Option nop = new Option();
                    nop.name = String.valueOf(i);
                    nop.id = String.valueOf(i);
                    optList.add(nop);
                }
                setItems(optList);
                // Worked case: with min 0, step 5 and current 5, index = (5 - 0) / 5 = 1. When the
                // list loops, items.size() × 5 is added to the position (3 × 5 = 15, giving 16).
                if (numOption.current >= numOption.min && numOption.current <= numOption.max) {
                    int index = (numOption.current - numOption.min) / numOption.step;
                    if (index != -1) {
                        // The pager stays invisible until the posted runnable has moved it to the
                        // current value, so the jump from position 0 is not shown.
                        vpager.setAlpha(0.0f);
                        blockFocus = true;
                        vpager.post(new Runnable() {
                            @Override
                            public void run() {
                                vpager.setAlpha(1.0f);
                                blockFocus = false;
                                vpager.setCurrentItem(index + (VOptionsListAdapter.this.getCount() == Integer.MAX_VALUE ? items.size() * 5 : 0), false);
                            }
                        });
                    }
                }
            }
        }

        /**
         * If every child name is made only of digits, the column is marked number-only.
         * maxNumberCount becomes the longest name length, so names "1" to "30" give 2. This marks
         * the column for digit entry through onKey.
         */
        public void setItems(VerticalViewPager2 vpager, EnumOption enumOption) {
            if (!isNumberOnly && enumOption.children.size() > 0) {
                boolean noneNumber = false;
                for (Option option : enumOption.children) {//检查是否纯数字
                    if (!TextUtils.isDigitsOnly(option.name)) {
                        noneNumber = true;
                        break;
                    }
                    maxNumberCount = Math.max(maxNumberCount, option.name.length());
                }
                if (!noneNumber) isNumberOnly = true;
            }
            // Items are set without a notify; the posted setCurrentItem, or the notify in the else
            // branch, refreshes the pager.
            setItems(enumOption.children, false);
            Option opt = enumOption.getCurrentOption();
            Log.d(TAG, "setItemsV for " + enumOption.name + ", current=" + enumOption.current_child + "/" + opt);
            Log.d(TAG, "setItemsV isNumberOnly = " + isNumberOnly + ", maxNumberCount = " + maxNumberCount);
            // When no child is current, the index is 0. When the current child is not found in
            // children, the index is -1 and the pager is only refreshed.
            int index = opt == null ? 0 : enumOption.children.indexOf(opt);
            Log.d(TAG, "setItemsV for " + enumOption.name + ", index=" + index);
            Log.d(TAG, "focus = " + pager.findFocus());
            if (index != -1) {
                // If the horizontal pager has focus and nothing is chosen yet, the first child
                // becomes current so the column starts with a value.
                if (opt == null && pager.isFocused()) {
                    opt = enumOption.children.get(0);
                    enumOption.current_child = opt.id;
                }
                int i = index;
                vpager.setAlpha(0.0f);
                blockFocus = true;
                vpager.post(new Runnable() {
                    @Override
                    public void run() {
                        vpager.setAlpha(1.0f);
                        blockFocus = false;
                        vpager.setCurrentItem(i + (VOptionsListAdapter.this.getCount() == Integer.MAX_VALUE ? items.size() * 5 : 0), false);
                    }
                });
                // When the chosen child is itself an enum, its column is inserted after this one
                // once the pager's queue runs.
                if (opt instanceof EnumOption && current instanceof EnumOption) {
                    Option finalOpt = opt;
                    pager.post(new Runnable() {
                        @Override
                        public void run() {
                            blockFocus = false;
                            maybeExpandTopList((EnumOption) current, (EnumOption) finalOpt);
                        }
                    });
                }
            } else {
                notifyDataSetChanged();
            }
        }

        /**
         * Without an input source the column stays empty. The callback stores the fetched list as
         * the enum's children and fills the column through setItems; it always returns 0.
         */
        private void getChildOptions(VerticalViewPager2 vpager, EnumOption enumOption) {
            if (inputSource == null) return;
            inputSource.getChildOptions(contextId, enumOption, (type, result) -> {
                if (result != null && result.list != null) {
                    enumOption.children = result.list;
                    setItems(vpager, enumOption);
                }
                return 0;
            });
        }

        /**
         * A choice counts as selected when its name equals the column's current value. A selected
         * choice shows a fully opaque background, a full-size icon, text 1.4 times larger (24
         * becomes 33.6) and full text alpha. Other choices are faded to 0.6 alpha, and their icons
         * are scaled to 0.7.
         */
        @Override
        public void bindData(View page, int position) {
            Option option = getItem(position);
            TextView name = (TextView) page.findViewById(R.id.name);
            name.setText(option.name);
            page.setTag(option);
            boolean selected = TextUtils.equals(current.getValue(), option.name);
            page.setSelected(selected);
            Drawable bg = page.getBackground();
            if (bg != null) {
                bg.setAlpha(selected ? 255 : 0);
            }
            ImageView icon = (ImageView) page.findViewById(R.id.icon);
            if (!TextUtils.isEmpty(option.getIcon())) {
                icon.setVisibility(View.VISIBLE);
                imgFetcher.loadImage(option.getIcon(), icon);
                float scale = selected ? 1.0f : 0.7f;
                icon.setScaleX(scale);
                icon.setScaleY(scale);
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) icon.getLayoutParams();
                // The right margin is half the item gap in dp; with no gap it is 4 / 2 = 2dp.
                mlp.rightMargin = SysUtils.dp2px((buttonItem != null && buttonItem.gap != null ? buttonItem.gap : 4) / 2);
            } else {
                icon.setVisibility(View.GONE);
                icon.setImageDrawable(null);
            }
            float textSize = this.textSize;
            name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, selected ? 1.4f * textSize : textSize);
            name.setAlpha(selected ? 1.0f : 0.6f);
        }

        /**
         * The digit key listener is attached only if the column is already number-only when the
         * view is created.
         */
        @Override
        public View createView(ViewGroup container, int position) {
            float radius = SysUtils.dp2px(20);
            View view = ThemeWidgetBuilder.buildButton(container.getContext(), theme, theme.textDp24);
            ThemeWidgetBuilder.setButtonStyle(view, theme, buttonItem, radius);
            view.setTag(R.id.tag_focus_type, new FocusConfig("rrect_r20"));
            view.setOnFocusChangeListener(this);
            view.setOnClickListener(this);
            view.setFocusableInTouchMode(true);
            if (isNumberOnly) view.setOnKeyListener(this);
            return view;
        }

        /**
         * Focus alone makes a choice. In an enum column, moving to a different child records it,
         * updates the following columns and rebinds the list. Focusing the child that is already
         * chosen, when it is a poster, moves the horizontal pager to the column after this one. In
         * a number column the focused value becomes current.
         */
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (blockFocus || !hasFocus) return;
            Option data = (Option) v.getTag();
            if (current instanceof EnumOption) {
                EnumOption enumOption = (EnumOption) current;
                if (!TextUtils.equals(enumOption.current_child, data.id)) {
                    Log.d(TAG, "change current for " + current.name + ", id/name=" + data.id + "/" + data.name);
                    maybeExpandTopList(enumOption, data);
                    Log.d(TAG, "current result for " + current.name + ", " + enumOption.current_child + ", val=" + enumOption.getValue() + ", op=" + enumOption.getCurrentOption());
                    vpager.rebindDataSet();
                } else if (data.type == 0 && !TextUtils.isEmpty(data.getPoster())) {
                    int index = topList.indexOf(current);
                    if (index != -1) {
                        pager.setCurrentItem(index + 1);
                    }
                }
            } else if (current instanceof NumberOption) {
                NumberOption numbOpt = (NumberOption) current;
                // Number choices carry their decimal value as id, because the constructor sets id
                // and name to the same string.
                int num = Integer.parseInt(data.id);
                if (numbOpt.current != num) {
                    Log.d(TAG, "change current for " + current.name + ", id=" + data.id);
                    numbOpt.current = num;
                    vpager.rebindDataSet();
                }
            }
        }

        @Override
        protected void onViewDetached(View view) {
            super.onViewDetached(view);
        }

        /**
         * A choice that has an intent URI runs it and stays on the screen; a failure shows a
         * 3-second message. Any other choice moves on, or finishes on the last column.
         */
        @Override
        public void onClick(View v) {
            Option data = (Option) v.getTag();
            String intent = data.getIntent();
            if (!TextUtils.isEmpty(intent)) {
                try {
                    Log.d(TAG, "onClick run " + intent);
                    LocalIntentUtils.runIntentUri(v.getContext(), Uri.parse(intent), data);
                } catch (Exception e) {
                    Messager.show("Failed to run " + intent, 3000);
                    Log.w(TAG, e);
                }
                return;
            }
            moveNext(true);
        }

        /**
         * Moves focus one column to the right unless only poster columns follow this one. On the
         * last column, finish = true hands over the result. With "host" ui_type the listener gets
         * state 0 and the activity stays open. An extended listener is cleared before the call, so
         * the report in onPause skips it. Otherwise the activity is finished, and onPause then
         * reports the result.
         */
        private void moveNext(boolean finish) {
            int index = topList.indexOf(current);
            Log.d(TAG, "moveNext index = " + index + ", current = " + current);
            if (index != -1) {
                if (isLastEnumOption(index)) {
                    if (finish) {
                        if (inputSource != null && "host".equals(inputSource.getOption("ui_type"))) {
                            Log.d(TAG, "moveNext finish " + listener);
                            if (listener != null) listener.onInputResult(0, null, topList);
                        } else if (listener instanceof TreeInputManager.ExtInputResultListener) {
                            TreeInputManager.ExtInputResultListener extInputResultListener = (TreeInputManager.ExtInputResultListener) listener;
                            listener = null;
                            extInputResultListener.onExtInputResult(getActivity(), 0, null, topList);
                        } else {
                            Log.d(TAG, "moveNext finish activity " + getActivity());
                            getActivity().finish();
                        }
                    }
                } else {
                    pager.arrowScroll(View.FOCUS_RIGHT);
                }
            }
        }

        /**
         * True when every column after index is a poster (type 0), or when there are no later
         * columns.
         */
        private boolean isLastEnumOption(int index) {
            for (int i = topList.size() - 1; i > index; i--) {
                if (topList.get(i).type != 0) return false;
            }
            return true;
        }

        /**
         * Digit keys are consumed on both down and up, but only the down event adds the digit, so
         * each key press adds one digit.
         */
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (isNumberOnly && keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    int num = keyCode - KeyEvent.KEYCODE_0;
                    append(num + "");
                }
                return true;
            }
            return false;
        }

        /**
         * The buffer restarts when it is already at maxNumberCount: with max 3, "123" followed by
         * "4" gives "4". It also restarts with the new digit when the buffer no longer starts any
         * name: with names "1" to "30", "3" then "5" gives "5".
         */
        public void append(String num) {
            if (num != null && TextUtils.isDigitsOnly(num)) {
                if (inputBuf.length() >= maxNumberCount) {
                    Log.d(TAG, "resetBuff maxLength = " + maxNumberCount);
                    inputBuf.setLength(0);
                }
                inputBuf.append(num);
                if (inputBuf.length() > 1 && !isValidNumberPrefix(inputBuf.toString())) {
                    Log.d(TAG, "resetBuffer no channel number starts with " + inputBuf.toString());
                    inputBuf.setLength(0);
                    inputBuf.append(num);
                }
                Log.d(TAG, "append num=" + num + ", buffer=" + inputBuf);
                String val = inputBuf.toString();
                // exact is the index of a name equal to the buffer. start is the first name that
                // merely starts with it, and startCount counts those names. Typing "2" among "1"
                // to "30" finds the exact match "2" and 10 longer names ("20" to "29"), so focus
                // waits for another digit. Typing "5" finds no longer name, so moveNext(false)
                // moves to the next column; on the last column it does nothing.
                int exact = -1, start = -1, startCount = 0;
                for (int i = 0; i < items.size(); i++) {
                    Option option = items.get(i);
                    if (val.equals(option.name)) {
                        exact = i;
                        vpager.setCurrentItem(i, false);
                    } else if (option.name != null && option.name.startsWith(val)) {
                        startCount++;
                        if (start == -1) start = i;
                    }
                }
                Log.d(TAG, "exact = " + exact + ", start = " + start + ", startCount = " + startCount);
                int delta = getCount() == Integer.MAX_VALUE ? items.size() * 5 : 0;
                if (exact != -1) {
                    vpager.setCurrentItem(exact + delta, false);
                    if (startCount == 0) moveNext(false);
                } else if (start != -1) {
                    vpager.setCurrentItem(start + delta, false);
                }
            }
        }

        private boolean isValidNumberPrefix(String num) {
            for (Option option : items) {
                if (option.name != null && option.name.startsWith(num)) return true;
            }
            return false;
        }
    }

    /**
     * A cancel (-1) is reported only while contextId is still set and equal to the manager's
     * current context; onPause clears it after reporting.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        imgFetcher.stopFetcher();
        Log.d(TAG, "onDestroy contextId = " + contextId);
        if (contextId != null && contextId.equals(TreeInputManager.sMe.contextId)) {
            notifyResult(-1, null, null);
            contextId = null;
        }
    }

    /**
     * Records current as root's chosen child. If root is the last column, current is appended when
     * it is expandable. Otherwise, if the next column is already current, the method returns
     * before refreshing the adapter. If not, the columns that came from root's previous choice are
     * removed, and current is inserted after root when it is expandable. The adapter is then
     * refreshed.
     */
    void maybeExpandTopList(EnumOption root, Option current) {
        int index = topList.indexOf(root);
        if (index == -1) return;
        Log.d(TAG, "expandTopList root = " + root.name + ", current=" + current.name + ", index = " + index);
        root.current_child = current.id;
        if (index < topList.size() - 1) {
            if (current == topList.get(index + 1)) return;
            maybeRemoveNextChild(root, index);
            if (shouldExpand(current)) {
                topList.add(index + 1, current);
            }
        } else {
            if (shouldExpand(current)) {
                topList.add(current);
            }
        }
        Log.d(TAG, "topList = " + topList);
        hAdapter.setItems(topList);
        // The condition is true only for a poster option (type 0 with a poster). The move to its
        // column is posted so the refreshed adapter is in place first, and the check inside
        // confirms the column is still at that index.
        if (!(current.type != 0 || TextUtils.isEmpty(current.getPoster()))) {
            pager.post(() -> {
                if (topList.size() > index + 1 && topList.get(index + 1) == current) {
                    pager.setCurrentItem(index + 1);
                }
            });
        }
    }

    /**
     * Only a poster option, or an enum that declares children, gets a column of its own.
     */
    private static boolean shouldExpand(Option current) {
        return (current.type == 0 && !TextUtils.isEmpty(current.getPoster())) || (current instanceof EnumOption && ((EnumOption) current).child_count > 0);
    }

    /**
     * Removes the column after index only when it is one of current's children. It recurses first,
     * so deeper descendants go before their parent. For example, with [A, B, C], where B is a
     * child of A and C is a child of B, changing A removes C at index 2 and then B at index 1, and
     * clears B's chosen child.
     */
    private void maybeRemoveNextChild(Option current, int index) {
        if (current instanceof EnumOption) {
            EnumOption e = (EnumOption) current;
            if (index < topList.size() - 1 && e.child_count > 0 && e.children != null) {
                Option next = topList.get(index + 1);
                if (e.children.contains(next)) {
                    maybeRemoveNextChild(next, index + 1);
                    if (next instanceof EnumOption) ((EnumOption) next).current_child = null;
                    topList.remove(index + 1);
                }
            }
        }
    }
}
