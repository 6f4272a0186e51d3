/*
 * Shipment tracking response with one entry per shipment, each holding its carrier, delivery type
 * and track events.
 */
package com.melsadex.cloud.model.payment;

import com.melsadex.cloud.model.BaseResponse;

import java.util.ArrayList;
import java.util.List;

public class RespLogistic extends BaseResponse {

    public List<LogisticsInfo> result;

    public static class LogisticsInfo {
        public String logistics_no;
        public String carrier_name; // 快递名称
        public int delivery_type; // 物流方式
        public List<TrackInfo> tracks;
    }

    public static class TrackInfo {
        public String context;
        public String time;
    }

    // 全部物流信息放一起
    public List<TrackInfo> getAllTracks() {
        // Always builds a new list, so the result is never null; a null result or null track list
        // adds nothing, and events keep shipment order, then track order.
        List<TrackInfo> tracks = new ArrayList<>();
        if (result != null) {
            for (LogisticsInfo logisticsInfo : result) {
                if (logisticsInfo.tracks != null) {
                    tracks.addAll(logisticsInfo.tracks);
                }
            }
        }
        return tracks;
    }
}
