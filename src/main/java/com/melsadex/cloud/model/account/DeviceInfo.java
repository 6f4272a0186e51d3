/*
 * Data holder for one device; LoginResp filters these by type and by MAC.
 */
package com.melsadex.cloud.model.account;

public class DeviceInfo {
    public String create_time;
    public String device_id;
    public String device_mac;
    public String device_name;
    public String device_type;
    public Object extend;
}
