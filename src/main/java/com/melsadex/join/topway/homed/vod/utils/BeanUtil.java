/*
 * Builds the episode list used for series display by copying fields from one of two sources into
 * new VodVideo entries, one entry per source item and in source order. The SeriesInfo overload
 * tags entries with type "2" and keeps the source Video object. The RespSeriesEventList overload
 * tags them "4", fills chnlid and reads only the first series event. Both return null rather than
 * an empty list when there is nothing to convert, so callers must check for null.
 */
package com.melsadex.join.topway.homed.vod.utils;

import com.melsadex.join.homed.lib.data.media.EventLite;
import com.melsadex.join.homed.lib.data.media.RespSeriesEventList;
import com.melsadex.join.homed.lib.data.media.SeriesInfo;
import com.melsadex.join.homed.lib.data.media.Video;
import com.melsadex.join.topway.homed.vod.VodVideo;

import java.util.ArrayList;
import java.util.List;

public class BeanUtil {
    /**
     * 将SeriesInfo中的视频集数信息转化成剧集列表信息，用于剧集显示
     * @param si
     * @return 剧集列表信息，若视频集数为空，则返回null
     */
    public static List<VodVideo> parseVodVideo(SeriesInfo si){
        if (si == null || si.video_list == null || si.video_list.size() == 0){
            return null;
        }
        List<Video> videos = si.video_list;
        List<VodVideo> datas = new ArrayList<>();
        for (int i = 0 ; i < videos.size() ; i++){
            VodVideo vv = new VodVideo();
            Video video = videos.get(i);
            vv.idx = video.series_idx;
            vv.name = video.video_name;
            vv.absDesc = video.abstracts;
            vv.id = video.video_id;
            // Appending an empty string turns the series id into its string form before it is
            // stored.
            vv.series_id = si.series_id+"";
            vv.original_id = si.original_id;
            vv.type = "2";
            vv.video = video;
            datas.add(vv);
        }
        return datas;
    }

    /**
     * 将直播回看信息，精简成剧集列表信息
     * @param sel
     * @return 精简后结果，若无剧集列表信息，则返回null
     */
    public static List<VodVideo> parseVodVideo(RespSeriesEventList sel){
        if (sel == null || sel.series_event == null || sel.series_event.size() == 0){
            return null;
        }
        // Only the first series event is used; any further entries in series_event are ignored.
        RespSeriesEventList.SeriesEvent se = sel.series_event.get(0);
        if (se == null || se.event_list == null || se.event_list.size() == 0){
            return null;
        }
        List<EventLite> videos = se.event_list;
        List<VodVideo> datas = new ArrayList<>();
        for (int i = 0 ; i < videos.size() ; i++){
            VodVideo vv = new VodVideo();
            EventLite video = videos.get(i);
            vv.idx = video.event_idx;
            vv.original_id = video.original_id;
            vv.name = video.event_name;
            vv.absDesc = video.Abstract;
            vv.id = video.event_id+"";
            vv.series_id = se.series_id+"";
            vv.type = "4";
            vv.chnlid = se.chnl_id+"";
            datas.add(vv);
        }
        return datas;
    }

}
