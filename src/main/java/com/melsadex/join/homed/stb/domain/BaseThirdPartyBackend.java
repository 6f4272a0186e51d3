package com.melsadex.join.homed.stb.domain;

/**
 * A backend other than Homed (an operator's cloud, the USB-live SDK host) that logs in and gives
 * the portal and the player their data. StbApp.mThirdPartyBackend holds the one in use.
 */
public abstract class BaseThirdPartyBackend {

    /**
     * Starts the backend's own login. Returns true when it takes the place of the Homed login.
     */
    public abstract boolean initLogin();

    /**
     * The data source of a page (id "vod", a portal data-source id …) for host, or null when this
     * backend has none for it.
     */
    public BaseTreeNavMediaDataSource createDataSource(String id, Object host) {
        return createDataSource(id, host, null);
    }

    public BaseTreeNavMediaDataSource createDataSource(String id, Object host,
                                                       BaseTreeNavMediaDataSource.ITreeNavMediaCallback callback) {
        return null;
    }
}
