/*
 * Shows one portal column as a vertical pager of content lines. The lines come from four sources:
 * fixed lines from PortalConfig, a playlist, a menu data source, or a paged "patch wall" list
 * fetched from the server. For the patch wall, updatePatchWallData may first send a layout request
 * (updateHomedLayout) and then request list pages (updatePatchwallList). fromBlockToEntry turns
 * each page into LineEntry objects, which either replace lineEntrys through onLineDataReady (page
 * 1) or are added to LineAdapter (later pages). A shared request version drops responses that
 * arrive after a tab switch, and isUpdatingPatchWall keeps page requests from overlapping.
 * Lifecycle callbacks, visibility changes and bus events drive refreshes, image-fetcher pausing,
 * bitmap release and rebinding through uiHandler messages.
 */
package com.melsadex.join.homed.stbportal.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.VerticalViewPager2;
import android.support.v4.view.ViewPager2;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Scroller;

import cn.melsadex.android.LogHelper;
import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.ThreadUtils;
import cn.melsadex.android.widget.ArrayPagerAdapter;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.homed.ProgramType;
import com.melsadex.join.homed.lib.data.homed.RespUsedLayout;
import com.melsadex.join.homed.lib.data.patchwall.RespPatchwalList;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.CoreDataManager;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.KVStore;
import com.melsadex.join.homed.stb.StaticResources;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.audio.BgAudioManager;
import com.melsadex.join.homed.stb.otto.OttoEventUpdatePortal;
import com.melsadex.join.homed.stb.otto.OttoEventUpdatePortalLabel;
import com.melsadex.join.homed.stb.otto.OttoNetworkSate;
import com.melsadex.join.homed.stb.playlist.PlaylistManager;
import com.melsadex.join.homed.stb.util.APNGImageProcessor;
import com.melsadex.join.homed.stbportal.MainActivity;
import com.melsadex.join.homed.stbportal.OttoPortalIdleState;
import com.melsadex.join.homed.stbportal.PortalConfig;
import com.melsadex.join.homed.stbportal.PortalOfflineDataLoader;
import com.melsadex.join.homed.stbportal.PortalSharedStates;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.homed.stbportal.ThemeSelectorHelper;
import com.melsadex.join.homed.stbportal.domain.LayoutTemplate;
import com.melsadex.join.homed.stbportal.domain.LineEntry;
import com.melsadex.join.homed.stbportal.domain.MenuEntry;
import com.melsadex.join.homed.stbportal.ui.widget.BaseLine;
import com.melsadex.join.homed.stbportal.ui.widget.ItemHolder;
import com.melsadex.join.protocol.a7.BaseCacheManager;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.squareup.otto.Subscribe;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class BaseMenuFragment extends Fragment implements VerticalViewPager2.OnPageChangeListener, FragmentFactory.IPortalFragment {
	static final String TAG = BaseMenuFragment.class.getSimpleName();
	/**
	 * Bundle key for the menu entry; setEntry writes it and onActivityCreated reads it back.
	 */
	private static final String ARG_ENTRY = "entry";
	/**
	 * What codes handled by uiHandler: rebind the pager's pages, resume the image fetcher, and
	 * apply a delayed idle state.
	 */
	public static final int MSG_REBIND = 1;
	static final int MSG_RESUME_IMG_FETCHER = 2;
	static final int MSG_ON_PORTAL_IDLE_CHANGE = 3;
	/**
	 * Column being shown. onActivityCreated reloads it from the arguments when it is null or a
	 * fold menu, and switchFoldTab replaces it.
	 */
	protected MenuEntry entry;
	public FrameLayout contentWrap;
	protected VerticalViewPager2 contentPager;
	ImageView pageDownIndicator;
	ImageView emptyImage;
	private Future<?> updateTask;
	public ImageFetcher imageFetcher;
	private ServiceHelper serviceHelper;
	ThemeManager.Theme theme;
	protected LineAdapter contentAdapter;
	/**
	 * Lines of the current column. A page-1 patch wall response or a pending update replaces this
	 * list; later pages are added through contentAdapter.
	 */
	protected List<LineEntry> lineEntrys;
	
	// patch wall support
	public long patchWallUpdateTime;  // layout data 的更新时间
	public long patchWallServerUpdateTime; // 后台数据的最终更新修改时间，只要不变就不需要重新更新
	/**
	 * Block total reported with page 1 (plus one when a sub tab line is added). It stops further
	 * page requests and decides when the end line is appended.
	 */
	protected int patchWallTotal;
	/**
	 * Next page to request, starting at 1. A response for that page moves it forward by one.
	 */
	protected int patchWallPageIndex = 1;
	/**
	 * Number of lines built so far. fromBlockToEntry uses it to pick top templates first and loop
	 * templates after them.
	 */
	protected int patchWallLoadedItemIndex = 0;
	/**
	 * Top templates are used in order for the first lines; loop templates are then cycled for
	 * every line after them.
	 */
	protected List<LayoutTemplate> patchWallTopTemplates, patchWallLoopTemplates;
	protected String patchWallBgImgUrl;
	protected boolean isPatchWall;
	
	/**
	 * Raised by each tab switch. Every request captures the value, and its callbacks return early
	 * if the value has changed since.
	 */
	private AtomicInteger patchwallRequestVersion = new AtomicInteger();
	/**
	 * True while a page request is outstanding; updatePatchWallData returns at once while it is
	 * set.
	 */
	private boolean isUpdatingPatchWall = false;
	/**
	 * Set once the layout request for page 1 has been answered, so later page-1 loads without a
	 * cache policy skip that request.
	 */
	private boolean patchLayoutLoaded = false;
	/**
	 * Page whose response may clear isUpdatingPatchWall; -1 when no page is being loaded.
	 */
	private int updatingPatchWallPageIndex = -1;
	/**
	 * Set when line bitmaps were released or queued image work was dropped; onActivityCreated and
	 * onResume then schedule MSG_REBIND.
	 */
	boolean needRebind = false;

	/**
	 * fragmentState is 0 when paused, 1 when resumed but hidden, 2 when resumed and visible.
	 * portalIdleState comes from idle events and is added to getFragmentIdleState before being
	 * passed to the lines.
	 */
	int portalIdleState, fragmentState;
	/**
	 * Soft reference to the line last told it is active, so onPageSelected can deactivate it.
	 */
	private SoftReference<BaseLine> lastLineRef = null;

	/**
	 * Vertical offsets in dp for pageDownIndicator: topDrift on the first page, topDriftDown on
	 * the others. Theme values in onActivityCreated can override both.
	 */
	private int topDrift = -72;
	private int topDriftDown = 0;

	/**
	 * Extra line kept at position 0 when the entry has a current sub label; onLineDataReady
	 * inserts it.
	 */
	protected LineEntry subTabEntry;

	@Override
	public void setEntry(MenuEntry e) {
		Bundle bundle = new Bundle();
		bundle.putSerializable(ARG_ENTRY, e);
		setArguments(bundle);
	}

	public void switchSubTab(ProgramType pt) {
		// Raising the version makes callbacks of requests already in flight discard their results,
		// and clearing the helper's callbacks detaches them; the paging state then restarts from
		// page 1.
		int ver = patchwallRequestVersion.incrementAndGet();
		final String tag = TAG;
		Log.d(tag, "switchSubTab " + pt.name + ", id=" + pt.id + ", ver = " + ver);
		serviceHelper.clearCallbackHandler();
		patchWallTotal = 0;
		isUpdatingPatchWall = false;
		patchWallPageIndex = 1;
		patchWallLoadedItemIndex = 0;
		patchLayoutLoaded = false;
		entry.currentSubLabel = pt;
		if (getActivity() instanceof MainActivity) {
			MainActivity activity = (MainActivity) getActivity();
			BgImgView bgImgView = activity.bgImgView;
			ImageFetcher fetcher = activity.imgFetcher;
			String bgImgUrl = entry.getBgImgUrl();
			Log.d(tag, "switchSubTab bgImgUrl = " + bgImgUrl + ", pending = " + activity.pendingCurrentUrl);
			// A null URL always goes to loadForTheme. A non-null URL is loaded only when it
			// differs from the one the activity has pending, and the pending mark is then cleared.
			if (bgImgUrl == null || !TextUtils.equals(bgImgUrl, activity.pendingCurrentUrl)) {
				bgImgView.loadForTheme(bgImgUrl, fetcher, theme, "portal_bg");
				activity.pendingCurrentUrl = null;
			}
		}
		// Requests page 1 with no cache policy; updatePatchWallData may send the layout request
		// first.
		updatePatchWallData(patchWallPageIndex, null);
	}
	
	public void switchFoldTab(MenuEntry foldEntry) {
		// Works like switchSubTab, but also detaches the adapter and drops lineEntrys so the new
		// fold entry starts empty, and records the last background URL on the activity.
		int ver = patchwallRequestVersion.incrementAndGet();
		final String tag = TAG;
		Log.d(tag, "switchFoldTab " + foldEntry.name + ", id=" + foldEntry.id + ", ver = " + ver);
		if(serviceHelper!=null){
			serviceHelper.clearCallbackHandler();
		}
		if(contentPager!=null){
			contentPager.setAdapter(null);
		}
		patchWallTotal = 0;
		isUpdatingPatchWall = false;
		patchWallPageIndex = 1;
		patchWallLoadedItemIndex = 0;
		patchLayoutLoaded = false;
		lineEntrys = null;
		entry = foldEntry;
		entry.label = foldEntry.label;
		if (getActivity() instanceof MainActivity) {
			MainActivity activity = (MainActivity) getActivity();
			BgImgView bgImgView = activity.bgImgView;
			ImageFetcher fetcher = activity.imgFetcher;
			String bgImgUrl = entry.getBgImgUrl();
			Log.d(tag, "switchFoldTab bgImgUrl = " + bgImgUrl + ", pending = " + activity.pendingCurrentUrl + ",lastBgUrl = " + activity.lastBgUrl);
			if (bgImgUrl == null || !TextUtils.equals(bgImgUrl, activity.pendingCurrentUrl)) {
				bgImgView.loadForTheme(bgImgUrl, fetcher, theme, "portal_bg");
				activity.pendingCurrentUrl = null;
				if (!TextUtils.isEmpty(bgImgUrl)) {
					activity.lastBgUrl = bgImgUrl;
				} else {
					activity.lastBgUrl = null;
				}
			}
		}
		boolean isAdd = isAdded();
		Log.d(tag, "switchFoldTab isAdd = " + isAdd + ", isVisible = " + isVisible() + ", isResumed = " + isResumed());
		// Data is requested only while the fragment is added; the "direct" policy is passed
		// through to the request as _cache_policy.
		if(isAdd) {
			updatePatchWallData(patchWallPageIndex, "direct");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		String tag = TAG;
		android.util.Log.d(tag, "onActivityCreated this=" + this +",entry="+entry);
		// The fetcher gets a single loading thread on API 15 and below, otherwise the configured
		// thread count.
		int poolSize = Build.VERSION.SDK_INT<=15 ? 1:BusinessConfig.sImageLoadingThreads;
		if (serviceHelper == null) {
			serviceHelper = ServiceHelper.createOneHelper();
		}
		if (imageFetcher == null) {
			imageFetcher = SharedImageFetcher.getNewFetcher(getActivity(), poolSize);
			APNGImageProcessor.addTo(imageFetcher);
			imageFetcher.setAlwaysLoadFromBackground(BusinessConfig.sPortalImageAlwaysLoadFromBackground);
			if (getUserVisibleHint()) {
				imageFetcher.setAsPriorityWorker(true);
			}
		} else {
			// onDestroyView stopped this fetcher, so a reused fragment re-enables it and gives it
			// a new executor.
			imageFetcher.setExitTasksEarly(false);
			imageFetcher.setExecutor(ThreadUtils.newExecutor(poolSize, poolSize, "ImageFetcher"));
		}
		if (entry == null || entry.isFoldMenu) { // restore entry from arguments
			entry = (MenuEntry) getArguments().getSerializable(ARG_ENTRY);
			if (getActivity() instanceof MainActivity) {
				MainActivity activity = (MainActivity) getActivity();
				entry.extraParams = activity.extraParams;
				// Example: the default -72 stays -72 without a theme value, and becomes -12 when
				// the activity always hides the title.
				topDrift = -72;
				topDrift = activity.currentTheme.getExtNumber("portal_down.drift0", topDrift).intValue();
				if (activity.alwaysHideTitle) {
					topDrift += 60;
				}
				topDriftDown = activity.currentTheme.getExtNumber("portal_down.drift1", topDriftDown).intValue();
			}

			String layoutIds = entry != null && entry.label != null ? entry.label.layout_ids : null;
			String layoutLoopIds = entry != null && entry.label != null ? entry.label.layout_loopids : null;
			// When only loop ids are configured, they are also used as the top ids.
			if (!TextUtils.isEmpty(layoutLoopIds) && TextUtils.isEmpty(layoutIds)) {
				layoutIds = layoutLoopIds;
				Log.d(tag, "Empty layout_ids, use layout_loopids as layout_ids: " + layoutIds);
			}
			// Patch wall mode needs both the global switch and a non-empty id string; an empty
			// template list or a parse failure below turns it off again.
			isPatchWall = BusinessConfig.sPortalEnablePatchWall && !TextUtils.isEmpty(layoutIds);
			useThemeOverrideLayout = false;
			if (isPatchWall) {
				try {
					ThemeManager.PortalColumnConfig cfg = ThemeManager.mainTheme.getColumnConfig(entry.label);
					// use override layout template ids from theme.json
					if (cfg != null) {
						if (!TextUtils.isEmpty(cfg.layout_ids)) {
							layoutIds = cfg.layout_ids;
							Log.d(tag, "use theme.json override layout_ids");
							useThemeOverrideLayout = true;
						}
						if (!TextUtils.isEmpty(cfg.layout_loopids)) {
							layoutLoopIds = cfg.layout_loopids;
							Log.d(tag, "use theme.json override layout_loopids");
							useThemeOverrideLayout = true;
						}
					}
					
					Log.d(tag, "parse patchwall template entry=" + entry.name + ", layout_ids=" + layoutIds);
					Log.d(tag, "parse patchwall template entry=" + entry.name + ", layout_loopids=" + layoutLoopIds);
					// The id string is JSON with a "list" field, parsed through LayoutData.
					patchWallTopTemplates = HomedDataManager.gson.fromJson(layoutIds, LayoutData.class).list;
					if (TextUtils.isEmpty(layoutLoopIds)) {
						this.patchWallLoopTemplates = null;
					} else {
						this.patchWallLoopTemplates = HomedDataManager.gson.fromJson(layoutLoopIds, LayoutData.class).list;
					}
					
					// If the last load is older than the valid time and nothing is loading, paging
					// restarts at page 1 with an unknown total.
					if ((SystemClock.elapsedRealtime() - patchWallUpdateTime) > BusinessConfig.sPortalDataValidTime && !isUpdatingPatchWall) {
						patchWallPageIndex = 1;
						patchWallTotal = 0;
					}
					if (patchWallTopTemplates == null || patchWallTopTemplates.size() == 0) {
						Log.d(tag, "empty patchwall layout ids for " + entry.label.name + ", layoutIds=" + layoutIds + ", loopIds=" + layoutLoopIds);
						isPatchWall = false;
					}
				} catch (Exception e) {
					Log.w(TAG, "failed to parse patchwall layout ids for " + entry.label.name + ", layoutIds=" + layoutIds + ", loopIds=" + layoutLoopIds, e);
					isPatchWall = false;
				}
			}

            if (BusinessConfig.sPortalEnablePatchWall && (BusinessConfig.sPortalPatchWallEnableItemLayout || BusinessConfig.sPortalHomedLayout == 1) &&
                    !isPatchWall && entry.label != null) {
                isPatchWall = true;
                patchWallTopTemplates = new ArrayList<>();
                Log.d(TAG, "force use patchwall");
            }

            entry.isPatchWall = isPatchWall;
			
			// Type 7 builds playlist lines here. Type 1000 is filled by its data source in
			// initData. Other non-patch-wall entries get fixed lines now.
			if (entry.type == 7) {
				lineEntrys = PlaylistManager.generatePlaylistEntry(entry);
			} else if (!isPatchWall && entry.type != 1000) {
				lineEntrys = generateLineEntrys();
			}
			Log.d(TAG, "entry " + entry.name + ", isPatchWall = " + isPatchWall);

			if (entry.currentSubLabel != null) {
				// The sub tab line is created once, with its height already computed;
				// onLineDataReady puts it in front of the data lines.
				subTabEntry = calcHeight(new LineEntry(entry, this));
			}
			
			initSelector();
			
			// The theme's "portal_empty_image" is loaded into emptyImage when present; otherwise
			// the view is hidden and emptied.
			ThemeManager.ImageItem item = ThemeManager.mainTheme.getImgFile("portal_empty_image");
			if (item != null) {
				emptyImage.setVisibility(View.VISIBLE);
				ThemeManager.mainTheme.loadImage(emptyImage, item, ThemeManager.sImageFetcher);
			} else {
				emptyImage.setVisibility(View.GONE);
				emptyImage.setImageDrawable(null);
			}
			
			initData();
		} else {
			// Returning to an existing view: with an adapter, a rebind is sent 100 ms later if
			// needed; without one, the data is loaded again.
			PagerAdapter adapter = contentPager.getAdapter();
			Log.d(tag, "name = " + entry.name + ", isPatchWall = " + isPatchWall + ", adapter = " + adapter
					+ ", lineEntrys = " + lineEntrys);
			if (adapter != null) {
				if (needRebind) {
					uiHandler.removeMessages(MSG_REBIND);
					uiHandler.sendEmptyMessageDelayed(MSG_REBIND, 100);
				}
			} else {
				initData();
			}
		}
		
		// Bus events are delivered from here on; onDestroyView unregisters.
		OttoUtils.getBus().register(this);
	}

    /**
     * Picks the load path by entry kind: a data source for type 1000, the patch wall pages, or the
     * lines already built.
     */
    public void initData(){
        if (entry.type == 1000) {
            if (entry.dataSource != null) {
                // The data source gets the entry's content height, or 648 when none is set; a null
                // result is ignored.
                float h = entry.contentHeight > 0 ? entry.contentHeight : 648f;
                entry.dataSource.getLineEntries(0, h, new MenuEntry.IMenuDataSourceCB() {
                    @Override
                    public void onLineEntries(List<LineEntry> lineEntries) {
                        if (lineEntries != null) {
                            lineEntrys = lineEntries;
                            onLineDataReady();
                        }
                    }
                });
            }
        } else if (isPatchWall) {
            // Clearing patchLayoutLoaded makes page 1 send the layout request again when homed
            // layouts are on.
            patchLayoutLoaded = false;
            updatePatchWallData(patchWallPageIndex, null);
        } else if (lineEntrys != null) {
            this.onLineDataReady();
        }
    }

    /**
     * Local key-value caching of patch wall and layout responses applies only when the activity
     * reports itself as the default home.
     */
    public boolean isDefaultHome(){
        Activity activity = getActivity();
        if(activity instanceof MainActivity){
            return ((MainActivity)activity).isDefaultHome;
        }
        return false;
    }

	private void updatePatchWallData(final int pageIndex, final String cachePolicy) {
		// Returns early while a page is loading or once the requested page lies beyond the total.
		// Example with a total of 10: page 4 gives 3*4 = 12 > 10 and stops, page 3 gives 8 and
		// goes on. For page 1 in homed layout mode, the layout request runs first and itself calls
		// updatePatchwallList.
		if (isUpdatingPatchWall) {
			Log.d(TAG, "updatePatchWallData isUpdatingPatchWall return");
			return;
		}
		if (patchWallTotal > 0 && (pageIndex - 1) * 4 > patchWallTotal) {
			Log.d(TAG, "updatePatchWallData > patchWallTotal return");
			return;
		}
		if (updateHomedLayout(pageIndex, cachePolicy)) {
			Log.d(TAG, "updatePatchWallData wait for layout data pageIndex = " + pageIndex + ", current index=" + patchWallPageIndex
					+ ", total=" + patchWallTotal + ", " + entry
					+ ", cachePolicy=" + cachePolicy);
			return;
		}
		updatePatchwallList(pageIndex, cachePolicy);
	}
	
	private void updatePatchwallList(final int pageIndex, final String cachePolicy) {
		// The version and label are captured now, so the callbacks compare against the state at
		// request time rather than at response time.
		final int beforeVer = patchwallRequestVersion.get();
		final ProgramType currentLabel = entry.currentLabel();
		Log.d(TAG, "updatePatchWallData pageIndex = " + pageIndex + ", current index=" + patchWallPageIndex
				+ ", total=" + patchWallTotal + ", " + entry
				+ ", cachePolicy=" + cachePolicy
				+ ", beforeVer = " + beforeVer
				+ ", currentLabel.id = " + currentLabel.id
				+ ", " + entry.currentMenuEntry()
		);
		isUpdatingPatchWall = true;
		updatingPatchWallPageIndex = pageIndex;
		final int finalPageNum;

		// page size depends on the layout of the first top template
		if (patchWallTopTemplates != null && patchWallTopTemplates.size() > 0) {
			Log.d(TAG, "updatePatchWallData equals(patchWallTopTemplates.get(0).layoutid)"
					+patchWallTopTemplates.get(0).layoutid);
			// Page size: layout ids in the comma-separated special design list, "105" and "106"
			// ask for 5 blocks, "107" asks for 8, and everything else for 4.
			if (LineEntry.speciaTypeDesigns != null) {
				if (Arrays.asList(LineEntry.speciaTypeDesigns.split(",")).contains
						(patchWallTopTemplates.get(0).layoutid)) {
					finalPageNum = 5;
				} else if ("105".equals(patchWallTopTemplates.get(0).layoutid)||"106".equals(patchWallTopTemplates.get(0).layoutid)) {
					finalPageNum = 5;
				} else if ("107".equals(patchWallTopTemplates.get(0).layoutid)) {
					finalPageNum = 8;
				} else {
					finalPageNum = 4;
				}
			} else {
				finalPageNum = 4;
			}
		} else {
			finalPageNum = 4;
		}

		String url = HomedAPI.HOMED_PATCHWALL_GET_LIST;
		RequestParams params = HomedDataManager.getRequestParams();
		params.put("pageidx", String.valueOf(pageIndex));
		params.put("pagenum", String.valueOf(finalPageNum));
		params.put("label", String.valueOf(currentLabel.id));

		Log.d(TAG, "sPortalHomedLayout:" + BusinessConfig.sPortalHomedLayout);
		// Homed layout mode asks for "ver" 1 of the list.
		if(BusinessConfig.sPortalHomedLayout==1){
			params.put("ver", "1");
		}

		if(getActivity() instanceof MainActivity){
			((MainActivity) getActivity()).addExtraParams(params);
		}
		if (currentLabel.original_id != null) {
			params.put("originalid", currentLabel.original_id);
		}
		if (StbApp.isUserprofileOn()) {
			params.put("additive_sort", "2");
		}
		if (cachePolicy != null) {
			params.put("_cache_policy", cachePolicy);
			// With "update_only", the in-flight flag is cleared right away so this background
			// refresh does not block paging. The update time is renewed only if data was loaded
			// before.
			if ("update_only".equals(cachePolicy)) {
				isUpdatingPatchWall = false;
				if (patchWallUpdateTime != 0) {
					patchWallUpdateTime = SystemClock.elapsedRealtime();
				}
			}
		}
		// URL choice in order: the offline local URL (no params), the label's own patch wall URL
		// (no params), then androidurl for subcolumn 4 (params kept).
		if (entry.label._isOffline_) {
			url = PortalOfflineDataLoader.getLocalProgramUrl(String.valueOf(entry.label.id));
			params = null;
		} else if (!TextUtils.isEmpty(entry.label.patchwall_data_url)) {
			url = entry.label.patchwall_data_url;
			params = null;
		} else if (entry.label.subcolumn == 4 && !TextUtils.isEmpty(entry.label.androidurl)) {
			url = entry.label.androidurl;
			Log.i(TAG, "subcolumn 4 use androidurl as patchwall api path " + url);
		}
		// The same helper serves the layout requests, so each call sets its URL, cache use,
		// headers and serializer again.
		ServiceHelper sHelper = serviceHelper;
		sHelper.setRootUrl(url);
		sHelper.setUseCache(true);
		sHelper.setHeaders(StbApp.sApp.getCacheHeader());
		sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
		final Activity callActivity = getActivity();
		sHelper.callServiceAsync(callActivity, params, RespPatchwalList.class,
				new ServiceHelper.ResponseCacheHandlerT<RespPatchwalList>() {
					@Override
					public BaseCacheManager.CacheResponse loadLocalCache() {
						// A stored snapshot is used only for page 1 of the default home when no
						// lines are shown yet. It is posted to the pager so onResponse runs on the
						// UI thread, and it is returned with its stored hash.
						if (lineEntrys == null && pageIndex == 1 && isDefaultHome() && BusinessConfig.sEnableAPICache) {
							final String key = "core.patchwall."  + entry.currentId();
							Log.d(TAG, "kv load patchwall " + key);
	                        final RespPatchwalList data = KVStore.defaultStore().decodeSerial(key,
	                                RespPatchwalList.SERIALIZER);
	                        final int hash = KVStore.defaultStore().decodeInt(key + ".hash");
							Log.d(TAG, "kv load patchwall " + key + " end, data=" + data);
		                    if (data != null) {
		                        contentPager.post(new Runnable() {
									@Override
									public void run() {
										onResponse(true, data);
									}
		                        });
		                        return new BaseCacheManager.CacheResponse(data, hash);
		                    }
						}
						return null;
					}

					@Override
					public void saveToCache(RespPatchwalList data, int hash) {
						Log.d(TAG, "updatePatchWallData saveToCache = " + entry + ", data = " + data);
						// Stores only a successful, non-empty page 1 of the default home, under
						// "core.patchwall." plus the entry id, with the hash under the same key
						// plus ".hash".
						if(pageIndex==1 && isDefaultHome() && data!=null && data.isSuccess() && data.type_list!=null && data.type_list.size()>0){
							String key = "core.patchwall."  + entry.currentId();
							Log.d(TAG, "kv save patchwall " + key);
							CoreDataManager.kvSave(key, data, RespPatchwalList.SERIALIZER);
							CoreDataManager.kvSave(key + ".hash", hash);
							Log.d(TAG, "kv save patchwall " + key + " end");
						}
					}

					@Override
					public void onResponse(boolean success, RespPatchwalList result) {
						// A response from before a tab switch is dropped without touching
						// isUpdatingPatchWall, since the switch has already reset that flag.
						int currentVer = patchwallRequestVersion.get();
						Log.d(TAG, "patchwall onResponse currentVer = " + currentVer + ", beforeVer = " + beforeVer + ", result = " + result + ", " + entry
								+ ", currentLabel.id = " + currentLabel.id
								+ ", " + entry.currentMenuEntry());
						if (currentVer != beforeVer) {
							return;
						}
						if (result != null && result.isSuccess() && result.type_list != null && result.type_list.size() > 0) {
							RespPatchwalList.BlockList blockList = result.type_list.get(0);
							patchWallBgImgUrl = blockList.backgroundImage;
							Log.d(TAG, "patchwall patchWallBgImgUrl = " + patchWallBgImgUrl);
							// This check applies to a page-1 reload while lines are shown without
							// a sub tab, or to a page other than the expected next one. Results
							// are kept unless one of the two skip cases below applies.
							if ((pageIndex == 1 && lineEntrys != null && subTabEntry == null) || pageIndex != patchWallPageIndex) {
								// Same non-zero server layout time as the data already shown: the
								// reload is skipped and the data is marked fresh.
								if (blockList.update_info != null && blockList.update_info.layout_time != 0
									&& patchWallUpdateTime != 0 && blockList.update_info.layout_time == patchWallServerUpdateTime) {
									isUpdatingPatchWall = false;
									patchWallUpdateTime = SystemClock.elapsedRealtime();
									Log.d(TAG, "patchwall layout time not changed skip reload");
									return;
								} else if ((blockList.update_info == null || blockList.update_info.layout_time == 0)
										&& patchWallUpdateTime != 0 && (getUserVisibleHint() || contentPager.hasFocus())) {
									// no layout_time info
									Log.d(TAG, "patchwall blockList.update_info = " + blockList.update_info);
									Log.d(TAG, "patchwall patchWallUpdateTime = " + patchWallUpdateTime + ",contentPager.hasFocus() = " + contentPager.hasFocus());
									Log.d(TAG, "patchwall no layout time, skip reload when content has focus");
									isUpdatingPatchWall = false;
									patchWallUpdateTime = 0;
									return;
								}
								patchWallPageIndex = pageIndex;
								if (pageIndex == 1) {
									patchWallLoadedItemIndex = 0;
								}
							}
							Log.d(TAG, "patchwall block to entry " + entry
									+ ", itemIndex="+ patchWallLoadedItemIndex
									+ ", pageIndex=" + pageIndex
									+ ", currentLabel.id = " + currentLabel.id
									+ ", " + entry.currentMenuEntry()
							);
							// Lines are built from the current loaded count, which then moves
							// forward by the number of lines produced.
							List<LineEntry> list = fromBlockToEntry(pageIndex, finalPageNum, patchWallLoadedItemIndex, blockList.block_list, result);
							patchWallLoadedItemIndex += list.size();
							// Page 1 replaces the whole list and records the server layout time,
							// load time and total. Once patchWallPageIndex is incremented at 544,
							// the check at 565 no longer matches, so page 1 advances the index
							// only once.
							if (pageIndex == 1) {
								if (blockList.update_info != null) {
									patchWallServerUpdateTime = blockList.update_info.layout_time;
								}
								patchWallUpdateTime = SystemClock.elapsedRealtime();
								patchWallTotal = blockList.total;
								lineEntrys = list;
								Log.d(TAG, "patchwall data ready entry=" + entry + ", total=" + patchWallTotal
										+ ", size=" + list.size());
								if (pageIndex == patchWallPageIndex) {
									patchWallPageIndex++;
								}
								onLineDataReady();
							} else {
								// A later page whose layout time differs from page 1 means the
								// server layout changed, so everything is reloaded from page 1
								// with "direct".
								if (blockList.update_info != null && blockList.update_info.layout_time != patchWallServerUpdateTime) {
									isUpdatingPatchWall = false;
									Log.d(TAG, "patchwall layout time change, try to reload");
									updatePatchWallData(1, "direct");
									return;
								}
								// The end marker is taken off before appending so it stays last.
								maybeRemoveEndLine();
								contentAdapter.addAll(list);
							}
							// Adds the type 91 end line once everything is loaded. Example: page 3
							// of size 4 with a total of 11 gives 12 >= 11. A total of 0 or 1 never
							// gets one.
							if ((pageIndex * finalPageNum >= patchWallTotal || contentAdapter.getCount() >= patchWallTotal)
									&& patchWallTotal > 1 && !hasEndLine()) {
								// add end line
								LineEntry line = new LineEntry(entry, 91, "");
								calcHeight(line);
								contentAdapter.add(line);
							}
							if (pageIndex == patchWallPageIndex) {
								patchWallPageIndex++;
							}
						} else {
							// An empty or failed page 1 with a sub tab still shows the sub tab
							// line alone, with a total of 0.
							if(subTabEntry!=null && pageIndex==1){
								patchWallTotal = 0;
								lineEntrys = new ArrayList<LineEntry>();
								if (pageIndex == patchWallPageIndex) {
									patchWallPageIndex++;
								}
								onLineDataReady();
							}
						}
						// Only the response for the page recorded as loading clears the flag; a
						// response for another page leaves it set.
						if (pageIndex == updatingPatchWallPageIndex) {
							isUpdatingPatchWall = false;
							updatingPatchWallPageIndex = -1;
						}
						Log.d(TAG, "updatePatchWallData end pageIndex = " + pageIndex + ", current index=" + patchWallPageIndex
								+ ", total=" + patchWallTotal + ", adapterCount=" + (contentAdapter != null ? contentAdapter.getCount() : 0) + ", " + entry
						);
					}
				},
				new ServiceHelper.UpdateHandler<RespPatchwalList>() {
					@Override
					public void onUpdateResponse(RespPatchwalList result) {
						int currentVer = patchwallRequestVersion.get();
						Log.d(TAG, "update patchwall currentVer = " + currentVer + ", beforeVer = " + beforeVer + ", result = " + result);
						if (currentVer != beforeVer) {
							return;
						}
						if (result != null && result.isSuccess() && result.type_list != null && result.type_list.size() > 0) {
							RespPatchwalList.BlockList blockList = result.type_list.get(0);
							Log.d(TAG, "update patchwall block to entry " + entry
									+ ", itemIndex="+ patchWallLoadedItemIndex
									+ ", pageIndex=" + pageIndex
									+ "cachePolicy = " + cachePolicy
							);
							// Adapter position where this page starts, e.g. page 3 with size 4
							// starts at 8.
							final int realItemIndex = (pageIndex - 1) * finalPageNum;
							List<LineEntry> list = fromBlockToEntry(pageIndex, finalPageNum, realItemIndex, blockList.block_list, result);
							Log.d(TAG, "update patchwall contentAdapter = " + contentAdapter
									+ ", patchWallTotal=" + patchWallTotal + ", blockList.total=" + blockList.total);
							// Page 1 is rebuilt fully when there is no adapter, the total changed
							// or the policy is "update_only". A changed layout time also asks the
							// app to refresh its type list.
							if (pageIndex == 1 && (contentAdapter == null 
									|| patchWallTotal != blockList.total
									|| "update_only".equals(cachePolicy))) {
								patchWallLoadedItemIndex = list.size();
								if (blockList.update_info != null && patchWallServerUpdateTime != blockList.update_info.layout_time) {
									Log.d(TAG, "update patchwall layout time changed, try to update root program type ");
									StbApp.sApp.updateTypeList(false);
									patchWallServerUpdateTime = blockList.update_info.layout_time;
								}
								patchWallUpdateTime = SystemClock.elapsedRealtime();
								// With focus in the pager the new lines are applied now. Otherwise
								// they wait in pendingUpdate until onResume, backToTop or hiding
								// the fragment applies them.
								if(contentPager.hasFocus()){
									patchWallTotal = blockList.total;
									lineEntrys = list;
									patchWallPageIndex = pageIndex + 1;
									Log.d(TAG, "patchwall data update entry=" + entry + ", total=" + patchWallTotal
											+ ", size=" + list.size());
									onLineDataReady();
								}else {
									pendingUpdate = new PendingUpdate();
									pendingUpdate.total = blockList.total;
									pendingUpdate.index = pageIndex + 1;
									pendingUpdate.list = list;
									Log.d(TAG, "patchwall pending update entry=" + entry);
								}
							} else {
								// Other pages are replaced in place. A short page also drops
								// everything after it: page 2 of size 4 returning 2 blocks keeps
								// items 0 to 5 and sets the loaded count to 6.
								Log.d(TAG, "replaceData size = " + list.size() + ", finalPageNum=" + finalPageNum);
								maybeRemoveEndLine();
								if(list.size() < finalPageNum){
									contentAdapter.replaceFrom(realItemIndex, list);
									patchWallLoadedItemIndex = realItemIndex + list.size();
								}else{
									contentAdapter.replace(realItemIndex, list);
								}
							}
							// Same end-line rule as in onResponse, with an extra check for a
							// missing adapter, since this path can run before any adapter exists.
							if (contentAdapter != null && (pageIndex * finalPageNum >= patchWallTotal || contentAdapter.getCount() >= patchWallTotal)
									&& patchWallTotal > 1 && !hasEndLine()) {
								// add end line
								LineEntry line = new LineEntry(entry, 91, "");
								calcHeight(line);
								contentAdapter.add(line);
							}
							Log.d(TAG, "update updatePatchWallData end pageIndex = " + pageIndex + ", current index=" + patchWallPageIndex
									+ ", total=" + patchWallTotal + ", adapterCount=" + (contentAdapter != null ? contentAdapter.getCount() : 0) + ", " + entry
							);
						}
					}

				}
		);
	}
	
	/**
	 * The end line is the last item when its type is 91.
	 */
	private boolean hasEndLine() {
		return contentAdapter != null && contentAdapter.getCount() != 0 && contentAdapter.getItem(contentAdapter.getCount() - 1).type == 91;
	}

	private void maybeRemoveEndLine() {
		if (contentAdapter == null || contentAdapter.getCount() == 0) {
			return;
		}
		LineEntry le = contentAdapter.getItem(contentAdapter.getCount() - 1);
		if (le.type == 91) {
			contentAdapter.remove(le);
		}
	}

	/**
	 * Returns true when a layout request was started, in which case the caller must not request
	 * the list itself. It runs only for page 1 in homed layout mode, and only when the layout is
	 * not loaded yet or a cache policy is given.
	 */
	private boolean updateHomedLayout(int pageIndex, String policy) {
		Log.d(TAG, "updateHomedLayout policy=" + policy + ", useHomedLayout=" + BusinessConfig.sPortalHomedLayout + ", pageIndex = " + pageIndex
				+ ", " + entry
				+ ", currentLabel.id = " + entry.currentLabel().id
				+ ", " + entry.currentMenuEntry()
		);
		if (pageIndex == 1 && BusinessConfig.sPortalHomedLayout == 1
				&& (!patchLayoutLoaded || policy != null)) {
			final int beforeVer = patchwallRequestVersion.get();
			isUpdatingPatchWall = true;
			String url = HomedAPI.HOMED_PROGRAM_TYPE_GET_USED_LAYOUT;
			RequestParams params = HomedDataManager.getRequestParams();
			params.put("label", String.valueOf(entry.label.id));
			params.put("ver", "1");
			params.put("scene", "1");
			params.put("depth", "0");
			if (policy != null) {
				// Any non-null policy is sent as "update_cb" for the layout request; the list
				// request that follows gets "direct" instead.
				params.put("_cache_policy", "update_cb");
			}

			if (getActivity() instanceof MainActivity) {
				((MainActivity) getActivity()).addExtraParams(params);
			}

			ServiceHelper sHelper = serviceHelper;
			sHelper.setRootUrl(url);
			sHelper.setUseCache(true);
			sHelper.setHeaders(StbApp.sApp.getCacheHeader());
			sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
			sHelper.callServiceAsync(getActivity(), params, RespUsedLayout.class,
					new ServiceHelper.ResponseCacheHandlerT<RespUsedLayout>() {
						@Override
						public BaseCacheManager.CacheResponse loadLocalCache() {
							// Uses the stored layout under "core.patchlayout." plus the entry id,
							// posting it to onResponse, but only for the default home before the
							// layout has loaded once.
							if (!patchLayoutLoaded && isDefaultHome() && BusinessConfig.sEnableAPICache) {
								final String key = "core.patchlayout."  + entry.currentId();
								Log.d(TAG, "kv load patchlayout " + key);
								final RespUsedLayout data = KVStore.defaultStore().decodeSerial(key,
										RespUsedLayout.SERIALIZER);
								final int hash = KVStore.defaultStore().decodeInt(key + ".hash");
								Log.d(TAG, "kv load patchlayout " + key + " end, data=" + data);
								if (data != null) {
									contentPager.post(new Runnable() {
										@Override
										public void run() {
											Log.d(TAG, "kv load patchlayout notify "
													+ key + ", data = " + String.valueOf(data));
											onResponse(true, data);
										}
									});
									return new BaseCacheManager.CacheResponse(data, hash);
								}
							}
							return null;
						}

						@Override
						public void saveToCache(RespUsedLayout data, int hash) {
							// Stores only successful responses with layout info, for the default
							// home.
							if (isDefaultHome() && data != null && data.isSuccess() && data.layout_info!=null && data.layout_info.size()>0) {
								String key = "core.patchlayout."  + entry.currentId();
								Log.d(TAG, "kv save patchlayout " + key);
								CoreDataManager.kvSave(key, data, RespUsedLayout.SERIALIZER);
								CoreDataManager.kvSave(key + ".hash", hash);
								Log.d(TAG, "kv save patchlayout " + key + " end");
							}
						}

						@Override
						public void onResponse(boolean success, RespUsedLayout result) {
							if (patchwallRequestVersion.get() != beforeVer) {
								Log.d(TAG, "onHomedLayout result skipped versionChanged"
										+ " before = " + beforeVer
										+ ", now = " + patchwallRequestVersion.get());
								return;
							}
							Log.d(TAG, "onHomedLayout result = " + result + ", cachePolicy = " + policy);
							if (result != null && result.isSuccess()) {
								Log.d(TAG, "homedLayout add for " + entry.id + "/" + entry.name);
								// A successful layout is registered with PortalConfig before the
								// list request, so the lines built from it can find their layouts.
								PortalConfig.addLayout(result);
							}
							// The flag is cleared so the list request can go out;
							// updatePatchwallList sets it again.
							isUpdatingPatchWall = false;
							updatePatchwallList(pageIndex, policy != null ? "direct" : null);
							// Marked loaded after the list request, so later page-1 loads without
							// a policy go straight to the list.
							patchLayoutLoaded = true;
						}
					}, new ServiceHelper.UpdateHandler<RespUsedLayout>() {

						@Override
						public void onUpdateResponse(RespUsedLayout result) {
							if (patchwallRequestVersion.get() != beforeVer) {
								Log.d(TAG, "onHomedLayout result skipped versionChanged"
										+ " before = " + beforeVer
										+ ", now = " + patchwallRequestVersion.get());
								return;
							}
							Log.d(TAG, "onHomedLayout update result = " + result + ", cachePolicy = " + policy);
							isUpdatingPatchWall = false;
							// A null update with a policy still refreshes the list with that
							// policy. A successful update registers the new layout and forces a
							// "direct" list reload.
							if (result == null && policy != null) {
								updatePatchwallList(pageIndex, policy);
							} else if(result != null && result.isSuccess()) {
								PortalConfig.addLayout(result);
								Log.d(TAG, "layout changed force update patchwall data");
								updatePatchwallList(pageIndex, "direct");
							}
						}
					});
			return true;
		}
		Log.d(TAG, "updateHomedLayout return");
		return false;
	}

	/**
	 * Set in onActivityCreated when theme.json supplied template ids; fromBlockToEntry then uses
	 * those templates even when blocks carry their own layout.
	 */
	protected boolean useThemeOverrideLayout = false;

	/**
	 * For each block, picks a template and a layout id in one of three ways, chooses its item list
	 * and builds a LineEntry of type layoutId + 100. The parameter shadows the field and counts
	 * the lines produced in this call.
	 */
	private List<LineEntry> fromBlockToEntry(int pageIndex, int pageNum, int patchWallLoadedItemIndex, List<RespPatchwalList.BlockItem> block_list, RespPatchwalList data) {
		List<LineEntry> list = new ArrayList<LineEntry>();
		if (block_list != null) {
			for (RespPatchwalList.BlockItem item : block_list) {
				// Global block index, e.g. page 2 of size 4 with blockidx 1 gives 5.
				item._patchwallIndex = (pageIndex - 1) * pageNum + item.blockidx;
				final LineEntry le;
				LayoutTemplate templ = null;
				int layoutId = 0;
				boolean hideTitle = false;
				if (item.layoutinfo != null) {
					// Blocks with layout info get their layout id from sub_id: below 10,000,000 it
					// is offset by 1,000,000 (42 becomes 1000042), otherwise its last 8 digits are
					// used (123456789 becomes 23456789).
					if (item.sub_id < 10000000) {
						layoutId = (int) (item.sub_id + 1000000);
					} else {
						String str = String.valueOf(item.sub_id);
						layoutId = Integer.parseInt(str.substring(str.length() - 8));
					}
					Log.d(TAG, "layoutinfo parse blockLayout " + item.blocklayout + ", entry.name = " + entry.name + ", layoutId = " + layoutId);
					if (!TextUtils.isEmpty(item.blocklayout)) {
						try {
							templ = HomedDataManager.gson.fromJson(item.blocklayout, LayoutTemplate.class);
						} catch (Exception e) {
							Log.i(TAG, "failed to parse blocklayout " + item.blocklayout);
						}
					}
					// The template parsed from blocklayout is used, or an empty one when that is
					// missing or fails to parse.
					if (templ == null) {
						templ = new LayoutTemplate();
					}
				} else if ((!BusinessConfig.sPortalPatchWallEnableItemLayout && BusinessConfig.sPortalHomedLayout != 1) || (HomedAPI.sVersion < 131072L || TextUtils.isEmpty(item.blocklayout))
						|| useThemeOverrideLayout) {
					// Template path. Top templates are used in order, then loop templates are
					// cycled. Example with 3 top and 2 loop templates: index 4 uses loop template
					// (4-3)%2 = 1. The first line hides its title unless its layout is 5 or 6.
					if (patchWallTopTemplates != null && patchWallLoadedItemIndex < patchWallTopTemplates.size()) {
						templ = patchWallTopTemplates.get(patchWallLoadedItemIndex);
						layoutId = templ.getLayoutId();
						hideTitle = layoutId != 5 && layoutId != 6 && patchWallLoadedItemIndex == 0;
						Log.d(TAG, "fromBlockToEntry slideshowtime = " + templ.slideshowtime + ", entry.name = " + entry.name + ", hideTitle = " + hideTitle);
					} else if (patchWallLoopTemplates != null && patchWallLoopTemplates.size() > 0) {
						templ = patchWallLoopTemplates.get((patchWallLoadedItemIndex - patchWallTopTemplates.size()) % patchWallLoopTemplates.size());
						layoutId = templ.getLayoutId();
						Log.d(TAG, "fromBlockToEntry slideshowtime = " + templ.slideshowtime + ", entry.name = " + entry.name);
					}
				} else {
					try {
						Log.d(TAG, "parse blockLayout " + item.blocklayout + ", entry.name = " + entry.name);
						// Otherwise the block's own layout is parsed and used only when its id is
						// positive; a failure leaves the block without a line.
						LayoutTemplate lt = HomedDataManager.gson.fromJson(item.blocklayout, LayoutTemplate.class);
						int id = lt.getLayoutId();
						if (id > 0) {
							layoutId = id;
							templ = lt;
						}
					} catch (Exception e) {
						Log.w(TAG, e);
					}
				}

				// A template's explicit title field wins: 0 hides the title, any other value shows
				// it.
				if (templ != null && templ.title != null) {
					hideTitle = templ.title == 0 ? true : false;
				}

				List<Program> itemList;
				// Templates with data_source 1 take their items from
				// PortalSharedStates.getAppList; onLocalAppListUpdate refreshes those lines later.
				if (templ != null && templ.data_source == 1) {
					itemList = PortalSharedStates.getAppList(item);
				} else {
					itemList = item.list;
				}

				// With empty lists hidden, the block is skipped without using up a template index;
				// otherwise a null list becomes an empty one.
				if (BusinessConfig.sPortalPatchWallHideEmptyList) {
					if (itemList == null || itemList.size() == 0) {
						Log.d(TAG, "ignore empty list " + item.sub_name);
						continue;
					}
				} else if (itemList == null) {
					itemList = new ArrayList<Program>();
				}
				data.setRequestId(itemList);
				// Only a positive layout id yields a line; e.g. layout 7 becomes line type 107.
				if (layoutId > 0) {
					Log.d(TAG, "layoutId = " + layoutId + ", name=" + item.sub_name + ", index=" + patchWallLoadedItemIndex +", name="+ entry.name +", slideshowtime="+templ.slideshowtime +", itemList size = " + itemList.size());
					ThemeManager.PortalLine portalLine = new ThemeManager.PortalLine();
					portalLine.type = layoutId + 100;
					portalLine.name = item.sub_name;
					portalLine.hideTitle = hideTitle;
					le = new LineEntry(entry, portalLine);
					le.template = templ;
					le.blockItem = item;
					le.patchwallIndex = patchWallLoadedItemIndex;
					// The programs of the first line become the entry's top programs.
					if(patchWallLoadedItemIndex==0){
						entry.setTopPrograms(itemList, -1);
					}
					// A special design line takes the whole block list as its data, with scene
					// tags applied to every block's items.
					if (Arrays.asList(LineEntry.speciaTypeDesigns.split(",")).contains(String.valueOf(layoutId))) {
						for (RespPatchwalList.BlockItem blockItem : block_list) {
							StaticResources.processSceneTags("S1",blockItem.list);
						}
						le.setData(block_list);
					} else {
						StaticResources.processSceneTags("S1", itemList);
						le.setData(itemList);
					}
					calcHeight(le);
					list.add(le);
					patchWallLoadedItemIndex++;
				} else {
					Log.d(TAG, "Invalid layout id for " + item.sub_name + ", " + item.blocklayout);
				}

				// After a special design block the loop stops, because that line already holds all
				// the remaining blocks.
				if (Arrays.asList(LineEntry.speciaTypeDesigns.split(",")).contains(String.valueOf(layoutId))) {
					break;
				}
			}
		}
		Log.d(TAG, "fromBlockToEntry list size = " + list.size() + ", pageIndex = " + pageIndex + ", entry = " + entry);
		return list;
	}

	public int getCurrentLineEntryIndex() {
		// Returns -1 when the current line is not in lineEntrys, and 0 when there are no lines.
		return lineEntrys == null ? 0 : lineEntrys.indexOf(getCurrentLineEntry());
	}

	public BaseLine getNextLine(LineEntry curEntry) {
		// Returns the pager view one position after curEntry, or null when curEntry is not found
		// or is the last item.
		if (contentAdapter == null || contentAdapter.getCount() == 0) {
			return null;
		}
		int pos = lineEntrys == null ? 0 : lineEntrys.indexOf(curEntry);
		if (pos < 0 || pos >= contentAdapter.getCount() - 1) {
			return null;
		}
		return (BaseLine) contentPager.getViewForPosition(pos + 1);
	}

	public LineEntry getCurrentLineEntry() {
		// The pager position indexes the adapter directly; null while there is no adapter or it is
		// empty.
		if (contentAdapter == null || contentAdapter.getCount() == 0) {
			return null;
		}
		int page = contentPager.getCurrentItem();
		return contentAdapter.getItem(page);
	}

	protected List<LineEntry> generateLineEntrys() {
		List<LineEntry> list = new ArrayList<LineEntry>();
		addFixedLineEntry(list);
		// sized as the patch wall's lines are: the theme's height, else the default line height
		for (LineEntry line : list) {
			calcHeight(line);
		}
		return list;
	}

	/**
	 * Moves by dFlag pages from the current one, e.g. -1 goes one line up.
	 */
	public void changePagePosition(int dFlag) {
		int current = contentPager.getCurrentItem();
		Log.d(TAG, "changePagePosition current = " + current + ", delta = " + dFlag);
		contentPager.setCurrentItem(current + dFlag);
	}

	private void addFixedLineEntry(List<LineEntry> list) {
		PortalConfig.addFixedLineEntry(entry, list);
	}

	private LineEntry calcHeight(LineEntry lineEntry) {
		// Width falls back to 1280 when the activity reports no extWidth; PortalConfig then
		// derives the line height from it.
		if (getActivity() instanceof MainActivity) {
			int extWidth = ((MainActivity) getActivity()).extWidth;
			lineEntry.screenWidth = extWidth > 0 ? extWidth : 1280;
			Log.d(TAG, "calcHeight extWidth = " + extWidth + ", screenWidth=" + lineEntry.screenWidth + ", entry.name = " + entry.name + ", isPatchWall = " + entry.isPatchWall);
		}
		return PortalConfig.calcHeight(lineEntry);
	}

	protected void onLineDataReady() {
		// Resets the pager to the top, puts the sub tab line in front, sets a new or updated
		// adapter, moves to the label's focus block, and schedules fetcher resume and background
		// loading.
		final String tag = TAG;
		Log.d(tag, "onLineDataReady this=" + this + ", entry=" + entry.name + ", size=" + lineEntrys.size() + ", isPatchWall=" + entry.isPatchWall);
		uiHandler.removeMessages(MSG_REBIND);
		if (contentPager.getCurrentItem() != 0) {
			contentPager.setCurrentItem(0, false);
			contentPager.scrollTo(0, 0);
		}

		// The empty image shows only when there are no lines at all, which is checked before the
		// sub tab line is added.
		emptyImage.setVisibility(lineEntrys.size() == 0 ? View.VISIBLE : View.GONE);

		// 子tab
		if (subTabEntry != null) {
			// The total is raised by one so the sub tab line counts as an item in the paging and
			// end-line checks.
			patchWallTotal++;
			// avoid adding the sub tab line twice
			if (lineEntrys.isEmpty() || lineEntrys.get(0) != subTabEntry) {
				lineEntrys.add(0, subTabEntry);
			}
			Log.d(tag, "onLineDataReady entries = " + lineEntrys.size() + ", patchWallTotal = " + patchWallTotal);
			
			// With a sub tab, an existing adapter keeps the page info of position 0 through
			// setSubTabLines instead of being replaced.
			if (contentAdapter == null) {
				contentAdapter = new LineAdapter(lineEntrys, PortalConfig.enableL2Lines(entry));
			} else {
				contentAdapter.setSubTabLines(lineEntrys);
			}
		} else {
			contentAdapter = new LineAdapter(lineEntrys, PortalConfig.enableL2Lines(entry));
		}
		contentPager.setAdapter(contentAdapter);
		
		Log.d(tag, "onLineDataReady scrollY = " + contentPager.getScrollY() + ", height=" + contentPager.getHeight()
				+ (entry.label != null ? ", focus_block_idx = " + entry.label.focus_block_idx : ", label is null") + ", name=" + entry.name);
		// Jumps only when focus_block_idx is 2 or more, e.g. 3 selects position 3. Values 0 and 1
		// stay at the top and call onPageSelected(0) directly so the first line gets activated.
		if (entry.label != null && entry.label.focus_block_idx-1 > 0) {
			contentPager.setCurrentItem(entry.label.focus_block_idx, false);
			entry.displayPosition = entry.label.focus_block_idx;
		} else {
			if (contentPager.getCurrentItem() == 0) {
				onPageSelected(0);
			}
			entry.displayPosition = 0;
		}
		
		uiHandler.removeMessages(MSG_RESUME_IMG_FETCHER);
		// Fetcher work resumes after 300 ms when visible, 1000 ms otherwise.
		uiHandler.sendEmptyMessageDelayed(MSG_RESUME_IMG_FETCHER, getUserVisibleHint() ? 300 : 1000);
	
		// A rebind is needed later when the lines were created in an idle state or while the
		// fragment was not resumed.
		needRebind = portalIdleState + getFragmentIdleState() != 0 || !isResumed();
		
		// The patch wall background loads 100 ms later, after the adapter is in place.
		uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				maybeLoadPatchWallBg();
			}
		}, 100);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		android.util.Log.d(TAG, "onCreateView this=" + this);
		if(contentPager==null){
			Context context = inflater.getContext();
			contentWrap = new FrameLayout(context);
			contentWrap.setClipChildren(false);
			contentPager = new VerticalViewPager2(context);
			// Mode 1 also sets the next-line flag to 3; left/right arrow scrolling is enabled in
			// both cases.
			if (BusinessConfig.sLeftRightToNextLineMode == 1) {
				contentPager.enableLeftRightArrowScroll = true;
				contentPager.leftRightArrowNextLineFlag = 3;
			}
			contentPager.enableLeftRightArrowScroll = true;
			contentPager.setClipChildren(false);
			contentPager.setClipToPadding(false);
			
			contentPager.setScroller(new Scroller(context, new AccelerateDecelerateInterpolator()));
			contentPager.setOnPageChangeListener(this);
			contentPager.setOnPageScrollListener(new VerticalViewPager2.OnPageScrollListener() {
				@Override
				public void onPageScroll(int dy, int duration) {
					if (getActivity() instanceof MainActivity && BusinessConfig.sPortalSupportLargeBg) {
						MainActivity activity = (MainActivity) getActivity();
						Drawable drawable = activity.bgImgView == null ? null : activity.bgImgView.getDrawable("");
						int currentItem = contentPager.getCurrentItem();
						int intrinsicHeight = drawable != null ? drawable.getIntrinsicHeight() : 0;
						int target = StbApp.dp2px(720);
						Log.d(TAG, "onPageScroll dy = " + dy + ", currentItem = " + currentItem + ", intrinsicHeight = " + intrinsicHeight +
								", getScrollY = " + contentPager.getScrollY() + ", bgOffsetStack.size = " + activity.bgOffsetStack.size());
						if (intrinsicHeight > target) {// 常规背景720 + 可滚动高度
							int deltaY = (intrinsicHeight - target);
							int temporaryOffsetY = activity.bgImgView.getScrollY() + dy;
							int offsetY = 0;
							if (dy >= 0) {
								if (temporaryOffsetY > deltaY) {
									offsetY = deltaY - activity.bgImgView.getScrollY();
								} else {
									offsetY = dy;
								}
								activity.bgOffsetStack.push(offsetY);
							} else {
								if (!activity.bgOffsetStack.isEmpty()) {
									offsetY = activity.bgOffsetStack.pop() * -1;
								}
							}
							activity.bgImgView.startScroll(offsetY, duration);
							Log.d(TAG, "onPageScroll dy = " + dy + ", currentItem = " + currentItem + ", bgImgView.getScrollY = " + activity.bgImgView.getScrollY() +
									", deltaY = " + deltaY + ", temporaryOffsetY = " + temporaryOffsetY + ", offsetY = " + offsetY +
									", bgOffsetStack.size = " + activity.bgOffsetStack.size());
						}
					}
				}
			});
			contentPager.setFreezeKeyWhenScrolling(false);
			contentPager.allowNoneFocusPaging = false;
			contentPager.setPageScrollDuration(500);
			contentPager.setMaxPageFlingDuration(300);
			contentPager.setKeyRepeatDelayLimit(150);
			contentPager.setScrollResistence(3.0f);
			contentPager.noneFirstItemFocusScrollDelta = StbApp.dp2px(BusinessConfig.sPortalContentFocusScrollDelta);
			contentPager.inPageFocusOffset = SysUtils.dp2px(BusinessConfig.getExtIntOption("portal.in_page_focus_offset", 30));
			contentPager.makeLastNoneFocusItemVisible = true;
			contentPager.setFocusItemOffset(BusinessConfig.sPortalContentFocusOffset);
			contentPager.setPageMargin(StbApp.dp2px(BusinessConfig.sPortalLineSpaceExtra));
			contentPager.useJoinFocusFinder = true;
			contentPager.setInterPageFocusMode(1);
			contentPager.setInterPageFocusSeekRange(BusinessConfig.sPortalContentFocusFocusSeekRange);
			// Subclass hook, run before the pager is added to the wrapper.
			initContentPager();
			contentWrap.addView(contentPager);
	
			pageDownIndicator = new ImageView(context);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.BOTTOM | Gravity.CENTER;
			contentWrap.addView(pageDownIndicator, lp);
			// The indicator sits at the bottom; onPageSelected and backToTop shift it by the drift
			// values.
			contentPager.setPagingIndicator(null, pageDownIndicator);
			
			lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER;
			emptyImage = new ImageView(context);
			emptyImage.setVisibility(View.GONE);
			// Added at index 0 so the pager draws above the empty image.
			contentWrap.addView(emptyImage, 0, lp);
		}
		return contentWrap;
	}

	private void initSelector() {
		updateFocusDrawable();
	}

	void notifyIdleState(int state) {
		// Every attached line receives the fragment idle state plus the given state.
		if(contentPager == null) return;
		Log.d(TAG, "notifyIdleState state=" + state);
		int count = contentPager.getChildCount();
		for (int i = 0; i < count; i++) {
			View v = contentPager.getChildAt(i);
			if (v instanceof BaseLine) {
				((BaseLine) v).setContentIdleState(getFragmentIdleState() + state);
			}
		}
	}

	private int getFragmentIdleState() {
		// 1 when hidden in minimum-memory mode, else 0.
		return BusinessConfig.sMinMemoryMode && !getUserVisibleHint() ? 1 : 0;
	}

	void notifyFragmentState(int state) {
		if(contentPager == null) return;
		Log.d(TAG, "notifyFragmentState state=" + state);
		int count = contentPager.getChildCount();
		for (int i = 0; i < count; i++) {
			View v = contentPager.getChildAt(i);
			if (v instanceof BaseLine) {
				((BaseLine) v).setFragmentState(state);
			}
		}
	}

	/**
	 * A page-1 refresh held back while the pager had no focus; executePendingUpdate applies it.
	 */
	static class PendingUpdate {
		public int total, index;
		List<LineEntry> list;
	}

	private PendingUpdate pendingUpdate;

	@Subscribe
	public void onPortalIdleState(OttoPortalIdleState event) {
		if (event.activityRef != null && event.activityRef.get() != getActivity()) {
			return;
		}

		boolean visible = getUserVisibleHint();
		uiHandler.removeMessages(MSG_ON_PORTAL_IDLE_CHANGE);
		if (event.state == 2 || visible) {
			setPortalIdleState(event.state);
		} else {
			Message msg = uiHandler.obtainMessage(MSG_ON_PORTAL_IDLE_CHANGE, event.state, 0);
			uiHandler.sendMessageDelayed(msg, 500);
		}
	}

	@Subscribe
	public void onLocalAppListUpdate(PortalSharedStates.OttoLocalAppListUpdate evt) {
		if (contentPager == null) {
			return;
		}
		Log.d(TAG, "onLocalAppListUpdate " + entry);
		int count = contentPager.getChildCount();
		for (int i = 0; i < count; i++) {
			View v = contentPager.getChildAt(i);
			if (v instanceof BaseLine) {
				BaseLine line = (BaseLine) v;
				if (line.lineEntry != null && line.lineEntry.template != null && line.lineEntry.template.data_source == 1) {
					Log.d(TAG, "onLocalAppListUpdate refresh line " + line.lineEntry.title);
					List<Program> itemList = PortalSharedStates.getAppList(line.lineEntry.blockItem);
					if(line.lineEntry.patchwallIndex==0) {
						entry.setTopPrograms(itemList, -1);
					}
					line.lineEntry.setData(itemList);
					line.refreshLineEntry();
				}
			}
		}
	}
	
	@Subscribe
	public void onEventUpdatePortal(OttoEventUpdatePortal evt) {
		Log.d(TAG, "on OttoEventUpdatePortal isUpdating = " + isUpdatingPatchWall + ", entry = " + entry);
		if (!isPatchWall || entry == null || entry.type == 1000) {
			return;
		}
		patchWallUpdateTime = 0;
		updatePatchWallData(1, "update_only");	
	}

	@Subscribe
	public void onEventUpdatePortalLabel(OttoEventUpdatePortalLabel evt) {
		Log.d(TAG, "on onEventUpdatePortalLabel labelId = " + evt.labelId + ", entry = " + entry);
		// A null labelId refreshes every patch wall column; otherwise only the matching entry id
		// is refreshed.
		if(entry!=null && isPatchWall && entry.type != 1000 && (evt.labelId==null || evt.labelId.equals(entry.id))) {
			patchWallUpdateTime = 0;
			updatePatchWallData(1, "update_only");	
		}
	}
	
	@Subscribe
	public void onNetworkStateChange(OttoNetworkSate evt) {
		// On reconnect, page 1 is refreshed except for offline data. If a request was in flight,
		// there was a disconnect and the connect time is under 1 s old, the paging state is reset
		// and the request uses "direct".
		if (evt.connected && isPatchWall && entry != null && entry.currentLabel() != null) {
			Log.d(TAG, "onNetworkStateChange isUpdating = " + isUpdatingPatchWall + ", " + entry);
			if (entry != null && entry.label != null && entry.label._isOffline_) {
				Log.d(TAG, "onNetworkStateChange ignored for offline data");
				return;
			}
			String policy = "update_only";
			if (isUpdatingPatchWall && evt.disconnectTime != 0 && SystemClock.elapsedRealtime() - evt.connectTime < 1000) {
				Log.d(TAG, "onNetworkStateChange reset update state");
				serviceHelper.clearCallbackHandler();
				patchWallTotal = 0;
				isUpdatingPatchWall = false;
				patchWallPageIndex = 1;
				patchWallLoadedItemIndex = 0;
				patchLayoutLoaded = false;
				policy = "direct";
			}
			updatePatchWallData(1, policy);
			// A visible column with content also rebinds its pages right away.
			if (contentAdapter != null && contentAdapter.getCount() > 0 && getUserVisibleHint()) {
				Log.d(TAG, "rebind data");
				uiHandler.sendEmptyMessage(MSG_REBIND);
			}
		}
	}

	public void setPortalIdleState(int state) {
		// Acts only on a change. A positive state drops queued image work and marks a rebind if
		// any was dropped. State 0 rebinds in order and restores the offscreen limit: the
		// configured value when visible, 1 when hidden.
		if (portalIdleState != state) {
			portalIdleState = state;
			Log.d(TAG, "onPortalIdleState state=" + state + ", entry=" + entry + ", needRebind = " + needRebind + ", visible=" + getUserVisibleHint());
			notifyIdleState(state);
			if (state > 0) {
				int count = imageFetcher.clearTasks();
				if (count > 0) {
					needRebind = true;
				}
			} else {
				if (contentPager != null) {
					if (BusinessConfig.sMinMemoryMode) {
						uiHandler.removeMessages(MSG_REBIND);
					}
					contentPager.rebindDataSetOrderly();
					contentPager.setOffscreenPageLimit(getUserVisibleHint() ? BusinessConfig.sPortalOffscreenLimit : 1);
				}
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
	}

	public void updateFocusDrawable() {
		// Picks the theme for the entry's label, falling back to the activity's theme id. A change
		// from an earlier theme triggers a rebind, and the pager's focus selector is set up again.
		if(entry==null) return;
		String fallback = null;
		if (getActivity() instanceof MainActivity) {
			fallback = ((MainActivity) getActivity()).themeId;
		}
		ThemeManager.Theme newTheme = ThemeManager.getFor(entry.label, fallback);
		if (theme != newTheme) {
			if (theme != null) {
				Log.d(TAG, "updateFocusDrawable theme changed lastTheme=" + theme.id);
				uiHandler.removeMessages(MSG_REBIND);
				uiHandler.sendEmptyMessage(MSG_REBIND);
			}
			Log.d(TAG, "updateFocusDrawable theme changed for " + entry.name + ", newTheme=" + newTheme.id);
			theme = newTheme;
			if (contentPager != null) {
				ThemeSelectorHelper.setupSelector(contentPager.getViewGroupSelector(), theme);
			} else {
				Log.d(TAG, "updateFocusDrawable contentPager is null");
			}
			StaticResources.setTagForView("portal_down", pageDownIndicator);
		}
	}
	
	public void onActivityNewIntent() {
		// With "portal.update_on_home_key" set to 1, zeroing the update time makes the next resume
		// refetch the patch wall.
		Log.d(TAG, "onActivityNewIntent");
		if (BusinessConfig.getExtIntOption(new String[]{"portal.update_on_home_key"}) == 1) {
			Log.d(TAG, "reset patchWallUpdateTime " + patchWallUpdateTime);
			patchWallUpdateTime = 0;
		}
	}

	@Override
	public void onResume() {
		final String tag = TAG;
		Log.d(tag, "onResume this=" + this + ", " + entry + ", visible=" + getUserVisibleHint() + ", needRebind = " + needRebind + ", isPatchWall = " + isPatchWall);
		Log.d(tag, "onResume content childCount=" + contentPager.getChildCount() + ", height=" + contentPager.getHeight() + " ,adapter=" + contentAdapter);
		// An adapter with items but no child views means the pages must be populated again.
		if (contentAdapter != null && contentAdapter.getCount() > 0 && contentPager.getChildCount() == 0) {
			needRebind = true;
		}
		fragmentState = 1;
		imageFetcher.setPauseWork(false);
		if (getUserVisibleHint()) {
			fragmentState = 2;
			imageFetcher.setAsPriorityWorker(true);
		}
		notifyFragmentState(fragmentState);

		// If the current line is still the globally active one, the rebind is skipped.
		boolean isResumeLastEntry = getUserVisibleHint() && getCurrentLineEntry() == PortalSharedStates.getLastActiveEntry();
		Log.d(tag, "onResume isResumeLastEntry = " + isResumeLastEntry + ", visible = " + getUserVisibleHint());

		super.onResume();

		if (pendingUpdate == null) {
			if (needRebind && !isResumeLastEntry) {
				Log.d(TAG, "onResume schedule rebind");
				uiHandler.removeMessages(MSG_REBIND);
				uiHandler.sendEmptyMessageDelayed(MSG_REBIND, getUserVisibleHint() ? 0 : 100);
				// Line activation is posted, so it runs after the MSG_REBIND queued at the same
				// time when that message has no delay.
				uiHandler.post(() -> notifyLineActive(getUserVisibleHint()));
			} else {
				notifyLineActive(getUserVisibleHint());
			}
		} else {
			Log.d(tag, "onResume schedule pending update");
			uiHandler.post(this::executePendingUpdate);
		}

		// Only logged-in, online sessions refresh on resume.
		if (isPatchWall && !isResumeLastEntry && StbApp.isLogin() && !StbApp.sIsOfflineLogin && SystemClock.elapsedRealtime() - patchWallUpdateTime > BusinessConfig.sPortalResumeCheckInterval) {
			updatePatchWallData(1, "update_only");
		}
	}

	/**
	 * Returns true when a pending update was applied through onLineDataReady.
	 */
	public boolean executePendingUpdate() {
		if (pendingUpdate != null) {
			patchWallTotal = pendingUpdate.total;
			lineEntrys = pendingUpdate.list;
			patchWallPageIndex = pendingUpdate.index;
			Log.d(TAG, "executePendingUpdate patchwall entry=" + entry);
			onLineDataReady();
			pendingUpdate = null;
			Log.d(TAG, "executePendingUpdate end patchwall entry=" + entry);
			return true;
		} 
		return false;
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		boolean changed = getUserVisibleHint() != isVisibleToUser;
		final String tag = TAG;
		Log.d(tag, "setUserVisibleHint visible =" + isVisibleToUser
				+ ", changed = " + changed + ", isResumed=" + isResumed()
				+ ", detached = " + isDetached()
				+ ", entry=" + entry
				+ ", " + this
		);
		super.setUserVisibleHint(isVisibleToUser);
		if (imageFetcher != null) {
			imageFetcher.setAsPriorityWorker(isVisibleToUser);
		}

		if (isVisibleToUser) {
			MainActivity activity = (MainActivity) getActivity();
			if (activity != null && activity.contentLayout != null) {
				if (activity.contentLayout.hasFocus()) {
					boolean top = contentPager == null || contentPager.getCurrentItem() == 0;
					activity.onContentReachTop(top, contentPager == null ? -1 : contentPager.getCurrentItem());
				} else if (contentPager != null) {
					contentPager.setCurrentItem(0, false);
				}
			}
			updateFocusDrawable();
		} else if(changed) {
			if (isPatchWall && StbApp.isLogin() && !StbApp.sIsOfflineLogin
					&& SystemClock.elapsedRealtime() - patchWallUpdateTime > BusinessConfig.sPortalResumeCheckInterval) {
				Log.d(TAG, "setUserVisibleHint updatePatchWallData ="
						+ ", entry=" + entry
						+ ", " + this
				);
				updatePatchWallData(1, "update_only");
			}
		}

		if (BusinessConfig.sMinMemoryMode) {
			if (!isVisibleToUser) {
				releaseBitmaps();
			} else {
				notifyIdleState(portalIdleState);
			}
		}

		// Hiding applies a pending update when one exists; otherwise the current line's active
		// state is updated.
		if (!isVisibleToUser && executePendingUpdate()) {
			// pending update already applied
		} else {
			notifyLineActive(isVisibleToUser && isResumed());
		}
		
		// The fragment state is pushed to the lines only on a real change while resumed.
		if (changed && fragmentState > 0) {
			notifyFragmentState(fragmentState = isVisibleToUser ? 2 : 1);
		}
	}

	private void notifyLineActive(boolean b) {
		// Activates or deactivates the current line and remembers it. An active line becomes the
		// shared active entry, and with the configured reporting on, message 12 goes to the
		// activity carrying the entry and the line index.
		LineEntry lineEntry = getCurrentLineEntry();
		String tag = TAG;
		Log.d(tag, "notifyLineActive "
				+ (entry != null ? "name = " + entry.name : "entry is null")
				+ (lineEntry != null ? ", title = " + lineEntry.title : ", lineEntry is null")
		);
		if (contentPager == null) {
			return;
		}
		View v = contentPager.getCurrentView();
		Log.d(tag, "notifyLineActive b:" + b + ", currentView = " + v + ", count=" + contentPager.getChildCount());
		if (v instanceof BaseLine) {
			BaseLine line = (BaseLine) v;
			line.onLineActive(b);
			lastLineRef = new SoftReference<>(line);
			if (b) {
				PortalSharedStates.setActiveEntry(line.lineEntry);
			}
		}
		Activity currentActivity = getActivity();
		if(currentActivity instanceof MainActivity) {
			MainActivity activity = (MainActivity) getActivity();
			if(activity.contentLayout == null) return;
			if((BusinessConfig.sIcHelperEnablerWithJinLin || BusinessConfig.sSpecialReportLevel >=0) && b) {
				activity.focusTitleKeepTime = SystemClock.elapsedRealtime();
				LogHelper.i(tag + "notifyLineActive focusTitleKeepTime :" + activity.focusTitleKeepTime);
				Message message = new Message();
				message.what = 12;
				message.obj = entry;
				message.arg1 = lineEntrys == null ? 0 : lineEntrys.indexOf(lineEntry);
				LogHelper.i(tag, "notifyLineActive arg1 :" + message.arg1);
				activity.uiHandler.removeMessages(12);
				activity.uiHandler.sendMessage(message);
			}
		}
	}
	
	public BaseLine getActiveLine() {
		// The pager's current view is cast to BaseLine.
		if (contentPager == null) {
			return null;
		}
		View v = contentPager.getCurrentView();
		return (BaseLine) v;
	}

	@Override
	public void onPause() {
		Log.d(TAG, "onPause this=" + this + ",entry=" + entry.name + ", visible=" + getUserVisibleHint());
		fragmentState = 0;
		if (!getUserVisibleHint()) {
			releaseBitmaps();
		} else {
			BgAudioManager.stop();
		}

		if (uiHandler.hasMessages(MSG_REBIND)) {
			needRebind = true;
		}
		uiHandler.removeCallbacksAndMessages(null);
		imageFetcher.setAsPriorityWorker(false);
		imageFetcher.setPauseWork(true);
		notifyLineActive(false);
		notifyFragmentState(fragmentState);
		super.onPause();
	}
	
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		MainActivity activity = (MainActivity) getActivity();
		if (activity != null && activity.extWidth > 0) {
			View view = getView();
			if (view != null && view.isAttachedToWindow() && isResumed()) {
				return;
			}
		}
		Log.d(TAG, "onTrimMemory this = " + this + ", level = " + level + ", visible = " + getUserVisibleHint() + ", resumed " + isResumed());
		if (isResumed() && level < TRIM_MEMORY_UI_HIDDEN) {
			return;
		}
		if (!getUserVisibleHint() || level >= TRIM_MEMORY_MODERATE) {
        	if (BusinessConfig.getExtIntOption("disable_release_bitmaps", 0) == 1) {
        		return;
        	}
    		forceReleaseBitmaps();
    	}
	}
	
	private void releaseBitmaps() {
		// When bitmaps are kept and the fragment is cached, nothing is released.
		if (contentPager == null) {
			return;
		}
		if (BusinessConfig.sKeepPortalBitmaps && FragmentFactory.hasFragment(entry.id)) {
			return;
		}
		Log.d(TAG, "releaseBitmaps");
		// Reaching here means the keep condition was false, so releaseLineBitmaps gets false and
		// releases every line.
		needRebind = releaseLineBitmaps(BusinessConfig.sKeepPortalBitmaps && FragmentFactory.hasFragment(entry.id));
	}
	
	/**
	 * Releases all lines and clears the shared active entry if it was this column's current line,
	 * so the next resume rebinds.
	 */
	public void forceReleaseBitmaps() {
		if (contentPager != null) {
			needRebind = releaseLineBitmaps(false);
			if (getUserVisibleHint() && getCurrentLineEntry() == PortalSharedStates.getLastActiveEntry()) {
				PortalSharedStates.setActiveEntry(null);
			}
		}
	}

	private boolean releaseLineBitmaps(boolean visibleLimit) {
		// With visibleLimit, only children whose pager offset exceeds 0.75 are released; otherwise
		// all line children are. Returns whether any line was released.
		float minVisibleOffset = visibleLimit ? 0.75f : -1;
		boolean released = false;
		int count = contentPager.getChildCount();
		for (int i = 0; i < count; i++) {
			View v = contentPager.getChildAt(i);
			float offset = minVisibleOffset == -1 ? 0 : contentPager.offsetForChild(v);
			if (v instanceof BaseLine && offset > minVisibleOffset) { // skip top line preview
				((BaseLine) v).releaseBitmaps();
				released = true;
			}
		}
		return released;
	}

	@Override
	public void onDestroyView() {
		Log.d(TAG, "onDestroyView this=" + this + ",entry=" + entry);
		OttoUtils.getBus().unregister(this);

		serviceHelper.clearCallbackHandler();
		long t = SystemClock.elapsedRealtime();
		if (contentAdapter != null) {
			contentPager.setCurrentItem(0, false);
			contentAdapter.clearCachedView();
		}
		// A height of 0 means the pager was never laid out, so a rebind is needed either way.
		needRebind = contentPager.getHeight() == 0 || releaseLineBitmaps(BusinessConfig.sKeepPortalBitmaps && FragmentFactory.hasFragment(entry.id));
		isUpdatingPatchWall = false;
		patchLayoutLoaded = false;
		imageFetcher.stopFetcher();
		Log.d(TAG, "releaseBitmaps f=" + this + ", usedTime=" + (SystemClock.elapsedRealtime() - t) + ", needRebind = " + needRebind);

		super.onDestroyView();
	}

	@Override
	public void onClientActivityDetached() {
		Log.d(TAG, "onClientActivityDetached this=" + this + ",entry=" + entry.name + ", visible=" + getUserVisibleHint());
		if (BusinessConfig.sMinMemoryMode) {
			releaseBitmaps();
		}
		markLineDetached();
	}

	@Override
	public void onStop() {
		Log.d(TAG, "onStop this=" + this + ",entry=" + entry.name + ", visible=" + getUserVisibleHint());
		if (!needRebind && BusinessConfig.sMinMemoryMode) {
			releaseBitmaps();
		}
		markLineDetached();
		super.onStop();
	}
	
	private void markLineDetached() {
		// Every entry in lineEntrys is told it left the window, including ones without a view.
		if (lineEntrys != null) {
			Log.d(TAG, "markLineDetached for all lines in " + entry.name);
			for (LineEntry ent: lineEntrys) {
				ent.onDetachedFromWindow();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Empty hook, called from onCreateView before the pager joins the view tree.
	 */
	protected void initContentPager() {
	}

	/**
	 * Adapter over the line list. When hasL2 is set for a non-patch-wall column, positions after 0
	 * repeat the lines after the first one.
	 */
	protected class LineAdapter extends ArrayPagerAdapter<LineEntry> implements ViewPager2.FastRebind {
		int realSize;
		boolean hasL2;

		public LineAdapter(List<LineEntry> items, boolean hasL2) {
			super();
			setRawItems(items);
			// realSize and hasL2 are set only outside patch wall mode, so patch wall adapters map
			// positions directly.
			if(!isPatchWall) {
				realSize = items.size();
				this.hasL2 = hasL2;
			}
		}

		public void setRawItems(List<LineEntry> items) {
			// Page info is reset and a reference to the given list is kept.
			itemInfos.clear();
			this.items = items;
		}
		
		public void setSubTabLines(List<LineEntry> entries) {
			// The info of position 0 is read before the reset and stored again afterwards.
			ArrayPagerAdapter.ItemInfo info = itemInfos.get(0);
			setRawItems(entries);
			// keep the sub tab page info
			itemInfos.put(0, info);
			this.notifyDataSetChanged();
		}

		@Override
		public void bindData(View page, int position) {
			BaseLine v = (BaseLine) page;
			LineEntry item = getItem(position);
			item.bindPosition = position;
			v.fallbackTheme = theme;
			v.doSetLineEntry(item);
			if (isPatchWall && patchWallTotal > getCount() && getCount() - position < 3) {
				updatePatchWallData(patchWallPageIndex, null);
			}
		}

		public void replaceFrom(int position, Collection<LineEntry> collection) {
			// Keeps items before position, appends the collection and drops page info from
			// position to the old end.
			int len = items.size();
			items = new ArrayList<LineEntry>(items.subList(0, position));
			items.addAll(collection);
			for (int i = position; i < len; i++) {
				itemInfos.remove(i);
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return super.getCount();
		}

		@Override
		public LineEntry getItem(int position) {
			// With wrapping, position p > 0 maps to (p-1) % (realSize-1) + 1; with 4 lines,
			// position 5 maps to (4 % 3) + 1 = 2, and position 0 always maps to 0.
			return super.getItem(!isPatchWall && hasL2 && position > 0 ? (position - 1) % (realSize - 1) + 1 : position);
		}

		@Override
		public int getPageType(int position) {
			// Example: a type 100 line at position 3 reports 101 and at position 4 reports 100.
			LineEntry nEntry = getItem(position);
			//增加动态图细分用于item回收
			if( nEntry.type == 100) {
				return nEntry.type + (position % 2);
			} else {
				return nEntry.type;
			}
		}

		@Override
		public View createView(ViewGroup container, int position) {
			BaseLine v = PortalConfig.createLine(container, getItem(position));
			v.setImageFetcher(imageFetcher);
			v.setContentIdleState(portalIdleState + getFragmentIdleState());
			v.setFragmentState(fragmentState);
			return v;
		}

		@Override
		protected void onViewDetached(View convertView) {
			if (convertView instanceof BaseLine) {
				final BaseLine baseLine = (BaseLine) convertView;
				if (BusinessConfig.sKeepPortalBitmaps && baseLine.lineEntry.bindPosition == 0
						&& FragmentFactory.hasFragment(entry.id)) {
					return;
				}
				if (getUserVisibleHint() && baseLine.lineEntry.bindPosition == 0 && !BusinessConfig.sMinMemoryMode) {
					return;
				}
				baseLine.releaseBitmaps();
			}
		}

		@Override
		public float getPageWidth(int position) {
			return getItem(position).pageHeight;
		}
	}

	/**
	 * @return 是否回到了顶部
	 */
	@Override
	public boolean backToTop() {
		// Resets to the first page, the background offset and the cached views. It then applies a
		// pending update, or rebinds in order, moves the indicator and reactivates the line.
		if (contentPager.getCurrentItem() != 0) {
			contentPager.setCurrentItem(0, false);
			contentPager.scrollTo(0, 0);
            if (getActivity() instanceof MainActivity) {
                MainActivity activity = (MainActivity)getActivity();
                activity.resetBgOffset();
            }
			contentAdapter.clearCachedView();
			if (BusinessConfig.sMinMemoryMode) {
				System.gc();
			}
			notifyIdleState(0);
			if (!executePendingUpdate()) {
				contentPager.rebindDataSetOrderly();
				pageDownIndicator.setTranslationY(SysUtils.dp2px(topDrift));
				if (getUserVisibleHint()) {
					contentPager.post(new Runnable() {
						@Override
						public void run() {
							notifyLineActive(getUserVisibleHint() && isResumed());
						}
					});
				}
			}
			return true;
		}
		return false;
	}
	
	@Override
	public MenuEntry getMenuEntry() {
		return entry;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}
	
	private BaseLine getLastLine() {
		// Null once the soft reference has been cleared.
		return lastLineRef != null ? lastLineRef.get() : null;
	}

	@Override
	public void onPageSelected(final int position) {
		final String tag = TAG;
		Log.d(tag, "onPageSelected position = " + position + ", entry=" + entry.name + ", visible=" + getUserVisibleHint() + ", currentIem=" + contentPager.getCurrentItem());
		final View currentView = contentPager.getCurrentView();
		if (currentView != null) {
			currentView.bringToFront();
		}

		entry.displayPosition = position;

		final BaseLine lastLine = getLastLine();
		Log.d(tag, "onPageSelected position = " + position + (lastLine != null ? ", " + lastLine.lineEntry + " - " + lastLine : ", lastLine is null"));
		if (lastLine != null) {
			lastLine.onLineActive(false);
		}
		
		notifyLineActive(getUserVisibleHint() && isResumed());

		final Activity activity = getActivity();
		// Returns without the later steps when there is no activity or its content layout is not
		// set up.
		if(activity == null || (activity instanceof MainActivity && ((MainActivity)activity).contentLayout==null)){
			return;
		}

		contentPager.post(() -> {
			// Posted, so the check runs after the page change settles; a column that became hidden
			// in the meantime does nothing.
			if (!getUserVisibleHint()) { // disappearing fragment, just ignore
				return;
			}
			if (activity instanceof MainActivity) {
				((MainActivity) activity).onContentReachTop(position == 0, position);
			}
			if (position == 0) {
				Log.d(TAG, "onPageSelected force scroll top");
				// At the top, the scroll is forced to 0 and the idle state is handled as if
				// scrolling had stopped.
				contentPager.scrollTo(0, 0);
				onPageScrollStateChanged(0);
			}
		});
		StbApp.sApp.mOpApp.commonOp(204, contentPager, position, contentAdapter.getCount(),
				entry);
		// The indicator uses topDrift on the first page and topDriftDown elsewhere.
		pageDownIndicator.setTranslationY(SysUtils.dp2px(position == 0 ? topDrift : topDriftDown));
		if (contentAdapter != null) {
			Log.d(tag, "onPageSelected patchWallTotal = " + patchWallTotal + ", count=" + contentAdapter.getCount() + ", entry = " + entry.name + ", isPatchWall = " + isPatchWall);
			// Same prefetch rule as bindData, measured from the current page.
			if (isPatchWall && patchWallTotal > contentAdapter.getCount() && (contentAdapter.getCount() - contentPager.getCurrentItem()) < 3) {
				updatePatchWallData(patchWallPageIndex, null);
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		Log.d(TAG, "onPageScrollStateChanged state = " + state);
		notifyIdleState(portalIdleState + state);
		if (state == 0) {
			if(contentPager!=null) contentPager.rebindDataSetOrderly();
		} else {
			imageFetcher.clearTasks(); // scrolling, clear pending image tasks
		}
	}
	
	public boolean onNumberKey(int num) {
		// Forwards the number key to the active line's views.
		BaseLine line = getActiveLine();
		if (line != null) {
			Log.d(TAG, "onNumberKey " + num + ", " + line);
			return matchNumber(line, num);
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	private boolean matchNumber(View view, int num) {
		if (view != null) {
			if (view.isFocusable() && view.getTag() instanceof ItemHolder) {
				ItemHolder holder = (ItemHolder) view.getTag();
				if (holder.data != null) {
					JSONObject json = holder.data.getExtendJson();
					if (json != null) {
						int numkey = json.optInt("numkey", -1);
						if (numkey != -1) {
							Log.d(TAG, "match numkey " + numkey + ", for " + holder.data.name + ", with " + num);
							if (numkey == num) {
								view.callOnClick();
								return true;
							}
						}
					}
				}
			} else if (view instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) view;
				for (int i = 0; i < vg.getChildCount(); i++) {
					View v = vg.getChildAt(i);
					if (matchNumber(v, num)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Runs on the main looper. MSG_REBIND repopulates through notifyDataSetChanged when the pager
	 * has no children and rebinds the existing pages otherwise.
	 */
	public Handler uiHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REBIND:
				long t = SystemClock.elapsedRealtime();
				if(contentPager.getChildCount()==0 && contentAdapter!=null){
					Log.d(TAG, "rebindDataSet needs populate items visible = " + getUserVisibleHint() + ", " + entry.name);
					contentAdapter.notifyDataSetChanged();
				}else{
					contentPager.rebindDataSet();
				}
				Log.d(TAG, "rebindDataSet fragment=" + entry.name + ", usedTime="
						+ (SystemClock.elapsedRealtime() - t));
				break;
			case MSG_RESUME_IMG_FETCHER:
				imageFetcher.setPauseWork(false);
				break;
			case MSG_ON_PORTAL_IDLE_CHANGE:
				setPortalIdleState(msg.arg1);
				break;
			}
		}
	};
	
	private void maybeLoadPatchWallBg() {
		// Loads the patch wall background unless it is empty or another menu entry is current. The
		// same pending-URL rule as the tab switches applies.
		if (TextUtils.isEmpty(patchWallBgImgUrl)) {
			Log.d(TAG, "maybeLoadPatchWallBg patchWallBgImgUrl is empty, skip");
			return;
		}
		if (getActivity() instanceof MainActivity) {
			MainActivity activity = (MainActivity) getActivity();
			BgImgView bgImgView = activity.bgImgView;
			ImageFetcher fetcher = activity.imgFetcher;
			String bgImgUrl = patchWallBgImgUrl;
			Log.d(TAG, "maybeLoadPatchWallBg bgImgUrl = " + bgImgUrl
					+ ", pending = " + activity.pendingCurrentUrl
					+ ", entry = " + entry
					+ ", currentMenuEntry = " + activity.currentMenuEntry);
			if (activity.currentMenuEntry != null && activity.currentMenuEntry != entry) {
				// another menu entry is current
				return;
			}
			if (bgImgUrl == null || !TextUtils.equals(bgImgUrl, activity.pendingCurrentUrl)) {
				bgImgView.loadForTheme(bgImgUrl, fetcher, theme, "portal_bg");
				activity.pendingCurrentUrl = null;
			}
		}
	}

	/**
	 * Gson target for the layout id JSON; its "list" field holds the templates.
	 */
	public static class LayoutData {
		public List<LayoutTemplate> list;
	}
}
