package com.melsadex.join.homed.stb.component.ds;

/**
 * A playable item. type follows the Homed media types (2 event, 4 live channel, otherwise VOD);
 * url is played as given unless auth_source answers an AuthResponse with the url to play. A live
 * item (type 4) without live data plays the last live channel. series_idx and series_offset place
 * an episode in its series.
 */
public class VideoItem {
    public String id;
    public String name;
    public int type;
    public String url;
    public LocalAction auth_source;
    public Object live;
    public long start_time;
    public String iframe_url;
    public boolean series_available;
    public String series_idx;
    public int series_offset;

    /**
     * The media type as the shared video surface host names it.
     */
    public String type() {
        return String.valueOf(type);
    }
}
