/*
 * Shows one program column as a left list of child labels beside a horizontal pager, where page 0
 * is the column itself and page N+1 shows child N in a vertical pager backed by
 * LabelProgramAdapter. handleIntent reads the intent extras, resets state and picks a list style,
 * an optional data transformer and a theme. It then either shows the column tree that is already
 * loaded or fetches it through updateTypeList. showByDisplayMode rebuilds the pager and label list
 * for list or filter mode, and key handling moves focus between the label list, the filter button
 * and the content. mHandler runs on the main thread and handles delayed idle states, column
 * reports and exposure tracking, and the lifecycle hooks change image-loading priority and release
 * bitmaps.
 */
package com.melsadex.join.homed.list;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.view.VerticalViewPager2;
import android.support.v4.view.ViewPager2;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Scroller;
import android.widget.TextView;

import cn.melsadex.android.LogHelper;
import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.res.ResUtils;
import cn.melsadex.android.util.ViewGroupSelector;
import cn.melsadex.android.widget.ArrayPagerAdapter;
import cn.melsadex.android.widget.IViewGroupSelector;
import cn.melsadex.android.widget.WeightGridLayout;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.homed.ProgramType;
import com.melsadex.join.homed.lib.data.homed.RespProgramTypeList;
import com.melsadex.join.homed.lib.data.recommend.RespRecommendList;
import com.melsadex.join.homed.stb.AppICHelper;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.ClientActivity;
import com.melsadex.join.homed.stb.DexManager;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.PosterSizeConfig;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.V3TrackHelper;
import com.melsadex.join.homed.stb.analytics.AnalyticsManager;
import com.melsadex.join.homed.stb.domain.BaseDataTransformer;
import com.melsadex.join.homed.stb.keys.KeyConfigManager;
import com.melsadex.join.homed.stb.otto.OttoNetworkSate;
import com.melsadex.join.homed.stb.util.DialogUtils;
import com.melsadex.join.homed.stb.voice.iflytek.BaseVoiceControlFragment;
import com.melsadex.join.homed.stbportal.PortalConfig;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeSelectorHelper;
import com.melsadex.join.homed.stbportal.ThemeWidgetBuilder;
import com.melsadex.join.homed.stbportal.ui.BgImgView;
import com.melsadex.join.homed.stbportal.ui.TopTitleWidget;
import com.melsadex.join.homed.stbportal.ui.widget.ItemHolder;
import com.melsadex.join.homed.stbportal.ui.widget.ProgramAdapter;
import com.melsadex.join.homed.stbportal.ui.widget.ProgramGridAdapter;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.topway.homed.live.Messager;
import com.melsadex.join.topway.homed.vod.ICHelper;
import com.melsadex.xiri.XiriScene;
import com.squareup.otto.Subscribe;

import ipanel.join.configuration.JoinFocusFinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registered on the Otto bus from onCreate until onDestroy. It serves as the click listener for
 * back, search and filter, supplies voice commands for the visible content page, and exposes the
 * current column as scene data.
 */
public class ListActivity extends ClientActivity implements View.OnClickListener, BaseVoiceControlFragment.IDynamicVoiceCommands, KeyConfigManager.ISceneState {
    static final String TAG = ListActivity.class.getSimpleName();

    public static final String EXTRA_TYPE_ID = "type_id"; //for theme
    public static final String EXTRA_LABEL_NAME = "label_name";
    public static final String EXTRA_LABEL_L2 = "label_l2";
    public static final String EXTRA_LABEL = "label";
    public static final String EXTRA_ORG_ID = "org_id";
    public static final String EXTRA_ORG_L2_ID = "org_l2_id";
    public static final String EXTRA_BACK_TO_PORTAL = "back_to_portal";
    public static final String EXTRA_HIDE_SEARCH = "hide_search";
    /**
     * Message code that mHandler handles by tracking the ProgramType carried in msg.obj, through
     * V3TrackHelper or AppICHelper depending on sEnableCollectV3.
     */
    static final int COLLECT_LIST_LABEL_DATA = 999;
    public static final String EXTRA_LIST_STYLE = "list_style";
    public static final String EXTRA_FILTER_TYPE = "filter_type_id";
    public static final String EXTRA_FILTER_SUBTYPE = "filter_subtype_id";

    public float contentHeight = BusinessConfig.sListLayout == 0 ? 720 : 648;
    BgImgView bgImgView;
    Button back, currentLabel;
    TextView search, filter;
    WeightGridLayout labelList, rightGrid;
    ViewPager2 contentWrap;
    TextView filterText;
    TextView rightPageInfo;
    View topDots, bottomDots, root;
    LabelListAdapter labelAdapter;
    /**
     * Column whose children fill the label list. It is replaced by handleIntent, by updateTypeList
     * when it was null, and by back navigation, which moves it to its parent.
     */
    protected ProgramType current;
    public ThemeManager.PortalLine lineConfig;
    ThemeManager.Theme theme;
    /**
     * Set true only once handleIntent gets past the StbApp.root null check. onProgramType retries
     * handleIntent while it is still false, and onNewIntent clears it before handling a new
     * intent.
     */
    boolean newIntentHandled = false;
    protected DisplayMode mode = DisplayMode.list;
    public static enum DisplayMode {
        list,
        filter,
    }

    /**
     * When both values are non-empty and the column's content_type is not 0, showByDisplayMode
     * switches to filter mode. handleIntent reads them again from every intent, so they become
     * null when the extras are absent.
     */
    public String pendingFilterType, pendingFilterSubType;
    protected boolean isResumed = false;

    /**
     * Column the activity was entered at. canBackToParent refuses to leave it, so back navigation
     * never climbs above the entry column.
     */
    protected long enterLabelId;

    /**
     * Id of the child label to select when showLabelList next runs, or -1 for none. showLabelList
     * resets it to -1. Back navigation sets it to the column being left, so that column is
     * selected again in its parent.
     */
    protected long initL2;
    protected boolean backToPortal;

    /**
     * Chosen in handleIntent from EXTRA_LIST_STYLE or from the column's properties. Values 1 and 2
     * change the template key, and 1 also hides the search line by default. Value 2 enables the
     * right-hand recommend grid.
     */
    private int listStyle = 0;
    /**
     * Single helper shared by updateTypeList, getTopRecommends and the data transformer. Because
     * it is shared, each caller sets the root URL and serializer again before calling it.
     * handleIntent and onDestroy call clearCallbackHandler on it before anything else.
     */
    private ServiceHelper sHelper = ServiceHelper.createOneHelper();
    public static final int MSG_PROGRAM_EXPOSURE_COLLECT = 2;
    BaseDataTransformer dataTransformer;
    boolean shouldShowBTPToast = false;

    /**
     * When 1, the filter entry sits inside the label list instead of the filter button, and
     * showLabelList may open filter mode first. When 0 (the default), the separate filter button
     * is used.
     */
    int filterPosition = BusinessConfig.getExtNumOption("list.filter.position", 0).intValue();
    boolean shouldShowFilter = true;

    /**
     * initViews must run before handleIntent, because handleIntent calls applyTheme, which themes
     * the buttons and label list found there. If StbApp.root is not loaded yet, handleIntent
     * returns early, and the bus registration lets onProgramType finish the job later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.portal_activity_list);
        initViews();

        handleIntent(getIntent());

        OttoUtils.getBus().register(this);
        new ListVoiceControlScene().attachTo(this);
    }

    /**
     * Handles a column tree that arrives after the activity was created. It re-runs handleIntent
     * only while the current intent has not yet been handled.
     */
    @Subscribe
    public void onProgramType(ProgramType root) {
        if (root != null && !newIntentHandled) {
            handleIntent(getIntent());
        }
    }

    /**
     * applyTheme drops the label adapter, so the view is rebuilt here, but only when a column with
     * a child list is known.
     */
    @Subscribe
    public void onThemeChange(ThemeManager.OttoMainThemeChanged e) {
        applyTheme();
        if (current != null && current.children != null)
            showByDisplayMode();
    }

    /**
     * Ignored while paused. A logged-in, connected state clears all dialogs. Anything else shows a
     * fixed network error dialog, but only when sEnableShowNetworkErrorDialog is set.
     */
    @Subscribe
    public void onNetStateChange(OttoNetworkSate state) {
        if (!isResumed)
            return;
        Log.d(TAG, "OttoNetworkSate state = " + state.connected + ", type=" + state.type + ";sEnableShowNetworkErrorDialog = " + BusinessConfig.sEnableShowNetworkErrorDialog);
        if (StbApp.isLogin() && state.connected) {
            DialogUtils.clearDialogs();
        } else {
            if (BusinessConfig.sEnableShowNetworkErrorDialog)
                DialogUtils.showMessageDialog(this, "网络异常,请联系网络运营商!", null, false, null);
        }
    }

    /**
     * Used for voice or remote control: focuses the label list and moves one label down for next
     * or up otherwise.
     */
    public void changeLabel(boolean next) {
        if (null != labelList) {
            labelList.requestFocus();
            labelList.arrowScroll(next ? View.FOCUS_DOWN : View.FOCUS_UP);
        }
    }

    /**
     * The current content pager can be null before any page is created, and it is passed to
     * ItemHolder as is.
     */
    @Override
    public void fillDynamicCommands(XiriScene scene, Map<String, View> clickMap) {
        ItemHolder.fillViewCommands(getCurrentContentPager(), scene, clickMap);
    }

    @Override
    public int getSceneState() {
        return 3;
    }

    @Override
    public Object getSceneData() {
        return current;
    }

