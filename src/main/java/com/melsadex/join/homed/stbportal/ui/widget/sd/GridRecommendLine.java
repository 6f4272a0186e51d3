/*
 * Shows a line of recommended programs in a weighted grid whose first item is two cells wide.
 * setLineEntry shows the entry's top programs at once when they are ready. Otherwise it asks the
 * parent entry to update them and shows them from the callback. showTopPrograms takes the list
 * from the entry's own data or from the parent's topPrograms and passes a non-empty list to
 * showItems, which builds the grid adapter once and afterwards only swaps its items. Item views
 * are inflated with an ItemHolder tied to the shared host, and releaseBitmaps walks those holders
 * to free their images.
 */
package com.melsadex.join.homed.stbportal.ui.widget.sd;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stbportal.domain.FocusConfig;
import com.melsadex.join.homed.stbportal.domain.LineEntry;
import com.melsadex.join.homed.stbportal.ui.widget.BaseLine;
import com.melsadex.join.homed.stbportal.ui.widget.ItemHolder;
import com.melsadex.join.homed.stbportal.ui.widget.ProgramAdapter;
import com.melsadex.join.ui.ext.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GridRecommendLine extends BaseLine {
    WeightGridLayout hlist;

    /**
     * Gives the item holders built in createView their image key per position: position 0 gets the
     * wide recommend poster, and every other position gets the default list poster from
     * BusinessConfig.
     */
    ProgramAdapter.AdapterHost host = new BaseLineAdapterHost() {
        @Override
        public String getImgKey(int position) {
            // the first, double-width item uses the wide recommend poster
            if (position == 0) {
                return "recommend_2.jpg";
            }
            else {
                return BusinessConfig.sListPosterDefaultImg;
            }
        }
    };

    public GridRecommendLine(Context context) {
        super(context);
    }

    public GridRecommendLine(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridRecommendLine(Context context, int layoutId) {
        super(context, R.layout.portal_line_grid_recommend);
    }

    @Override
    public void setLineEntry(final LineEntry entry) {
        super.setLineEntry(entry);
        // State 1 means the programs are already available. Any other value starts an update whose
        // Runnable redraws this line, and state 0 also calls showEmpty while waiting.
        int state = entry.parent.hasTopPrograms(entry);
        if (state == 1) {
            showTopPrograms(entry);
        }
        else {
            entry.parent.updateTopPrograms(entry, new Runnable() {
                @Override
                public void run() {
                    showTopPrograms(entry);
                }
            });

            if (state == 0) {
                showEmpty();
            }
        }
    }

    protected void showTopPrograms(LineEntry entry) {
        List<Program> list = null;
        // When the entry itself reports 1, its own data holds the list and is cast to a program
        // list; otherwise the parent's shared topPrograms list is used.
        if (entry.hasTopPrograms() == 1) {
            list = (List<Program>) entry.data;
        }
        else {
            list = entry.parent.topPrograms;
        }

        // A null or empty list goes to showEmpty, which does nothing, so the grid keeps whatever
        // it showed before.
        if (list != null && list.size() > 0) {
            showItems(list);
        }
        else {
            showEmpty();
        }
    }

    private void showEmpty() {
    }

    protected void showItems(List<Program> list) {
        // hlist must already have been set by init. The first call creates the adapter, and later
        // calls keep it and only replace its items.
        FixedItemAdapter actorAdapter = (FixedItemAdapter) hlist.getAdapter();
        if (actorAdapter == null) {
            hlist.setAdapter(new FixedItemAdapter(list));
        }
        else {
            actorAdapter.setItems(list);
        }
    }

    /**
     * Lays items out on a grid 6 columns wide and 2 rows high with 20dp gaps both ways. Position 0
     * spans two columns and one row, and every other position takes one cell.
     */
    class FixedItemAdapter extends WeightGridLayout.WeightGridAdapter {
        int dp20 = StbApp.dp2px(20);
        List<Program> items = new ArrayList<Program>();

        public FixedItemAdapter(List<Program> items) {
            setItems(items);
        }

        public void setItems(Collection<Program> items) {
            // Copies the collection, so later changes to the caller's list do not reach the
            // adapter until setItems is called again; notifyDataSetChanged then signals the new
            // contents.
            this.items = new ArrayList<Program>(items);
            notifyDataSetChanged();
        }

        public void bindData(View convertView, int position) {
            Program data = getItem(position);
            // Only views built by createView carry this ItemHolder tag, and getView calls
            // createView whenever no view is passed in.
            ItemHolder holder = (ItemHolder)convertView.getTag();
            holder.bindData(data, position);
        }

        public View createView(ViewGroup parent, int position) {
            View v = LayoutInflater.from(parent.getContext()).inflate(host.getItemLayoutId(), parent, false);
            FocusConfig config = new FocusConfig(R.drawable.portal_focus_rect).zoom(getTheme().posterFocusZoom);
            v.setTag(StbApp.tag_focus_type, config);
            // The holder goes in the plain tag so bindData and releaseBitmaps can find it, while
            // the focus config is stored under its own key.
            v.setTag(new ItemHolder(imgFetcher, host, v));

            return v;
        }

        @Override
        public int getYSpace() {
            return dp20;
        }

        @Override
        public int getXSpace() {
            return dp20;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Program getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = createView(parent, position);
            }

            bindData(convertView, position);

            return convertView;
        }

        @Override
        public int getChildXSize(int position) {
            if (position == 0) {
                return 2;
            }
            else {
                return 1;
            }
        }

        @Override
        public int getChildYSize(int position) {
            return 1;
        }

        @Override
        public int getXSize() {
            return 6;
        }

        @Override
        public int getYSize() {
            return 2;
        }
    }

	/**
	 * Gives a view a holder with no host, plus its focus config; grid items get their holders from
	 * createView instead.
	 */
	public void initItem(View view, FocusConfig config) {
    	ItemHolder holder = new ItemHolder(imgFetcher, null, view);
    	view.setTag(holder);
        view.setTag(StbApp.tag_focus_type, config);
    }

    @Override
    public void releaseBitmaps() {
        super.releaseBitmaps();

        int count = hlist.getChildCount();
        for (int i = 0; i < count; i++) {
            View v = hlist.getChildAt(i);
            // Children without an ItemHolder tag are skipped.
            if (v.getTag() instanceof ItemHolder) {
                ItemHolder holder = (ItemHolder) v.getTag();
                holder.releaseBitmap();
            }
        }
    }

    @Override
    protected void init() {
        super.init();

        // showItems and releaseBitmaps both dereference hlist, so this lookup has to run before
        // either of them.
        hlist = (WeightGridLayout) findViewById(R.id.hlist);
    }
}
