package com.melsadex.join.homed.list;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.widget.ArrayLoopWeightGridAdapter;

import com.melsadex.join.homed.lib.data.homed.ProgramType;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stbportal.ThemeManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The labels of the column on the left of the list page, one a row, the current one selected; with showFilter the
 * first row is the filter. Focusing a label shows its programmes, focusing the filter row enters filter mode.
 */
public class LabelListAdapter extends ArrayLoopWeightGridAdapter<ProgramType> implements View.OnFocusChangeListener {
    final ListActivity activity;
    final ThemeManager.Theme theme;
    final List<ProgramType> labels;
    boolean showFilter;
    private ProgramType current;
    private String pageInfo = "";

    public LabelListAdapter(ListActivity activity, int displaySize, ThemeManager.Theme theme, List<ProgramType> labels, boolean showFilter) {
        super(displaySize);
        this.activity = activity;
        this.theme = theme;
        this.labels = labels;
        setOrientation(ORIENTATION_VERTICAL);
        setEnableLoop(false);
        setShowFilter(showFilter);
    }

    /**
     * Shows or hides the filter row (null stands for it among the items).
     */
    public void setShowFilter(boolean showFilter) {
        this.showFilter = showFilter;
        List<ProgramType> rows = new ArrayList<>();
        if (showFilter) {
            rows.add(null);
        }
        rows.addAll(labels);
        setItems(rows, offset);
    }

    public ProgramType getCurrent() {
        return current;
    }

    public void setCurrent(ProgramType label) {
        current = label;
        notifyDataSetChanged();
    }

    /**
     * The page (or item) of the current label's programmes shown, e.g. "2/5", beside its name.
     */
    public void setPageInfo(String pageInfo) {
        this.pageInfo = pageInfo;
        notifyDataSetChanged();
    }

    public int indexOf(ProgramType label) {
        return items.indexOf(label);
    }

    @Override
    public View createView(ViewGroup parent, int position) {
        TextView tv = new TextView(parent.getContext());
        tv.setGravity(Gravity.CENTER);
        tv.setSingleLine();
        tv.setFocusable(true);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp28);
        tv.setTypeface(theme.primaryTypeface);
        tv.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextSelectedColor, theme.primaryTextColor));
        tv.setBackgroundDrawable(ResUtils.getDrawableList(theme.primaryFocusColor, Color.TRANSPARENT, Color.TRANSPARENT));
        tv.setOnFocusChangeListener(this);
        return tv;
    }

    @Override
    public void bindData(View view, int position) {
        ProgramType label = getItem(position);
        String name = label == null ? StringConfig.sListFilter : label.name;
        ((TextView) view).setText(label != null && label == current && !TextUtils.isEmpty(pageInfo) ? name + "  " + pageInfo : name);
        view.setSelected(label != null && label == current);
        view.setTag(label);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            return;
        }
        ProgramType label = (ProgramType) v.getTag();
        if (label == null) {
            activity.toFilterMode();
        } else if (label != current || activity.contentWrap.getCurrentItem() != activity.current.children.indexOf(label) + 1) {
            // the label set current before the list had focus (the first one) is not shown yet
            activity.toListMode();
            setCurrent(label);
            activity.showLabelProgramList(label);
        }
    }
}
