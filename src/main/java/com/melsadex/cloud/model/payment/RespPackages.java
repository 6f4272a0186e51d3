/*
 * Package catalog response listing Package entries together with a style id.
 */
package com.melsadex.cloud.model.payment;

import com.melsadex.cloud.model.BaseResponse;

import java.util.List;

public class RespPackages extends BaseResponse {

    public List<Package> package_list;
    public String style_id;

}
