/*
 * Shows one titled row of a portal screen as a horizontal pager of programs taken from a
 * MenuLineEntry. The constructor inflates the layout, applies horizontal padding and calls init,
 * which finds the title and pager and builds the adapter host. setLineEntry then stores the entry,
 * updates padding and title, and fills the pager through showProgramList, which subclasses
 * override. The host derives image keys and page widths from the entry type and item count. On
 * click, inside VideoPlayerActivity, it reports tracking and replays the chosen program. The
 * fetcher and any delegate host must be set before the first setLineEntry, because the adapter is
 * built with whatever mFetcher and host exist at that call.
 */
package com.melsadex.join.topway.homed.vod.ui.homed;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager2;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.melsadex.android.LogHelper;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.widget.SelectorRelativeLayout;

import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.stb.AppICHelper;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.util.APNGImageProcessor;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeSelectorHelper;
import com.melsadex.join.homed.stbportal.ui.widget.ItemHolder;
import com.melsadex.join.homed.stbportal.ui.widget.ProgramAdapter;
import com.melsadex.join.topway.homed.live.LiveActivity;
import com.melsadex.join.topway.homed.vod.VideoPlayerActivity;

import java.util.List;

import tvkit.item.R;

/**
 * 基础栏目
 */
public class BaseMenuLine extends SelectorRelativeLayout {
    public String TAG = this.getClass().getSimpleName();
    protected ImageFetcher mFetcher;
    protected TextView titleView;
    protected ViewPager2 viewPager;
    protected MenuLineEntry menuLineEntry;
    protected ProgramAdapter.AdapterHost host;
    protected ProgramAdapter.AdapterHost delegateHost;
    /**
     * Horizontal padding in dp on each side, converted with dp2px when applied; getPageWidth also
     * reads it, so a change here changes page widths too.
     */
    protected int padding = 84;
    protected ThemeManager.Theme theme;

    /**
     * init runs inside this constructor, through inflateLayout, before any subclass constructor
     * body executes.
     */
    public BaseMenuLine(Context context, int layoutId) {
        super (context);
        inflateLayout(layoutId);
    }

    protected void inflateLayout(int layoutId) {
        // A layoutId of zero or below skips inflation, so findViewById returns null and titleView
        // and viewPager stay null; later code null-checks both.
        if (layoutId > 0) {
            LayoutInflater.from(getContext()).inflate(layoutId, this, true);
        }
        // Clipping is turned off for children and padding, so items and the selector may draw
        // outside the row bounds and into the padding.
        setPadding(StbApp.dp2px(padding), 0, StbApp.dp2px(padding), 0);
        setClipChildren(false);
        setClipToPadding(false);
        init();
    }

    /**
     * Package-private so GridMenuLine can override it; the host is built even when the layout has
     * no pager.
     */
    void init() {
        theme = ThemeManager.mainTheme;

        titleView = (TextView)findViewById(R.id.title);

        viewPager = (ViewPager2)findViewById(com.melsadex.join.ui.ext.R.id.hpager);

        initAdapterHost();
        if (viewPager != null) {
            // The page margin in dp_px(30) matches the 30-unit gap that getPageWidth subtracts
            // between pages.
            viewPager.setPageMargin(SysUtils.dp2px(30));
            ThemeSelectorHelper.setupSelector(viewPager.getViewGroupSelector(), theme, true);
        }
    }

    /**
     * When the business flag is on, the APNG processor is registered on the given fetcher as well
     * as the fetcher being stored.
     */
    public void setImageFetcher(ImageFetcher fetcher) {
        mFetcher = fetcher;
        if (BusinessConfig.sEnableMenuLineJiShowPlayIcon)
            APNGImageProcessor.addTo(fetcher);
    }


