package com.melsadex.join.topway.homed.live.manager.impl.homed;

import com.melsadex.join.topway.homed.live.manager.IManager;
import com.melsadex.join.topway.homed.live.manager.SettingManager;
import com.melsadex.join.topway.homed.live.manager.impl.BaseSettingManagerImpl;

/**
 * Setting manager of the Homed live player: volume, mute, sound track and scale as in
 * BaseSettingManagerImpl.
 */
public class HomedSettingManagerImpl extends BaseSettingManagerImpl {

    public HomedSettingManagerImpl(IManager context, SettingManager.CallBack cb) {
        super(context, cb);
    }
}
