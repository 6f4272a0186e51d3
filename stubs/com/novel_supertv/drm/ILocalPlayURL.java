// Stand-in for the DRM vendor's client agent (com.novel_supertv.drm): on a set-top box a native
// agent licenses a DRM stream and serves it decrypted on a local URL. That agent cannot be had
// here. An ILocalPlayURL is one licensing session; getLocalUrl() gives the local URL in data.
package com.novel_supertv.drm;

public interface ILocalPlayURL {

    LocalUrl getLocalUrl();

    class LocalUrl {
        /**
         * 0 when licensed, else the agent's error code.
         */
        public int code;
        /**
         * The local URL (a String), or null.
         */
        public Object data;

        public LocalUrl(int code, Object data) {
            this.code = code;
            this.data = data;
        }
    }
}