    /**
     * A padding of -1 keeps the current value. For example, padding 60 gives 60 dp on each side
     * and a usable page width of 1280 - 120 = 1160 in getPageWidth. An empty name hides the title
     * instead of showing blank text.
     */
    public void setLineEntry(MenuLineEntry item) {
        if (item.padding != -1) {
            padding = item.padding;
            setPadding(StbApp.dp2px(item.padding), 0, StbApp.dp2px(item.padding), 0);
        }

        menuLineEntry = item;
        LogHelper.i(TAG,"titleView :"+titleView+";item.name = "+item.name+";type = "+item.type);
        if (titleView != null) {
            if (TextUtils.isEmpty(item.name)) {
                titleView.setVisibility(GONE);
            } else {
                titleView.setVisibility(VISIBLE);
                titleView.setText(item.name);
            }
        }
        showProgramList();
    }

    /**
     * The first call creates the adapter with the current mFetcher and host. Later calls jump back
     * to page 0 and swap the items in place. The entry data is cast unchecked and must be a
     * List<Program> whenever a pager exists.
     */
    protected void showProgramList() {
        if (viewPager != null) {
            ProgramAdapter adapter = (ProgramAdapter)viewPager.getAdapter();
            List<Program> data = (List<Program>)menuLineEntry.data;
            if (adapter == null) {
                adapter = new ProgramAdapter(mFetcher, host, data);
                viewPager.setAdapter(adapter);
            } else {
                viewPager.setCurrentItem(0);
                adapter.setItems(data);
            }
        }
    }

