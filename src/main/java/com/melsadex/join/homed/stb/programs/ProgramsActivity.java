/*
 * Shows the programs of one category label. The label, sub-label, style and type extras come from
 * the launching or newest intent. The label is looked up in the in-memory tree at StbApp.root; if
 * it has no children there and is positive, its type list is fetched from the server instead. An
 * initial child is then chosen and up to 100 of its programs are requested. The response goes to
 * one of two registered fragments, chosen by style id. Missing or empty data finishes the activity
 * through onError, and column open and close events are reported on the way.
 */
package com.melsadex.join.homed.stb.programs;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.melsadex.android.fragment.FragmentHelper;
import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.homed.ProgramType;
import com.melsadex.join.homed.lib.data.homed.RespProgramList;
import com.melsadex.join.homed.lib.data.homed.RespProgramTypeList;
import com.melsadex.join.homed.stb.AppICHelper;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.ClientHolderActivity;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.analytics.AnalyticsManager;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ui.BgImgView;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.vod.ICHelper;
import com.melsadex.join.ui.ext.R;

import java.util.List;

public class ProgramsActivity extends ClientHolderActivity {
    final static String TAG = ProgramsActivity.class.getSimpleName();

    public static final String EXTRA_LABEL = "label";
    public static final String EXTRA_LABEL_L2 = "label_l2";
    public static final String EXTRA_STYLE_ID = "style_id";
    public static final String EXTRA_TYPE_ID = "type_id";

    public ServiceHelper sHelper = ServiceHelper.createOneHelper();
    long labelId, initL2;

    public ProgramType current;
    ImageFetcher imageFetcher;
    int styleId;
    public ThemeManager.PortalLine lineConfig;
    BgImgView bgImgView;
    public ThemeManager.Theme theme;

    /**
     * Maps the style id to the template key sent with the program list request. Style 2, the
     * default 0 used when the extra is missing, and any other unlisted value all give "list_8";
     * for example styleId 3 gives "list_10".
     */
    public String getTemplateKey() {
        switch (styleId) {
            case 1:
                return "list_9";
            case 3:
                return "list_10";
            case 4:
                return "list_11";
            case 5:
                return "list_12";
            default:
                return "list_8";
        }
    }

