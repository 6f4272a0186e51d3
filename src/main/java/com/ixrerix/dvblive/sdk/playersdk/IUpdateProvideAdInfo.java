package com.ixrerix.dvblive.sdk.playersdk;

/**
 * Marker for the host's ad-info updater, handed through IPluginContext.
 */
public interface IUpdateProvideAdInfo {
}
