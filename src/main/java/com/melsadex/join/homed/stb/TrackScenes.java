package com.melsadex.join.homed.stb;

/**
 * Pages that give the trackers information about what they show.
 */
public class TrackScenes {

    public interface ITrackInfo {
        /**
         * The page's value for key, or null.
         */
        Object getTrackInfo(String key);

        void setTrackInfo(String key, Object value);

        /**
         * Drops the page's value for key and returns it.
         */
        Object removeTrackInfo(String key);
    }
}
