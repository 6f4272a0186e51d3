/*
 * Data holder for one room of an address and the devices placed in it.
 */
package com.melsadex.cloud.model.account;

import java.util.List;

public class RoomInfo {
    public String create_time;
    public String room_id;
    public String address_id;
    public String domain;
    public String room_name;
    public List<DeviceInfo> device_list;
}
