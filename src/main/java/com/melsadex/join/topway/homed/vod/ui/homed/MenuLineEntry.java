package com.melsadex.join.topway.homed.vod.ui.homed;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.melsadex.join.homed.lib.data.Template;
import com.melsadex.join.homed.stb.R;

/**
 * A line of a details page: its type chooses the line view (createLine), data is what it shows.
 * Types: 1 episode numbers and 11 episode tabs (MenuLineQiTab), 2 episode posters, 3 recommended
 * programmes, 4 poster grid, 5 subject, 6 programme ads, 7 image ad (data: the ad id,
 * MenuLineImgAd), 10 end line (MenuLineEnd).
 */
public class MenuLineEntry {
    public int type;
    public String name;
    public Object data;
    /**
     * The line's height as a share of the pager's height.
     */
    public float heightFactor = 1f;
    /**
     * Horizontal padding in dp; -1 keeps the line's own.
     */
    public int padding = -1;
    public int bindPosition;
    public String imgKey;
    public String currentIdx;
    public int xSize = 6;
    public int xSpace;
    public boolean ignoreSubtitle;

    public MenuLineEntry(int type, String name, Object data) {
        this.type = type;
        this.name = name;
        this.data = data;
    }

    public static BaseMenuLine createLine(ViewGroup container, MenuLineEntry entry) {
        Context ctx = container.getContext();
        switch (entry.type) {
            case 1:
            case 11:
                return new MenuLineQiTab(ctx, R.layout.vod_line_qi_tab);
            case 7:
                return new MenuLineImgAd(ctx);
            case 10:
                return new MenuLineEnd(ctx, R.layout.portal_line_end);
            default:
                return new BaseMenuLine(ctx, R.layout.vod_line_video_list);
        }
    }

    /**
     * The series line type: the template's "series_type" element (1, 2 or 11) when it has one,
     * else type.
     */
    public static int getSeriesType(Template.ExtendContent template, int type) {
        if (template != null && template.elements != null) {
            String value = template.elements.get("series_type");
            if (!TextUtils.isEmpty(value) && TextUtils.isDigitsOnly(value)) {
                int t = Integer.parseInt(value);
                if (t == 1 || t == 2 || t == 11) {
                    return t;
                }
            }
        }
        return type;
    }
}
