/*
 * Displays the group of programs that belongs to one bound Program. bindData either trims the
 * program's existing program_list to limits taken from rootPosition, or fetches a list
 * asynchronously. Programs of a type other than 21 get a recommendation list by id. Type 21 gets a
 * subject program list, sent in one of two request forms chosen by a config option. Every result
 * goes through showProgramList, which stores the list on the program, records its index and
 * subject ids, and links each child back to it. Callbacks discard responses once a different
 * program has been bound. The inner adapter host takes item theme and poster settings from
 * rootLine and handles click URLs.
 */
package com.melsadex.join.homed.stbportal.ui;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import cn.melsadex.android.LogHelper;
import cn.melsadex.android.net.http.RequestParams;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.recommend.RespRecommendList;
import com.melsadex.join.homed.lib.data.subject.RespSubjectProgramList;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.subject.SubjectActivity;
import com.melsadex.join.homed.stb.util.LocalIntentUtils;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ui.widget.BaseLine;
import com.melsadex.join.homed.stbportal.ui.widget.ItemHolder;
import com.melsadex.join.homed.stbportal.ui.widget.ProgramAdapter;
import com.melsadex.join.protocol.a7.ServiceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BaseSubjectContainer extends BaseMediaLayout {
    /**
     * The currently bound item; the async callbacks compare against it to detect a rebind.
     */
    public Program program;
    protected BaseLine rootLine;
    public ThemeManager.AbsPosition rootPosition;

    public BaseSubjectContainer(Context context, BaseLine line, ThemeManager.AbsPosition position) {
        super(context);
        this.rootLine = line;
        this.rootPosition = position;
        // This runs after rootLine and rootPosition are assigned, so subclass overrides of the
        // hook can use them.
        onItemInit(null, null);
    }

    public void onLineActive(boolean visible) {

    }

    public void setContentIdleState(int entranceState) {

    }

    public void addToLinkList(List<Program> list) {

    }

    @Override
    public void bindData(Object item, int position, boolean force) {
        // Items that are not Programs are ignored, and the previously bound program stays in
        // place.
        if (item instanceof Program) {
            this.program = (Program) item;

            Log.d(TAG, "bindData " + rootLine.lineEntry.title + " - " + program.name + ", type=" + program.type + ", " + HomedDataManager.gson.toJson(rootPosition));
            List<Program> showProgramList;
            if (program.program_list != null) {
                Log.d(TAG, "bindData " + rootLine.lineEntry.title + " - " + program.name +
                        (rootPosition.subLine != null ?
                                (" maxItemNum = " + rootPosition.subLine.maxItemNum + ",itemCount = " + rootPosition.subLine.itemCount) :
                                " subLine is null") +
                        (rootPosition.cell == null ? " cell is null" : (" maxDataNum = " + rootPosition.cell.maxDataNum + ",dataNum = " + rootPosition.cell.dataNum))
                );
                // A positive subLine.maxItemNum smaller than the list size wins first, then
                // cell.maxDataNum. For example, maxItemNum 6 with 10 programs shows the first 6. A
                // limit of zero or less, or one at least as large as the list, shows the whole
                // list. subList returns a view backed by program_list.
                if (rootPosition.subLine != null && rootPosition.subLine.maxItemNum > 0 && rootPosition.subLine.maxItemNum < program.program_list.size()) {
                    showProgramList = program.program_list.subList(0, rootPosition.subLine.maxItemNum);
                } else if (rootPosition.cell != null && rootPosition.cell.maxDataNum > 0 && rootPosition.cell.maxDataNum < program.program_list.size()) {
                    showProgramList = program.program_list.subList(0, rootPosition.cell.maxDataNum);
                } else {
                    showProgramList = program.program_list;
                }
                Log.d(TAG, "bindData showProgramList size = " + showProgramList.size());
                showProgramList(showProgramList);
                return;
            }

            ServiceHelper sHelper = ServiceHelper.createOneHelper();
            sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);

            Log.d(TAG, "bindData " + rootLine.lineEntry.title + " - " + program.name +
                    (rootPosition.subLine != null ?
                            (" maxItemNum = " + rootPosition.subLine.maxItemNum + ",itemCount = " + rootPosition.subLine.itemCount) :
                            " subLine is null")
            );
            // The request size defaults to 15. It is overridden, in this order, by
            // subLine.maxItemNum, then subLine.itemCount, then cell.dataNum, each used only when
            // positive. For example, maxItemNum 0 with itemCount 8 requests 8.
            int dataNum = 15;
            if (rootPosition.subLine != null && rootPosition.subLine.maxItemNum > 0) {
                dataNum = rootPosition.subLine.maxItemNum;
            } else if (rootPosition.subLine != null && rootPosition.subLine.itemCount > 0) {
                dataNum = rootPosition.subLine.itemCount;
            } else if (rootPosition.cell != null && rootPosition.cell.dataNum > 0) {
                dataNum = rootPosition.cell.dataNum;
            }

            // Captured so each callback can tell whether the view was rebound to another program
            // while the request was in flight.
            final Program requested = program;
            // Any type other than 21 is answered with a recommendation list for the program id, in
            // ascending order.
            if (program.type != 21) {
                Log.d(TAG, "invalid program for subjectContainer " + program.name);
                sHelper.setRootUrl(HomedAPI.RECOMMEND_GET_RECOMMEND_BY_ID);
                sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
                RequestParams req = HomedDataManager.getRequestParams();
                req.put("id", "" + program.id);
                req.put("isdesc", "0");
                req.put("num", "" + dataNum);
                sHelper.callServiceAsync(getContext(), req, RespRecommendList.class,
                        new ServiceHelper.ResponseHandlerT<RespRecommendList>() {
                            public void onResponse(boolean successful, RespRecommendList obj) {
                                // Responses for a program that is no longer bound are dropped, so
                                // they cannot overwrite the newer item's list.
                                if (program != requested) {
                                    return;
                                }
                                if (obj != null && obj.recommend_list != null && obj.recommend_list.size() > 0) {
                                    Log.d(TAG, "onResponse1 " + rootLine.lineEntry.title + " - " + program.name);
                                    showProgramList(obj.getMergedList());
                                } else {
                                    // An empty or failed recommendation still produces a display,
                                    // with the program itself as the only entry.
                                    showProgramList(Collections.singletonList(program));
                                }
                            }
                        });
            } else {
                sHelper.setRootUrl(HomedAPI.SUBJECT_PROGRAM_GET_LIST);
                // Option value 1 sends a cached parameter-map request with the app's cache
                // headers. Any other value sends a SubjectItemsRequest object with the access
                // token.
                int extNum = BusinessConfig.getExtNumOption("subject.get", 0).intValue();
                if (extNum == 1) {
                    sHelper.setUseCache(true);
                    sHelper.setHeaders(StbApp.sApp.getCacheHeader());
                    RequestParams params = HomedDataManager.getRequestParams();
                    params.put("subjectid", String.valueOf(program.id));
                    params.put("pageidx", "1");
                    params.put("pagenum", "" + dataNum);
                    sHelper.callServiceAsync(getContext(), params, RespSubjectProgramList.class,
                            new ServiceHelper.ResponseHandlerT<RespSubjectProgramList>() {
                                public void onResponse(boolean successful, RespSubjectProgramList obj) {
                                    if (program != requested) {
                                        return;
                                    }
                                    if (obj != null && obj.ret == 0 && obj.list != null && obj.list.size() > 0) {
                                        Log.d(TAG, "onResponse2 " + rootLine.lineEntry.title + " - " + program.name);
                                        showProgramList(obj.list);
                                    } else {
                                        // On failure nothing is shown and program_list is left
                                        // unchanged.
                                        Log.d(TAG, "failed to get subject list for " + program.name);
                                    }
                                }
                            });
                } else {
                    SubjectActivity.SubjectItemsRequest request = new SubjectActivity.SubjectItemsRequest();
                    request.accesstoken = HomedDataManager.getToken();
                    request.subjectid = String.valueOf(program.id);
                    request.pageidx = 1;
                    request.pagenum = dataNum;
                    sHelper.callServiceAsync(getContext(), request, RespSubjectProgramList.class,
                            new ServiceHelper.ResponseHandlerT<RespSubjectProgramList>() {
                                public void onResponse(boolean successful, RespSubjectProgramList obj) {
                                    if (program != requested) {
                                        return;
                                    }
                                    if (obj != null && obj.ret == 0 && obj.list != null && obj.list.size() > 0) {
                                        Log.d(TAG, "onResponse3 " + rootLine.lineEntry.title + " - " + program.name);
                                        showProgramList(obj.list);
                                    } else {
                                        Log.d(TAG, "failed to get subject list for " + program.name);
                                    }
                                }
                            });
                }
            }
        }
    }

    /**
     * Does nothing when no program is bound. Because it overwrites program.program_list, a later
     * bindData of the same program takes the local branch and sends no request.
     */
    protected void showProgramList(List<Program> list) {
        if (program != null) {
            program.program_list = list;
            if (rootLine != null && rootLine.lineEntry != null) {
                // The line's data is copied as a raw list so indexOf can run; index becomes -1
                // when the program is not in the line.
                List<Program> data = new ArrayList<>((List) rootLine.lineEntry.data);
                program.index = data.indexOf(program);
                LogHelper.i(TAG, "showProgramList index = " + program.index + ", name = " + program.name + " - " + rootLine.lineEntry + " ,position = " + program.position);
                if (rootLine.lineEntry.blockItem != null) {
                    // When the line comes from a block, the program's subject id is taken from
                    // that block.
                    program._subject_id_ = "" + rootLine.lineEntry.blockItem.sub_id;
                    LogHelper.i(TAG, "showProgramList set_subject_id_ = " + program._subject_id_ + ", name = " + program.name);
                }
            }
            // Each child records the bound program as its parent and uses the parent's id as its
            // subject id.
            for (Program program1 : program.program_list) {
                program1.parent = this.program;
                program1._subject_id_ = "" + program.id;
            }
        }
    }

    protected void onItemInit(ItemHolder holder) {

    }

    protected void setStyle(ItemHolder holder, int position) {

    }

    public class BaseContainerAdapterHost extends ProgramAdapter.SimpleAdapterHost {
        @Override
        public int getItemLayoutId() {
            return R.layout.portal_item_program0;
        }

        @Override
        public ThemeManager.Theme getTheme() {
            return rootLine.getTheme();
        }

        @Override
        public boolean bindImage() {
            return rootLine.shouldBindImage();
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {

        }

        @Override
        public boolean onClick(View v) {
            if (v instanceof HomedProgramView) {
                String url = ((HomedProgramView) v).clkUrl;
                LogHelper.i(TAG + " onClick v :" + v);
                if (url != null) {
                    if (url.startsWith("intent://")) {
                        LocalIntentUtils.runIntentUri(v.getContext(), Uri.parse(url), null);
                    } else {
                        HomedDataManager.openBrowser(v.getContext(), url);
                    }
                } else {
                    return super.onClick(v);
                }
                return true;
            } else {
                return super.onClick(v);
            }
        }

        public void bindData(ItemHolder holder, int position) {
            // The per-position style is applied before the base class binds the item.
            setStyle(holder, position);
            super.bindData(holder, position);
        }

        public void onItemInit(ItemHolder holder) {
            // The live-poster setting comes from the line; channels are presented by name only
            // when that setting is 0.
            holder.mUseLivePoster = rootLine.isLivePosterLine();
            if (holder.homedProgramView != null) {
                holder.homedProgramView.mChannelPresentAsName = holder.mUseLivePoster == 0;
                holder.homedProgramView.mLivePoster = rootLine.isLivePosterLine();
            }
            // Forwards to the container's onItemInit hook so subclasses can finish setting up each
            // item.
            BaseSubjectContainer.this.onItemInit(holder);
        }

        @Override
        public String getSubjectPosition() {
            // Returns null while no program is bound.
            return (program != null ? program.position : null);
        }
    }
}
