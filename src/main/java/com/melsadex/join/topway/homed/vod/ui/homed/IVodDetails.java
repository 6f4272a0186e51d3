/*
 * VOD details contract: a play action, state events, and a not-purchased code.
 */
package com.melsadex.join.topway.homed.vod.ui.homed;

public interface IVodDetails {
    int STATE_NOT_PURCHASED = 1;

    void clickPlay();
    void onVideoStateEvent(int state,String param);
}
