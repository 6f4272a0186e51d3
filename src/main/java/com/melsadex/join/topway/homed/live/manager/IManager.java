/*
 * Declares one access point for the app context, the station, ad, data-source, UI and setting
 * managers, and an integer type code, with constants for live and VOD.
 */
package com.melsadex.join.topway.homed.live.manager;

import android.content.Context;

import com.melsadex.join.topway.homed.live.datasource.DataSourceManager;

public interface IManager {

    public final static int TYPE_LIVE = 1;
    public final static int TYPE_VOD = 2;

    public Context getContext();
    public StationManager getStationManager();
    public ADManager getADManager();
    public DataSourceManager getDataManager();
    public UIManager getUIManager();
    public SettingManager getSettingManager();
    /**
     * 用于区分点播与直播的状态
     * @return
     */
    public int getManagerType();
}
