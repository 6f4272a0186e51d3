package com.melsadex.join.homed.lib.data.homed;

import com.melsadex.join.homed.lib.data.BaseMedia;

public class Program extends BaseMedia {
}
