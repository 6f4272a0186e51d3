/*
 * Series record with a number, a total and a name, plus a list of SeriesIdx entries that each hold
 * one index string.
 */
package com.melsadex.join.homed.stb.user.jx.bean;

import java.util.List;

public class Series {
    private int series_num;
    private String series_total;
    private String series_name;
    private List<SeriesIdx> video_list;
    
    public int getSeries_num() {
        return series_num;
    }
    
    public void setSeries_num(int series_num) {
        this.series_num = series_num;
    }
    
    public String getSeries_total() {
        return series_total;
    }
    
    public void setSeries_total(String series_total) {
        this.series_total = series_total;
    }
    
    public String getSeries_name() {
        return series_name;
    }
    
    public void setSeries_name(String series_name) {
        this.series_name = series_name;
    }
    
    public List<SeriesIdx> getVideo_list() {
        // Returns the stored reference, so changes made by the caller show in this Series.
        return video_list;
    }
    
    public void setVideo_list(List<SeriesIdx> video_list) {
        // Stores the caller's list directly, without a copy.
        this.video_list = video_list;
    }
    
    /**
     * Non-static inner class, so each instance is tied to an enclosing Series.
     */
    public class SeriesIdx {
        public String series_idx;
    }
}
