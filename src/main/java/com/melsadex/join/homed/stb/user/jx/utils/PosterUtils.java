package com.melsadex.join.homed.stb.user.jx.utils;

import android.content.Context;

import cn.melsadex.android.net.imgcache.ImageFetcher;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;

import com.melsadex.join.homed.lib.data.BaseMedia;
import com.melsadex.join.homed.lib.data.PosterList;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.PosterSizeConfig;

/**
 * Posters of the user-centre lists: the list poster size, and the shared fetcher that loads them.
 */
public class PosterUtils {

    /**
     * The list-size poster of item (through the operator's hook when item is a media), else of posters; null when
     * there is none.
     */
    public static String getPoster(Object item, PosterList posters) {
        String size = PosterSizeConfig.map(BusinessConfig.sListPosterDefaultImg);
        if (item instanceof BaseMedia) {
            return PosterSizeConfig.getSPPosterUrl((BaseMedia) item, size);
        }
        return posters == null ? null : PosterSizeConfig.maybeHookUrl(posters.getUrl(true, size));
    }

    public static ImageFetcher getSharedFetcher(Context context) {
        return SharedImageFetcher.getSharedFetcher(context);
    }

    /**
     * Pauses (or resumes) poster loading, e.g. while a page is hidden or scrolling.
     */
    public static void setFetcherPause(Context context, boolean pause) {
        if (context != null) {
            getSharedFetcher(context).setPauseWork(pause);
        }
    }
}
