/*
 * Displays a user's name, weight and BMI text above a grid of programs, and launches the program
 * chosen in the grid. onCreateView inflates the layout and initView binds the views and a focus
 * highlight that follows whichever child has focus. updateDisplay reads dataProvider's
 * currentContentList to fill the text views by matching entry names, then wraps currentAppsList in
 * WeightGridAdapter. Clicks index that same list, so grid positions and list positions line up.
 * showCaCard stores a device label and calls fitNameLine, which joins it with userName and shrinks
 * the text to fit.
 */
package com.melsadex.join.homed.stb.user.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.melsadex.android.net.imgcache.BaseImageFetchTask;
import cn.melsadex.android.net.imgcache.ImageFetchTask;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.util.ViewGroupSelector;
import cn.melsadex.android.widget.SelectorRelativeLayout;

import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.domain.MenuLabel;
import com.melsadex.join.homed.stb.user.basedata.SuperDataProviderFragment;
import com.melsadex.join.homed.stb.user.jx.Presenter;
import com.melsadex.join.homed.stb.user.jx.contract.RechargeContract;
import com.melsadex.join.homed.stb.user.jx.presenter.UserPresenter;
import com.melsadex.join.homed.stb.user.jx.utils.PosterUtils;
import com.melsadex.join.homed.stb.user.jx.widget.FocusGridView;
import com.melsadex.join.homed.stb.user.utils.ToastHelper;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.ui.user.R;

import java.util.List;
import java.util.Map;

@Presenter(value = UserPresenter.class)
public class CommonFragment_21 extends SuperCommonBaseFragment {
    public static final String TAG = CommonFragment_21.class.getSimpleName();

    private FocusGridView mSelectGv;
    private TextView userNameTv;
    private TextView user_weight_tv;
    private TextView user_bmi_description;
    private TextView user_bmi_tips;
    private ImageView rankIv;
    private SelectorRelativeLayout mSelector;

    private String userName;
    private String cacard;
    private List<MenuLabel> mMenuLables;

    private RechargeContract.Presenter mRechargePresenter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the root's layout parameters from XML are not applied
        // against the container.
        View rootView = inflater.inflate(R.layout.weightscale_fragment_mylevel, null);
        initView(rootView);
        registerRechargeReceiver();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void initView(View rootView) {
        mSelectGv = (FocusGridView) rootView.findViewById(R.id.select_gv);
        userNameTv = (TextView) rootView.findViewById(R.id.user_name_tv);
        user_weight_tv = (TextView) rootView.findViewById(R.id.user_weight_tv);
        user_bmi_description = (TextView) rootView.findViewById(R.id.user_bmi_rate_tips);
        user_bmi_tips = (TextView) rootView.findViewById(R.id.user_bmi_tips);
        ThemeManager.Theme theme = ThemeManager.mainTheme;
        int round = SysUtils.dp2px(24);
        Drawable focus = StaticResources.buildRoundRect(theme.primaryFocusColor, round);
        Drawable selector = StaticResources.buildRoundRect(theme.commonItemBgColor, round);

        // mSelector draws the visible focus highlight; the grid's own selector is made transparent
        // so only this one shows.
        mSelector = (SelectorRelativeLayout) rootView.findViewById(R.id.recharge_layout);
        mSelectGv.setSelector(new ColorDrawable(Color.TRANSPARENT));
        mSelectGv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Forces mSelector to redraw so its highlight moves to the newly focused cell.
                mSelector.invalidate();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mSelector.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // The highlight is drawn around whatever descendant currently holds focus, using the
        // theme's "main" focus drawable, so it tracks focus across the whole layout rather than
        // only the grid.
        mSelector.getViewGroupSelector().setSelectorHost(new ViewGroupSelector.ISelectorHost() {
            @Override
            public View getSelectorView(ViewGroup parent) {
                return parent.findFocus();
            }

            @Override
            public Drawable getSelector(View focus) {
                return theme.getFocusDrawable("main");
            }
        });

    }

    int totalSize, totalAppSize;