    /**
     * An explicit listStyle of 1 or 2 takes priority over the layout. For example, listStyle 0
     * with sListLayout 1 gives "list_15", and listStyle 0 with layout 0 gives "list_2".
     */
    public String getTemplateKey() {
        switch (listStyle) {
            case 1:
                return "list_3";
            case 2:
                return "list_14";
        }

        if (BusinessConfig.sListLayout == 1)
            return "list_15";

        return "list_2";
    }

    /**
     * Reads the per-label style from the ei_list_style query parameter of androidurl. For example,
     * a URL ending "?ei_list_style=2" yields 2. A missing parameter, an unparsable URL or a
     * non-numeric value falls back to the activity's listStyle.
     */
    public int getLabelListStyle(ProgramType t) {
        if (!TextUtils.isEmpty(t.androidurl)) {
            try {
                Uri uri = Uri.parse(t.androidurl);
                String style = uri.getQueryParameter("ei_list_style");
                if (!TextUtils.isEmpty(style)) {
                    Log.d(TAG, "getLabelListStyle " + t.name + ", style=" + style);
                    return Integer.parseInt(style);
                }
            } catch (Exception e) {
            }
        }
        return listStyle;
    }

    private void handleIntent(Intent intent) {
        // Pending callbacks from an earlier load are cleared first, and the right grid is emptied,
        // so nothing from the previous column shows while the new one loads.
        sHelper.clearCallbackHandler();
        if (rightGrid != null) {
            rightGrid.setVisibility(View.GONE);
            rightGrid.setAdapter(null);
        }
        // Without the root column tree no label can be resolved. The method returns with
        // newIntentHandled still false, and onProgramType calls it again later.
        if (StbApp.root == null)
            return;

        newIntentHandled = true;

        // current starts as null and labelId as -1 on every intent, so a label that is missing
        // from the loaded tree leaves current null and leads to a network fetch below.
        current = null;
        long labelId = -1;
        String org_id = null, org_l2_id = null;
        if (intent.hasExtra(EXTRA_LABEL)) {
            mode = DisplayMode.list;
            labelId = intent.getLongExtra(EXTRA_LABEL, -1);
            current = StbApp.root.findChild(labelId);
            initL2 = intent.getLongExtra(EXTRA_LABEL_L2, -1);

            enterLabelId = labelId;
            LogHelper.i(TAG+" ,labelId :"+labelId+" ,current :"+current+" ,initL2 :"+initL2);
        }
        if (intent.hasExtra(EXTRA_ORG_ID)) {
            mode = DisplayMode.list;
            org_id = intent.getStringExtra(EXTRA_ORG_ID);
            org_l2_id = intent.getStringExtra(EXTRA_ORG_L2_ID);
            Log.d(TAG, "org_id = " + org_id + ", org_l2_id = " + org_l2_id);
        }
        // These are read without hasExtra, so an intent without filter extras clears filters left
        // pending by an earlier intent.
        pendingFilterType = intent.getStringExtra(EXTRA_FILTER_TYPE);
        pendingFilterSubType = intent.getStringExtra(EXTRA_FILTER_SUBTYPE);
        // An explicit style extra wins. Otherwise the style resets to 0 and becomes 1 for news
        // columns when sNewsImpl is set, or when the column's content_type equals
        // sListTypeContentType, as in a column whose content_type matches that setting.
        if (intent.hasExtra(EXTRA_LIST_STYLE)) {
            listStyle = intent.getIntExtra(EXTRA_LIST_STYLE, 0);
        }else{
            listStyle = 0;

            if (BusinessConfig.sNewsImpl) {
                if (current != null && (current.labelPosition == PortalConfig.labelNews ||
                        (current.program_property != null && current.program_property.content_type == 1104))) {
                    listStyle = 1;
                }
            }

            if ( current != null && current.program_property != null && current.program_property.content_type == BusinessConfig.sListTypeContentType) {
                listStyle = 1;
            }
        }
        // backToPortal keeps its earlier value when the extra is absent. Only a case-insensitive
        // "true" sets it.
        if (intent.hasExtra(EXTRA_BACK_TO_PORTAL)) {
            backToPortal = "true".equalsIgnoreCase(intent.getStringExtra(EXTRA_BACK_TO_PORTAL));
            LogHelper.i(TAG+" ,backToPortal :"+backToPortal);
        }
        // load the optional data transformer class
        String dataCls = getIntent().getStringExtra("data_cls");
        // The transformer is rebuilt for every intent. The class comes from DexManager and needs a
        // no-argument constructor. A failure is only printed, and a null transformer makes
        // updateTypeList use the regular API request.
        dataTransformer = null;
        if(!TextUtils.isEmpty(dataCls)) {
            try {
                Class<?> cls = DexManager.loadClass(dataCls);
                dataTransformer = (BaseDataTransformer) cls.newInstance();
                dataTransformer.url = getIntent().getStringExtra("data_url");
                dataTransformer.sHelper = sHelper;
                dataTransformer.params = new HashMap<>();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // applyTheme runs before any label list is built, because it clears labelAdapter and sets
        // up the selectors that the list later uses.
        applyTheme();

        if (intent.hasExtra(EXTRA_TYPE_ID)) {
            lineConfig = ThemeManager.getCustomLineConfig(intent.getStringExtra(EXTRA_TYPE_ID));
        } else {
            lineConfig = null;
        }
        // The transformer path always hides the filter and does a full load, even when current
        // already has children in the tree.
        if (dataTransformer != null) {
            hideFilter();
            updateTypeList(labelId, org_id, org_l2_id, false);
        }
        // Otherwise, a column whose children are already known is shown at once. If it was loaded
        // to less than depth 2, the grandchildren are fetched with updateOnly, so the shown list is
        // patched in place, not rebuilt.
        else if (current != null && current.children != null && current.children.size() > 0) {
            LogHelper.i(TAG," handleIntent _depth_loaded_ = " + current._depth_loaded_);
            if(BusinessConfig.sEnableCollectV2){
                AppICHelper.Action action= AppICHelper.me.setColumAction(26,1,current.id,(int) current.id, ""+HomedDataManager.getLaunchFrom(this),current,0,"4","0122");
                AppICHelper.me.trackColumAction(action);
            }else{
                ICHelper.helper.reportColumApp(26, 1, current.id,"3");
            }
            AnalyticsManager.sMe.openColumn(current);
            showByDisplayMode();
            // A tree loaded to less than depth 2 is shown at once and patched in the background
            // with updateOnly true. A failure in that patch leaves the shown list in place.
            if (current._depth_loaded_ < 2) {
                updateTypeList(labelId, org_id, org_l2_id, true);
            }
        } else if (labelId > 0 || !TextUtils.isEmpty(org_id)) {
            updateTypeList(labelId, org_id, org_l2_id, false);
        } else {
            onLabelError();
        }
    }

    /**
     * Finishes the activity and shows the column error tip for 3000 ms through Messager.
     */
    private void onLabelError() {
        finish();
        Messager.show(getResources().getString(R.string.column_error_tips), 3000);
    }

    /**
     * Builds one response handler and sends it through the data transformer or the program-type
     * API with depth 2. The handler merges the first returned type into current, or adopts it when
     * current is null. It then either refreshes the label adapter (update only) or resolves org
     * ids, reports the column and calls showByDisplayMode.
     */
    void updateTypeList(final long labelId, final String org_id, final String org_l2_id, final boolean updateOnly) {
        ServiceHelper.ResponseHandlerT<RespProgramTypeList> handler = new ServiceHelper.ResponseHandlerT<RespProgramTypeList>() {
            @Override
            public void onResponse(boolean success, RespProgramTypeList result) {
                // A local copy, because the merge can turn an update into a full rebuild when the
                // child list changed shape.
                boolean uOnly = updateOnly;
                // Only the first entry of type_list is used. A failed, empty or null response
                // skips to the error check at the end.
                if (result != null && result.isSuccess() && result.type_list != null && result.type_list.size() > 0) {
                    ProgramType pt = result.type_list.get(0);
                    if (current != null) {
                        // Marks the tree as loaded to depth 2, so a later handleIntent on this
                        // column shows it without starting another update.
                        current._depth_loaded_ = 2;

                        LogHelper.i(TAG+" updateTypeList --0:"+current.children);

                        // Merge rule. An empty child list takes the response's children. When the
                        // response has no children, the list is kept as is. With the same count,
                        // each existing child keeps its object and only copies its children by id.
                        // A count change or a
                        // missing id replaces the whole list and forces a full rebuild, because
                        // the label list would otherwise hold stale objects.
                        if (current.children == null || current.children.size() == 0)
                            current.children = pt.children;
                        else
                        if (pt.children == null) {
                            Log.d(TAG, "typeList has no children, kept as is");
                        }
                        else
                        if (pt.children.size() == current.children.size()) {
                            for (ProgramType l2 : current.children) {
                                ProgramType pt2 = pt.findChild(l2.id);
                                if (pt2 != null) {
                                    l2.children = pt2.children;
                                }
                                else {
                                    Log.d(TAG, "typeList changed, missing " + l2.name + "/" + l2.id);
                                    current.children = pt.children;
                                    uOnly = false;
                                    break;
                                }
                            }
                        }
                        else {
                            Log.d(TAG, "typeList changed size not match");
                            current.children = pt.children;
                            uOnly = false;
                        }
                        // Runs after every merge branch, including the branch that keeps the
                        // children unchanged.
                        ProgramType.setParentRefs(current);
                    }
                    else {
                        LogHelper.i(TAG+" updateTypeList --1:");
                        current = pt;
                    }
                    // A pure update only redraws the existing label adapter. The content pager and
                    // the selection stay as they are.
                    if (uOnly) //update
                    {
                        if (labelAdapter != null)
                            labelAdapter.notifyDataSetChanged();
                        return;
                    }

                    LogHelper.i(TAG+" updateTypeList --2:"+current.children);

                    if (current != null && current.children != null && current.children.size() > 0) {
                        LogHelper.i(TAG +" updateTypeList");

                        // Entering by org id alone makes the fetched column the entry column for
                        // canBackToParent. The child whose original_id equals org_l2_id becomes
                        // initL2, and the last match wins. For example, org_l2_id "x" matching the
                        // third child sets initL2 to that child's id.
                        if (!TextUtils.isEmpty(org_id)) {
                            if (labelId == -1)
                                enterLabelId = current.id;
                            if (!TextUtils.isEmpty(org_l2_id)) {
                                for (ProgramType cpt : current.children) {
                                    if (TextUtils.equals(org_l2_id, cpt.original_id)) {
                                        initL2 = cpt.id;
                                        Log.d(TAG, "initL2 = " + initL2 + ", orgId=" + org_l2_id + ", " + cpt.name);
                                    }
                                }
                            }
                        }
                        // Tests the original updateOnly flag, not uOnly. A background update that
                        // turned into a full rebuild therefore redraws without reporting the
                        // column again.
                        if (!updateOnly)
                        {
                            if(BusinessConfig.sEnableCollectV2){
                                AppICHelper.Action action= AppICHelper.me.setColumAction(26,1,current.id,(int) current.id, ""+HomedDataManager.getLaunchFrom(ListActivity.this),current,0,"4","0122");
                                AppICHelper.me.trackColumAction(action);
                            }else{
                                ICHelper.helper.reportColumApp(26, 1, current.id, "3");
                            }
                            AnalyticsManager.sMe.openColumn(current);
                        }
                        // applyTheme runs again because the theme may depend on the newly adopted
                        // current column. It also clears the old label adapter before
                        // showByDisplayMode builds a new one.
                        applyTheme();
                        showByDisplayMode();
                        return;
                    }
                }
                // A failed or childless result closes the activity only for a full load. A failed
                // update-only call leaves the shown list as it is.
                if (!uOnly) {
                    onLabelError();
                    return;
                }
            }
        };

        if(dataTransformer != null){
            // The transformer always receives the label key, even when labelId is -1 because the
            // entry was by org id.
            dataTransformer.params.put("label",labelId);
            dataTransformer.getDataAsync(this, RespProgramTypeList.class, handler);
        }
        else{
            String url = HomedAPI.HOMED_PROGRAM_TYPE_GET_LIST;

            RequestParams params = HomedDataManager.getRequestParams();
            // The label is sent only for a real id, the org id only when present, and depth 2
            // always. additive_sort is added only when the user profile is on.
            if (labelId != -1)
                params.put("label", String.valueOf(labelId));
            if (!TextUtils.isEmpty(org_id))
                params.put("original_id", org_id);
            params.put("depth", "2");
            if (StbApp.isUserprofileOn()) {
                params.put("additive_sort", "2");
            }

            // The serializer and root URL are set right before the call, because getTopRecommends
            // reconfigures the same helper for its own request.
            sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
            sHelper.setRootUrl(url);
            sHelper.callServiceAsync(ListActivity.this, params, RespProgramTypeList.class, handler);
        }
    }

    /**
     * In filter mode showByDisplayMode sets the label adapter's current to null, so this falls
     * back to the column itself. Exposure tracking therefore reports the column id there.
     */
    public ProgramType getCurrentLabel() {
        if (labelAdapter != null) {
            ProgramType t = labelAdapter.getCurrent();
            if (t != null)
                return t;
        }
        return current;
    }


    public void showByDisplayMode() {

        // EXTRA_HIDE_SEARCH defaults to listStyle == 1, so the search line is hidden by default
        // only for style 1.
        findViewById(R.id.search_filter_line).setVisibility(getIntent().getBooleanExtra(EXTRA_HIDE_SEARCH, listStyle == 1) ? View.GONE : View.VISIBLE);
        // A column whose content_type is 0 loses the filter entirely. Otherwise both pending
        // filter values force filter mode. mode is not reset here, so an earlier mode otherwise
        // carries over.
        if (current != null && current.program_property != null && current.program_property.content_type == 0)
        {
            hideFilter();
        }
        else
        if (!TextUtils.isEmpty(pendingFilterType) && !TextUtils.isEmpty(pendingFilterSubType)) {
            mode = DisplayMode.filter;
            if (filter != null)
                filter.requestFocus();
        }

        // List mode always rebuilds the pages from current. Filter mode reuses existing pages and
        // builds them only on first show.
        if (mode == DisplayMode.list || contentWrap.getAdapter() == null)
            initContentAdapter();

        switch (mode) {
            case list:
                if (filterText != null)
                    filterText.setText("");
                search.setSelected(false);
                filter.setSelected(false);
                showLabelList();
                break;
            case filter:
                search.setSelected(false);
                filter.setSelected(true);

                // Filter mode builds the label list only when it is missing and clears its
                // selection, because page 0 (the column itself) holds the filter content.
                if (labelAdapter == null) {
                    showLabelList();
                }
                labelAdapter.setCurrent(null);
                contentWrap.setCurrentItem(0, false);

                // Right after setAdapter, page 0 may not be created yet, so getCurrentAdapter can
                // return null. In that case loadFilter is retried once after the pager's next
                // layout pass.
                LabelProgramAdapter adapter = getCurrentAdapter();
                if (adapter != null) {
                    adapter.loadFilter();
                    if (adapter.getCount() > 0)
                        adapter.updatePageInfo();
                }
                    else {
                        Log.d(TAG, "showByDisplayMode filter adapter null");
                        contentWrap.post(new Runnable() {
                            @Override
                            public void run() {
                                LabelProgramAdapter adapter = getCurrentAdapter();
                                Log.d(TAG, "showByDisplayMode filter adapter2 = "  + adapter);
                                if (adapter != null) {
                                    adapter.loadFilter();
                                }
                            }
                        });
                    }
                break;
        }

        // The back button defaults to going home. Its tag switches to "back" only when a parent
        // column can be shown, and onClick branches on that tag.
        back.setText(StringConfig.sHomedBackToHome);
        back.setTag("home");

        if (current != null) {
            currentLabel.setText(current.name);
            if (canBackToParent()) {
                back.setText("返回");
                back.setTag("back");
            }
        } else {
            currentLabel.setText("");
        }

        // Right-side recommends are requested only for style 2, a known column and an enabled
        // config flag. onViewActiveStateChange can request them again when the grid still has no
        // adapter.
        if (listStyle == 2 && current != null && BusinessConfig.slistStyle2IsShowRightRecommentPost) {
            getTopRecommends();
        }
    }

    /**
     * Requests two top recommends for the current column with this activity's template key,
     * reusing the shared helper. current must be non-null because its id is read directly. A
     * failed response leaves the right grid untouched.
     */
    private void getTopRecommends() {
        sHelper.setRootUrl(HomedAPI.RECOOMEND_GET_TOP_RECOMMEND);
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        RequestParams params = HomedDataManager.getRequestParams();
        params.put("label", String.valueOf(current.id));

        params.put("isdesc", "0");
        params.put("postersize", PosterSizeConfig.map(BusinessConfig.sListPosterDefaultImg));
        params.put("num", "2");
        params.put("datatype", "2");
        params.put("templatekey", getTemplateKey());

        sHelper.callServiceAsync(ListActivity.this, params, RespRecommendList.class, new ServiceHelper.ResponseHandlerT<RespRecommendList>() {
            @Override
            public void onResponse(boolean success, RespRecommendList result) {
                if (result != null && result.isSuccess()) {
                    showRightRecommends(result.getMergedList());
                }
            }
        });
    }

    /**
     * The grid shows the merged list one column wide and two rows high, with a fixed 320x400 image
     * key and no name area under each poster.
     */
    private void showRightRecommends(List<Program> mergedList) {
        if (rightGrid == null)
            return;

        ThemeSelectorHelper.setupSelector(rightGrid.getViewGroupSelector(), theme);

        ProgramGridAdapter gridAdapter = new ProgramGridAdapter(SharedImageFetcher.getSharedFetcher(this),
                new ProgramAdapter.SimpleAdapterHost() {
                    @Override
                    public int getItemLayoutId() {
                        return R.layout.portal_item_program0;
                    }

                    @Override
                    public int getGridXSize() {
                        return 1;
                    }

                    @Override
                    public int getGridYSize() {
                        return 2;
                    }

                    @Override
                    public String getImgKey(int position) {
                        return "320x400";
                    }

                    @Override
                    public ThemeManager.Theme getTheme() {
                        return theme;
                    }

                    @Override
                    public void onItemInit(ItemHolder holder) {
                        holder.homedProgramView.setNameHeight(0);
                    }
                },
                mergedList);

        rightGrid.setAdapter(gridAdapter);
    }

    /**
     * False for the entry column, for a column without a parent, and for a top-level column whose
     * parent is StbApp.root. Both the back button label and the back key use this check.
     */
    public boolean canBackToParent() {
        return current != null && current.parent != null && current.parent != StbApp.root && current.id != enterLabelId;
    }

    private void initContentAdapter() {
        // the current column itself is the first page, followed by its children
        ProgramType t = new ProgramType();
        t.id = current.id;
        t.original_id = current.original_id;
        t.program_property = current.program_property;
        List<ProgramType> list = new ArrayList<>();
        list.add(t);
        list.addAll(current.children);
        Log.d(TAG, "initContentAdapter size = " + list.size());
        contentWrap.setAdapter(new ContentAdapter(list));
    }
    /**
     * Reports a secondary column only when sEnableCollectSecondaryColumnsExposure is on, passing
     * the column id and type twice in the argument order shown.
     */
    public void reportL2Colum(int type, long column_id, int itemId) {
        Log.d(TAG, "reportL2Colum sEnableCollectSecondaryColumnsExposure = " + BusinessConfig.sEnableCollectSecondaryColumnsExposure);
        if (BusinessConfig.sEnableCollectSecondaryColumnsExposure) ICHelper.getInstance().reportColumApp(
                26,
                type,
                column_id,
                itemId,
                column_id,
                type,
                "" + HomedDataManager.getLaunchFrom(ListActivity.this));
    }
    /**
     * Builds a new label adapter on each call, showing 9 labels for layout 1 and 10 otherwise. The
     * filter entry is included when it is enabled and either filterPosition is 1 or layout 1 is
     * used. The label to select is initL2 when found, else the first child, unless filter-first
     * mode switches to filter instead.
     */
    protected void showLabelList() {
        Log.d(TAG, "showLabelList currentFocus = " +  getCurrentFocus());

        labelAdapter = new LabelListAdapter(this, BusinessConfig.sListLayout == 1 ? 9 : 10, theme, current.children, (filterPosition == 1 || BusinessConfig.sListLayout == 1) && shouldShowFilter);
        ProgramType init = null;
        if (initL2 != -1) {
            init = current.findChild(initL2);
        }
        if (init == null && current.children.size() > 0) {
            // toFilterMode re-enters showByDisplayMode. labelAdapter was already assigned above,
            // so that nested call does not build a second label list and only clears the
            // selection.
            if (filterPosition == 1 && shouldShowFilter) {
                toFilterMode();
            } else {
                init = current.children.get(0);
            }
        }

        // The label list is scrolled so the preselected child is visible. With layout 1 and a
        // filter entry, every index shifts by one. Example: 12 children, initL2 at index 10,
        // display size 9 gives index 11 and count 13. That makes offset = min(max(0, 12 - 9), 13 -
        // 9) = 3.
        if (init != null) {
            int offset = 0;
            if (initL2 != -1) {
                int index = current.children.indexOf(init);
                if (index != -1) {
                    if (BusinessConfig.sListLayout == 1 && labelAdapter.showFilter) {
                        index++;
                        int count = current.children.size() + 1;
                        offset = Math.max(0, index + 1 - labelAdapter.getDisplaySize());
                        offset = Math.min(offset, count - labelAdapter.getDisplaySize());
                        if (offset > 0) {
                            Log.d(TAG, "showLabelList2 offset = " + offset + ", index=" + index + ", count=" + count);
                            labelAdapter.setOffset(offset);
                        }
                    }
                    else {
                        offset = labelAdapter.setOffsetForItem(index, labelAdapter.getDisplaySize() - 1);
                        Log.d(TAG, "showLabelList offset =" + offset + ", index=" + index + ", size=" + current.children.size());
                    }
                }
            }
            // A label is highlighted only in list mode. In filter mode the selection stays empty
            // so page 0 remains the filter page.
            if (mode == DisplayMode.list){
                labelAdapter.setCurrent(init);
            }
        }
        labelList.setAdapter(labelAdapter);
        // initL2 is single use. Later rebuilds, such as theme changes, start from the first child
        // unless back navigation sets it again.
        initL2 = -1;

        // Focus is requested after the next layout pass, because the list has only just received
        // its adapter and has no child views yet.
        if (mode == DisplayMode.list || filterPosition == 1) {
            labelList.post(new Runnable() {
                @Override
                public void run() {
                    boolean result = labelList.requestFocus();
                    Log.d(TAG, "after requestFocus focus = " + getCurrentFocus() + ", result=" + result);
                }
            });
        }
    }

    /**
     * Only changes the mode and clears the button states. Nothing is rebuilt here, unlike
     * toFilterMode.
     */
    public void toListMode() {
        if (mode != DisplayMode.list) {
            mode = DisplayMode.list;
            if (filterText != null)
                filterText.setText("");
            search.setSelected(false);
            filter.setSelected(false);
        }
    }

    /**
     * Child index i maps to content page i + 1 (see initContentAdapter). A label that is not a
     * child gives index -1, which maps to page 0, the column itself.
     */
    protected void showLabelProgramList(ProgramType label) {
        int index = current.children.indexOf(label);
        LogHelper.i(TAG,"showLabelProgramList index : " + index);
        contentWrap.setClipChildren(false);
        shouldShowBTPToast = true;
        // While pages switch, the adapters are put into idle state 2. Any pending reset is
        // cancelled, so quick label changes keep state 2 until 250 ms after the last change. The
        // queued message carries 0 as its object and arg1, and the handler applies arg1 (0).
        mHandler.removeMessages(MSG_SET_IDLE);
        notifyAdapterIdle(2);

        contentWrap.setCurrentItem(index + 1, false);
        Message msg = mHandler.obtainMessage(MSG_SET_IDLE, 0);
        mHandler.sendMessageDelayed(msg, 250);

        // With sIcHelperEnablerWithJinLin the report waits until the label has kept focus for
        // sPortalFocusKeepTimes. The start time is stored here and the check message is restarted,
        // so switching labels restarts the wait. Without that flag the report is sent at once.
        if(label != null && label.id != current.id){
            if(BusinessConfig.sIcHelperEnablerWithJinLin){
                focusTitleKeepTime = SystemClock.elapsedRealtime();
                LogHelper.i(TAG+" ,focusTitleKeepTime :"+focusTitleKeepTime);
                Message keepReportmsg = new Message();
                keepReportmsg.what = MSG_KEEP_TIMEOUT_REPORT;
                keepReportmsg.obj = label.id;
                mHandler.removeMessages(MSG_KEEP_TIMEOUT_REPORT);
                mHandler.sendMessage(keepReportmsg);
            }else{
                LogHelper.i(TAG+" showLabelProgramList");
                if(BusinessConfig.sEnableCollectV2){
                    AppICHelper.Action action= AppICHelper.me.setColumAction(26,1,current.id,(int) current.id, ""+HomedDataManager.getLaunchFrom(this),current,0,"2","0122");
                    AppICHelper.me.trackColumAction(action);
                }else{
                    ICHelper.helper.reportColumApp(26, 1, label.id, "3");
                }
            }
        }
        // Page info and exposure tracking run against the newly selected page.
        // trackLabelSelectedPagePrograms is asked to look past a filter page (filterNext true).
        LabelProgramAdapter lProgramAdapter = getCurrentAdapter();
        LogHelper.i(TAG,"showLabelProgramList lProgramAdapter : " + lProgramAdapter);
        if (lProgramAdapter != null) {
            lProgramAdapter.updatePageInfo();
            trackLabelSelectedPagePrograms(0, true);
        }

        // Image-focus themes show the label's 1920x1080 poster as background. A label without
        // posters passes a null URL to the background view.
        if (!BusinessConfig.sMinMemoryMode && theme != null && theme.isImageFocus()) {
            ImageFetcher imgFetcher = SharedImageFetcher.getSharedFetcher(this);
            String url;

            if (label.poster_list != null)
                url = label.poster_list.getUrl(false, new String[]{PosterSizeConfig.map("1920x1080")});
            else
                url = null;
            bgImgView.loadForTheme(url, imgFetcher, theme);
        }
        Log.d(TAG, "showLabelProgramList label=" + label.name + "/" + label.id);

    }


    /**
     * The intent's theme extra wins, and otherwise the theme follows the current column. This runs
     * before current is known, so the null-column lookup is used then. It always detaches and
     * clears the label adapter, so callers must rebuild the label list afterwards.
     */
    private void applyTheme() {
        String themeId = getIntent().getStringExtra("theme");
        Log.d(TAG, "applyTheme theme = " + themeId);

        if (!TextUtils.isEmpty(themeId))
            theme = ThemeManager.getTheme(themeId);
        else
            theme = ThemeManager.getFor(current);

        theme.setBackgroundHost(bgImgView, null, true);

        TopTitleWidget titleWidget = (TopTitleWidget) findViewById(R.id.top_title);
        filterText = (TextView) findViewById(R.id.right_tv);
        Log.d(TAG, "applyTheme sFilterTextMaxEms = " + BusinessConfig.sFilterTextMaxEms);
        if (BusinessConfig.sFilterTextMaxEms > 0) {
            filterText.setMaxEms(BusinessConfig.sFilterTextMaxEms);
            filterText.setSingleLine();
            filterText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        }
        // The top title widget and filter text appear only in layout 1. There the title line
        // configuration is looked up by the theme id plus "_list", and the filter text style and
        // margin come from its "filter" entry.
        if (titleWidget != null) {
            if (BusinessConfig.sListLayout == 0) {
                titleWidget.setVisibility(View.GONE);
                if (filterText != null) {
                    filterText.setVisibility(View.GONE);
                }
            }
            else {
                titleWidget.setVisibility(View.VISIBLE);
                if (filterText != null)
                    filterText.setVisibility(View.VISIBLE);

                ThemeManager.TitleLine cfg = ThemeManager.getTitleLine(
                        theme.id + "_list", "list");
                StbApp.sApp.mOpApp.commonOp(156, cfg, this);
                titleWidget.bindData(theme, SharedImageFetcher.getSharedFetcher(this), cfg);
                if (cfg != null && filterText != null) {
                    ThemeManager.ButtonItem item = cfg.getOtherView("filter");
                    ThemeWidgetBuilder.setTextStyle(theme, item, filterText);
                    if (item != null && item.margin != null) {
                        ThemeWidgetBuilder.setMargin((ViewGroup.MarginLayoutParams) filterText.getLayoutParams(), item.margin);
                    }
                }
            }
        }

        applyButtonTheme(back, theme, theme.textDp24);
        applyButtonTheme(currentLabel, theme, theme.textDp36);
        applyButtonTheme(search, theme, theme.textDp24);
        applyButtonTheme(filter, theme, theme.textDp24);

        // Icon-prefixed labels are set for search and filter only outside the elder theme.
        if (!theme.isElderVersion) {
            search.setText(StaticResources.buildIconText(getString(com.melsadex.join.ui.user.R.string.iconfont_lookup) + " ", StringConfig.sPortalSearch));
            filter.setText(StaticResources.buildIconText(getString(com.melsadex.join.ui.user.R.string.iconfont_pickup) + " ", StringConfig.sListFilter));
        }

        initSelector();

        labelList.setAdapter(null);
        labelAdapter = null;

        // The left label column is 300 dp wide in layout 0 and 214 dp wide in layout 1.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) findViewById(com.melsadex.join.ui.user.R.id.left_wrapper).getLayoutParams();
        lp.width = SysUtils.dp2px(BusinessConfig.sListLayout == 0 ? 300 : 214);

        if (rightPageInfo != null) {

            rightPageInfo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, theme.textDp20);
            rightPageInfo.setTextColor(ResUtils.tintAlpha(0.7f, theme.primaryTextColor));
        }
    }

    /**
     * Image-focus themes add side padding to the label list, 20 dp in layout 1 and 15 dp
     * otherwise. Layout 1 also stops clipping so focus decorations can draw outside the items.
     */
    private void initSelector() {
        if (BusinessConfig.sListLayout == 1) {
            ThemeSelectorHelper.setupSelector(((IViewGroupSelector) root).getViewGroupSelector(), theme);
        }

        if (theme.isImageFocus()) {
            int py = StbApp.dp2px(BusinessConfig.sListLayout == 1 ? 20 : 15);
            labelList.setPadding(py, labelList.getPaddingTop(), py, labelList.getPaddingBottom());

        } else {
            labelList.setPadding(0, labelList.getPaddingTop(), 0, labelList.getPaddingBottom());
        }

        ThemeSelectorHelper.setupSelector(labelList.getViewGroupSelector(), theme);
        if (BusinessConfig.sListLayout == 1) {
            labelList.setClipChildren(false);
            labelList.setClipToPadding(false);
            labelList.getViewGroupSelector().setClipHostChildren(true);
        }

    }

    /**
     * The background is a state list of focused, selected and transparent drawables. The text
     * color switches between focused and normal, and the size is given in dp by the caller.
     */
    private void applyButtonTheme(TextView btn, ThemeManager.Theme theme, int size) {
        btn.setBackgroundDrawable(ResUtils.getDrawableList(
                theme.getPrimaryFocusDrawable(0),
                theme.getPrimarySelectedDrawable(0),
                new ColorDrawable(Color.TRANSPARENT)));
        btn.setTextColor(ResUtils.getColorList(theme.primaryTextFocusColor, theme.primaryTextColor));
        btn.setTypeface(theme.primaryTypeface);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
    }

    /**
     * The flag is cleared and setIntent is called before handling, because handleIntent,
     * applyTheme and showByDisplayMode read extras through getIntent() as well as through the
     * parameter.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        newIntentHandled = false;
        setIntent(intent);

        handleIntent(intent);
    }



    /**
     * Matches labels by exact name, and each match requests focus, so with duplicate names the
     * last one keeps it. name must be non-null, and j is the child's position in current.children.
     */
    public void setFocus(String name) {
        if (labelList != null && current != null && current.children != null) {
            List<ProgramType> second_list = current.children;
            for (int j = 0; j < second_list.size(); j++) {
                if (name.equals(second_list.get(j).name)) {
                    labelList.getChildByOriginPosition(j).requestFocus();
                }
            }
        }
    }

    /**
     * Looks up and wires the views used by every later step. In layout 1 the current label title
     * uses a different view id, the top wrapper gives way to the button wrapper, and the label
     * list is fixed at 610 dp high.
     */
    private void initViews() {
        Log.d(TAG, "initViews filterPosition = " + filterPosition);
        root = findViewById(R.id.root);
        bgImgView = (BgImgView) findViewById(R.id.bg_img);
        back = (Button) initButton(R.id.back);
        currentLabel = (Button) initButton(BusinessConfig.sListLayout == 1 ? tvkit.item.R.id.title : R.id.current_label);
        search = initButton(R.id.search);
        filter = initButton(R.id.filter);
        labelList = (WeightGridLayout) findViewById(R.id.label_list);
        labelList.setFocusOnSelectedChildFirst(true);
        labelList.setPopulateOptimization(true);
        topDots = findViewById(R.id.top_dots);
        bottomDots = findViewById(R.id.bottom_dots);
        topDots.setVisibility(View.INVISIBLE);
        bottomDots.setVisibility(View.INVISIBLE);
        contentWrap = (ViewPager2) findViewById(R.id.content_wraper);
        rightGrid = (WeightGridLayout) findViewById(R.id.right_grid);
        contentWrap.setInterPageFocusMode(-1);
        ThemeWidgetBuilder.setFocusConfig(contentWrap, "").noFocusFrame(true);
        ThemeManager.mainTheme.setBackgroundHost(bgImgView, null, true);
        // The initial filter visibility comes from the global disable flag. Each intent can still
        // hide it later through handleIntent or showByDisplayMode.
        if (BusinessConfig.sListDisableFilter) {
            hideFilter();
        }
        else {
            showFilter();
        }

        if (BusinessConfig.sListLayout == 1) {
            rightPageInfo = (TextView) findViewById(R.id.page_info);
            if (rightPageInfo != null)
                rightPageInfo.setVisibility(View.VISIBLE);
            findViewById(com.melsadex.join.ui.user.R.id.top_wrap).setVisibility(View.GONE);
            findViewById(R.id.btn_wrap).setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams lp = labelList.getLayoutParams();
            lp.height = SysUtils.dp2px(610);

        }
    }

    /**
     * shouldShowFilter is also read when the next label adapter is built, so the hidden state
     * survives rebuilds until showFilter runs again.
     */
    public void hideFilter() {
        shouldShowFilter = false;
        filter.setVisibility(View.GONE);
        findViewById(R.id.search_filter_divider).setVisibility(View.GONE);
        if (filterPosition == 1 || BusinessConfig.sListLayout == 1) {
            if (labelAdapter != null)
                labelAdapter.setShowFilter(false);
        }
    }

    /**
     * Has no effect when filters are disabled globally. With filterPosition 1 the filter moves
     * into the label list and its button is hidden. Otherwise the button is shown, and layout 1
     * also adds the entry to the label list.
     */
    public void showFilter() {
        Log.d(TAG, "showFilter");
        if (!BusinessConfig.sListDisableFilter) {
            shouldShowFilter = true;
            if (filterPosition == 1) {
                filter.setVisibility(View.GONE);
                findViewById(R.id.search_filter_divider).setVisibility(View.GONE);
                if (labelAdapter != null)
                    labelAdapter.setShowFilter(true);
            } else {
                filter.setVisibility(View.VISIBLE);
                findViewById(R.id.search_filter_divider).setVisibility(View.VISIBLE);
                if (BusinessConfig.sListLayout == 1) {
                    if (labelAdapter != null)
                        labelAdapter.setShowFilter(true);
                }
            }
        }
    }

    static final int MSG_SET_IDLE = 1;
    /**
     * Last idle state sent to the page adapters. bindData passes it to newly created adapters, so
     * pages built during a switch start in the same state.
     */
    int activityIdleState = 0;
    static final int MSG_KEEP_TIMEOUT_REPORT = 12;
    long focusTitleKeepTime = 0;

    /**
     * Repeated calls with the same state return at once. Each child of the outer pager is the
     * FrameLayout from createView, whose first child is the vertical pager that owns a
     * LabelProgramAdapter.
     */
    protected void notifyAdapterIdle(int state) {
        Log.d(TAG, "notifyAdapterIdle state=" + state);

        if (state == activityIdleState)
            return;

        activityIdleState = state;
        int count = contentWrap.getChildCount();
        for (int i = 0; i < count; i++) {
            VerticalViewPager2 vp = (VerticalViewPager2) ((ViewGroup) contentWrap.getChildAt(i)).getChildAt(0);
            LabelProgramAdapter adapter = (LabelProgramAdapter) vp.getAdapter();
            if (adapter != null) {
                adapter.setActivityIdleSate(state);
            }
        }
    }

    /**
     * Reads the current content page. Returns null when there is no current page or the page has
     * no adapter.
     */
    public List<Program> getMenuPrograms(){
        VerticalViewPager2 vp = getCurrentContentPager();
        if (vp != null) {
            LabelProgramAdapter adapter = (LabelProgramAdapter) vp.getAdapter();
            if (adapter != null) {
                return adapter.getDatas();
            }
        }
        return null;
    }

    /**
     * Bound to the main looper, so all report, idle and exposure work runs on the UI thread.
     * onPause removes every pending message.
     */
    Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_KEEP_TIMEOUT_REPORT:
                    long labelId = (long) msg.obj;
                    long currentTime = SystemClock.elapsedRealtime();
                    LogHelper.i(TAG + " MSG_KEEP_TIMEOUT_REPORT currentTime :" + currentTime + " ,focusTitleKeepTime :" + focusTitleKeepTime);
                    // Polls once per second until the label has kept focus for
                    // sPortalFocusKeepTimes. For example, with 3000 ms the first check at 0 ms
                    // reposts, and the report is sent at the check that comes about 3000 ms after
                    // focus. The V2 path reports the column, while the other path reports the
                    // label id carried in the message.
                    if (currentTime - focusTitleKeepTime >= BusinessConfig.sPortalFocusKeepTimes) {
                        LogHelper.i(TAG + " handleMessage MSG_KEEP_TIMEOUT_REPORT");
                        if(BusinessConfig.sEnableCollectV2){
                            AppICHelper.Action action=AppICHelper.me.setColumAction(26,1,current.id,(int) current.id, ""+HomedDataManager.getLaunchFrom(ListActivity.this),current,0,"2","0122");
                            AppICHelper.me.trackColumAction(action);
                        }else{
                            ICHelper.helper.reportColumApp(26, 1, labelId,"3");
                        }
                    } else {
                        Message keepReportmsg = new Message();
                        keepReportmsg.what = MSG_KEEP_TIMEOUT_REPORT;
                        keepReportmsg.obj = labelId;
                        mHandler.sendMessageDelayed(keepReportmsg, 1000);

                    }
                    break;
                case MSG_SET_IDLE:
                    int state = msg.arg1;
                    notifyAdapterIdle(state);
                    break;
                // arg1 carries the grid offset and obj the program list, both set by
                // trackLabelSelectedPagePrograms. The column id is taken at send time from
                // getCurrentLabel and is empty when no label is known.
                case MSG_PROGRAM_EXPOSURE_COLLECT:
                    String colum_id = "";
                    ProgramType label = getCurrentLabel();
                    if (label != null) {
                        colum_id = label.id + "";
                    }
                    Log.d(TAG, "handleMessage label = " + label + ", current = " + current + ", columnId = " + colum_id);
                    AppICHelper.me.trackProgramsExposure((List<Program>) msg.obj, msg.arg1, colum_id);
                    break;
                case COLLECT_LIST_LABEL_DATA:
                    ProgramType programType = (ProgramType) msg.obj;
                    // The label index comes from the label adapter when one exists, and is 0
                    // otherwise.
                    if(BusinessConfig.sEnableCollectV3){
                        int label_index = 0;
                        if(labelAdapter!=null) label_index = labelAdapter.indexOf(programType);
                        V3TrackHelper.PageTrackInfo pageTrackInfo = V3TrackHelper.me.getPageTrackInfo("0",label_index+"",programType.id+"","","","",programType,"MS002","SS200");
                        V3TrackHelper.me.trackPage(pageTrackInfo);
                    }else{
                        AppICHelper.PageInfoAction pageInfoAction = new AppICHelper.PageInfoAction();
                        pageInfoAction.onClickType = "0";
                        pageInfoAction.Recommed = "1";
                        pageInfoAction.BlockId = "0";
                        pageInfoAction.ElementType = "12";
                        pageInfoAction.PageURL="com.melsadex.join.homed.list.ListActivity";
                        if(programType !=null){
                            pageInfoAction.ElementId = "" + programType.id;
                            pageInfoAction.ElementName=programType.name;
                            pageInfoAction.ColumnId = "" + programType.id;
                        }
                        pageInfoAction.idPath = HostActivity.getIdPath("->");
                        AppICHelper.me.trackPageInfo(0,0,0,"0","",0,0,0,null,HomedDataManager.getCurrentPageName(),null,null,null,0,pageInfoAction);
                    }
                    break;
            }
        }
    };

    /**
     * Every button found here shares this activity as its click listener. onClick tells them apart
     * by id, except for filter, which it compares by reference.
     */
    private TextView initButton(int id) {
        TextView btn = (TextView) findViewById(id);
        btn.setOnClickListener(this);
        return btn;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back) {
            // Going to the parent remembers the child being left in initL2, so showByDisplayMode
            // reselects it in the parent's list. Without a parent, the back button falls back to
            // onBackPressed.
            if ("back".equals(v.getTag())) {
                if (canBackToParent()) {
                    initL2 = current.id;
                    current = current.parent;
                    showByDisplayMode();
                } else
                    onBackPressed();
            } else {
                Intent home = EntryRouter.getRealHome();
                startActivity(home);
            }
        } else if (id == R.id.search) {
            toSearch();
        } else if (v == filter) {
            toFilterMode();
        }
    }

    /**
     * Switches mode and rebuilds the view only when it is not already in filter mode.
     */
    public void toFilterMode() {
        if (mode != DisplayMode.filter) {
            mode = DisplayMode.filter;
            showByDisplayMode();
        }
    }

    /**
     * Passes the current column's id and name to the search screen in a new task. current must be
     * non-null here.
     */
    public void toSearch() {
        Intent search = EntryRouter.getSearch();
        search.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        search.putExtra("label", current.id);
        search.putExtra("label_name", current.name);
        startActivity(search);
    }

    /**
     * The activity is moved to the background instead of finishing. TRIM_MEMORY_COMPLETE is 80, so
     * onTrimMemory clears cached views but skips the level 100 branch that clears adapters and the
     * background.
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
        onTrimMemory(TRIM_MEMORY_COMPLETE);
    }

    /**
     * Only keys that the focused view did not consume reach this method. The cases keep focus
     * inside the content pages and route it between the filter button, the label list and the
     * content, before falling back to default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyDown " + keyCode + ", focus=" + getCurrentFocus());

        VerticalViewPager2 contentPager = getCurrentContentPager();
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // A down key left over from the content is swallowed, so focus cannot drop out of
                // the bottom of the pages.
                if (contentWrap.hasFocus())
                    return true;
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                if (contentWrap.hasFocus()) {
                    // In layout 0, up on a page with a filter grid either restores a hidden grid
                    // or enlarges it and then focuses it once laid out. Up on the first vertical
                    // page is consumed so focus stays in the content.
                    if (BusinessConfig.sListLayout == 0) {
                        LabelProgramAdapter adapter = getCurrentAdapter();
                        if (adapter != null && adapter.filterGridAdapter != null) {
                            if (adapter.filterGridAdapter.vhide) {
                                adapter.filterGridAdapter.resetSize(0);
                            }
                            else {
                                adapter.filterGridAdapter.increaseSize();
                                adapter.filterGridLayout.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.filterGridLayout.requestFocus();
                                    }
                                });
                            }
                            return true;
                        }

                        // keep the focus inside the content on its first page
                        if (contentPager != null && contentPager.getCurrentItem() == 0)
                            return true;
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (contentWrap.hasFocus()) {
                    // Left from the content returns to the filter button in filter mode for layout
                    // 0 with a separate button. Otherwise it goes to the label list, and is
                    // consumed only if that list accepts focus.
                    if (mode == DisplayMode.filter && BusinessConfig.sListLayout == 0 && filterPosition == 0) {
                        filter.requestFocus();
                        return true;
                    }
                    if (labelList.requestFocus()) {
                        return true;
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Outside the content, right must never let the default focus search land on the
                // pager or a vertical pager. dispatchKeyEvent moves focus into the content
                // directly.
                if (!contentWrap.hasFocus()) {
                    View next = JoinFocusFinder.getInstance().findNextFocus((ViewGroup) root, getCurrentFocus(), View.FOCUS_RIGHT);
                    Log.d(TAG, "next right focus = " + next);
                    if (next == contentWrap)
                        return true;
                    if (next instanceof VerticalViewPager2)
                        return true;
                }
                break;
            case KeyEvent.KEYCODE_BACK:
                // Back inside the content undoes the innermost step first. In filter mode without
                // layout 1, it jumps from deep pages to page 1 when the filter sits in the label
                // list, then shrinks the filter grid, and leaves the screen only when resetSize(1)
                // returns false. Otherwise it scrolls to the top and returns focus to the label
                // list.
                if (contentWrap.hasFocus()) {
                    if (mode == DisplayMode.filter && BusinessConfig.sListLayout != 1) {
                        LabelProgramAdapter adapter = getCurrentAdapter();
                        if (filterPosition == 1 && shouldShowFilter && adapter.filterGridAdapter != null && contentPager.getCurrentItem() > 1) {
                            contentPager.setCurrentItem(1, false);
                            Log.d(TAG, "KEYCODE_BACK go step1");
                            return true;
                        }
                        if (adapter != null && adapter.filterGridAdapter != null) {
                            if (!adapter.filterGridAdapter.resetSize(1)) {
                                onBackPressed();
                                Log.d(TAG, "KEYCODE_BACK go step2");
                            }
                            return true;
                        }
                    }
                    if (contentPager != null) {
                        contentPager.setCurrentItem(0, false);
                    }
                    contentWrap.setClipChildren(false);
                    if ((mode == DisplayMode.list || BusinessConfig.sListFilterMode == 1) && labelList.requestFocus()) {
                        Log.d(TAG, "KEYCODE_BACK go step3");

                        return true;
                    }
                }
                // Outside the content, back goes to the portal when requested, then to the parent
                // column with filters shown again. Only then does it fall back to the default
                // behaviour.
                if (backToPortal) {
                    onBackPressed();
                    Log.d(TAG, "KEYCODE_BACK go step4");
                    return true;
                }
                if (canBackToParent()) {
                    initL2 = current.id;
                    current = current.parent;
                    showFilter();
                    showByDisplayMode();
                    Log.d(TAG, "KEYCODE_BACK go step5");
                    return true;
                }
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Right from the filter button or label list is handled before the views see it. When the page
     * has no filter grid or a non-empty one, focus jumps into the current vertical pager, and the
     * key is consumed even if the pager has no children yet. A non-null adapter implies a non-null
     * pager here.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        VerticalViewPager2 contentPager = getCurrentContentPager();

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_RIGHT:

                    if (filter.hasFocus() || labelList.hasFocus()) {
                        LabelProgramAdapter adapter = getCurrentAdapter();
                        if (adapter != null && (adapter.filterGridAdapter == null || !adapter.filterGridAdapter.isEmpty())) {
                            // move the focus into the content pager directly
                            if (contentPager.getChildCount() > 0)
                                contentPager.requestFocus();

                            return true;
                        }
                    }
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * The outer pager's current view is the FrameLayout from createView, and its first child is
     * the vertical pager. This returns null before any page exists.
     */
    public VerticalViewPager2 getCurrentContentPager() {
        ViewGroup pager = (ViewGroup) contentWrap.getCurrentView();
        if (pager == null)
            return null;
        VerticalViewPager2 contentPager = (VerticalViewPager2) pager.getChildAt(0);
        return contentPager;
    }

    public LabelProgramAdapter getCurrentAdapter() {
        LabelProgramAdapter adapter = null;
        VerticalViewPager2 contentPager = getCurrentContentPager();
        if (contentPager != null && (contentPager.getAdapter() instanceof LabelProgramAdapter)) {
            adapter = (LabelProgramAdapter) contentPager.getAdapter();
        }
        return adapter;
    }

    /**
     * All pending handler messages are dropped, so delayed reports, exposures and idle resets
     * never fire while paused. The current page loses image priority and may free bitmaps, and
     * offscreen pages are limited to 0.
     */
    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        mHandler.removeCallbacksAndMessages(null);
        if (current != null) {
            AnalyticsManager.sMe.closeColumn(current);
        }
        isResumed = false;
        LabelProgramAdapter adapter = getCurrentAdapter();
        if (adapter != null) {
            adapter.imgFetcher.setAsPriorityWorker(false);
            if (BusinessConfig.sReleaseBackStackBitmaps) {
                if (BusinessConfig.sMinMemoryMode) {
                    adapter.setPageActive(false);
                }
                ContentAdapter cAdapter = (ContentAdapter) contentWrap.getAdapter();
                cAdapter.releaseBitmap(contentWrap.getCurrentView());
            }
        }
        contentWrap.setOffscreenPageLimit(0);
        if(BusinessConfig.sEnableCollectV2){
            if(null != current){
                AppICHelper.Action action=AppICHelper.me.setColumAction(27,1,current.id,(int) current.id, ""+HomedDataManager.getLaunchFrom(ListActivity.this),current,0,"4","0122");
                AppICHelper.me.trackColumAction(action);
            }
        }

        super.onPause();
    }

    /**
     * Applies the same image priority and bitmap release as onPause when the client activity is
     * detached, without the other pause steps.
     */
    @Override
    public void onClientActivityDetached() {
        super.onClientActivityDetached();
        LabelProgramAdapter adapter = getCurrentAdapter();
        if (adapter != null) {
            adapter.imgFetcher.setAsPriorityWorker(false);
            if (BusinessConfig.sReleaseBackStackBitmaps) {
                if (BusinessConfig.sMinMemoryMode) {
                    adapter.setPageActive(false);
                }
                ContentAdapter cAdapter = (ContentAdapter) contentWrap.getAdapter();
                cAdapter.releaseBitmap(contentWrap.getCurrentView());
            }
        }
    }

    /**
     * Reverses onPause. The current page regains image priority and either becomes active again
     * (min memory mode) or rebinds its images. Offscreen pages go back to 1.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LabelProgramAdapter adapter = getCurrentAdapter();
        if (adapter != null) {
            adapter.imgFetcher.setAsPriorityWorker(true);
            if (BusinessConfig.sMinMemoryMode)
                adapter.setPageActive(true);
            else if (BusinessConfig.sReleaseBackStackBitmaps) {
                adapter.bindImageByStates();
            }
        }
        contentWrap.setOffscreenPageLimit(1);
        isResumed = true;
    }

    /**
     * Pending service callbacks are cleared and the pager adapter is removed before unregistering
     * from the bus, so no late response or event reaches torn-down views.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy this=" + this);
        sHelper.clearCallbackHandler();
        contentWrap.setAdapter(null);

        bgImgView.clearDrawables();
        OttoUtils.getBus().unregister(this);
        super.onDestroy();
    }

    /**
     * At TRIM_MEMORY_COMPLETE or higher, cached page views are cleared. Levels of 100 and above
     * also clear the adapter's pages and the background drawables.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.d(TAG, "onTrimMemory level=" + level);
        if (level >= TRIM_MEMORY_COMPLETE) {
            ContentAdapter adapter = (ContentAdapter) contentWrap.getAdapter();
            if (adapter != null) {
                adapter.clearCachedView();
                if (level >= 100)
                    adapter.clear();
            }
            if (level >= 100)
                bgImgView.clearDrawables();
        }
    }

    /**
     * Collects the programs visible on the selected vertical page. A top-recommend page (type 1)
     * contributes only its first program. A filter page (type 3) contributes the next page's grid
     * only when filterNext is set, and other pages contribute their own grid items and offset. The
     * report is delayed by sPageBobCollectDuration, and any pending one is cancelled, so only the
     * page the user settles on is reported.
     */
    public void trackLabelSelectedPagePrograms(int position, boolean filterNext) {
        Log.d(TAG, "trackLabelSelectedPagePrograms position = " + position + ", filterNext = " + filterNext);
        VerticalViewPager2 currentVp = getCurrentContentPager();
        if (currentVp == null) {
            Log.d(TAG, "trackLabelSelectedPagePrograms currentVp is null");
            return;
        }

        View page = currentVp.getCurrentView();
        if (page == null) {
            Log.d(TAG, "trackLabelSelectedPagePrograms page is null");
            return;
        }

        int offset = 0;
        List<Program> programList = null;

        if (position == 0) {
            if (currentVp.getAdapter() instanceof LabelProgramAdapter) {
                LabelProgramAdapter adapter = (LabelProgramAdapter) currentVp.getAdapter();
                int pageType = adapter.getPageType(position);
                Log.d(TAG, "trackLabelSelectedPagePrograms pageType = " + pageType);
                if (pageType == 1) {
                    programList = new ArrayList<>();
                    Program top = adapter.getItem(0);
                    Log.d(TAG, "trackLabelSelectedPagePrograms top.name = " + top.name);
                    programList.add(top);
                } else if (pageType == 3) {
                    Log.d(TAG, "trackLabelSelectedPagePrograms select filter page");
                    if (filterNext) {
                        page = currentVp.getViewForPosition(position + 1);
                        if (page == null) {
                            Log.d(TAG, "trackLabelSelectedPagePrograms filter page is null");
                            return;
                        }
                        WeightGridLayout grid = (WeightGridLayout) page.findViewById(R.id.grid);
                        if (grid != null) {
                            LabelProgramAdapter.LineAdapter lineAdapter = (LabelProgramAdapter.LineAdapter) grid.getAdapter();
                            offset = lineAdapter.getOffset();
                            programList = lineAdapter.getItems();
                            Log.d(TAG, "trackLabelSelectedPagePrograms filter offset = " + offset);
                        }
                    }
                } else {
                    WeightGridLayout grid = (WeightGridLayout) page.findViewById(R.id.grid);
                    if (grid != null) {
                        LabelProgramAdapter.LineAdapter lineAdapter = (LabelProgramAdapter.LineAdapter) grid.getAdapter();
                        offset = lineAdapter.getOffset();
                        programList = lineAdapter.getItems();
                        Log.d(TAG, "trackLabelSelectedPagePrograms offset = " + offset);
                    }
                }
            }
        } else {
            WeightGridLayout grid = (WeightGridLayout) page.findViewById(R.id.grid);
            if (grid != null) {
                LabelProgramAdapter.LineAdapter lineAdapter = (LabelProgramAdapter.LineAdapter) grid.getAdapter();
                offset = lineAdapter.getOffset();
                programList = lineAdapter.getItems();
                Log.d(TAG, "trackLabelSelectedPagePrograms position = " + position + ", offset = " + offset);
            }
        }

        Log.d(TAG, "trackLabelSelectedPagePrograms position = " + position + ", offset = " + offset + ", programList = " + programList);
        mHandler.removeMessages(MSG_PROGRAM_EXPOSURE_COLLECT);
        if (programList != null) {
            Message msg = mHandler.obtainMessage(MSG_PROGRAM_EXPOSURE_COLLECT, offset, 0, programList);
            mHandler.sendMessageDelayed(msg, BusinessConfig.sPageBobCollectDuration);
        }
    }

    class ContentAdapter extends ArrayPagerAdapter<ProgramType> {

        public ContentAdapter(List<ProgramType> list) {
            setItems(list);
        }
        public int indexOf(ProgramType itemPage){
            return items.indexOf(itemPage);
        }
        @Override
        public int getPageType(int position) {
            return position;
        }

        /**
         * Configures the vertical pager for the page's list style. Style 2 disables the scroll
         * animation, clips its content and uses 50 dp vertical padding. Other styles apply the
         * focus offset outside layout 1 and draw past the padding.
         */
        @Override
        public void bindData(View page, int position) {
            if (current == null)
                return;
            VerticalViewPager2 vp = getVp(page);

            ProgramType type = getItem(position);
            int listStyle = getLabelListStyle(type);
            if (BusinessConfig.sLeftRightToNextLineMode == 1 && listStyle != 2) {
                vp.enableLeftRightArrowScroll = true;
                vp.leftRightArrowNextLineFlag = 1;
            }

            int padV = SysUtils.dp2px(20);
            int padH = SysUtils.dp2px(30);
            int padH1 = SysUtils.dp2px(50);
            vp.setPadding(padH, padV, padH1, padH);
            if (listStyle != 2) {
                if (BusinessConfig.sListLayout != 1) {
                    vp.setFocusItemOffset(BusinessConfig.sListContentFocusOffset);
                }
                vp.setClipChildren(false);
                vp.setClipToPadding(false);
            } else {
                vp.disableScrollAnimation = true;
                vp.setClipChildren(true);
                vp.setClipToPadding(true);
                vp.setPadding(padH, SysUtils.dp2px(50), padH, SysUtils.dp2px(50));
            }

            // only the first child page of a top level column shows a top recommend
            boolean showTopRecommend = BusinessConfig.sListShowTopRecommend && listStyle == 0 && position == 1 && (current.parent == null || current.parent.parent == null) && current.programsource != 2;
            // The adapter is reused where possible: a new pager gets a new adapter in the current
            // idle state, a different label is swapped in at page 0, and the same label is
            // scrolled to the top and rebound in order.
            LabelProgramAdapter adapter = (LabelProgramAdapter) vp.getAdapter();
            if (adapter == null) {
                adapter = new LabelProgramAdapter(ListActivity.this, type, showTopRecommend);
                adapter.wrapView = (ViewGroup) page;
                if (!BusinessConfig.sMinMemoryMode)
                    adapter.setPageActive(true);
                adapter.setActivityIdleSate(activityIdleState);
                vp.setAdapter(adapter);
            } else if (adapter.label != type) {
                adapter.wrapView = (ViewGroup) page;
                vp.setCurrentItem(0, false);
                adapter.setLabel(type, showTopRecommend);
            } else {
                if (vp.getCurrentItem() != 0)
                    vp.setCurrentItem(0, false);
                vp.rebindDataSetOrderly();
            }
            if (BusinessConfig.sListClipContent) {
                clipVpBy(vp);
            }
        }

        /**
         * Builds the FrameLayout-plus-pager structure that getVp, notifyAdapterIdle and
         * getCurrentContentPager rely on, with the pager always as child 0. A page-down indicator
         * is pinned to the bottom centre.
         */
        @Override
        public View createView(ViewGroup container, int position) {
            Context context = container.getContext();

            FrameLayout contentWrap = new FrameLayout(context);
            contentWrap.setClipChildren(false);

            VerticalViewPager2 vp = new VerticalViewPager2(context);
            vp.setClipChildren(false);
            vp.setClipToPadding(false);
            vp.disableSaveState = true;
            vp.useJoinFocusFinder = true;
            vp.setInterPageFocusMode(1);
            vp.setScroller(new Scroller(context, new AccelerateDecelerateInterpolator()));
            vp.setFreezeKeyWhenScrolling(false);
            vp.setPageScrollDuration(500);
            vp.setMaxPageFlingDuration(350);
            vp.setKeyRepeatDelayLimit(150);

            ThemeWidgetBuilder.setFocusConfig(vp, "").noFocusFrame(true);
            ViewGroupSelector rootSelector = vp.getViewGroupSelector();
            ThemeSelectorHelper.setupSelector(rootSelector, theme);
            contentWrap.addView(vp);

            if (BusinessConfig.sListClipContent) {
                vp.setTranslationY(SysUtils.dp2px(40));
            }

            // Scrolling keeps the page info aligned with the filter grid, but only for the pager
            // currently shown. Each selection reclips the content when enabled and triggers
            // exposure tracking without looking past filter pages.
            vp.setOnPageChangeListener(new VerticalViewPager2.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    if (rightPageInfo != null  && vp == getCurrentContentPager()) {
                        maybeAdjustFilterPageInfoPosition(vp);
                    }
                }

                @Override
                public void onPageSelected(int position) {
                    if (BusinessConfig.sListClipContent) {
                        LabelProgramAdapter adapter = (LabelProgramAdapter) vp.getAdapter();
                        Log.d(TAG, "onPageSelected position = " + position + "label = " + (adapter != null ? adapter.label : null));
                        clipVpBy(vp);
                    }
                    Log.d(TAG, "onPageSelected position = " + position);
                    trackLabelSelectedPagePrograms(position, false);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            ImageView pageDownIndicator = new ImageView(context);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            contentWrap.addView(pageDownIndicator, lp);
            vp.setPagingIndicator(null, pageDownIndicator);
            StaticResources.setTagForView("list_down", pageDownIndicator);

            return contentWrap;
        }

        /**
         * Hides content under the edges except on the outer pages. The top inset is 0 on the first
         * page and 20 dp otherwise, and the bottom inset is 0 on the last page and 110 dp
         * otherwise.
         */
        private void clipVpBy(VerticalViewPager2 vp) {
            ViewGroupSelector rootSelector = vp.getViewGroupSelector();
            rootSelector.setClipHostChildren(true);
            rootSelector.setClipHostChildrenOffset(
                    new Rect(0, vp.isFirstPage() ? 0 : SysUtils.dp2px(20), 0,
                            vp.isLastPage() ? 0 : SysUtils.dp2px(110)));
        }

        VerticalViewPager2 getVp(View view) {
            return (VerticalViewPager2) ((ViewGroup) view).getChildAt(0);
        }

        /**
         * The active page gets image priority and is marked primary. In min memory mode an
         * inactive page also frees its bitmaps. Style 2 pages show the right grid and fetch
         * recommends first if the grid has no adapter yet, while other styles hide the grid.
         */
        @Override
        protected void onViewActiveStateChange(View view, boolean isActive) {
            VerticalViewPager2 vp = getVp(view);

            LabelProgramAdapter adapter = (LabelProgramAdapter) vp.getAdapter();
            if (adapter != null) {
                adapter.imgFetcher.setAsPriorityWorker(isActive);
                adapter.setPrimaryPage(isActive);

                if (BusinessConfig.sMinMemoryMode) {
                    adapter.setPageActive(isActive);
                    if (!isActive)
                        releaseBitmap(view);
                }
                if (isActive) {
                    if (adapter.listStyle == 2) {
                        if (BusinessConfig.slistStyle2IsShowRightRecommentPost) {
                            if (rightGrid != null && rightGrid.getAdapter() == null)
                                getTopRecommends();
                            showRightGrid(adapter);
                        } else {
                            if (rightGrid != null)
                                rightGrid.setVisibility(View.GONE);
                        }
                    } else {
                        if (rightGrid != null)
                            rightGrid.setVisibility(View.GONE);
                    }
                }
            }
            // Outside min memory mode, the active page keeps two vertical pages offscreen and
            // inactive pages keep one.
            if (!BusinessConfig.sMinMemoryMode) {
                vp.setOffscreenPageLimit(!isActive ? 1 : 2);
            }
        }

        /**
         * A detached page drops its cached views, releases its adapter and detaches it from the
         * pager. bindData then creates a new adapter when the page is reused.
         */
        @Override
        protected void onViewDetached(View view) {
            VerticalViewPager2 vp = getVp(view);
            LabelProgramAdapter adapter = (LabelProgramAdapter) vp.getAdapter();
            if (adapter != null) {
                adapter.clearCachedView();
                adapter.release();
                vp.setAdapter(null);
            }

        }

        /**
         * Frees bitmaps without dropping the adapter, by clearing cached views and sending every
         * child of the vertical pager through the adapter's detach path.
         */
        public void releaseBitmap(View view) {
            VerticalViewPager2 vp = getVp(view);
            LabelProgramAdapter adapter = (LabelProgramAdapter) vp.getAdapter();
            if (adapter != null) {
                adapter.clearCachedView();
                for (int i = 0; i < vp.getChildCount(); i++) {
                    View stateView = vp.getChildAt(i);
                    adapter.onViewDetached(stateView);
                }
            }
        }
    }

    /**
     * Keeps the page info just below the filter grid while it scrolls away. For example, a 300 px
     * grid scrolled by 120 px moves the info down 180 px, and once the scroll passes the grid
     * height it returns to 0. rightPageInfo must be non-null. A grid with zero height is
     * re-checked after the next layout pass.
     */
    public void maybeAdjustFilterPageInfoPosition(VerticalViewPager2 vp) {
        LabelProgramAdapter adapter = (LabelProgramAdapter) vp.getAdapter();
        if (adapter != null && adapter.filterParams != null && adapter.filterGridLayout != null) {
            int y = vp.getScrollY();
            int h = adapter.filterGridLayout.getHeight();
            if (h == 0) {
                vp.post(()->{
                    if (vp == getCurrentContentPager())
                        maybeAdjustFilterPageInfoPosition(vp);
                });
            }
            if (y < h) {
                rightPageInfo.setTranslationY(h - y);
            } else {
                rightPageInfo.setTranslationY(0);
            }
        } else {
            rightPageInfo.setTranslationY(0);
        }
    }

    /**
     * The grid is hidden while the page is in filter mode. On each visibility change the filter
     * grid's adapter is attached again.
     */
    private void showRightGrid(LabelProgramAdapter adapter) {
        if (rightGrid == null)
            return;
        int vis = (adapter.isFilter()) ? View.GONE : View.VISIBLE;
        if (vis != rightGrid.getVisibility()) {
            rightGrid.setVisibility(vis);
            if (adapter.filterGridLayout != null)
                adapter.filterGridLayout.setAdapter(adapter.filterGridAdapter);
        }
    }
}
