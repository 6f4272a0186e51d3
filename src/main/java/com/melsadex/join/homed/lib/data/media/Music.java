/*
 * Holds a music item with its names, people credits, album, duration, lyric link and a list of
 * AttributeInfo entries, one for each available file variant.
 */
package com.melsadex.join.homed.lib.data.media;

import com.melsadex.join.homed.lib.data.BaseMedia;

import java.io.Serializable;
import java.util.List;

public class Music extends BaseMedia {
    private static final long serialVersionUID = -8392618356149129186L;

    public List<AttributeInfo> attribute_info;
    public String composer;
    public long duration;
    public int is_ktv;
    public String languages;
    public String lyricist;
    public String lyric_url;
    public long music_id;
    public String music_name;
    public String album_name;
    public long album_id;
    public long signer_id;
    public String singer_name;

    /**
     * Each entry gives the format, quality, size and url of one variant, so a single Music can
     * offer several files.
     */
    public static class AttributeInfo implements Serializable {
        private static final long serialVersionUID = 6938751238708363288L;
        public String format;
        public String quality;
        public long size;
        public String url;
    }
}
