package com.melsadex.join.homed.stbportal;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.homed.ProgramType;
import com.melsadex.join.homed.lib.data.homed.RespUsedLayout;
import com.melsadex.join.homed.lib.data.patchwall.RespPatchwalList;
import com.melsadex.join.homed.list.ListActivity;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stbportal.domain.LineEntry;
import com.melsadex.join.homed.stbportal.domain.MenuEntry;
import com.melsadex.join.homed.stbportal.ui.widget.AbsLayoutLine;
import com.melsadex.join.homed.stbportal.ui.widget.BaseLine;
import com.melsadex.join.homed.stbportal.ui.widget.ColumnLine;
import com.melsadex.join.homed.stbportal.ui.widget.FavoriteLine;
import com.melsadex.join.homed.stbportal.ui.widget.SettingsLine;
import com.melsadex.join.homed.stbportal.ui.widget.SubTabLine;
import com.melsadex.join.homed.stbportal.ui.widget.TabAbsLayoutLine;
import com.melsadex.join.homed.stbportal.ui.widget.VideoAbsLayoutLine;
import com.melsadex.join.homed.stbportal.ui.widget.VideoListLine;
import com.melsadex.join.homed.stbportal.ui.widget.VideoListLine_106;
import com.melsadex.join.homed.stbportal.ui.widget.sd.GridRecommendLine;
import com.melsadex.join.homed.stbportal.ui.widget.sd.IPRecommendLine;
import com.melsadex.join.homed.stbportal.ui.widget.sd.MyTVRecommendLine;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The rules that turn a column into lines. A line's type picks its view (createLine):
 * <ul>
 * <li>1-10: the fixed lines a theme lists for a column (PortalColumnConfig.lines): 1 grid, 2 IP and
 * 3 "my TV" recommendations, 4 label recommendations, 5 sub-columns, 6 favourites, 7 filter types,
 * 8 settings, 9 and 10 video lists;</li>
 * <li>91 the end line, 92 the sub-tab line, 93 a playlist line;</li>
 * <li>above 100: layout id + 100 of a patch-wall block, laid out by the cells of the server layout
 * (addLayout) or of the theme's custom type.</li>
 * </ul>
 * Label positions: labelLive is the live TV column; labelChoosed (the theme's default position) the
 * column chosen first.
 */
public class PortalConfig {
    static final String TAG = PortalConfig.class.getSimpleName();

    public static int labelLive = 1;
    public static int labelMovie = 2;
    public static int labelNews = 3;
    public static int labelIP = 4;
    public static int labelChoosed = 1000;

    public static final int LINE_GRID_RECOMMEND = 1;
    public static final int LINE_IP_RECOMMEND = 2;
    public static final int LINE_MYTV_RECOMMEND = 3;
    public static final int LINE_LABEL_RECOMMEND = 4;
    public static final int LINE_COLUMNS = 5;
    public static final int LINE_FAVORITE = 6;
    public static final int LINE_FILTER_TYPE = 7;
    public static final int LINE_SETTINGS = 8;
    public static final int LINE_VIDEO_LIST = 9;
    public static final int LINE_VIDEO_LIST_106 = 10;

    /**
     * Program type of the "more" item that setupMore puts at the end of a full line.
     */
    public static final int TYPE_MORE = -100;

    static final int DEFAULT_LINE_HEIGHT = 330;
    static final float CONTENT_HEIGHT = 648f;

    /**
     * Server layouts by line type (layout id + 100).
     */
    static final Map<Integer, ThemeManager.PortalLine> sLayouts = new HashMap<Integer, ThemeManager.PortalLine>();

    public static int getInitLabelPosition() {
        return ThemeManager.mainTheme != null ? ThemeManager.mainTheme.portalDefaultLabelPostion : labelChoosed;
    }

    public static boolean isLabelPositionValid(int labelPosition) {
        return labelPosition >= BusinessConfig.sPortalMinLabelPosition && labelPosition <= BusinessConfig.sPortalMaxLabelPosition;
    }

    public static boolean isLabelIP(int labelPosition) {
        return labelPosition == labelIP;
    }

    /**
     * How many top programs a column's recommendation lines need: the largest item count of its
     * theme lines, 6 by default.
     */
    public static int getL1RecommendSize(ProgramType label) {
        ThemeManager.PortalColumnConfig config = ThemeManager.mainTheme.getColumnConfig(label);
        int size = 0;
        if (config != null && config.lines != null) {
            for (ThemeManager.PortalLine line : config.lines) {
                size = Math.max(size, line.itemCount);
            }
        }
        return size > 0 ? size : 6;
    }

    /**
     * A column has level-2 lines when its theme config styles lines for its sub-labels.
     */
    public static boolean enableL2Lines(MenuEntry entry) {
        ThemeManager.PortalColumnConfig config = entry.label == null ? null : ThemeManager.mainTheme.getColumnConfig(entry.label);
        return config != null && config.level2LineMap != null && !config.level2LineMap.isEmpty()
                && entry.label.children != null && !entry.label.children.isEmpty();
    }

    /**
     * The fixed lines of a column: the theme's lines for it ("mytv" for the My TV entry; one grid
     * recommendation line without config), then one line per sub-label when the theme styles
     * level-2 lines, then the end line.
     */
    public static void addFixedLineEntry(MenuEntry entry, List<LineEntry> list) {
        ThemeManager.PortalColumnConfig config = entry.label != null ? ThemeManager.mainTheme.getColumnConfig(entry.label)
                : entry.type == 1 ? ThemeManager.mainTheme.getColumnConfig("mytv") : null;
        if (config == null || config.lines == null) {
            ThemeManager.PortalLine line = new ThemeManager.PortalLine();
            line.type = LINE_GRID_RECOMMEND;
            line.name = entry.name;
            list.add(new LineEntry(entry, line));
        } else {
            for (ThemeManager.PortalLine line : config.lines) {
                if (!line.disabled) {
                    list.add(new LineEntry(entry, line));
                }
            }
        }
        if (enableL2Lines(entry)) {
            int max = config.maxL2Lines;
            for (ProgramType child : entry.label.children) {
                if (max >= 0 && max-- == 0) {
                    break;
                }
                ThemeManager.PortalLine line = config.level2LineMap.get(String.valueOf(child.labelPosition));
                if (line == null) {
                    line = config.level2LineMap.get("");
                }
                if (line != null) {
                    LineEntry le = new LineEntry(entry, line);
                    le.label = child;
                    le.title = child.name;
                    list.add(le);
                }
            }
        }
        if (list.size() > 1 && (config == null || !config.noEndOfLine)) {
            list.add(new LineEntry(entry, LineEntry.TYPE_END, ""));
        }
    }

    /**
     * Keeps the cell layouts of a server answer, by line type.
     */
    public static void addLayout(RespUsedLayout result) {
        if (result.layout_info == null) {
            return;
        }
        synchronized (sLayouts) {
            for (RespUsedLayout.LayoutInfo info : result.layout_info) {
                ThemeManager.PortalLine line = new ThemeManager.PortalLine();
                line.type = info.layout_id + 100;
                line.panel = info.panel;
                line.childPositions = new ArrayList<ThemeManager.AbsPosition>();
                if (info.cells != null) {
                    for (RespUsedLayout.Cell cell : info.cells) {
                        line.childPositions.add(new ThemeManager.AbsPosition(cell));
                    }
                }
                if (info.height > 0) {
                    line.heightDp = info.height;
                }
                line.itemCount = line.childPositions.size();
                sLayouts.put(line.type, line);
            }
        }
    }

    /**
     * The layout of a line type: a server layout, else the theme's custom type.
     */
    static ThemeManager.PortalLine getLayout(int type) {
        synchronized (sLayouts) {
            ThemeManager.PortalLine line = sLayouts.get(type);
            return line != null ? line : ThemeManager.getCustomLineConfig(type);
        }
    }

    /**
     * Completes the line's config from its layout (a patch-wall block brings only type, name and
     * title flag) and sets its height: pixelHeight in dp, pageHeight as a share of the content.
     */
    public static LineEntry calcHeight(LineEntry entry) {
        ThemeManager.PortalLine config = entry.lineConfig;
        if (entry.type > 100 && (config == null || config.childPositions == null)) {
            ThemeManager.PortalLine layout = getLayout(entry.type);
            if (layout != null) {
                ThemeManager.PortalLine merged = copy(layout);
                if (config != null) {
                    merged.name = config.name;
                    merged.hideTitle = config.hideTitle;
                }
                if (merged.template == null) {
                    merged.template = entry.template;
                }
                entry.lineConfig = config = merged;
            }
        }
        int height;
        if (entry.type == LineEntry.TYPE_END) {
            height = 80;
        } else if (config != null && config.heightDp != null) {
            height = config.heightDp;
        } else if (config != null && config.childPositions != null && !config.childPositions.isEmpty()) {
            int bottom = 0;
            for (ThemeManager.AbsPosition p : config.childPositions) {
                bottom = Math.max(bottom, p.y + p.height);
            }
            height = bottom + (config.hideTitle ? 20 : 70);
        } else {
            ThemeManager.LineLayoutConfig layout = ThemeManager.mainTheme.portalVerticalLineLayout;
            height = layout != null && layout.height > 0 ? layout.height : DEFAULT_LINE_HEIGHT;
        }
        entry.pixelHeight = height;
        entry.pageHeight = height / CONTENT_HEIGHT;
        return entry;
    }

    static ThemeManager.PortalLine copy(ThemeManager.PortalLine from) {
        ThemeManager.PortalLine to = new ThemeManager.PortalLine();
        for (Field f : ThemeManager.PortalLine.class.getFields()) {
            if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                try {
                    f.set(to, f.get(from));
                } catch (IllegalAccessException e) {
                    Log.w(TAG, "copy " + f.getName(), e);
                }
            }
        }
        return to;
    }

    /**
     * The view of a line, by its type.
     */
    public static BaseLine createLine(ViewGroup container, LineEntry entry) {
        Context ctx = container.getContext();
        switch (entry.type) {
            case LINE_GRID_RECOMMEND:
                return new GridRecommendLine(ctx, R.layout.portal_line_grid_recommend);
            case LINE_IP_RECOMMEND:
                return new IPRecommendLine(ctx, R.layout.portal_line_ip_recommend);
            case LINE_MYTV_RECOMMEND:
                return new MyTVRecommendLine(ctx, R.layout.portal_line_mytv_recommend);
            case LINE_LABEL_RECOMMEND:
                return (BaseLine) LayoutInflater.from(ctx).inflate(R.layout.portal_line_recommend_live, container, false);
            case LINE_COLUMNS:
                return new ColumnLine(ctx, R.layout.portal_line_column);
            case LINE_FAVORITE:
                return new FavoriteLine(ctx, R.layout.portal_line_favorite);
            case LINE_FILTER_TYPE:
                return (BaseLine) LayoutInflater.from(ctx).inflate(R.layout.portal_line_filter_type, container, false);
            case LINE_SETTINGS:
                return new SettingsLine(ctx, R.layout.portal_line_settings);
            case LINE_VIDEO_LIST:
                return new VideoListLine(ctx, R.layout.portal_line_video_list);
            case LINE_VIDEO_LIST_106:
                return new VideoListLine_106(ctx, R.layout.portal_line_video_list_106);
            case LineEntry.TYPE_END:
                return new BaseLine(ctx, R.layout.portal_line_end);
            case LineEntry.TYPE_SUB_TAB:
                return new SubTabLine(ctx, R.layout.portal_line_sub_tab);
            case LineEntry.TYPE_PLAYLIST:
                return new AbsLayoutLine(ctx, R.layout.portal_line_playlist);
            default:
                break;
        }
        LayoutTemplateView kind = kindOf(entry);
        if (kind == LayoutTemplateView.TABS) {
            return new TabAbsLayoutLine(ctx, R.layout.portal_line_abs);
        }
        if (kind == LayoutTemplateView.VIDEO) {
            return new VideoAbsLayoutLine(ctx, R.layout.portal_line_abs);
        }
        return new AbsLayoutLine(ctx, R.layout.portal_line_abs);
    }

    enum LayoutTemplateView {PLAIN, TABS, VIDEO}

    static LayoutTemplateView kindOf(LineEntry entry) {
        if (entry.template != null && entry.template.titlelist > 0) {
            return LayoutTemplateView.TABS;
        }
        ThemeManager.PortalLine config = entry.lineConfig;
        if (config != null && config.childPositions != null) {
            for (ThemeManager.AbsPosition p : config.childPositions) {
                if (config.isVideoCell(p)) {
                    return LayoutTemplateView.VIDEO;
                }
            }
        }
        if (entry.template != null && entry.template.play != null && entry.template.play > 0) {
            return LayoutTemplateView.VIDEO;
        }
        return LayoutTemplateView.PLAIN;
    }

    /**
     * The "more" item: opens the line's column list.
     */
    public static Program createMore(LineEntry entry) {
        Program more = new Program();
        more.type = TYPE_MORE;
        more.name = "\u66f4\u591a";
        ProgramType label = entry.label != null ? entry.label : entry.parent.label;
        more.id = label != null ? label.id : 0;
        return more;
    }

    /**
     * A full line (limitSize items) whose template asks for it gets the "more" item in its last
     * place; pSize is the number of places.
     */
    public static List<Program> setupMore(LineEntry entry, List<Program> list, int pSize, int limitSize) {
        boolean wanted = entry.template != null ? entry.template.more != null && entry.template.more > 0
                : BusinessConfig.sPortalEnableMore;
        if (!wanted || pSize <= 0 || list.size() < limitSize) {
            return list;
        }
        List<Program> res = new ArrayList<Program>(list.subList(0, Math.min(list.size(), pSize - 1)));
        res.add(createMore(entry));
        return res;
    }

    /**
     * Launches what the portal handles itself: the "more" item opens its column. False leaves the
     * program to the normal launch.
     */
    public static boolean specialBlockLaunch(Context context, RespPatchwalList.BlockItem blockItem, Program program) {
        if (program == null || program.type != TYPE_MORE) {
            return false;
        }
        Intent intent = EntryRouter.getList();
        intent.putExtra(ListActivity.EXTRA_LABEL, program.id);
        start(context, intent);
        return true;
    }

    /**
     * Opens the list page of a column, on the sub-label childId (or its first, for -1).
     */
    public static void openMenu(Context context, MenuEntry entry, long childId) {
        if (entry.type == MenuEntry.TYPE_MANAGEMENT) {
            start(context, EntryRouter.getHostedEntry(ColumnManagementActivity.class));
            return;
        }
        if (entry.label != null) {
            openList(context, entry.label.id, childId);
        }
    }

    public static void openMenu(Context context, MenuEntry entry, ProgramType child) {
        openMenu(context, entry, child == null ? -1L : child.id);
    }

    public static void openMenu(Context context, ProgramType parent, ProgramType child) {
        if (parent != null) {
            openList(context, parent.id, child == null ? -1L : child.id);
        }
    }

    static void openList(Context context, long labelId, long childId) {
        Intent intent = EntryRouter.getList();
        intent.putExtra(ListActivity.EXTRA_LABEL, labelId);
        if (childId > 0) {
            intent.putExtra(ListActivity.EXTRA_LABEL_L2, childId);
        }
        start(context, intent);
    }

    static void start(Context context, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
