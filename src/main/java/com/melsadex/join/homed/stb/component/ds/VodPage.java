package com.melsadex.join.homed.stb.component.ds;

import java.util.List;

/**
 * The page of one programme in the player: the item to play, its episodes, its details area, the
 * menu of the playback info bar and whether the details show the video in a window.
 */
public class VodPage extends Page {
    public VideoItem item;
    public List<VideoItem> series;
    public DetailsContainer details;
    public Info info;
    public boolean details_video;

    public static class Info {
        public TreeItem menu;
    }
}