    protected void initAdapterHost() {
        // Default host: its image key and page width depend on menuLineEntry.type, and its click
        // handling reads the current menuLineEntry at click time.
        host = new ProgramAdapter.SimpleAdapterHost() {
            @Override
            public int getItemLayoutId() {
                return com.melsadex.join.homed.stb.R.layout.portal_item_program0;
            }

            // An explicit imgKey wins and the position is ignored. Type 6 picks a wide, medium or
            // narrow key for 1, 2 or 3 items and the default poster key otherwise. Type 5 always
            // uses one fixed key, and any other type uses the default.
            public String getImgKey(int position) {
                if (menuLineEntry.imgKey != null)
                    return menuLineEntry.imgKey;
                if (menuLineEntry.type == 6) {
                    List<Program> data = (List<Program>)menuLineEntry.data;
                    if (data != null && data.size() == 1) {
                        return "1110x142";
                    } else if (data != null && data.size() == 2) {
                        return "540x142";
                    } else if (data != null && data.size() == 3) {
                        return "350x142";
                    } else {
                        return BusinessConfig.sListPosterDefaultImg;
                    }
                } else if (menuLineEntry.type == 5) {
                    return "500x280";
                } else {
                    return BusinessConfig.sListPosterDefaultImg;
                }
            }

            @Override
            public float getPageWidth(int position) {
                // Returns each page's width as a fraction of the row, using 1280 minus both
                // paddings as the row width. With padding 84, dpw is 1112. For the default 6
                // columns: (1112 - 5*30) / 6 / 1112 ≈ 0.144. For type 5 with 3 columns: (1112 -
                // 60) / 3 / 1112 ≈ 0.315. Type 6 uses the item count as the column count.
                final float dpw = 1280 - ( 2/*padding*/ * padding);
                final int space = 30;
                int xSize = 6;
                if (menuLineEntry.type == 6) {
                    List<Program> data = (List<Program>)menuLineEntry.data;
                    xSize = data.size();
                } else if (menuLineEntry.type == 5) {
                    xSize = 3;
                }
                float w = ( dpw - (xSize - 1) * space) / xSize / dpw;
                return w;
            }

            @Override
            public void onItemInit(ItemHolder holder) {
                super.onItemInit(holder);

                // Forces image focus with name focus mode 0; type 6 rows also hide the name by
                // giving it zero height.
                holder.homedProgramView.setNameFocusMode(0);
                holder.forceImageFocus = true;

                if (menuLineEntry.type == 6)
                    holder.homedProgramView.setNameHeight(0);
            }

            @Override
            public Object getExtraItemData() {
                // Exposes this row's entry as the extra item data; onClick reads the line name
                // from holder.obj when it is a MenuLineEntry.
                return menuLineEntry;
            }


            @Override
            public boolean onClick(View v) {
                Context context = v.getContext();
                final ItemHolder holder = (ItemHolder)v.getTag();
                String menuLineName = "";
                if (holder.obj instanceof MenuLineEntry) {
                    menuLineName = ((MenuLineEntry)holder.obj).name;
                }
                LogHelper.i(TAG,"onClick menuLineName :"+menuLineName);
                if (HomedDataManager.handleContentRouteConfig(v.getContext(), holder.data)) {//内容路由优先
                    LogHelper.i(TAG,"onClick handleContentRouteConfig");
                    return true;
                } else if (context instanceof VideoPlayerActivity && (holder.data.type == 2 || holder.data.type == 4)) {
                    final VideoPlayerActivity playerActivity = (VideoPlayerActivity) context;
                    LogHelper.i(TAG,"onClick action :"+StringConfig.sHomedRecommendRelate+" ,menuLineName :"+menuLineName);
                    boolean hasMessage = playerActivity.mHandler.hasMessages(VideoPlayerActivity.MSG_PROGRAM_EXPOSURE_COLLECT);
                    LogHelper.i(TAG,"onClick hasMessage = "+hasMessage);
                    // If MSG_PROGRAM_EXPOSURE_COLLECT is still pending, it is cancelled and exposure for the whole
                    // line is reported now.
                    if (hasMessage) {
                        playerActivity.mHandler.removeMessages(VideoPlayerActivity.MSG_PROGRAM_EXPOSURE_COLLECT);
                        AppICHelper.me.trackProgramsExposure((List<Program>) menuLineEntry.data, 0);
                    }

                    // The recommendation tracking below runs only for the row whose name equals
                    // the configured related-recommendation string.
                    if (menuLineEntry != null && StringConfig.sHomedRecommendRelate.equals(menuLineName)) {//相关推荐

                        if (BusinessConfig.sEnableCollectV2) {
                            LogHelper.i(TAG,"onClick action : "+playerActivity.mRecommendManager.action+", sEnableCollectDetailRecommendItemClick = "+BusinessConfig.sEnableCollectDetailRecommendItemClick);
                            if (BusinessConfig.sEnableCollectDetailRecommendItemClick) {
                                String targetScenes = "";
                                if (playerActivity.showDetails) {
                                    targetScenes = "show_details";
                                }

                                // The column action fields are fixed codes; this row only supplies
                                // the clicked program and, where it applies, the target scene.
                                AppICHelper.Action action = AppICHelper.me.setColumAction(37, 2, 0L, 0, "5", holder.data, 1, "6","0131", targetScenes);
                                ProgramAdapter adapter = (ProgramAdapter)viewPager.getAdapter();
                                if (adapter != null) {
                                    List<Program> data = (List<Program>)menuLineEntry.data;
                                    // When the list is at least as long as the adapter count, only
                                    // the first getCount ids are reported. For example, 10 items
                                    // with 6 pages report 6 ids. The index is the clicked
                                    // program's position in the full list.
                                    if (data != null && data.size() >= adapter.getCount()) {
                                        holder.data.index = data.indexOf(holder.data);
                                        ((AppICHelper.ColunmAction)action).programids = AppICHelper.me.getProgramids(data.subList(0, adapter.getCount()));
                                    } else {
                                        holder.data.index = data == null ? 0 : data.indexOf(holder.data);
                                        ((AppICHelper.ColunmAction)action).programids = AppICHelper.me.getProgramids(data);
                                    }
                                }
                                LogHelper.i(TAG,"onClick index : "+holder.data.index);
                                AppICHelper.me.trackColumAction(action);
                            }

                            // The recommend manager's shared action is filled with this row's ids
                            // and the clicked program's fields, then tracked. Its method "3" is
                            // then copied into currentAction.recommend.
                            if (playerActivity.mRecommendManager.action != null) {
                                ProgramAdapter adapter = (ProgramAdapter)viewPager.getAdapter();
                                if (adapter != null) {
                                    List<Program> data = (List<Program>)menuLineEntry.data;
                                    if (data != null && data.size() >= adapter.getCount()) {
                                        playerActivity.mRecommendManager.action.programids = AppICHelper.me.getProgramids(data.subList(0, adapter.getCount()));
                                    } else {
                                        playerActivity.mRecommendManager.action.programids = AppICHelper.me.getProgramids(data);
                                    }
                                }
                                if (holder.data != null) {
                                    playerActivity.mRecommendManager.action.method = "3";
                                    playerActivity.mRecommendManager.action.sceneId = "1";
                                    playerActivity.mRecommendManager.action.startIdx = holder.data.current_idx;
                                    playerActivity.mRecommendManager.action.resultType = holder.data.type+"";
                                    playerActivity.mRecommendManager.action.result = holder.data.id+"";
                                    playerActivity.mRecommendManager.action.prgidx = holder.data.current_idx;
                                    playerActivity.mRecommendManager.action.series_id = holder.data.series_id+"";
                                    playerActivity.mRecommendManager.action.series_name = holder.data.name;
                                    playerActivity.mRecommendManager.action.resultScene = AppICHelper.me.getSceneByProgramType(holder.data.type);
                                }

                                AppICHelper.me.trackRecommendAction(playerActivity.mRecommendManager.action);
                                AppICHelper.me.currentAction.recommend = playerActivity.mRecommendManager.action.method;
                            }
                        }
                    }
                    // Page info is reported before playback is switched.
                    trackPageInfo(holder.data, menuLineName);
                    // A null detailpage or a detailpage of 1 plays the program inside the current
                    // player instead of opening a detail page. After checkSpLaunch, the runnable
                    // builds a start intent and hands it to resetPlayData on the same activity.
                    if (holder.data.detailpage == null || holder.data.detailpage == 1) {
                        HomedDataManager.checkSpLaunch(context, holder.data, new Runnable() {
                            @Override
                            public void run() {
                                if (BusinessConfig.sEnableCollectV2) {
                                    AppICHelper.me.playPa = 9;
                                }
                                Intent intent = VideoPlayerActivity.getStartIntent(context, holder.data);
                                intent.putExtra("show_details", playerActivity.showDetails);
                                // Unlike the check above, this one compares the entry name with a
                                // literal, and only then flags the intent as coming from related
                                // recommendations.
                                if (menuLineEntry != null && "相关推荐".equals(menuLineEntry.name)) {
                                    intent.putExtra("media_related_recomment", true);
                                }
                                playerActivity.resetPlayData(intent);
                            }
                        });
                        return true;
                    }
                }
                return super.onClick(v);
            }
        };
    }

