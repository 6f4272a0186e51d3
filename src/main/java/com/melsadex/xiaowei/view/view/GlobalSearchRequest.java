package com.melsadex.xiaowei.view.view;

import com.melsadex.join.homed.lib.data.BaseRequest;

/**
 * Body of the voice search request: the user's access token (from {@link BaseRequest}) and the search API version.
 */
public class GlobalSearchRequest extends BaseRequest {
    public double ver;

    public void setAccesstoken(String accesstoken) {
        this.accesstoken = accesstoken;
    }

    public void setVer(double ver) {
        this.ver = ver;
    }
}
