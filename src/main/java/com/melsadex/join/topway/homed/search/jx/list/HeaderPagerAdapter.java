package com.melsadex.join.topway.homed.search.jx.list;

import cn.melsadex.android.widget.ArrayPagerAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A pager adapter whose pages each hold itemsPerPage items (a row), and whose first page may be a
 * header that holds getHeaderDataNum() items: one recommendation (header type 0) or two big
 * posters (header type 1). getItemViewType tells the header page (1) from the others (0).
 */
public abstract class HeaderPagerAdapter<T> extends ArrayPagerAdapter<T> {
    protected boolean hasHeader;
    protected int headerType;

    public void setHeader(boolean hasHeader, int headerType) {
        this.hasHeader = hasHeader;
        this.headerType = headerType;
    }

    public boolean isHasHeader() {
        return hasHeader && !items.isEmpty();
    }

    public int getHeaderType() {
        return headerType;
    }

    public int getHeaderDataNum() {
        return Math.min(items.size(), headerType == 0 ? 1 : 2);
    }

    /**
     * The number of pages.
     */
    @Override
    public int getCount() {
        int n = items.size();
        if (isHasHeader()) {
            n -= getHeaderDataNum();
            return 1 + (n + itemsPerPage - 1) / itemsPerPage;
        }
        return (n + itemsPerPage - 1) / itemsPerPage;
    }

    public int getItemViewType(int page) {
        return isHasHeader() && page == 0 ? 1 : 0;
    }

    @Override
    public int getPageType(int page) {
        return getItemViewType(page);
    }

    public List<T> getItemsForPage(int page) {
        int start, end;
        if (isHasHeader()) {
            if (page == 0) {
                start = 0;
                end = getHeaderDataNum();
            } else {
                start = getHeaderDataNum() + (page - 1) * itemsPerPage;
                end = start + itemsPerPage;
            }
        } else {
            start = page * itemsPerPage;
            end = start + itemsPerPage;
        }
        start = Math.max(0, Math.min(start, items.size()));
        end = Math.max(start, Math.min(end, items.size()));
        return new ArrayList<>(items.subList(start, end));
    }

    public void clear() {
        items.clear();
        itemInfos.clear();
        notifyDataSetChanged();
    }

    @Override
    public void setItems(Collection<T> items) {
        super.setItems(items != null ? items : new ArrayList<T>());
    }
}
