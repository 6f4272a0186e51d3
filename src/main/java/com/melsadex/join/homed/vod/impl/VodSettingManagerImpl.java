package com.melsadex.join.homed.vod.impl;

import com.melsadex.join.topway.homed.live.manager.IManager;
import com.melsadex.join.topway.homed.live.manager.SettingManager;
import com.melsadex.join.topway.homed.live.manager.impl.BaseSettingManagerImpl;

/**
 * Setting manager of the VOD player: volume, mute, sound track and scale as in
 * BaseSettingManagerImpl.
 */
public class VodSettingManagerImpl extends BaseSettingManagerImpl {

    public VodSettingManagerImpl(IManager context, SettingManager.CallBack cb) {
        super(context, cb);
    }
}
