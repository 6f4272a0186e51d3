/*
 * Adds calls keyed by player id for choosing the main player, placing its display and setting
 * volume.
 */
package com.melsadex.join.topway.homed.live.homedplay;

public interface HomedMultiTunerPlayInterface extends HomedPlayInterface {
    public void setMainPlayer(int id);
    public void select(long handle,int id,int x,int y,int w);
    public void setDisplay(int id,int x,int y,int w,int h);
    public void setVolume(float volume,int chn);
}
