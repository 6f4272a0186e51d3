/*
 * Fills a WeightGridLayout with a vertical list of news programs. When exactly one program is
 * shown, it fetches that news item's details to show its first text block under the title.
 * showItems stores the theme, then builds or reuses the ItemAdapter, and for a newly shown single
 * program it clears the old details and starts the request. The asynchronous response is kept in
 * newsInfo only if it still matches the shown program, and showNewsInfo signals the adapter so
 * bindData can redraw with it. Clicking an item launches the program stored in that view's tag.
 */
package com.melsadex.join.homed.stbportal.ui.widget.sd;

import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.widget.ArrayLoopWeightGridAdapter;
import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.news.RespNews30;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.domain.FocusConfig;
import com.melsadex.join.protocol.a7.ServiceHelper;

import java.util.List;

public class MessageListHelper {
    private WeightGridLayout grid;
    private ThemeManager.Theme theme;

    /**
     * One ServiceHelper is reused for every details request this helper makes.
     */
    private ServiceHelper sHelper = ServiceHelper.createOneHelper();

    /**
     * newsContent is the single program whose details were last requested; newsInfo holds the
     * matching details, or null while none are loaded.
     */
    private Program newsContent;
    private RespNews30.Info30 newsInfo;

    public MessageListHelper(WeightGridLayout grid) {
        this.grid = grid;
        grid.setClipChildren(false);
        grid.setDivider(new ColorDrawable(0x26ffffff), new ColorDrawable(0x26ffffff));
    }

    /**
     * The theme must be stored before any view is created or bound, since createView and bindData
     * both read it.
     */
    public void showItems(ThemeManager.Theme theme, List<Program> items) {
        this.theme = theme;

        grid.setBackgroundColor(theme.commonItemBgColor);
        ItemAdapter adapter = (ItemAdapter) grid.getAdapter();
        // createView builds a different view for one item than for several, so a change in count
        // needs a new adapter. For example, going from 3 items to 1 replaces the adapter so the
        // single item gets the title-and-content layout, while going from 3 to 3 only swaps the
        // items.
        if (adapter == null || adapter.getCount() != items.size()) {
            grid.setAdapter(new ItemAdapter(items));
        }
        else {
            adapter.setItems(items);
        }

        // For one item whose id differs from the last one requested, the old details are cleared
        // first so the previous news text is not shown under the new title, and then the new
        // details are requested. Showing the same single item again sends no second request.
        if (items.size() == 1) {
            Program p = items.get(0);
            if (newsContent == null || p.id != newsContent.id) {
                showNewsInfo(null);
                getNewsInfo(p.id);
                newsContent = p;
            }
        }
    }

    private void getNewsInfo(final long newsId) {
        sHelper.clearCallbackHandler();
        sHelper.setRootUrl(HomedAPI.NEWS_GET_INFO);
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);

        RequestParams params = HomedDataManager.getRequestParams();
        params.put("newsid", String.valueOf(newsId));
        params.put("apiVersion", "3.0");

