/*
 * Builds a vertically scrolling screen from one asynchronous patch-wall request. onCreate lays out
 * an empty column and asks for the column id taken from the intent. The response handler walks
 * every type and every block and hands each block to addRow. addRow appends a title and a
 * horizontally scrolling line of focusable programme cells, and each cell opens its programme on
 * click. onDestroy clears the helper's callback handler before the activity goes.
 */
package com.melsadex.join.homed.list;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.res.ResUtils;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.patchwall.RespPatchwalList;
import com.melsadex.join.homed.stb.ClientActivity;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.protocol.a7.ServiceHelper;

/**
 * The patch wall of a column as a list ("patch_list"; extra "label", the column id): one row a block, its name and
 * its programmes; OK on a programme opens it.
 */
public class PatchWallListActivity extends ClientActivity {
    /**
     * There is one helper per activity: onCreate configures it and starts the call, and onDestroy
     * clears its callback.
     */
    private final ServiceHelper sHelper = ServiceHelper.createOneHelper();
    private LinearLayout rows;
    /**
     * Supplies the text sizes and the focus and normal colours for both the titles and the cells.
     */
    private ThemeManager.Theme theme = ThemeManager.mainTheme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scroll = new ScrollView(this);
        // the programmes take the focus, not the scroll view
        scroll.setFocusable(false);
        rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        int pad = StbApp.dp2px(40);
        rows.setPadding(pad, pad, pad, pad);
        scroll.addView(rows);
        setContentView(scroll);

        RequestParams params = HomedDataManager.getRequestParams();
        // The label extra may have been put as a long or as an int. A mismatched long lookup
        // returns its default, which is the int lookup, which in turn defaults to 0. So an int
        // extra 12 gives "12", and a missing extra gives "0".
        params.put("label", String.valueOf(getIntent().getLongExtra("label", getIntent().getIntExtra("label", 0))));
        // Only page 1, with a page size of 100, is asked for; no later page is ever requested.
        params.put("pageidx", "1");
        params.put("pagenum", "100");
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        sHelper.setRootUrl(HomedAPI.HOMED_PATCHWALL_GET_LIST);
        sHelper.callServiceAsync(this, params, RespPatchwalList.class, new ServiceHelper.ResponseHandlerT<RespPatchwalList>() {
            @Override
            public void onResponse(boolean success, RespPatchwalList result) {
                // On failure or an empty result no rows are added and nothing is shown beyond the
                // padding.
                if (success && result != null && result.type_list != null) {
                    for (RespPatchwalList.BlockList blocks : result.type_list) {
                        if (blocks.block_list != null) {
                            for (RespPatchwalList.BlockItem block : blocks.block_list) {
                                addRow(block);
                            }
                        }
                    }
                }
            }
        });
    }

    private void addRow(RespPatchwalList.BlockItem block) {
        // Empty blocks add neither a title nor a line, so they never count towards the child-count
        // check below.
        if (block.list == null || block.list.isEmpty()) {
            return;
        }
        TextView title = text(block.sub_name, theme.textDp32);
        rows.addView(title);
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        LinearLayout line = new LinearLayout(this);
        for (final Program program : block.list) {
            TextView cell = text(program.name, theme.textDp24);
            cell.setGravity(Gravity.CENTER);
            cell.setFocusable(true);
            // Uses a state-list background, so a focused cell shows primaryFocusColor and other
            // cells show commonItemBgColor.
            cell.setBackgroundDrawable(ResUtils.getDrawableList(theme.primaryFocusColor, theme.commonItemBgColor));
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HomedDataManager.openVideo(PatchWallListActivity.this, program);
                }
            });
            // Every cell is a fixed 240 by 120 dp with a 20 dp gap to its right, whatever the
            // name's length.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(StbApp.dp2px(240), StbApp.dp2px(120));
            lp.rightMargin = StbApp.dp2px(20);
            line.addView(cell, lp);
        }
        scroll.addView(line);
        rows.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Each kept block adds two children, its title and its scroll. The count is 2 only right
        // after the first non-empty block, so only that block's first cell requests focus. For
        // example, the second block brings the count to 4 and leaves the focus where it is.
        if (rows.getChildCount() == 2) {
            line.getChildAt(0).requestFocus();
        }
    }

    /**
     * Uses a colour state list, so the text of a focused view turns primaryTextFocusColor; 10 dp
     * of padding above and below spaces the rows.
     */
    private TextView text(String value, int textDp) {
        TextView tv = new TextView(this);
        tv.setText(value);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textDp);
        tv.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextColor));
        tv.setPadding(0, StbApp.dp2px(10), 0, StbApp.dp2px(10));
        return tv;
    }

    @Override
    protected void onDestroy() {
        // Clears the callback before super.onDestroy, while the helper is still tied to a live
        // activity.
        sHelper.clearCallbackHandler();
        super.onDestroy();
    }
}
