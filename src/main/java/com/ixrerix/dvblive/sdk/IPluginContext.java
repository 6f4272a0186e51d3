package com.ixrerix.dvblive.sdk;

import android.app.Activity;
import android.content.Context;

import com.ixrerix.dvblive.sdk.playersdk.IUpdateProvideAdInfo;

/**
 * What the host hands the player plugin: its contexts and paths.
 */
public interface IPluginContext {
    Context getAppContext();

    Activity getHostActivity();

    String getSoLibPath();

    String getLogPath();

    void setUpdateProvideAdInfo(IUpdateProvideAdInfo updateProvideAdInfo);

    IUpdateProvideAdInfo getUpdateProvideAdInfo();
}
