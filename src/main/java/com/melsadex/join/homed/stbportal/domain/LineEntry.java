package com.melsadex.join.homed.stbportal.domain;

import android.os.SystemClock;
import android.text.TextUtils;

import cn.melsadex.android.CallbackT;
import cn.melsadex.android.net.http.RequestParams;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.homed.ProgramType;
import com.melsadex.join.homed.lib.data.patchwall.RespPatchwalList;
import com.melsadex.join.homed.lib.data.recommend.RespRecommendList;
import com.melsadex.join.homed.lib.data.subject.RespSubjectProgramList;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ui.BaseMenuFragment;
import com.melsadex.join.protocol.a7.ServiceHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * One line of a column page: its type (PortalConfig picks the line view by it), title, the config
 * and template that lay it out, and its data. A patch-wall line comes from a server block
 * (blockItem); a fixed line from the theme (lineConfig); the sub-tab line holds its fragment and a
 * playlist line one program.
 */
public class LineEntry {
    /**
     * Layout ids, comma separated, whose line shows the whole block list of its page.
     */
    public static String speciaTypeDesigns = "";

    public static final int TYPE_END = 91;
    public static final int TYPE_SUB_TAB = 92;
    public static final int TYPE_PLAYLIST = 93;

    public int type;
    /**
     * The type before PortalConfig mapped it to a built-in line, 0 when not mapped.
     */
    public int rawType;
    public String title;
    public MenuEntry parent;
    public ProgramType label;
    public ThemeManager.PortalLine lineConfig;
    public LayoutTemplate template;
    public RespPatchwalList.BlockItem blockItem;
    /**
     * The line's data: a program list, a block list (speciaTypeDesigns), or for the sub-tab line a
     * WeakReference to its fragment.
     */
    public Object data;
    /**
     * The programs the line view actually shows, set by the view.
     */
    public List<Program> nList;
    public int patchwallIndex;
    public int bindPosition;
    /**
     * Line height in dp on a 1280 wide screen, and as a share of the 648dp content page.
     */
    public int pixelHeight;
    public float pageHeight = 1.f;
    public int screenWidth = 1280;
    /**
     * Pages loaded after the first by maybeLoadNextPage.
     */
    public int dataIndex;

    long dataUpdateTime = -1;
    boolean loadingPage;
    boolean noMorePage;

    public LineEntry(MenuEntry parent, ThemeManager.PortalLine lineConfig) {
        this.parent = parent;
        this.lineConfig = lineConfig;
        this.type = lineConfig.type;
        this.title = lineConfig.name;
        this.label = parent.label;
        this.template = lineConfig.template;
    }

    public LineEntry(MenuEntry parent, int type, String title) {
        this.parent = parent;
        this.type = type;
        this.title = title;
        this.label = parent.label;
    }

    /**
     * The sub-tab line of a column with sub-labels.
     */
    public LineEntry(MenuEntry parent, BaseMenuFragment fragment) {
        this(parent, TYPE_SUB_TAB, parent.name);
        this.data = new WeakReference<BaseMenuFragment>(fragment);
    }

    /**
     * A playlist line showing one program.
     */
    public LineEntry(MenuEntry parent, Program program) {
        this(parent, TYPE_PLAYLIST, program.name);
        List<Program> list = new ArrayList<Program>();
        list.add(program);
        setData(list);
    }

    /**
     * Data given with the page never goes stale; data loaded by updateTopPrograms does.
     */
    public void setData(Object data) {
        this.data = data;
        this.dataUpdateTime = -1;
    }

    @SuppressWarnings("unchecked")
    public List<Program> getPrograms() {
        if (data instanceof List && !((List<?>) data).isEmpty() && ((List<?>) data).get(0) instanceof Program) {
            return (List<Program>) data;
        }
        return blockItem != null && data == null ? blockItem.list : null;
    }

    /**
     * 1 programs present and fresh, -1 present but older than sPortalDataValidTime, 0 none.
     */
    public int hasTopPrograms() {
        if (getPrograms() == null) {
            return 0;
        }
        if (dataUpdateTime < 0 || SystemClock.elapsedRealtime() - dataUpdateTime < BusinessConfig.sPortalDataValidTime) {
            return 1;
        }
        return -1;
    }

    /**
     * Loads the top recommendations of the label into data, then runs callback (on success only).
     */
    public void updateTopPrograms(String labelId, String num, final Runnable callback) {
        RequestParams params = HomedDataManager.getRequestParams();
        params.put("datatype", "2");
        params.put("label", labelId);
        params.put("num", num);
        ServiceHelper sHelper = StbApp.sApp.sHelper;
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        sHelper.setRootUrl(HomedAPI.RECOOMEND_GET_TOP_RECOMMEND);
        sHelper.setUseCache(true);
        sHelper.setHeaders(StbApp.sApp.getCacheHeader());
        sHelper.callServiceAsync(StbApp.sApp, params, RespRecommendList.class, new ServiceHelper.ResponseHandlerT<RespRecommendList>() {
            @Override
            public void onResponse(boolean success, RespRecommendList rsp) {
                if (success && rsp != null && rsp.ret == 0 && rsp.recommend_list != null) {
                    data = rsp.getMergedList();
                    dataUpdateTime = SystemClock.elapsedRealtime();
                    if (callback != null) {
                        callback.run();
                    }
                }
            }
        });
    }

    public void resetPageLoad() {
        dataIndex = 0;
        loadingPage = false;
        noMorePage = false;
    }

    /**
     * Loads the next page of the block's subject and hands it to callback; does nothing while a
     * page loads, after the last page, or for a line without a subject block.
     */
    public void maybeLoadNextPage(final CallbackT<List<Program>> callback) {
        final List<Program> programs = getPrograms();
        if (loadingPage || noMorePage || blockItem == null || blockItem.sub_id <= 0 || programs == null || programs.isEmpty()) {
            return;
        }
        loadingPage = true;
        final int pageNum = blockItem.list != null && !blockItem.list.isEmpty() ? blockItem.list.size() : programs.size();
        RequestParams params = HomedDataManager.getRequestParams();
        params.put("subjectid", String.valueOf(blockItem.sub_id));
        params.put("pageidx", String.valueOf(dataIndex + 2));
        params.put("pagenum", String.valueOf(pageNum));
        ServiceHelper sHelper = ServiceHelper.createOneHelper();
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        sHelper.setRootUrl(HomedAPI.SUBJECT_PROGRAM_GET_LIST);
        sHelper.callServiceAsync(StbApp.sApp, params, RespSubjectProgramList.class, new ServiceHelper.ResponseHandlerT<RespSubjectProgramList>() {
            @Override
            public void onResponse(boolean success, RespSubjectProgramList rsp) {
                loadingPage = false;
                if (success && rsp != null && rsp.ret == 0 && rsp.list != null && !rsp.list.isEmpty()) {
                    dataIndex++;
                    noMorePage = rsp.list.size() < pageNum;
                    callback.onCallback(0, rsp.list);
                } else {
                    noMorePage = success;
                    callback.onCallback(-1, null);
                }
            }
        });
    }

    /**
     * Called when the line is bound again after leaving the window; true asks for a refresh, which
     * stale data needs.
     */
    public boolean onAttachedToWindow() {
        return hasTopPrograms() == -1;
    }

    public void onDetachedFromWindow() {
    }

    @Override
    public String toString() {
        return "LineEntry{type=" + type + ", title=" + title + "}";
    }
}