    /**
     * Refreshes the screen from dataProvider, doing nothing when it is null. The text views are
     * set only by entries whose names match, so views with no matching entry keep their earlier
     * text.
     */
    @Override
    public void updateDisplay() {
        super.updateDisplay();
        if (dataProvider != null) {
            totalSize = dataProvider.currentContentList.size();
            Log.d(TAG, "updateDisplay: totalSize = " + totalSize);
            totalSize = dataProvider.currentContentList.size();
            Log.d(TAG, "updateDisplay: totalSize = " + totalSize);

            if (dataProvider.currentContentList.size() > 0) {
                for (SuperDataProviderFragment.BaseContentItem baseContentItem : dataProvider.currentContentList) {
                    Log.d(TAG, "BaseContentItem: name = " + baseContentItem.contentName
                            + ",contentValueOne=" + baseContentItem.contentValueOne
                            + ",contentValueTwo=" + baseContentItem.contentValueTwo
                            + "");
                    // Only an entry named exactly "Name" fills the name line: contentValueOne is
                    // formatted into the user_weight string and contentValueTwo goes to the weight
                    // view.
                    if ("Name".equals(baseContentItem.contentName)) {
                        String msg = String.format(getResources().getString(R.string.user_weight), baseContentItem.contentValueOne);
                        userNameTv.setText(msg);
                        user_weight_tv.setText(baseContentItem.contentValueTwo);
                    }
                    // Any entry whose name contains "BMI" (case-sensitive) fills the description
                    // and tips; both checks run on every entry, so a later match overwrites an
                    // earlier one.
                    if (baseContentItem.contentName.contains("BMI")) {
                        user_bmi_description.setText(baseContentItem.contentValueOne);
                        user_bmi_tips.setText(baseContentItem.contentValueTwo);
                    }

                }
            }

            totalAppSize = dataProvider.currentAppsList.size();
            Log.d(TAG, "updateDisplay: totalAppSize = " + totalAppSize);
            // A new adapter is built on each update over the live apps list rather than a copy.
            WeightGridAdapter adapter = new WeightGridAdapter(dataProvider.currentAppsList);
            mSelectGv.setAdapter(adapter);

            mSelectGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // position indexes currentAppsList directly, which holds because the adapter
                    // wraps that same list.
                    Program program = dataProvider.currentAppsList.get(position);
                    HomedDataManager.launch(getActivity(), program);
                }
            });
            // This replaces the listener set in initView, so after an update selection changes no
            // longer call mSelector.invalidate().
            mSelectGv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }

    /**
     * Sets the text size in dp, ignoring a null view.
     */
    private void applyTheme(TextView tv, int textDp18) {
        if (tv != null) {
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textDp18);
        }
    }

    private void registerRechargeReceiver() {
    }

    public void showUserInfo(String nickName, String userName, String rank, String url) {
    }

    /**
     * Shows the name and device line, shrinking the text (down to 16dp, then marquee) to fit the width.
     */
    private void fitNameLine() {
        String line = userName + "    " + cacard;
        int textSize = 24;
        userNameTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        // Width is measured in pixels at the 24dp starting size and compared with 680dp converted
        // to pixels.
        int width = (int) Math.ceil(userNameTv.getPaint().measureText(line));
        int maxWidth = SysUtils.dp2px(680);
        userNameTv.setMaxWidth(maxWidth);
        if (width > maxWidth) {
            // Scales the size by the overflow ratio, floored at 16. With maxWidth 1020 and width
            // 1200, 24*1020/1200 = 20 by integer division; with width 2000 it gives 12, which is
            // raised to 16.
            textSize = Math.max(16, textSize * maxWidth / width);
            Log.d(TAG, "fitName textSize=" + textSize + ", width=" + width + ", max=" + maxWidth);
            userNameTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            // At the 16dp floor the text may still overflow, so it scrolls as an endless marquee;
            // setSelected(true) is needed for the marquee to run.
            if (textSize == 16) {
                userNameTv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                userNameTv.setMarqueeRepeatLimit(-1);
                userNameTv.setSelected(true);
            }
        }
        userNameTv.setText(line);
    }

    public void showUserBalance(int growUp, int integration, float balance) {
    }

    public void showCaCard(String cacard) {
        // Device type 2 formats the card number through the user_ca_card string resource.
        if (HomedDataManager.getDeviceType() == 2) {
            this.cacard = String.format(getString(R.string.user_ca_card), cacard);
        } else {
            if (TextUtils.isEmpty(""))
                this.cacard = "MAC地址：" + cacard;
            else
                this.cacard = "设备ID：" + cacard;
        }
        // The name line is rebuilt with the new label right away, so it uses whatever userName
        // holds at that moment.
        fitNameLine();
    }

    public void showTips(ToastHelper.ToastLevel level, String tips) {
        // Delegates to ToastHelper using the hosting activity as context.
        ToastHelper.showToast(getActivity(), level, tips);
    }

    @Override
    public void onResume() {
        super.onResume();
        isHidden();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void showMenuList(List<MenuLabel> mLables) {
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
     * Grid adapter over Program items; a null list shows an empty grid, and the item id is just
     * the position.
     */
    public class WeightGridAdapter extends BaseAdapter {
        private List<Program> programsLists;
        private Map<MenuLabel, Integer> mResItemMaps;
        private int showNum = 10;

        public WeightGridAdapter(List<Program> menuLabels) {
            this.programsLists = menuLabels;
        }

        @Override
        public int getCount() {
            return programsLists == null ? 0 : programsLists.size();
        }

        @Override
        public Object getItem(int i) {
            return programsLists == null ? null : programsLists.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Recycles cell views: a new cell is inflated only when none is offered, and its
            // SelectHolder is kept in the view's tag for reuse.
            SelectHolder holder;
            if (view == null) {
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.user_health_apps_item, null);
                holder = new SelectHolder(view);
                view.setTag(holder);
            } else {
                holder = (SelectHolder) view.getTag();
            }
            Program program = programsLists.get(i);
            holder.nameTv.setText(program.name);
            ((View) holder.iconIv.getParent()).setBackgroundDrawable(
                    StaticResources.getPosterDefault());
            // Clears the image and background first so a recycled cell does not show the previous
            // program's poster while the new one loads.
            holder.iconIv.setImageDrawable(null);
            holder.iconIv.setBackgroundDrawable(null);
            if (program.poster_list != null) {
                // For a type 2 program whose series_id differs from its id, when the config flag
                // is on, every occurrence of the id in the poster directory is replaced by the
                // series id. This edits the Program's poster_list in place, so the change persists
                // beyond this call.
                if (program.type == 2 && program.series_id != program.id
                        && program.poster_list.dir != null
                        && BusinessConfig.sPosterHistoryForceSeries) {
                    program.poster_list.dir = program.poster_list.dir.replace(String.valueOf(program.id)
                            , String.valueOf(program.series_id));
                }
                // The image is loaded only when PosterUtils yields a non-empty URL, through the
                // activity's shared fetcher as a background task.
                String url = PosterUtils.getPoster(program, program.poster_list);
                if (!TextUtils.isEmpty(url)) {
                    ImageFetcher fetcher = SharedImageFetcher.getSharedFetcher(CommonFragment_21.this.getActivity());
                    BaseImageFetchTask task = fetcher.getBaseTask(url);
                    task.setTaskType(ImageFetchTask.TaskType.BACKGROUND);
                    fetcher.loadImage(task, holder.iconIv);
                }
            }
            ThemeManager.Theme theme = ThemeManager.mainTheme;
            return view;
        }
    }

    /**
     * Holds a cell's icon and name views and styles the cell once when the holder is created, not
     * on every bind.
     */
    static class SelectHolder {
        ImageView iconIv;
        TextView nameTv;

        public SelectHolder(View convertView) {
            iconIv = (ImageView) convertView.findViewById(R.id.icon_iv);
            nameTv = (TextView) convertView.findViewById(R.id.name_tv);
            ThemeManager.Theme theme = ThemeManager.mainTheme;
            int round = SysUtils.dp2px(0);
            Drawable focus = StaticResources.buildRoundRect(theme.primaryFocusColor, round);
            Drawable selector = StaticResources.buildRoundRect(theme.commonItemBgColor, round);
            // Builds a state drawable whose first two entries use the focus color and whose third
            // uses the common item background, with square corners since the radius is 0.
            convertView.setBackgroundDrawable(ResUtils.getDrawableList(focus, focus, selector));

            // The third color, 0x80ffffff, is white at half opacity, while the first two use the
            // theme's focused text color.
            nameTv.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextFocusColor, 0x80ffffff));
            nameTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp20);
        }
    }
}
