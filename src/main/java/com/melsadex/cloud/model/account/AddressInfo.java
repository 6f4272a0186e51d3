/*
 * Plain data holder for one address in a login result: its location and identity fields, the
 * user's permission record on it, and the rooms it contains, each listing its devices.
 */
package com.melsadex.cloud.model.account;

import java.util.List;

public class AddressInfo {
    public String create_time;
    public String address_id;
    public Permission permission;
    public String sub_domain;
    public String operator_domain;
    public String region_code;
    public String lng;
    public String lat;
    public String address_detail;
    public String home_id;
    public String address_name;
    public int default_address;
    /**
     * Walked by the LoginResp lookups, which skip a null list rather than fail.
     */
    public List<RoomInfo> room_list;

    public static class Permission {
        public String create_time;
        public String address_id;
        public String user_id;
        public int index;
        public int permission;
        public int _default;
    }
}
