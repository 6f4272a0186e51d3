package com.melsadex.join.homed.stb.component.ds;

import com.melsadex.join.homed.stb.domain.IMedia;

import java.util.List;

/**
 * One item of a card: a poster with a name, or with widget_type 1 a video window and with 2 a
 * history list (its sub_items).
 */
public class Post implements IMedia {
    public String id;
    public String name;
    public String desc;
    public int widget_type;
    public ImageSrc image;
    public TreeItem author;
    public VideoItem video;
    public List<Post> sub_items;
    public LocalAction click_action;

    public int getSpecialWidgetType() {
        return widget_type;
    }

    @Override
    public String getName() {
        return name;
    }
}