    @Override
    protected FragmentHelper createFragmentHelper() {
        // Fragments shown by the helper are placed in the R.id.content container.
        return new FragmentHelper(this, R.id.content);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // If no fragment is current after the default back handling, the activity is finished
        // explicitly rather than left showing an empty container.
        if (getFragmentHelper().getCurrentFragment() == null) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.programs_activity_frag);
        bgImgView = (BgImgView) findViewById(R.id.bg_img);
        // This fetcher is kept in a field so that onDestroy can stop it.
        imageFetcher = SharedImageFetcher.getNewFetcher(this, 3);
        // Registration happens before handleIntent so that showProgramsInfo can find both
        // fragments by their class simple names.
        registerFragments();
        handleIntent();
    }

    private void registerFragments() {
        getFragmentHelper().register(new ProgramsFragment());
        getFragmentHelper().register(new ProgramsVideoFragment());

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is needed because handleIntent reads getIntent(); without it a reused activity
        // would re-read the old extras.
        setIntent(intent);
        handleIntent();
    }

    private void handleIntent() {
        // -1 marks an absent label or sub-label; a missing style gives 0, which selects
        // ProgramsFragment and "list_8".
        labelId = getIntent().getLongExtra(EXTRA_LABEL, -1);
        initL2 = getIntent().getLongExtra(EXTRA_LABEL_L2, -1);
        styleId = getIntent().getIntExtra(EXTRA_STYLE_ID, 0);
        if(getIntent().hasExtra(EXTRA_TYPE_ID)){
            lineConfig = ThemeManager.getCustomLineConfig(getIntent().getStringExtra(EXTRA_TYPE_ID));
        }else {
            // Cleared explicitly so a config from a previous intent does not carry over to one
            // without a type id.
            lineConfig = null;
        }

        Log.d(TAG, "handleIntent labelId = " + labelId + " ,styleId:" + styleId+ " ,initL2 :"+ initL2+ " ,lineConfig:"+ lineConfig);

        // current is reset on every intent and is only looked up when the root tree is already
        // loaded.
        current = null;
        if (StbApp.root != null && getIntent().hasExtra(EXTRA_LABEL)) {
            labelId = getIntent().getLongExtra(EXTRA_LABEL, -1);
            current = StbApp.root.findChild(labelId);
        }
        // labelId stays -1 only when the label extra was absent.
        if (-1 == labelId) {
            onError("No labelId");
            return;
        }
        // A label found locally with children needs no type request. Otherwise a positive label is
        // fetched from the server, and 0 or another negative value is rejected.
        if (null != current && null != current.children && current.children.size() > 0) {
            theme = ThemeManager.getFor(current);
            if (BusinessConfig.sEnableCollectV2) {
                // Column open event 26 uses code "0104" on this local path, while the server path
                // in updateTypeList uses "0131".
                AppICHelper.Action action = AppICHelper.me.setColumAction(26, 1, current.id,
                        (int)current.id, "3", current, 0, "6", "0104");
                AppICHelper.me.trackColumAction(action);
            } else {
                ICHelper.helper.reportColumApp(26, 1, current.id, "3");
            }
            AnalyticsManager.sMe.openColumn(current);
            ProgramType init = null;
            // The requested sub-label is used if it is a child of current; otherwise the first
            // child is used. For example, initL2 -1 picks children.get(0).
            if(-1 != initL2){
                init = current.findChild(initL2);
            }
            if (null == init && current.children.size() > 0)
                init = current.children.get(0);
            if (null == init) {
                onError("无相关数据");
                return;
            }
            getProgramDatas(init.id);
        } else if (labelId > 0) {
            updateTypeList(labelId);
        } else {
            onError("invalid label param");
        }
    }

    /**
     * Requests one level of types under the label and treats the first entry of type_list as the
     * label node.
     */
    void updateTypeList(long labelId) {
        String url = HomedAPI.HOMED_PROGRAM_TYPE_GET_LIST;
        RequestParams params = HomedDataManager.getRequestParams();
        params.put("label", String.valueOf(labelId));
        params.put("depth", "1");
        if (StbApp.isUserprofileOn()) {
            params.put("additive_sort", "2");
        }
        // The shared sHelper is reconfigured before each call because getProgramDatas sets a
        // different URL on the same helper.
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        sHelper.setRootUrl(url);
        sHelper.callServiceAsync(this, params, RespProgramTypeList.class, new ServiceHelper.ResponseHandlerT<RespProgramTypeList>() {
            @Override
            public void onResponse(boolean success, RespProgramTypeList result) {
                if (result != null && result.isSuccess() && result.type_list != null && result.type_list.size() > 0) {
                    ProgramType pt = result.type_list.get(0);
                    // A locally found node without children gets the server's children grafted on
                    // and its parent references rebuilt; with no local node, the fetched node
                    // becomes current.
                    if (current != null) {
                        if (current.children == null || current.children.size() == 0)
                            current.children = pt.children;
                        ProgramType.setParentRefs(current);
                    } else {
                        current = pt;
                    }
                    if (null != current) {
                        theme = ThemeManager.getFor(current);
                        if (BusinessConfig.sEnableCollectV2) {
                            AppICHelper.Action action = AppICHelper.me.setColumAction(26, 1, current.id,
                                    (int)current.id, "3", current, 0, "6", "0131");
                            AppICHelper.me.trackColumAction(action);
                        } else {
                            ICHelper.helper.reportColumApp(26, 1, current.id, "3");
                        }
                        AnalyticsManager.sMe.openColumn(current);
                        ProgramType init = null;

                        if(-1 != initL2){
                            init = current.findChild(initL2);
                        }
                        // Unlike the local path, children may be null here, hence the extra null
                        // check.
                        if (null == init && null != current.children && current.children.size() > 0)
                            init = current.children.get(0);

                        if (null == init) {
                            onError("无相关数据");
                            return;
                        }
                        getProgramDatas(init.id);
                        // Returning here skips the onError below, which covers failed,
                        // unsuccessful or empty responses.
                        return;
                    }
                }
                onError("fail to update program type");
            }
        });
    }

    /**
     * Repeats the initial-child selection of handleIntent and returns that child's name, or null
     * when no column is resolved.
     */
    public String getTitleName() {
        if (current != null) {
            ProgramType init = null;
            if(-1 != initL2){
                init = current.findChild(initL2);
            }
            if (null == init && current.children.size() > 0) {
                init = current.children.get(0);
            }
            if (init != null) {
                return init.name;
            }
        }
        return null;
    }

    /**
     * Same selection as getTitleName, returning the chosen child's id as a string.
     */
    public String getCurrentLabelId() {
        if (current != null) {
            ProgramType init = null;
            if(-1 != initL2){
                init = current.findChild(initL2);
            }
            if (null == init && current.children.size() > 0) {
                init = current.children.get(0);
            }
            if (init != null) {
                return String.valueOf(init.id);
            }
        }
        return null;
    }

    private void getProgramDatas(long labelId) {
        // Uses the theme set just before this call in handleIntent or updateTypeList.
        bgImgView.loadForTheme(null, SharedImageFetcher.getNewFetcher(this, 3), theme);
        ServiceHelper.ResponseHandlerT<RespProgramList> handler = new ServiceHelper.ResponseHandlerT<RespProgramList>() {
            @Override
            public void onResponse(boolean ok, RespProgramList resp) {
                // Requires ret 0 and a non-empty list; an empty category is handled like a failure
                // and finishes the activity.
                if (resp != null && resp.ret == 0 && resp.list != null && resp.list.size() > 0) {
                    showProgramsInfo(resp.list);
                } else {
                    onError("failed to get program info");
                }
            }
        };

        RequestParams params = HomedDataManager.getRequestParams();
        params.put("label", String.valueOf(labelId));
        // Only the first page, holding at most 100 programs, is requested.
        params.put("pageidx", String.valueOf(1));
        params.put("pagenum", String.valueOf(100));

        params.put("templatekey", getTemplateKey());

        sHelper.setRootUrl(HomedAPI.HOMED_PROGRAM_GET_LIST);
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);

        sHelper.callServiceAsync(this, params, RespProgramList.class, handler);
    }

    private void showProgramsInfo(List<Program> list) {
        // The uid must match a registered fragment's simple name for showFragment to find it.
        String uid = getFragmentUid();
        Log.d(TAG, "showProgramsInfo uid=" + uid);
        getFragmentHelper().showFragment(uid, list, true);
    }

    private String getFragmentUid() {
        String uid;
        // Style 1, which also gets template "list_9", uses the video fragment; every other style
        // uses ProgramsFragment.
        switch (styleId) {
            case 1:
                uid = ProgramsVideoFragment.class.getSimpleName();
                break;
            default:
                uid = ProgramsFragment.class.getSimpleName();
        }
        return uid;
    }

    public void onError(String error) {
        Log.d(TAG, "onError " + error);
        // Every error finishes the activity; the message is only logged.
        finish();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Close event 27 mirrors the open event 26 and is sent only when V2 collection is on and a
        // column was resolved.
        if (BusinessConfig.sEnableCollectV2 && current != null) {
            AppICHelper.Action action = AppICHelper.me.setColumAction(27, 1, current.id,
                    (int)current.id, "3", current, 0, "6", "0131");
            AppICHelper.me.trackColumAction(action);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the fetcher created in onCreate and clears its queued tasks.
        if (imageFetcher != null) {
            imageFetcher.stopFetcher();
            imageFetcher.clearTasks();
        }
    }
}
