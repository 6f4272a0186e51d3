package com.melsadex.join.homed.lib.data.media;

import com.melsadex.join.homed.lib.data.BaseMedia;

public class Video extends BaseMedia {
}
