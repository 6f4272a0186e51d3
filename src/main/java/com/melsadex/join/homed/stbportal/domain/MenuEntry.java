/*
 * Models one entry in the portal menu, built either from a ProgramType label, where the type is
 * derived from that label, or from a plain name and type. The current* methods resolve the active
 * selection, preferring a chosen sub-label or folded child entry over the entry itself. The
 * image-URL getters walk a fallback chain through the label, its parent, its poster list and the
 * portal tree item, and pass the result through PosterSizeConfig.maybeMapPosterUrl. Top programs
 * are cached with an elapsedRealtime stamp; hasTopPrograms judges their freshness, and
 * updateTopPrograms refreshes them asynchronously, either through a LineEntry or through the
 * shared ServiceHelper. The class also builds text colors and a focus gradient from the label's
 * color strings.
 */
package com.melsadex.join.homed.stbportal.domain;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.TextUtils;

import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.util.StringUtils;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.homed.ProgramType;
import com.melsadex.join.homed.lib.data.recommend.RespRecommendList;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.PosterSizeConfig;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stbportal.MainActivity;
import com.melsadex.join.homed.stbportal.PortalConfig;
import com.melsadex.join.homed.stbportal.PortalOfflineDataLoader;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.protocol.a7.ServiceHelper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MenuEntry implements Serializable{

	private static final long serialVersionUID = 1140825816986945673L;
	public static final int TYPE_MY_TV = 1;
	public static final int TYPE_CHANNELS = 2;
	public static final int TYPE_CHOOSED = 3;//系统默认选择的栏目
	public static final int TYPE_IP = 4;
	public static final int TYPE_MORE = 5;
	public static final int TYPE_MANAGEMENT = 6;
	public static final int TYPE_PLAYLIST = 7;
	public static final int TYPE_LABEL = 10;
	
	public static final int TYPE_CUSTOM_DATASOURCE = 1000;
	
	public int type;
	public String name;
	public String id;
	public String original_id;
	public ProgramType label;
	public ProgramType currentSubLabel;
	public IMenuDataSource dataSource;
	public String fragmentCls;
	public MainActivity.PortalTreeItem portalTreeItem;
	public boolean keepExpand;
	public List<Program> topPrograms;
	/**
	 * This is an elapsedRealtime value in milliseconds; a negative value marks data that never
	 * goes stale in hasTopPrograms.
	 */
	public long topProgramUpdateTime;
	public boolean isFoldMenu;
	public float foldWidth, pageWidth, foldPageWidth;
	public boolean isExpanding;
	public boolean isPatchWall;
	public List<MenuEntry> foldMenuEntries;
	public int displayType = 0;
	public int currentDisplayType;
	
	public ProgramType currentFoldLabel;
	public MenuEntry currentFoldMenuEntry;//对于非折叠项,此字段为null
	public boolean hasCalcPageWidthByDrawable;
	public int contentHeight;
	
	public JSONObject extraParams;
	
	public int displayPosition;
	public Map<String, Object> tagMap;//用来存一些自定义对象
	
	public long fragmentCreateTime;
	
	/**
	 * label must not be null. The type is set in steps where the last match wins: TYPE_LABEL, then
	 * TYPE_IP if a title image URL exists, then TYPE_CHOOSED if the label position matches. A
	 * sub-label is preselected only when subcolumn is 3 and the label has children.
	 */
	public MenuEntry(ProgramType label) {
		this.label = label;
		if (label.subcolumn == 3 && (label.children != null && label.children.size() > 0)) {
			currentSubLabel = label.children.get(0);
		}
		name = label.name;
		type = TYPE_LABEL;
		id = label.id+"";
		original_id = label.original_id;
		// This call depends on label having been assigned above; portalTreeItem is still null at
		// this point, so only the label can supply a URL.
		if (!TextUtils.isEmpty(getTitleImgUrl())) {
			type = TYPE_IP;
		}
		if (label.labelPosition == PortalConfig.labelChoosed) {
			type = TYPE_CHOOSED;
		}
		PosterSizeConfig.maybeMapPosterHost(label.poster_list);
	}

	/**
	 * With no label, id equals the name, and the label-based getters fall back to portalTreeItem
	 * or return null.
	 */
	public MenuEntry(String name, int type) {
		this.name = name;
		this.type = type;
		id = name;
	}
	
	public Object getTag(String key) {
		return tagMap==null ? null : tagMap.get(key);
	}
	
	public void setTag(String key, Object value) {
		// The map is created only on the first setTag, so getTag returns null until then.
		if (tagMap == null) {
			tagMap = new HashMap<String, Object>();
		}
		tagMap.put(key, value);
	}
	
	public ProgramType currentLabel() {
		// A selected sub-label overrides the top label, both here and in currentId.
		if (currentSubLabel != null) {
			return currentSubLabel;
		}
		
		return label;
	}
	
	public String currentId() {
		if (currentSubLabel != null) {
			return currentSubLabel.id+"";
		}
		
		return id;
	}
	
	public MenuEntry currentMenuEntry() {
		if (currentFoldMenuEntry != null) {
			return currentFoldMenuEntry;
		}
		return this;
	}
	
	public String currentMenuEntryId() {
		if (currentFoldMenuEntry != null) {
			return currentFoldMenuEntry.id;
		}
		return id;
	}
	
	public MenuEntry(ProgramType label, int type) {
		// An explicit type replaces whatever type the label constructor derived.
		this(label);
		this.type = type;
	}
	
	public String getBgImgUrl() {
		return PosterSizeConfig.maybeMapPosterUrl(getBgImgUrlImpl());
	}
	
	/**
	 * When sPortalLabelBackground is non-zero, the sources are tried in this order: parent theme
	 * image, sub-label background, label background, parent background, sub-label poster, label
	 * poster. A non-null poster list returns its getUrl result even when that is null, so
	 * portalTreeItem is reached only when none of these apply.
	 */
	private String getBgImgUrlImpl() {
		//获取背景图片（海报）
		if (BusinessConfig.sPortalLabelBackground != 0) {
			//第二级有优先使用第一级栏目海报。 
			if(label != null && label.parent !=null && label.parent.portal_info != null && !TextUtils.isEmpty(label.parent.portal_info.themeImageUrl)){
				return label.parent.portal_info.themeImageUrl;
			}
			
			if (currentSubLabel != null && !TextUtils.isEmpty(currentSubLabel.backgroundImage)) {
				return currentSubLabel.backgroundImage;
			}
			if (label != null && !TextUtils.isEmpty(label.backgroundImage)) {
				return label.backgroundImage;
			}
			//如果是二级栏目，优先使用一级栏目的背景图片
			if (label != null && label.parent != null && !TextUtils.isEmpty(label.parent.backgroundImage)) {
				return label.parent.backgroundImage;
			}
			if (currentSubLabel != null && currentSubLabel.poster_list != null) {
				return currentSubLabel.poster_list.getUrl(PosterSizeConfig.map("1920x1080"));
			}
			if (label != null && label.poster_list != null) {
				return label.poster_list.getUrl(PosterSizeConfig.map("1920x1080"));
			}
		}
		
		return portalTreeItem != null ? portalTreeItem.getBgImgUrl(): null;
	}
	
	/**是否需要宽海报*/
	public boolean isWidePoster() {
		if (name != null) {
			int len = name.length();
			int chineseLen = StringUtils.getCJKCount(name);
			// CJK characters count as one unit and other characters as half, using integer
			// division. Example: "Movies & TV" has 11 characters and no CJK, so 11/2 = 5 > 4,
			// which is wide; 2 CJK characters plus 3 others give 2 + 1 = 3, which is not wide.
			if (chineseLen + (len - chineseLen) / 2 > 4) {
				return true;
			}
		}
		return false;
	}
	
	/**获取logo/标题图标*/
	public String getTitleImgUrl(int viewStatus) {
		return PosterSizeConfig.maybeMapPosterUrl(getTitleImgUrlImpl(viewStatus));
	}
	
	/**
	 * viewStatus 1, 2 and 3 pick the label's default, focus and select images when those are set.
	 * Any other value, or a missing image, falls to the poster list with the suffix "_" plus
	 * viewStatus.
	 */
	private String getTitleImgUrlImpl(int viewStatus) {
		if (label != null) { //优先获取字段返回的图片
			if (viewStatus == 1 && !TextUtils.isEmpty(label.defaultImage)) {
				return label.defaultImage;
			}
			if (viewStatus == 2 && !TextUtils.isEmpty(label.focusImage)) {
				return label.focusImage;
			}
			if (viewStatus == 3 && !TextUtils.isEmpty(label.selectImage)) {
				return label.selectImage;
			}
		}
		if (label != null && label.poster_list != null) {
			return label.poster_list.getUrlFull(false, "_"+viewStatus, PosterSizeConfig.map("column_android"),
					PosterSizeConfig.map(isWidePoster() ? "330x66" : "180x66"),
					PosterSizeConfig.map(isWidePoster() ? "300x70" : "150x70"));
		}
		return null;
	}
	
	public String getTitleImgUrl() {
		return PosterSizeConfig.maybeMapPosterUrl(getTitleImgUrlImpl());
	}
	
	/**
	 * The label's defaultImage wins. Next comes the status-1 poster lookup, then a plain poster
	 * size chosen by isWidePoster, and finally the portal tree item.
	 */
	private String getTitleImgUrlImpl() {
		if (label != null && !TextUtils.isEmpty(label.defaultImage)) {
			return label.defaultImage;
		}
		if (label != null && label.poster_list != null) {
			String url = getTitleImgUrl(1);
			if (!TextUtils.isEmpty(url)) {
				return url;
			}
			String sizeStr = isWidePoster() ? "300x70" : "150x70";
			return label.poster_list.getUrl(PosterSizeConfig.map(sizeStr));
		}
		return portalTreeItem != null ? portalTreeItem.getTitleImgUrl() : null;
	}
	
	public void setTopPrograms(List<Program> topPrograms) {
		setTopPrograms(topPrograms, SystemClock.elapsedRealtime());
	}
	
	/**
	 * Passing a negative updateTime makes the list count as fresh indefinitely.
	 */
	public void setTopPrograms(List<Program> topPrograms, long updateTime) {
		this.topPrograms = topPrograms;
		this.topProgramUpdateTime = updateTime;
	}
	
	/**判断是否有预加载图片，没有预加载认为无图片*/
	public int hasTopPrograms(LineEntry lineEntry) {
		// Returns 1 for fresh data, -1 for stale data and 0 for none. A LineEntry with a blockItem
		// delegates the decision to that LineEntry.
		if (lineEntry != null && lineEntry.blockItem != null) {
			return lineEntry.hasTopPrograms();
		}
		if (topPrograms != null 
				&& (topProgramUpdateTime < 0 || /*没有更新时间的数据无时效性*/
				SystemClock.elapsedRealtime() - topProgramUpdateTime < BusinessConfig.sPortalDataValidTime)) {
			return 1;
		}
		return topPrograms == null ? 0 : -1;
	}
	
	public void updateTopPrograms(LineEntry lineEntry, final Runnable callback) {
		if (this.label == null) return;
		
		// When a block config exists, the LineEntry does the fetch, and the request goes no
		// further here.
		if (lineEntry != null && lineEntry.blockItem != null) {//有配置接口
			lineEntry.updateTopPrograms(String.valueOf(this.label.id), "6", callback);
			return;
		}
		
		String url = HomedAPI.RECOOMEND_GET_TOP_RECOMMEND;
		RequestParams params = HomedDataManager.getRequestParams();
		params.put("datatype", "2");
		String label_id = String.valueOf(this.label.id);
		String num = String.valueOf(PortalConfig.getL1RecommendSize(this.label));
		
		params.put("label", label_id);
		params.put("num", num);
		
		// Offline labels read from a local URL with no request parameters.
		if (this.label._isOffline_) {
            url = PortalOfflineDataLoader.getLocalProgramUrl(label_id);
            params = null;
        }
        // The helper is shared through StbApp.sApp, so its serializer, root URL, cache flag and
        // headers are set right before each call.
        ServiceHelper sHelper = StbApp.sApp.sHelper;
        sHelper.setSerializerType(ServiceHelper.SerializerType.JSON);
        sHelper.setRootUrl(url);
        sHelper.setUseCache(true);
        sHelper.setHeaders(StbApp.sApp.getCacheHeader());
        sHelper.callServiceAsync(StbApp.sApp, params, 
                RespRecommendList.class, new ServiceHelper.ResponseHandlerT<RespRecommendList>() {
			@Override
			public void onResponse(boolean success, RespRecommendList rsp) {
				// The list is stored and the callback runs only on success with ret 0 and a
				// non-null list; on any failure both the cache and the callback are left
				// untouched. The one-argument setTopPrograms stamps the list with the current
				// time.
				if (success && rsp.ret == 0 && rsp.recommend_list != null) {
					setTopPrograms(rsp.getMergedList());
					if (callback != null) {
						callback.run();
					}
				}
			}
		});
	}
	
	/**判断是否有子栏目*/
	public boolean hasSubList() {
		// Any subcolumn value other than 1 counts here; a null label counts as having none.
		return this.label != null && this.label.subcolumn != 1;
	}
	
	@Override
	public String toString() {
		return "name = " + name + ", id="+currentId();
	}
	
	/**获取页项字体颜色*/
	public ColorStateList getColorList(ThemeManager.Theme theme) {
		// The label's colors override the theme. A custom unselected color also replaces the
		// selected color. ColorStateList takes the first matching state, so focused wins over
		// selected, and the empty set is the fallback.
		int unselectedColor = theme.portalL1PrimaryTextColor;
		int focusColor = theme.portalL1PrimaryTextFocusColor;
		int selectedColor = theme.portalL1PrimaryTextSelectedColor;
		if (label != null) {
			if (!TextUtils.isEmpty(label.portalL1TextColor)) {
				// Color.parseColor throws IllegalArgumentException on a malformed string.
				unselectedColor = Color.parseColor(changeColor(label.portalL1TextColor));
				selectedColor = unselectedColor;
			}
			if (!TextUtils.isEmpty(label.portalL1TextFocusColor)) {
				focusColor = Color.parseColor(changeColor(label.portalL1TextFocusColor));
			}
		}
		
		
		ColorStateList csl = new ColorStateList(
                new int[][] {
                        new int[] { android.R.attr.state_focused },
                        new int[] { android.R.attr.state_selected },
                        new int[] {}
                },
                new int[] {
                		focusColor,
                		selectedColor,
                		unselectedColor
                }
        );
		return csl;
	}
	
	public Drawable toDrawable(int[] colorArray, float radius) {
		GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colorArray);
		drawable.setShape(GradientDrawable.RECTANGLE);
		drawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		drawable.setCornerRadius(radius);
		return drawable;
	}
	
	/**获取焦点背景*/
	public Drawable getFocusDrawable(float radius) {
		Drawable drawable = null;
		int[] colorArray = null;
		if (label != null) {
			// When only one end color is set, it is used for both ends, which gives a solid fill.
			// With no colors set, the method returns null.
			if (!TextUtils.isEmpty(label.portalL1BgFocusColorStart) && !TextUtils.isEmpty(label.portalL1BgFocusColorEnd)) {
				String startColor = changeColor(label.portalL1BgFocusColorStart);
				String endColor = changeColor(label.portalL1BgFocusColorEnd);
				colorArray = new int[]{ThemeManager.parseColor(startColor), ThemeManager.parseColor(endColor)};
			} else if (!TextUtils.isEmpty(label.portalL1BgFocusColorStart)) {
				String startColor = changeColor(label.portalL1BgFocusColorStart);
				colorArray = new int[]{ThemeManager.parseColor(startColor), ThemeManager.parseColor(startColor)};
			} else if (!TextUtils.isEmpty(label.portalL1BgFocusColorEnd)) {
				String endColor = changeColor(label.portalL1BgFocusColorEnd);
				colorArray = new int[]{ThemeManager.parseColor(endColor), ThemeManager.parseColor(endColor)};
			}
		}		
		if (colorArray != null) {
			drawable = toDrawable(colorArray, radius);
		}
		return drawable;
	}
	
	public String changeColor(String colorStr) {
		// Adds a '#' prefix when it is missing; for example, "FF0000" becomes "#FF0000", and a
		// null or empty input gives "".
		if (TextUtils.isEmpty(colorStr)) return "";
		
		return colorStr.startsWith("#") ?  colorStr : "#"+colorStr;
	}
	
	/**节目列表数据源*/
	public static interface IMenuDataSource {
		/**
		 * Results arrive through cbCallback rather than a return value, so implementations may
		 * deliver them asynchronously.
		 */
		void getLineEntries(int position, float itemWidth, IMenuDataSourceCB cbCallback);
	}
	
	public static interface IMenuDataSourceCB {
		void onLineEntries(List<LineEntry> lineEntries);
	}
	
	public static final String IMG_RCM_1 = "recommend_1.jpg";
	public static final String IMG_RCM_2 = "recommend_2.jpg";
	public static final String IMG_RCM_3 = "recommend_3.jpg";
	public static final String IMG_RCM_6 = "recommend_6.jpg";
}
