/*
 * Extends a mosaic channel with paged layout data. Each MosaicPage carries the stream identifiers
 * of one page, its screen Location, viewer counters and a list of LogicCell entries. Each cell
 * points to a channel, to its positions in the mosaic and optionally to a CellLinkInfo that names
 * another service. All nested classes are static and Serializable, so they can be created and
 * stored without an enclosing response.
 */
package com.melsadex.join.homed.lib.data.media;

import java.io.Serializable;
import java.util.List;

public class RespMosaicChannelInfo extends MosaicChannel {
    public int page_total;
    public List<MosaicPage> page_list;

    /**
     * Mixes the tuning and stream identifiers used to play the page with the viewing, praise,
     * score and comment counts shown for it.
     */
    public static class MosaicPage implements Serializable {
        public String mosaic_style;//镶嵌风格
        public List<String> demand_url;//地址列表
        public long page_id;
        public int page_idx;
        public int service_id;
        public int pmt_pid;
        public int ts_id;
        public int onid;
        public int video_pid;
        public String video_codec;
        public long frequency;
        public Location location;
        public List<LogicCell> logic_cell_list;
        public long times;
        public long degrade_num;
        public long score_num;
        public int my_praise_record;
        public long praise_num;
        public long comment_num;
        public int my_score_record;
        public int score;
    }

    /**
     * Holds integer sizes, spacings and the x, y offsets of the page inside a screen whose size is
     * given by screenWidth and screenHeight.
     */
    public static class Location implements Serializable {
        public int height;
        public int horizontalSpace;
        public int screenHeight;
        public int screenWidth;
        public int verticalSpace;
        public int width;
        public int x;
        public int y;  //图片上的坐标

    }

    /**
     * mosaic_idx is an array, so one cell can cover several mosaic positions; chnl_id and the
     * audio fields give the channel and sound to use for that cell.
     */
    public static class LogicCell implements Serializable {
        public String pic_url;  //静态图片
        public String icon_font;

        public int logic_cell_type;
        public long chnl_id;

        public int[] mosaic_idx;

        public CellLinkInfo cell_link_info;

        public int audio_pid;
        public String audio_codec;
    }

    /**
     * Carries a linkage url plus service, transport stream and network ids that identify the
     * service a cell links to.
     */
    public static class CellLinkInfo implements Serializable {
        public String linkage_url;
        public int service_id;
        public int ts_id;
        public int on_id;
    }
}
