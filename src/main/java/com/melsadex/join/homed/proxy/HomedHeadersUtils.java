/*
 * Turns the response headers that a HomedDataSource has already parsed into stream metadata and
 * playback positions. parseHeader must run first: it copies duration, PTS start, content length,
 * transfer type, timeshift range and content range into public fields. For timeshift streams it
 * also derives the range in seconds and whether the request URI lacks a start or end time.
 * getPosition, isSeekable, isTimeshift and getInitialPositionUs then read only those fields.
 */
package com.melsadex.join.homed.proxy;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;
import java.util.Map;

/**
 * Parses the Homed specific HTTP response headers of a {@link HomedDataSource}.
 */
public class HomedHeadersUtils {
    /**
     * Header names are mixed case here but looked up lowercased by getFrom, matching the lowercase
     * keys decodeHeader stores.
     */
    public static final String K_AUTH_RADMON = "AuthRandomS";
    public static final String K_AUTH_TIME = "AuthTime";
    public static final String K_CONTENT_LENGTH = "Content-Length";
    public static final String K_CONTENT_RANGE = "Content-Range";
    public static final String K_DURATION = "Media-Duration";
    public static final String K_HTTP_SN = "HttpSN";
    public static final String K_MIN_PLAY_TIME = "MinPlayTime";
    public static final String K_PTS_START = "x-PtsStart";
    public static final String K_TIMESHIFT_RANGE = "x-Timeshift_Range";
    public static final String K_TRANSFER_TYPE = "iPanel-Transfer-Type";

    public static final String TYPE_LIVE = "live";
    public static final String TYPE_TIMESHIFT = "timeshift";
    public static final String TYPE_VOD = "vod";
    static final String TAG = HomedHeadersUtils.class.getSimpleName();

    /**
     * Gap in seconds kept from the end of a timeshift range when starting playback.
     */
    public static long sHomedTsToLiveGapS = 2 * 60;

    public Uri uri;
    /**
     * -1 means no Media-Duration header was seen. Otherwise the header value is scaled by
     * 1,000,000 in parseHeader.
     */
    public long mediaDuration = -1L;
    public long ptsStart;
    public long contentLength;
    public String timeShiftRange;
    public String transferType;
    public long tsStartS;
    public long tsEndS;
    public boolean isNormalTs;
    public String contentRange;
    public long contentRangeStart;

    public void parseHeader(HomedDataSource http) {
        Log.d(TAG, "parseHeader, dataSource=" + http);
        // getUri stays null until a connection has completed, in which case every field keeps its
        // default.
        if (http.getUri() == null) {
            Log.d(TAG, "HttpDataSource.getUri is null");
            return;
        }
        // getUri holds the URL of the last request, so after redirects this is the final URL.
        this.uri = Uri.parse(http.getUri());
        http.getRequestHeaders();
        Map<String, List<String>> headers = http.getResponseHeaders();
        if (headers != null) {
            String val = getFrom(headers, K_DURATION);
            if (val != null) {
                // Long.decode also accepts 0x-prefixed hex. A malformed value throws
                // NumberFormatException out of parseHeader.
                mediaDuration = Long.decode(val) * 1000000L;
            }
            val = getFrom(headers, K_PTS_START);
            if (val != null) {
                ptsStart = Long.decode(val);
            }
            val = getFrom(headers, K_CONTENT_LENGTH);
            if (val != null) {
                contentLength = Long.decode(val);
            }
            this.transferType = getFrom(headers, K_TRANSFER_TYPE);
            this.timeShiftRange = getFrom(headers, K_TIMESHIFT_RANGE);
            this.contentRange = getFrom(headers, K_CONTENT_RANGE);

            if (TYPE_TIMESHIFT.equals(transferType)) {
                if (timeShiftRange != null) {
                    // Example: "100-3700" gives tsStartS 100 and tsEndS 3700. A value without a
                    // dash leaves both at 0.
                    String[] secs = timeShiftRange.split("-");
                    if (secs.length >= 2) {
                        this.tsStartS = Long.decode(secs[0]);
                        this.tsEndS = Long.decode(secs[1]);
                    }
                }
                if (contentRange != null) {
                    // Example: "bytes 500-999/2000" splits into "500-999/2000", giving
                    // contentRangeStart 500.
                    String[] secs = contentRange.split(" ");
                    if (secs.length > 1) {
                        String[] rangeSet = secs[1].split("-");
                        this.contentRangeStart = Long.decode(rangeSet[0]);
                    }
                }

                String startTime = uri.getQueryParameter("starttime");
                String endTime = uri.getQueryParameter("endtime");
                // Playback counts as normal timeshift when either starttime or endtime is absent,
                // empty or "0".
                this.isNormalTs = (TextUtils.isEmpty(startTime)
                    || "0".equals(startTime)
                    || TextUtils.isEmpty(endTime)
                    || "0".equals(endTime));
            }
        }
        Log.d(TAG, "parseheaders: duration = " + mediaDuration + ", ptsStart=" + ptsStart
            + ", transferType=" + transferType
            + ", contentLength=" + contentLength
            + ", tsStart=" + tsStartS
            + ", tsEnd=" + tsEndS
            + ", isNormalTs=" + isNormalTs);
    }

    private String getFrom(Map<String, List<String>> headers, String key) {
        List<String> list = headers.get(key.toLowerCase());
        if (list != null && list.size() > 0) {
            return list.get(0);
        } else {
            return null;
        }
    }

    public boolean isSeekable() {
        return !TYPE_LIVE.equals(transferType);
    }

    public long getPosition(long timeUs) {
        if (isSeekable()) {
            // Duration-based mapping is used only when mediaDuration is known and amounts to at
            // least 1000 microseconds.
            if (this.mediaDuration != -1L && Math.abs(this.mediaDuration / 1000) >= 1) {
                if (TYPE_TIMESHIFT.equals(transferType)) {
                    // Timeshift positions are offset from the Content-Range start by the target
                    // time in milliseconds.
                    return this.contentRangeStart + (timeUs / 1000);
                } else {
                    // Example: contentLength 10,000,000 and mediaDuration 100,000,000 give 100
                    // bytes per ms, so timeUs 5,000,000 returns 500,000. The integer division
                    // truncates before multiplying.
                    return this.contentLength / (this.mediaDuration / 1000) * (timeUs / 1000);
                }
            } else {
                // Without a usable duration the result is the time in milliseconds, not a byte
                // offset.
                return timeUs / 1000;
            }
        } else {
            return 0;
        }
    }

    public boolean isTimeshift() {
        return TYPE_TIMESHIFT.equals(transferType);
    }

    public long getInitialPositionUs() {
        if (TYPE_TIMESHIFT.equals(transferType) && isNormalTs) {
            // Starts sHomedTsToLiveGapS seconds before the range end. Example: tsStartS 0 and
            // tsEndS 3600 give 3,480,000,000 µs.
            return (tsEndS - tsStartS - sHomedTsToLiveGapS) * 1000000;
        } else {
            return 0;
        }
    }
}
