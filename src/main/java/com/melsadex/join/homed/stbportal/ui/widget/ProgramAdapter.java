package com.melsadex.join.homed.stbportal.ui.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.widget.ArrayPagerAdapter;

import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.domain.LineEntry;

import java.util.List;

/**
 * Pager adapter of programs: each page is the host's item layout held by an ItemHolder, which binds
 * the program and asks the host for theme, image keys and clicks.
 */
public class ProgramAdapter extends ArrayPagerAdapter<Program> {

    /**
     * What an item asks of the line, list or page that shows it.
     */
    public interface AdapterHost {
        int getItemLayoutId();

        ThemeManager.Theme getTheme();

        boolean bindImage();

        void bindData(ItemHolder holder, int position);

        void onItemInit(ItemHolder holder);

        LineEntry getLineEntry();

        int getFocusEffect();

        boolean excludeNameFromFocusRect();

        boolean enableLiveRefresh();

        /**
         * True when the host handled the click.
         */
        boolean onClick(View v);

        void onFocusChange(View v, boolean hasFocus);

        String getImgKey(int position);

        float getPageWidth(int position);

        Object getExtraItemData();

        String getSubjectPosition();

        int getGridXSize();

        int getGridYSize();

        int getGridXSpace();

        int getGridYSpace();

        /**
         * How many grid columns (rows) the item at position spans.
         */
        int getGridChildXSize(int position);

        int getGridChildYSize(int position);

        /**
         * True when the items repeat without end (a cyclic line).
         */
        boolean loopItems();

        boolean onUnhandledDirection(int direction);

        View createItemView(int position, Program item);

        /**
         * The cell an item of an absolute layout sits in.
         */
        ThemeManager.AbsPosition getChildAbsPosition(int position);

        /**
         * The container of the items.
         */
        View getHolderView();

        /**
         * Called after the adapter's items changed.
         */
        void onItemsRefresh();
    }

    /**
     * Defaults for every host method; hosts override what they need.
     */
    public static class SimpleAdapterHost implements AdapterHost {
        public int layout = R.layout.portal_item_program;

        public int getItemLayoutId() {
            return layout;
        }

        public ThemeManager.Theme getTheme() {
            return ThemeManager.mainTheme;
        }

        public boolean bindImage() {
            return true;
        }

        public void bindData(ItemHolder holder, int position) {
        }

        public void onItemInit(ItemHolder holder) {
        }

        public LineEntry getLineEntry() {
            return null;
        }

        public int getFocusEffect() {
            return -1;
        }

        public boolean excludeNameFromFocusRect() {
            return false;
        }

        public boolean enableLiveRefresh() {
            return false;
        }

        public boolean onClick(View v) {
            return false;
        }

        public void onFocusChange(View v, boolean hasFocus) {
        }

        public String getImgKey(int position) {
            return null;
        }

        public float getPageWidth(int position) {
            return 1.f;
        }

        public Object getExtraItemData() {
            return null;
        }

        public String getSubjectPosition() {
            return null;
        }

        public int getGridXSize() {
            return 0;
        }

        public int getGridYSize() {
            return 0;
        }

        public int getGridXSpace() {
            return 0;
        }

        public int getGridYSpace() {
            return 0;
        }

        public int getGridChildXSize(int position) {
            return 1;
        }

        public int getGridChildYSize(int position) {
            return 1;
        }

        public boolean loopItems() {
            return false;
        }

        public boolean onUnhandledDirection(int direction) {
            return false;
        }

        public View createItemView(int position, Program item) {
            return null;
        }

        public ThemeManager.AbsPosition getChildAbsPosition(int position) {
            return null;
        }

        public View getHolderView() {
            return null;
        }

        public void onItemsRefresh() {
        }
    }

    static final int LOOP_COUNT = 100000;

    protected final ImageFetcher imgFetcher;
    protected final AdapterHost host;

    public ProgramAdapter(ImageFetcher imgFetcher, AdapterHost host, List<Program> items) {
        this.imgFetcher = imgFetcher;
        this.host = host;
        setItems(items);
    }

    public int getRealCount() {
        return getItemCount();
    }

    /**
     * A looping host gets pages without end over its items: page n shows item n % realCount.
     */
    @Override
    public int getCount() {
        int real = getRealCount();
        return host.loopItems() && real > 1 ? LOOP_COUNT : super.getCount();
    }

    @Override
    public Program getItem(int position) {
        int real = getRealCount();
        return super.getItem(host.loopItems() && real > 1 ? position % real : position);
    }

    @Override
    public View createView(ViewGroup container, int position) {
        View page = LayoutInflater.from(container.getContext()).inflate(host.getItemLayoutId(), container, false);
        page.setTag(new ItemHolder(imgFetcher, host, page));
        return page;
    }

    @Override
    public void bindData(View page, int position) {
        ((ItemHolder) page.getTag()).bindData(getItem(position), position);
    }

    @Override
    public float getPageWidth(int position) {
        return host.getPageWidth(position);
    }

    @Override
    protected void onViewDetached(View view) {
        if (view.getTag() instanceof ItemHolder) {
            ((ItemHolder) view.getTag()).releaseBitmap();
        }
    }
}
