// Stand-in for the DRM vendor's client agent (com.novel_supertv.drm), a native service that
// licenses DRM streams and serves them decrypted on a local URL. It cannot be had: this stand-in
// licenses nothing, so every session answers the "no licence" code and no local URL, and DRM
// channels do not play while plain streams do.
package com.novel_supertv.drm;

public final class DrmAgent {

    public static final int ERROR_NO_LICENSE = -3;

    private DrmAgent() {
    }

    /**
     * Opens a licensing session for a stream.
     */
    public static ILocalPlayURL open(String initUrl, String licenseServerUrl, String contentId, String streamUrl, String deviceSn) {
        return new ILocalPlayURL() {
            @Override
            public LocalUrl getLocalUrl() {
                return new LocalUrl(ERROR_NO_LICENSE, null);
            }
        };
    }
}