    /**
     * Detaching the adapter lets its pages and bitmaps go; the next showProgramList builds a new
     * adapter because getAdapter then returns null.
     */
    public void releaseBitmaps() {
        // 释放该栏目的图片
        if (viewPager != null) {
            viewPager.setAdapter(null);
        }
    }

    /**
     * Each call wraps whatever host is current, so repeated calls nest wrappers. Only adapters
     * created afterwards see the new host.
     */
    public void setDelegateHost(ProgramAdapter.AdapterHost host) {
        delegateHost = host;
        wrapHostWithDelegation();
    }

    /**
     * Does nothing unless both a host and a delegate exist. The wrapper forwards layout, image
     * key, width and extra data to the original host unchanged.
     */
    private void wrapHostWithDelegation() {
        if (host != null && delegateHost != null) {
            final ProgramAdapter.AdapterHost originalHost = host;
            host = new ProgramAdapter.SimpleAdapterHost() {
                @Override
                public int getItemLayoutId() {
                    return originalHost.getItemLayoutId();
                }

                public String getImgKey(int position) {
                    return originalHost.getImgKey(position);
                }

                @Override
                public float getPageWidth(int position) {
                    return originalHost.getPageWidth(position);
                }

                @Override
                public Object getExtraItemData() {
                    return originalHost.getExtraItemData();
                }

                @Override
                public boolean onClick(View v) {
                    //invoke delegate first
                    boolean handledPreviously = delegateHost.onClick(v);
                    if (handledPreviously)
                        return true;
                    return originalHost.onClick(v);
                }

                @Override
                public void bindData(ItemHolder holder, int position) {
                    // Binding and item init are forwarded only when the original is a
                    // SimpleAdapterHost; otherwise the wrapper's own default runs.
                    if (originalHost instanceof ProgramAdapter.SimpleAdapterHost) {
                        ((ProgramAdapter.SimpleAdapterHost)originalHost).bindData(holder, position);
                    } else super.bindData(holder, position);
                }

                @Override
                public void onItemInit(ItemHolder holder) {
                    if (originalHost instanceof ProgramAdapter.SimpleAdapterHost) {
                        ((ProgramAdapter.SimpleAdapterHost)originalHost).onItemInit(holder);
                    } else super.onItemInit(holder);
                }
            };
        }
    }

