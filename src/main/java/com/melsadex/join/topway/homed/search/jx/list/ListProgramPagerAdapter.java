package com.melsadex.join.topway.homed.search.jx.list;

import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.res.ResUtils;

import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.PosterSizeConfig;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.topway.homed.search.widget.CustomGridView;
import com.melsadex.join.topway.homed.search.widget.VerticalViewPager;
import com.melsadex.join.topway.homed.vod.VideoPlayerActivity;

import java.util.Collection;
import java.util.List;

/**
 * Pager adapter for programmes: each page is a grid row of posters; a header page holds the
 * recommendation or the big posters. A click opens the programme.
 */
public class ListProgramPagerAdapter extends ListPagerAdapter<Program> {

    public ListProgramPagerAdapter(VerticalViewPager pager, Collection<Program> datas, ImageFetcher fetcher,
                                   int numColumn, long label, boolean isLandPoster, boolean hasHeader, int headerType) {
        super(pager, datas, fetcher, numColumn, label, isLandPoster);
        setHeader(hasHeader, headerType);
    }

    public void setItems(List<Program> items, boolean hasHeader, int headerType) {
        setHeader(hasHeader, headerType);
        setItems(items);
    }

    @Override
    public View createView(ViewGroup container, int position) {
        CustomGridView grid = (CustomGridView) super.createView(container, position);
        if (getItemViewType(position) == 1) {
            grid.setNumColumns(getHeaderDataNum());
        }
        return grid;
    }

    @Override
    public void bindData(View page, int position) {
        CustomGridView grid = (CustomGridView) page;
        Program[] data = getPageData(position);
        if (grid.getAdapter() != null) {
            ((ProgramGridAdapter) grid.getAdapter()).setData(data, position);
        } else {
            grid.setAdapter(new ProgramGridAdapter(data, position));
        }
    }

    public Program[] getPageData(int page) {
        return getItemsForPage(page).toArray(new Program[0]);
    }

    public class ProgramGridAdapter extends GridAdapter<Program> {

        public ProgramGridAdapter(Program[] data, int page) {
            super(data, page);
        }

        class ViewHolder {
            ImageView poster;
            TextView name;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_result_list_item_land, parent, false);
                convertView.setFocusable(true);
                convertView.setOnClickListener(this);
                convertView.setOnKeyListener(this);
                convertView.setOnFocusChangeListener(this);
                holder = new ViewHolder();
                holder.poster = (ImageView) convertView.findViewById(R.id.item_poster);
                holder.name = (TextView) convertView.findViewById(R.id.item_name);
                ThemeManager.Theme theme = ThemeManager.mainTheme;
                holder.name.setBackgroundDrawable(ResUtils.getDrawableList(theme.primaryFocusColor, 0));
                holder.name.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextColor));
                convertView.setTag(R.id.item_holder, holder);
            } else {
                holder = (ViewHolder) convertView.getTag(R.id.item_holder);
            }
            if (parent instanceof CustomGridView && ((CustomGridView) parent).isOnMeasure()) {
                return convertView;
            }
            Program p = getItem(position);
            holder.name.setText(p.name);
            holder.poster.setBackgroundDrawable(defaultPoster);
            if (p.poster_list != null) {
                loadImage(p.poster_list.getUrl(new String[]{PosterSizeConfig.map(isLandPoster
                        ? BusinessConfig.sListPosterDefaultHorizontalImg : BusinessConfig.sListPosterDefaultImg)}), holder.poster);
            }
            convertView.setTag(R.id.item_position, position);
            convertView.setTag(StbApp.tag_data, p);
            return convertView;
        }

        @Override
        public void onClick(View v) {
            Program p = getItem((Integer) v.getTag(R.id.item_position));
            if (p != null) {
                VideoPlayerActivity.sLastLabelName = labelName;
                VideoPlayerActivity.sLastLabel = "" + label;
                HomedDataManager.launch(v.getContext(), p);
            }
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            ViewHolder holder = (ViewHolder) v.getTag(R.id.item_holder);
            holder.name.setSelected(hasFocus);
            if (onFocusChangedListener != null) {
                onFocusChangedListener.onFocusChanged(v, hasFocus, page, (Integer) v.getTag(R.id.item_position));
            }
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            return onKeyListener != null && onKeyListener.onKey(v, keyCode, event, page, (Integer) v.getTag(R.id.item_position));
        }
    }
}
