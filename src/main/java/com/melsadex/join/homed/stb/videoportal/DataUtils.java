/*
 * Turns server Program, ProgramType and menu Item records into the portal's list and tree items,
 * and builds the short caption shown under a media item. A HomedMediaItem is built from a Program
 * and later filled by setVodInfo or setBtvInfo once the detail record arrives. For types 2 and 4,
 * when sAppUINewPerform is set, its constructor calls getDisplayInfoName. That method picks a
 * caption by series layout and content_type, using getSeriesDisplay for episode text and
 * getDisplayName for date text. The SimpleDateFormat fields are static and shared by every caller
 * of these helpers, while the other statics map, filter or match lists.
 */
package com.melsadex.join.homed.stb.videoportal;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import cn.melsadex.android.LogHelper;
import cn.melsadex.android.text.SpanUtils;
import cn.melsadex.android.util.JSONUtil;

import com.melsadex.join.homed.lib.data.BaseMedia;
import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.Template;
import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.lib.data.homed.ProgramType;
import com.melsadex.join.homed.lib.data.media.Event;
import com.melsadex.join.homed.lib.data.media.RespRelatedWorks;
import com.melsadex.join.homed.lib.data.media.SeriesInfo;
import com.melsadex.join.homed.lib.data.media.Video;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StringConfig;
import com.melsadex.join.homed.stb.domain.BaseMediaItem;
import com.melsadex.join.homed.stb.domain.BaseTreeItem;
import com.melsadex.join.homed.stb.domain.RespMediaRelatedExtentContent;
import com.melsadex.join.homed.stb.util.TimeHelper;
import com.melsadex.join.homed.stbportal.ThemeManager;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;
import com.melsadex.join.topway.homed.live.datasource.ChannelDataSource;
import com.melsadex.join.topway.homed.live.datasource.homed.HomedChannel;
import com.melsadex.join.topway.homed.live.ui.wx.Item;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class DataUtils {


    /**
     * Media item wrapping one Program. The constructor copies the list-level fields, and
     * setVodInfo or setBtvInfo later overwrite the overlapping ones (favorite flag, duration,
     * template, provider) with detail data.
     */
    public static class HomedMediaItem extends BaseMediaItem {
        public long free_trial_time;
        public List<Video.PreviewMediaInfo> preview_relation;
        public Event eventInfo;
        public Video vodInfo;
        public SeriesInfo seriesInfo;
        public RespMediaRelatedExtentContent mRelatedExtentContent;
        public Template.ExtendContent templateConfig;
        public List<String> rateList;
        public int extType;
        public Program program;
        public String providerid;

        /**
         * Default playbar template id, kept unless a detail record carries a template with
         * non-empty extendcontent.
         */
        public int playbarModeId = 503;

        /**
         * Star highlight entries keyed by star_name in parse order; stays null when the detail has
         * no star_highlights or parsing fails before the map is created.
         */
        public Map<String, BaseMedia.StarTimeSequence> starTimeSequenceMap;
		public int is_viewed;

        public HomedMediaItem(Program program) {
            this.program = program;
            this.id = String.valueOf(program.id);
            this.type = program.type;
            // The Program passed in is modified here: related works take series_name as their
            // name, and idx_type becomes 1 when series_num > 1, so getDisplayInfoName later takes
            // its episode branch.
            if(program instanceof RespRelatedWorks.RelatedWorks){
                RespRelatedWorks.RelatedWorks rw = (RespRelatedWorks.RelatedWorks) program;
                program.name = rw.series_name;
                if(program.series_num>1)
                program.idx_type=1;
            }
            this.name = program.name;
            // Type 1 items get the channel number in front, e.g. channel_num 5 and name "News"
            // give "5 News".
            if(BusinessConfig.sAppUINewPerform&&type == 1){
                name = program.channel_num+" "+program.name;
            }
            this.channelNum = program.channel_num;
            this.idxType = program.idx_type;
            seriesNum = program.series_num;

            // True only for a partly released series, e.g. series_total 30 with series_num 5 gives
            // true, while series_num 30 or series_total 0 gives false; when true, favorite state
            // is read from is_binge_viewing instead of is_favorite.
            isSeriesFav = program.series_total > 0 && program.series_num > 1 && program.series_num < program.series_total;
            isFavorite = isSeriesFav ? program.is_binge_viewing == 1 : program.is_favorite == 1;

            my_praise_record = program.my_praise_record;
            channelId = String.valueOf(program.chnl_id);

            seriesId = String.valueOf(program.series_id);
            seriesTotal = program.series_total;
            screen_time = program.screen_time;
            is_purchased = program.is_purchased;
            providerid = program.providerid;


            usage = program.usage;
            tag = program.tag;

            duration = program.duration;
            content_type = program.content_type;
            iframe_url = program.iframe_url;
			is_viewed = program.is_viewed;

            // For type 1 the caption is the name of the first pf_info entry; info is left unset
            // when pf_info is null or empty.
            if(type == 1 && program.pf_info!=null && program.pf_info.size()>0){
                this.info = program.pf_info.get(0).name;
            }
            if(type == 2 || type == 4){
                this.info = program.desc;
                if(BusinessConfig.sAppUINewPerform){
                    this.info = getDisplayInfoName(program);
                }
            }

            // Only while HomedAPI.sVersion is below this threshold, type 3 items with ext_type 3
            // and a non-empty abstract_ show abstract_ instead of the name.
            if(HomedAPI.sVersion< 132608L){
                if(program.type == 3 && program.ext_type==3 && !TextUtils.isEmpty(program.abstract_)){
                    this.name = program.abstract_;
                }
            }
        }

        /**
         * Applies detail data from a Video; vodInfo must be non-null. isSeriesFav keeps its
         * constructor value and only chooses which favorite flag of vodInfo is read. package_id is
         * also written back into the shared program.
         */
        public void setVodInfo(Video vodInfo){
            this.vodInfo = vodInfo;
            this.actors = vodInfo.actors;
            this.actorid = vodInfo.actorid;
            this.my_praise_record = vodInfo.my_praise_record;
            this.iframe_url = vodInfo.iframe_url;
            this.duration = vodInfo.duration;
            this.content_type = vodInfo.content_type;

            this.videoName = vodInfo.video_name;
            program.package_id = vodInfo.package_id;
			
			isFavorite = isSeriesFav ? vodInfo.is_binge_viewing == 1 : vodInfo.is_favorite == 1;

            // templateConfig and playbarModeId change together, and only when extendcontent is
            // non-empty; otherwise both keep their earlier values.
            if(vodInfo.template!=null && !TextUtils.isEmpty(vodInfo.template.extendcontent)){
                templateConfig = HomedDataManager.gson.fromJson(vodInfo.template.extendcontent,Template.ExtendContent.class);
                this.playbarModeId = vodInfo.template.id;
            }
            this.rateList = vodInfo.rate_list;
            this.is_purchased = vodInfo.is_purchased;
            this.free_trial_time = vodInfo.free_trial_time;
            this.providerid = vodInfo.providerid;
            this.preview_relation = vodInfo.preview_relation;

            // Entries with the same star_name overwrite earlier ones, so the map holds at most one
            // entry per star. Any exception while parsing is swallowed, leaving the map unchanged
            // or partly filled.
            if(!TextUtils.isEmpty(vodInfo.star_highlights)){
                try{
                    List<BaseMedia.StarTimeSequence> sequences = JSONUtil.fromJSONArray(vodInfo.star_highlights, BaseMedia.StarTimeSequence.class);
                    starTimeSequenceMap = new LinkedHashMap<String, BaseMedia.StarTimeSequence>(sequences.size());
                    for (BaseMedia.StarTimeSequence s: sequences){
                        starTimeSequenceMap.put(s.star_name,s);
                    }
                }catch (Exception e){

                }
            }
        }

        /**
         * Applies detail data from an Event. Unlike setVodInfo, it leaves is_purchased,
         * free_trial_time and preview_relation as they were.
         */
        public void setBtvInfo(Event btvInfo){

            this.eventInfo = btvInfo;
            this.my_praise_record = btvInfo.my_praise_record;
            this.iframe_url = btvInfo.iframe_url;

            // Duration is the event length in the units of start_time and end_time, e.g. 1000 and
            // 4600 give 3600.
            this.duration = btvInfo.end_time - btvInfo.start_time;
            this.content_type = btvInfo.content_type;
            this.videoName = btvInfo.event_name;

            isFavorite = isSeriesFav ? btvInfo.is_binge_viewing == 1 : btvInfo.is_favorite == 1;
            program.package_id = btvInfo.package_id;


            if(btvInfo.template!=null && !TextUtils.isEmpty(btvInfo.template.extendcontent)){
                templateConfig = HomedDataManager.gson.fromJson(btvInfo.template.extendcontent,Template.ExtendContent.class);
                this.playbarModeId = btvInfo.template.id;
            }

            this.rateList = btvInfo.rate_list;

            this.providerid = btvInfo.providerid;

        }


        /**
         * Prefers the channel the data source already holds for this item's id, and builds a new
         * HomedChannel from the program only when that lookup returns null.
         */
        public AbsChannel toChannel(ChannelDataSource cds){
            AbsChannel absChannel = cds.getChannelByID(id);
            if(absChannel!=null){
                return absChannel;
            }
            return new HomedChannel(program);
        }

    }

    /**
     * Tree node mirroring a ProgramType. The constructor recurses through pt.children, so the
     * whole subtree is built at once and each child's parentBaseItem points back to its parent.
     * When pt.children is null, no children list is created.
     */
    public static class HomedTreeItem extends BaseTreeItem{
        public ProgramType programType;
        int extType;
        public HomedTreeItem(ProgramType pt){
            programType = pt;
            this.id = String.valueOf(pt.id);
            this.name = pt.name;

            if(pt.children!=null){
                this.children = new ArrayList<>();
                for (ProgramType m:pt.children){
                    HomedTreeItem item = new HomedTreeItem(m);
                    item.parentBaseItem = this;
                    this.children.add(item);
                }
            }
        }
    }

    public static class BarInfoMenuTreeItem extends BaseMediaItem{
        public int datasource;
        public String imgUrl;
        public int extType=-1;
        public String showlevel;
        public Item item;
        public BarInfoMenuTreeItem(Item item){
            this.item = item;
            this.type = item.type;
            // The id is a random decimal string in the range 1 to 1000, e.g. "523.81...", so two
            // items built from the same Item get different ids.
            this.id = String.valueOf(Math.random()*999+1);
            this.name = item.name;
        }
    }



    /**
     * These formatters are static and shared by all callers. FMT_HH_mm_ss is set to GMT below so
     * that a count of seconds formats as elapsed time, with no zone offset.
     */
    static SimpleDateFormat FMT_MM_dd = new SimpleDateFormat("MM-dd");

    static SimpleDateFormat FMT_HH_mm_ss = new SimpleDateFormat("HH:mm:ss");

    static {
        FMT_HH_mm_ss.setTimeZone(TimeZone.getTimeZone("GMT"));
    }
    static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
    static SimpleDateFormat sdf2 = new SimpleDateFormat("MM-dd", Locale.ROOT);
    /**
     * An event_idx longer than 8 characters with no '-' is read as epoch seconds and shown as
     * MM-dd. Exactly 8 characters is split as yyyyMMdd, so "12345678" gives "56-78". A failed
     * parse or any other length returns event_idx unchanged, and null returns null.
     */
    public static String getDisplayName(String event_idx) {
        if(event_idx==null)
            return null;
        if(event_idx.length()>8 && !event_idx.contains("-")){
            try {
                long second = Long.parseLong(event_idx);

                return FMT_MM_dd.format(new Date(second*1000));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if(event_idx.length()==8){
            return event_idx.substring(4,6)+"-"+event_idx.substring(6,8);
        }
        return event_idx;
    }

    /**
     * Series heads (series_total > 1 and series_id equal to id) are captioned by idx_type: 1 gives
     * episode text, 2 gives getDisplayName of current_idx, and anything else gives current_idx
     * followed by "期". Other programs are captioned by content_type. The result is null when
     * release_time fails to parse.
     */
    public static String getDisplayInfoName(Program program) {
        long content_type = program.content_type;
        String info = null;
        if(program.series_total >1 && program.series_id == program.id){
            if(program.idx_type == 1)
                {
                    info = getSeriesDisplay(program).toString();
                }
            else if(program.idx_type == 2){
                info = getDisplayName(program, program.current_idx);
            }else
                info = program.current_idx+"期";
        }else {
            if (content_type == 1104L) {
                try {
                    // Duration is in seconds and is converted to milliseconds for TimeHelper.
                    // release_time is parsed with TimeHelper.formatter_a and appended after " |"
                    // as yyyy-MM-dd.
                    info =TimeHelper.getTotalTime_MM(program.duration*1000L)+(program.release_time!=null?" |"+sdf.format(TimeHelper.formatter_a.parse(program.release_time)):"");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else if (content_type == 1108L) {
                info = program.subtype_name!=null?program.subtype_name:"";
            } else if (content_type == 1102L) {
                info= program.current_idx+"期";
            } else if (content_type == 1100L||content_type == 1106L ||content_type == 1107L ) {
                info = getSeriesDisplay(program).toString();
            } else if (content_type == 1103L) {
                info = TimeHelper.getTotalTime_MM(program.duration*1000L) + (program.actors!=null?(" |" + program.actors):"");
            } else if (content_type == 1101L || content_type==1105L) {
                // Score is stored in tenths, e.g. 85 gives "8.5'".
                info = program.score / 10f + "'";
            }else {//默认评分
                info = program.score/10f+"'";
            }
        }
        LogHelper.i("getDisplayInfoName name :"+program.name +",content_type:"+content_type+" ,info :"+info+" ,idx_type:"+program.idx_type+" ,current_idx:"+program.current_idx+" ,series_total:"+program.series_total);
        return info;
    }



    /**
     * Same rules as getDisplayName(String), except that for content_type 1102 an 8-character index
     * keeps the year: "12345678" gives "1234-56-78" plus sPortalWatchStage.
     */
    public static String getDisplayName(Program program, String event_idx) {
        if(event_idx==null)
            return null;
        if(event_idx.length()>8 && !event_idx.contains("-")){
            try {
                long second = Long.parseLong(event_idx);
                return FMT_MM_dd.format(new Date(second*1000));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if(event_idx.length()==8){
            if(program.content_type == 1102L){
                return event_idx.substring(0,4)+"-"+event_idx.substring(4,6)+"-"+event_idx.substring(6,8)+ StringConfig.sPortalWatchStage;
            }
            return event_idx.substring(4,6)+"-"+event_idx.substring(6,8);
        }
        return event_idx;
    }

    /**
     * Chooses which index to show. series_idx wins when this program is not the series head or
     * when current_idx is empty, and series_num is used if the result is still empty. A forced
     * series_idx drops the sPortalUpdateToCollect prefix and is passed as both flags to the
     * overload below.
     */
    public static CharSequence getSeriesDisplay(Program data) {
        String current_idx = data.current_idx;
        boolean mForceSeriesIdx=false;
        if (data.id != data.series_id && !TextUtils.isEmpty(data.series_idx)) {
            mForceSeriesIdx = true;
        }
        if (TextUtils.isEmpty(data.current_idx) && !TextUtils.isEmpty(data.series_idx)) {
            mForceSeriesIdx = true;
        }
        long content_type = data.content_type;

        int  series_total = data.series_total;
        if(mForceSeriesIdx){
            current_idx = data.series_idx;
        }
        if(TextUtils.isEmpty(current_idx) && data.series_num != 0){
            current_idx = data.series_num+"";
        }
        String  prefix = mForceSeriesIdx ? "":StringConfig.sPortalUpdateToCollect;

        return getSeriesDisplay(prefix, mForceSeriesIdx, current_idx, data.series_num, series_total, mForceSeriesIdx,content_type);
    }
    /**
     * Builds the caption from the shape of current_idx. Fewer than 8 characters is an episode
     * number: if it equals series_total and mForceSeriesIdx is false, the series reads as complete
     * ("12" with total 12 gives "12" plus sPortalWatchCollectAll); otherwise the caption is
     * prefix, number and sPortalWatchSet. Longer indexes are dates, either 8-digit yyyyMMdd text
     * or epoch seconds, and forceServerSeriesNum keeps the year. A null current_idx returns "".
     */
    public static CharSequence getSeriesDisplay(String prefix,boolean forceServerSeriesNum,String current_idx,long mSereisNumber,int  series_total,boolean mForceSeriesIdx,long content_type) {
        if(current_idx==null)
            return "";
        String info ;
        // Fallback caption. It is kept when a short index is not numeric and mSereisNumber is 0,
        // or when a longer index fails to parse as seconds. The set suffix is skipped when the
        // index already contains "期".
        String s = current_idx+(current_idx.contains("期")?"":StringConfig.sPortalWatchSet);
        info = prefix + s;

        {
            String number=current_idx;
            if(current_idx.length()<8) {
                try{
                    // A zero series number is replaced by the parsed index, so the completeness
                    // check then compares the index itself with series_total.
                    if(mSereisNumber==0)
                        mSereisNumber = Long.parseLong(number);
                    if(mSereisNumber == series_total && !mForceSeriesIdx){
                        info = number+StringConfig.sPortalWatchCollectAll;
                    }else{
                        info = prefix+ number+StringConfig.sPortalWatchSet;
                    }
                }catch (Exception e){}
            }else if(mSereisNumber == series_total){
                info = mSereisNumber+ StringConfig.sPortalWatchStageComplete;
            }else if(current_idx.length() == 8){
				if(forceServerSeriesNum)
					number = current_idx.substring(0,4)+"-"+current_idx.substring(4,6)+"-"+current_idx.substring(6,8);
				else
					number = current_idx.substring(4,6)+"-"+current_idx.substring(6,8);

                info = prefix + number+ StringConfig.sPortalWatchStage;
            }else{
                try{
                    long second = Long.parseLong(current_idx);

                    number = (forceServerSeriesNum?sdf:sdf2).format(new Date(second*1000));
                    info = prefix + number+ StringConfig.sPortalWatchStage;

                }catch (Exception e){
                }
            }

            // When the theme defines seriesNumberColor, a SpannableStringBuilder built by
            // SpanUtils.append from info, number and a ForegroundColorSpan is returned instead of
            // the plain string. Color.parseColor throws IllegalArgumentException if that value is
            // not a valid color.
            String sntc = ThemeManager.mainTheme.seriesNumberColor;
            if(sntc!=null){
                SpannableStringBuilder ssb = new SpannableStringBuilder();
                SpanUtils.append(ssb,info,number,new ForegroundColorSpan(Color.parseColor(sntc)),Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                return ssb;
            }
        }
        return info;
    }

    /**
     * l is in seconds; because the formatter uses GMT, 3725 gives "01:02:05".
     */
    public static String getHHmmss(long l) {
        return FMT_HH_mm_ss.format(new Date(l*1000));
    }


    /**
     * Returns the first non-null entry starting with matchKey, otherwise the first entry of the
     * list, and null for a null or empty list. A null matchKey skips matching; e.g. ["a1","b2"]
     * with "b" gives "b2" and with "c" gives "a1".
     */
    public static String getMatchedUrl(List<String> list, String matchKey) {
        if (list == null || list.size() == 0) return null;
        if (matchKey != null) {
            for (String key : list) {
                if (key != null && key.startsWith(matchKey)) {
                    return key;
                }
            }
        }
        return list.get(0);
    }

    /**
     * programs must not be null. Each program becomes a HomedMediaItem, so the constructor's
     * changes to the Program happen here too.
     */
    public static List<BaseMediaItem> toMediaList(List<? extends Program> programs) {
        List<BaseMediaItem> list = new ArrayList<>();
        for (Program program : programs) {
            list.add(new HomedMediaItem(program));
        }
        return list;
    }

    /**
     * Only item types 1, 2, 4 and 9 count as playable.
     */
    public static boolean isPlayableItem(BaseMediaItem item) {
        return item.type == 1
                || item.type == 4
                || item.type == 2
                || item.type == 9;
    }

    /**
     * Returns a new list in input order; the input list itself is left unchanged.
     */
    public static List<BaseMediaItem> filterPlayableMedia(List<BaseMediaItem> mediaItems) {
        List<BaseMediaItem> list = new ArrayList<>();
        for (BaseMediaItem item : mediaItems) {
            if (isPlayableItem(item)) list.add(item);
        }
        return list;
    }
}