    public void trackPageInfo(Program data, String menuLineName) {
        LogHelper.i(TAG,"[trackPageInfo] menuLineName = "+ menuLineName + ",sEnableCollectV2 = "+BusinessConfig.sEnableCollectV2);
        // Only the related-recommendation and you-may-like rows are reported; any other name
        // returns without tracking.
        if ((!TextUtils.equals(menuLineName, StringConfig.sHomedRecommendRelate) && !TextUtils.equals(menuLineName, StringConfig.sHomedYouLike))) return;
        AppICHelper.PageInfoAction pageInfoAction = new AppICHelper.PageInfoAction();
        pageInfoAction.onClickType = "1";
        int indexLine = 0;
        if (menuLineEntry != null && menuLineEntry.data != null) {
            List<Program> list = (List<Program>)menuLineEntry.data;
            // indexLine is the program's position in the entry data, 0 for an empty list, and -1
            // from indexOf when the program is absent.
            indexLine = list.isEmpty() ? 0 : list.indexOf(data);
        }

        LogHelper.i(TAG,"[trackPageInfo] indexLine = "+indexLine+" ，type = "+data.type+" ，name = "+data.name+" ，original_id = "+data.original_id+" ，original_series_id = "+data.original_series_id+" ，datafrom = "+data.datafrom+" ，_subject_id_ = "+data._subject_id_+", request_id = "+data.request_id);
        pageInfoAction.IndexLine = String.valueOf(indexLine);
        pageInfoAction.ElementType = String.valueOf(data.type);
        pageInfoAction.ElementName = data.name;
        pageInfoAction.ElementId = AppICHelper.me.getElementId(data);
        if (data.type == 2 || data.type == 4) {
            // PageURL is set only for types 2 and 4, which open in the player.
            pageInfoAction.PageURL = "com.melsadex.join.topway.homed.vod.VideoPlayerActivity";
        }
       String recommed = AppICHelper.me.getRecommendByDataFrom(data.datafrom, "0");
        LogHelper.i(TAG,"[trackPageInfo] recommed = "+recommed);

        pageInfoAction.Recommed = recommed;
        // An empty subject id becomes block 0; otherwise the id must parse as an int. ColumnId
        // falls back to "0" when original_id is null.
        int dataSubjectId = TextUtils.isEmpty(data._subject_id_) ? 0 : Integer.parseInt(data._subject_id_);
        pageInfoAction.BlockId = dataSubjectId+"";
        pageInfoAction.ColumnId = (data.original_id != null) ? data.original_id : "0";
        // The sub-scene comes from the hosting activity's track info. In the player, type "4"
        // selects the look-back scene key. Any other context leaves SecScene unset.
        if (getContext() instanceof LiveActivity) {
            pageInfoAction.SecScene = ((LiveActivity)getContext()).getTrackInfo("live-sub-scene")+"";
        } else if(getContext() instanceof VideoPlayerActivity) {
            VideoPlayerActivity vpa = (VideoPlayerActivity)getContext();
            pageInfoAction.SecScene = vpa.getTrackInfo(TextUtils.equals(vpa.type, "4") ? "look-back-sub-scene" : "vod-sub-scene")+"";
        }
        if (!TextUtils.isEmpty(data.request_id)) {
            pageInfoAction.requestId = data.request_id;
        }

        LogHelper.i(TAG,"[trackPageInfo] SecScene = "+pageInfoAction.SecScene+" - "+(TextUtils.isEmpty(pageInfoAction.SecScene)));
        StbApp.sApp.mOpApp.commonOp(39, 0, null, null, pageInfoAction);
    }

}
