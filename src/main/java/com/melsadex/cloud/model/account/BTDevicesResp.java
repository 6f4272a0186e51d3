/*
 * Response whose result is a flat list of device records.
 */
package com.melsadex.cloud.model.account;

import com.melsadex.cloud.model.BaseResponse;

import java.util.List;

public class BTDevicesResp extends BaseResponse {
    public List<DeviceInfo> result;
}
