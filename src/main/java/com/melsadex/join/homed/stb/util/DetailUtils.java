/*
 * Converts series, episode, event and star data from the media service into Program and Video
 * objects, and adds small string and view helpers. Episode conversion derives each episode's
 * poster list from the series. A video-level poster directory gets the video id appended;
 * otherwise the series directory is rewritten by seriesDir2VideoDir. toProgramList rewrites the
 * series tag list in place, so the SeriesInfo passed in changes, and Programs without their own
 * tags share that list. The date helpers read either epoch seconds as text or compact digit
 * strings.
 */
package com.melsadex.join.homed.stb.util;

import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewParent;

import com.melsadex.join.homed.lib.data.PosterList;
import com.melsadex.join.homed.lib.data.config.tag.RespTagList;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.media.EventLite;
import com.melsadex.join.homed.lib.data.media.RespSeriesEventList;
import com.melsadex.join.homed.lib.data.media.RespStarList;
import com.melsadex.join.homed.lib.data.media.SeriesInfo;
import com.melsadex.join.homed.lib.data.media.Video;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class DetailUtils {
    /**
     * Returns the entry whose event_idx equals last_viewed_idx, falling back to the first entry
     * when none matches. It returns null if either argument is null or the list is empty.
     */
    public static EventLite getLastVideo(List<EventLite> video_list, String last_viewed_idx) {
        EventLite ret = null;
        if (last_viewed_idx == null || video_list == null) return null;
        for (EventLite value: video_list) {
            if (last_viewed_idx.equals(value.event_idx)) {
                ret = value;
                break;
            }
        }

        if (null == ret && null != video_list && video_list.size() > 0) {
            ret = video_list.get(0);
        }

        return ret;
    }

    /**
     * Builds one Video per event of the first series_event only. Every Video is given that series'
     * poster list object, and event_id becomes its decimal string as video_id.
     */
    public static List<Video> changeEventLiteToVideo(RespSeriesEventList result){
        List<Video> videoList = new ArrayList<Video>();
        List<EventLite> eventList =  result.series_event.get(0).event_list;
        for (int i = 0; i < eventList.size(); i++){
            Video video = new Video();
            video.video_name = eventList.get(i).event_name;
            video.video_id = eventList.get(i).event_id+"";
            video.series_idx = eventList.get(i).event_idx;
            video.video_poster_list = result.series_event.get(0).series_poster_list;
            videoList.add(video);
        }
        return videoList;
    }

    /**
     * Like changeEventLiteToVideo but yields Programs, each with a fresh tag list holding one tag
     * of type 4 at position 4. This is the same tag that toProgramList adds for idx_type 2 or 3.
     */
    public static List<Program> changeEventLiteToProgram(RespSeriesEventList result){
        RespSeriesEventList.SeriesEvent seriesEvent = result.series_event.get(0);
        List<EventLite> eventList =  result.series_event.get(0).event_list;
        List<Program> videoList = new ArrayList<Program>();
        for (int i = 0; i < eventList.size(); i++) {
            EventLite eventLite = eventList.get(i);
            Program video = toProgram(seriesEvent, eventLite);
            video.tag_list = new ArrayList<RespTagList.TagItem>();
            RespTagList.TagItem tagItem = new RespTagList.TagItem();
            tagItem.type = 4;
            tagItem.position = 4;
            video.tag_list.add(tagItem);
            videoList.add(video);
        }
        return videoList;
    }

    /**
     * Copies event fields and series-level fields onto a new Program of type 4; the cast narrows
     * series_num to int.
     */
    public static Program toProgram(RespSeriesEventList.SeriesEvent seriesEvent, EventLite eventLite){
        Program video = new Program();
        video.name = eventLite.event_name;
        video.abstract_ = eventLite.Abstract;
        video.id = eventLite.event_id;
        video.series_idx = eventLite.event_idx;
        video.poster_list  = seriesEvent.series_poster_list;
        video.series_id = seriesEvent.series_id;
        video.idx_type = seriesEvent.idx_type;
        video.type = 4;
        video.is_purchased = seriesEvent.is_purchased;
        video.series_total = (int)seriesEvent.series_num;
        video.chnl_id = seriesEvent.chnl_id;
        return video;
    }

    /*!
     * \brief 为每个分集填充海报信息.
     */
    public static List<Video> fillVideoPoster(SeriesInfo info, String seriesId){
        // Updates the list's own Video objects in place and returns that same list. Nothing
        // changes when the series has no series_poster_list, even if a video-level pattern exists.
        List<Video> videoList = info.video_list;
        Iterator<Video> iterator = videoList.iterator();
        while (iterator.hasNext()) {
            Video video = iterator.next();

            if (null != info.series_poster_list) { //如果有父级的信息指引，以父级为基础
                video.video_poster_list = new PosterList();
                video.video_poster_list.dir = info.series_poster_list.dir;
                video.video_poster_list.list = info.series_poster_list.list;

                // A video-level pattern replaces the series-based list just built, with the video
                // id appended as a directory: dir "p/" and id 7 give "p/7/".
                if (null != info.video_poster_list) { //视频（分集等）也有自己的信息指引，则以自己的为基础
                    video.video_poster_list = new PosterList();
                    video.video_poster_list.dir = info.video_poster_list.dir + video.video_id + "/";
                    video.video_poster_list.list = info.video_poster_list.list;
                } else if (null != video.video_poster_list.dir) {
                    // Otherwise the copied series directory is rewritten to point at this video.
                    video.video_poster_list.dir = DetailUtils.seriesDir2VideoDir(video.video_poster_list.dir, seriesId, String.valueOf(video.video_id));
                }
            }
        }

        return videoList;
    }

    /**
     * Derives a video's poster directory from the series one. If seriesId appears in dir, every
     * occurrence is replaced by videoId, so "img/123/" with series 123 and video 456 gives
     * "img/456/". Otherwise the last path segment is swapped, so "img/abc/" gives "img/456/". dir
     * must be non-null.
     */
    public static String seriesDir2VideoDir(String dir, String seriesId, String videoId) {
        if (!TextUtils.isEmpty(seriesId) && dir.contains(seriesId)) {
            return dir.replace(seriesId, videoId);
        } else {
            // Searching from length-2 skips a trailing slash, so this finds the slash before the
            // last segment. With no such slash, dir is returned unchanged.
            int index = dir.lastIndexOf('/', dir.length() - 2);
            if (-1 != index) {
                return dir.substring(0, index + 1) + videoId + "/";
            }
        }
        return dir;
    }

    public static List<Program> toProgramList(SeriesInfo info, String seriesId) {
        // Converts every episode in info.video_list, with the same tag rewriting as the overload
        // below.
        return toProgramList(info, info.video_list, seriesId);
    }

    public static List<Program> toProgramList(SeriesInfo info, List<Video> list, String seriesId) {
        List<Program> videoList = new ArrayList<Program>();

        // Type 4 tags are first stripped from info.tag_list itself. Repeated calls therefore don't
        // pile up copies, and the caller's SeriesInfo is altered.
        if (null != info.tag_list) {
            Iterator<RespTagList.TagItem> iterator1 = info.tag_list.iterator();
            while(iterator1.hasNext()) {
                RespTagList.TagItem tagItem = iterator1.next();
                if (tagItem.type == 4) {
                    iterator1.remove();
                }
            }
        }

        // For idx_type 2 or 3, one type 4 tag at position 4 is added back unless
        // getTagItemByPosition(4) already returns an item.
        if (info.idx_type == 2 || info.idx_type == 3) {
            if (null == info.tag_list) {
                info.tag_list = new ArrayList<RespTagList.TagItem>();
            }

            if (null == info.getTagItemByPosition(4)) {
                RespTagList.TagItem tagItem = new RespTagList.TagItem();
                tagItem.type = 4;
                tagItem.position = 4;
                info.tag_list.add(tagItem);
            }
        }

        Iterator<Video> iterator = list.iterator();
        while (iterator.hasNext()) {
            Video video = iterator.next();
            Program program = toProgram(info, seriesId, video);

            // A video's own tags win. Otherwise the Program shares the series list object, and
            // _series_tag_list records that the tags were inherited.
            if (null != video.tag_list) {
                program.tag_list = video.tag_list;
            } else if (null != info.tag_list) {
                program._series_tag_list = true;
                program.tag_list = info.tag_list; //如果当前视频没有tag而它的父集有tag，则作为它自己的父集tag。
            }

            videoList.add(program);
        }

        return videoList;
    }

    /**
     * Maps one episode to a Program of type 2, copying series fields only when info is non-null.
     * video_id must parse as a long, and seriesId too when non-empty, or NumberFormatException is
     * thrown.
     */
    public static Program toProgram(SeriesInfo origin, String seriesId, Video video){
        final SeriesInfo   info = origin;
        Program program = new Program();
        program._originMedia = video;
        program.usage = video.usage;
        program.extend_content = video.extend_content;
        program.provider_name = video.provider_name;
        program.abstract_ = video.abstracts;
        program.name = video.video_name;
        program.is_viewed = video.is_viewed;
        program.last_viewd_time = video.last_viewd_time;
        program.id = Long.parseLong(video.video_id);
        program.series_idx = video.series_idx;
        program.free_trial_type = video.free_trial_type;
        program.show_vip = video.show_vip;
        if (!TextUtils.isEmpty(seriesId)) {
            program.series_id = Long.parseLong(seriesId);
        }
        program.type = 2;
        if (null != info) {
            program.providerid = info.providerid;
            program.idx_type = info.idx_type;
            program.is_purchased = info.is_purchased;
            program.series_total = info.series_total;
            program.content_type = info.content_type;
            program.update_info  = info.update_info;
            program.current_idx = info.current_idx;
        }

        if (null != video.poster) {
            program.poster = video.poster;
        }

        // Set from the video here; toProgramList may afterwards replace it with the series tags.
        program.tag_list = video.tag_list;

        // Poster priority matches fillVideoPoster: first the video-level pattern plus the id, then
        // the series list with its directory rewritten. With neither, poster_list is left
        // unassigned.
        if (null != info && null != info.video_poster_list) { //如果当前Video有图指引，则以它为基础
            program.poster_list = new PosterList();
            program.poster_list.dir = info.video_poster_list.dir + video.video_id + "/";
            program.poster_list.list = info.video_poster_list.list;
        } else if (null != info && null != info.series_poster_list) { //以系列为基础
            program.poster_list = new PosterList();
            program.poster_list.dir = info.series_poster_list.dir;
            program.poster_list.list = info.series_poster_list.list;
            if (null != program.poster_list.dir) {
                program.poster_list.dir = DetailUtils.seriesDir2VideoDir(program.poster_list.dir, seriesId, String.valueOf(video.video_id));
            }
        }

        return program;
    }

    /**
     * Each star becomes a Program of type 13 marked purchased. sublemmaid must be numeric, and a
     * null stars list throws.
     */
    public static List<Program> starListToProgram(List<RespStarList.Star> stars){
        List<Program> list = new ArrayList<Program>();
        for (RespStarList.Star star:stars){
            Program program = new Program();
            program.poster = star.poster;
            program.id = Long.parseLong(star.sublemmaid);
            program.type = 13;
            program.is_purchased = 1;
            program.name = star.name;
            program.desc = star.desc;
            program.poster_list = star.poster_list;
            program.extend_content = star.external;
            list.add(program);
        }
        return list;
    }

    /**
     * Text longer than eight characters is read as epoch seconds, turned into milliseconds by
     * appending three zeros, and formatted as yyyy-MM-dd in the default time zone. Shorter text
     * comes back unchanged, and null throws NullPointerException.
     */
    public static String UtcToData(String utc){
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String hehe = utc;
        if (utc.length() > 8) {
            utc = utc + "000";
            long lcc_time = Long.parseLong(utc);
            hehe  = formatter.format(new Date(lcc_time));
        }
        return hehe;
    }

    /**
     * Inserts dashes into a compact string: "abcdefgh" gives "abcd-ef-gh", and anything after the
     * eighth character stays in the last part. Null or fewer than eight characters is returned as
     * is.
     */
    public static String StringToDate(String utc){
        if (utc == null || utc.length() < 8) {
            return utc;
        }

        StringBuffer data = new StringBuffer();
        data.append(utc.substring(0, 4) + "-");
        data.append(utc.substring(4, 6) + "-");
        data.append(utc.substring(6));
        return data.toString();
    }

    /**
     * Keeps only the first four characters; null or shorter input is returned as is.
     */
    public static String StringToDate1(String utc){
        if (utc == null || utc.length() < 4) {
            return utc;
        }

        StringBuffer data = new StringBuffer();
        data.append(utc.substring(0, 4));
        return data.toString();
    }

    /**
     * Same rule as UtcToData but with a pattern that also includes the time of day.
     */
    public static String UtcToData2(String utc){
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日  HH:mm:ss");
        String hehe = utc;
        if (utc.length() > 8) {
            utc = utc + "000";
            long lcc_time = Long.parseLong(utc);
           hehe  = formatter.format(new Date(lcc_time));
        }
       return hehe;

    }


    /**
     * Adds the left and top offsets of each View ancestor to the view's own position until the
     * parent is not a View. Width and height stay fixed, so right and bottom are recomputed from
     * the running left and top. For example, a view at left 10 inside a parent at left 100 gets
     * left 110 and right 110 plus its width.
     */
    public static Rect getRectInScreen(View v) {
        Rect r = new Rect();
        int w = v.getWidth();
        int h = v.getHeight();
        r.left = v.getLeft();
        r.top = v.getTop();
        r.right = r.left + w;
        r.bottom = r.top + h;
        ViewParent p = v.getParent();
        while (p instanceof View) {
            View pv = (View) p;
            p = pv.getParent();
            r.left += pv.getLeft();
            r.top += pv.getTop();
            r.right = r.left + w;
            r.bottom = r.top + h;
        }

        return r;
    }

    /**
     * Joins the strings with 、 between items, so {"a","b"} gives "a、b"; an empty array gives an
     * empty string.
     */
    public static String Arr2String(String []s1){
        String s = "";
        for (int i =0;i < s1.length;i++){
            s +=s1[i];
            if(i!=(s1.length-1))
            {
                s+="、";
            }

        }

        return s;
    }


}
