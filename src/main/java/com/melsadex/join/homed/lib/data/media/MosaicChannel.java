/*
 * Describes one channel shown in a mosaic, with the channel id held both as a number and as a
 * string, its names, an icon font and the mosaic id.
 */
package com.melsadex.join.homed.lib.data.media;

import com.melsadex.join.homed.lib.data.BaseMedia;

public class MosaicChannel extends BaseMedia {
    public String chnl_english_name;
    public long chnl_id;
    public String chnl_name;
    public String icon_font;
    public long mosaic_id;
    public String str_chnl_id;
}