        sHelper.callServiceAsync(grid.getContext(), params, RespNews30.class, new ServiceHelper.ResponseHandlerT<RespNews30>() {
            @Override
            public void onResponse(boolean success, RespNews30 result) {
                // Failed, empty or info-less responses are dropped, which leaves newsInfo null and
                // the content text empty.
                if (result != null && result.isSuccess() && result.info != null) {
                    // ignore responses for news that is no longer shown
                    if (newsContent != null && newsContent.id == newsId) {
                        showNewsInfo(result.info);
                    }
                }
            }
        });
    }

    private void showNewsInfo(RespNews30.Info30 info) {
        newsInfo = info;
        // Signals a data change so the views can be bound again with the new or cleared newsInfo.
        BaseAdapter adapter = (BaseAdapter) grid.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    class ItemAdapter extends ArrayLoopWeightGridAdapter<Program> implements View.OnClickListener, View.OnFocusChangeListener {

        public ItemAdapter(List<Program> items) {
            super(items.size());
            setEnableLoop(false);
            setOrientation(ORIENTATION_VERTICAL);
            setItems(items);
        }

        @Override
        public void bindData(View convertView, int position) {
            Program data = getItem(position);

            // A view from createView is either a plain TextView, used when several items are
            // shown, or the single-item wrapper. In the wrapper, child 0 is the title, child 1 is
            // the divider line and child 2 is the content text.
            if (convertView instanceof TextView) {
                TextView tv = (TextView) convertView;
                tv.setText(data.name);
            }
            else {
                ViewGroup wrap = (ViewGroup) convertView;
                TextView tv = (TextView) wrap.getChildAt(0);
                tv.setText(data.name);
                tv = (TextView) wrap.getChildAt(2);

                // show the first text block of the news content
                tv.setText(null);
                if (newsInfo != null && newsInfo.content != null) {
                    // Only the first item of type text is shown. If there is none, the content
                    // view stays empty.
                    for (RespNews30.ContentItem item : newsInfo.content) {
                        if ("text".equals(item.type)) {
                            tv.setText(item.text);
                            break;
                        }
                    }
                }
            }

            // The focus config is attached only for image-focus themes; otherwise bindData sets no
            // focus config tag here.
            if (theme.isImageFocus()) {
                FocusConfig fConfig = new FocusConfig(R.drawable.portal_focus_rect).zoom(theme.posterFocusZoom).noFocusFrame(theme.noFocusFrameForText);
                convertView.setTag(R.id.tag_focus_type, fConfig);
            }

            // The plain tag holds the program so onClick can launch it; the focus config sits
            // under a separate key and is not overwritten.
            convertView.setTag(data);
        }

        @Override
        public View createView(ViewGroup parent, int position) {
            // One item gets a focusable wrapper with a 60dp marquee title, a 1px divider and a
            // content text of up to 7 lines. Both texts duplicate the wrapper's state, so their
            // colors follow its focus.
            if (getCount() == 1) {
                LinearLayout wrap = new LinearLayout(parent.getContext());
                wrap.setOrientation(LinearLayout.VERTICAL);

                TextView textView = new TextView(parent.getContext());
                textView.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextColor));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp24);
                int pad = SysUtils.dp2px(18);
                textView.setPadding(pad, 0, pad, 0);
                textView.setMarqueeRepeatLimit(-1);
                textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                textView.setGravity(Gravity.CENTER_VERTICAL);
                textView.setSingleLine(true);
                textView.setDuplicateParentStateEnabled(true);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, SysUtils.dp2px(60));
                wrap.addView(textView, lp);

                View line = new View(parent.getContext());
                line.setBackgroundColor(0x26ffffff);
                lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
                wrap.addView(line, lp);

                textView = new TextView(parent.getContext());
                textView.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextColor));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp18);
                pad = SysUtils.dp2px(18);
                textView.setPadding(pad, pad, pad, pad);
                textView.setDuplicateParentStateEnabled(true);
                textView.setMaxLines(7);
                textView.setLineSpacing(SysUtils.dp2px(8.0F), 1.0F);
                lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                wrap.addView(textView, lp);

                wrap.setBackgroundDrawable(ResUtils.getDrawableList(theme.primaryFocusColor, 0));
                wrap.setFocusable(true);
                wrap.setOnClickListener(this);

                // The wrapper takes focus rather than the title, so onFocusChange marks the title
                // selected to keep its marquee running while the wrapper is focused.
                wrap.setOnFocusChangeListener(this);

                return wrap;
            }
            else {
                // With several items, each row is one focusable single-line TextView that scrolls
                // its title as a marquee.
                TextView itemView = new TextView(parent.getContext());
                itemView.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextColor));
                itemView.setBackgroundDrawable(ResUtils.getDrawableList(theme.primaryFocusColor, 0));
                itemView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp24);
                int pad = SysUtils.dp2px(18);
                itemView.setPadding(pad, 0, pad, 0);
                itemView.setGravity(Gravity.CENTER_VERTICAL);
                itemView.setSingleLine(true);
                itemView.setMarqueeRepeatLimit(-1);
                itemView.setEllipsize(TextUtils.TruncateAt.MARQUEE);

                itemView.setFocusable(true);
                itemView.setOnClickListener(this);

                return itemView;
            }
        }

        @Override
        public int getYSpace() {
            return 1;
        }

        @Override
        public void onClick(View v) {
            // The tag is the Program stored by bindData.
            Program data = (Program) v.getTag();
            HomedDataManager.launch(v.getContext(), data);
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Only the single-item wrapper registers this listener, and its first child is the
            // title.
            if (v instanceof ViewGroup) {
                TextView tv = (TextView) ((ViewGroup) v).getChildAt(0);
                tv.setSelected(hasFocus);
            }
        }
    }
}
