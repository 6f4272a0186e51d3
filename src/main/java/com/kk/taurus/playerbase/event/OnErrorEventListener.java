package com.kk.taurus.playerbase.event;

import android.os.Bundle;

/**
 * Error events: -88000 data provider (serializable_data holds the cause), -88011 common, -88013
 * server died, -88014 not valid for progressive playback, -88015 io, -88016 malformed, -88017
 * unsupported, -88018 timed out. The bundle carries "error_message".
 */
public interface OnErrorEventListener {
    void onErrorEvent(int eventCode, Bundle bundle);
}
