/*
 * Extends BaseResponse with the trolley's product entries.
 */
package com.melsadex.cloud.model.trolley;

import com.melsadex.cloud.model.BaseResponse;

import java.util.List;

public class GetResponse extends BaseResponse {
    public List<ProductInfo> product_list;
}
