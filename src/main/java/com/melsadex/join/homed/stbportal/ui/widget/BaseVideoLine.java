/*
 * Video-capable portal row that adds empty channel-info hooks for subclasses to override.
 * getSharedDvbHolder returns the hosting context's shared DVB player holder when that context
 * implements ISharedDvbPlayerHolder, and null otherwise, so callers must handle null.
 */
package com.melsadex.join.homed.stbportal.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.melsadex.join.homed.lib.data.media.Channel;
import com.melsadex.join.homed.stbportal.ui.SharedDvbPlayerHolder;
import com.melsadex.join.topway.homed.live.datasource.AbsChannel;

public class BaseVideoLine extends BaseLine {

    public BaseVideoLine(Context context) {
        super(context);
    }

    public BaseVideoLine(Context context, int layout_id) {
        super(context, layout_id);
    }

    public BaseVideoLine(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void updateChannelInfo(Channel activeProgram) {}

    public void updateDvbChannelInfo(AbsChannel channel) {}

    public SharedDvbPlayerHolder getSharedDvbHolder() {
        if (getContext() instanceof SharedDvbPlayerHolder.ISharedDvbPlayerHolder) {
            return ((SharedDvbPlayerHolder.ISharedDvbPlayerHolder)getContext()).getSharedDvbPlayerHolder();
        }
        return null;
    }
}
