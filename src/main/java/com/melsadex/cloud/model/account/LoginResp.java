/*
 * Holds the result of a login and offers two lookups over its nested addresses, rooms and devices.
 * Both walk result.address, then each address's room_list, then each room's device_list, skipping
 * any level that is null, so a partly filled response does not throw from a missing list.
 */
package com.melsadex.cloud.model.account;

import android.text.TextUtils;

import com.melsadex.cloud.model.BaseResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LoginResp extends BaseResponse {

    public static class LoginResult {
        public UserInfo user;
        public int expired_time;
        public String access_token;
        public String refresh_token;
        public String account_id;
        public List<AddressInfo> address;
    }

    public LoginResult result;

    /**
     * Varargs form that wraps the types in a list view and delegates, so getDeviceBy("a", "b")
     * returns devices whose type equals either one.
     */
    public List<DeviceInfo> getDeviceBy(String... type) {
        return getDeviceBy(Arrays.asList(type));
    }

    /**
     * Collects every device whose device_type is in typeList, in address, room, device order,
     * keeping duplicates. It returns a new mutable list when result and address exist, and an
     * immutable empty list otherwise.
     */
    public List<DeviceInfo> getDeviceBy(List<String> typeList) {
        if (result != null && result.address != null) {
            List<DeviceInfo> infoList = new ArrayList<>();
            for (AddressInfo ai : result.address) {
                if (ai.room_list == null) continue;
                for (RoomInfo ri : ai.room_list) {
                    if (ri.device_list == null) continue;
                    for (DeviceInfo di : ri.device_list) {
                        if (typeList.contains(di.device_type)) {
                            infoList.add(di);
                        }
                    }
                }
            }
            return infoList;
        } else return Collections.emptyList();
    }

    /**
     * Returns the room holding the first device whose MAC matches. TextUtils.equals treats two
     * nulls as equal, so a null mac matches a device with a null MAC. Returns null when nothing
     * matches.
     */
    public RoomInfo getRoomInfoByMAC(String mac) {
        if (result != null && result.address != null) {
            for (AddressInfo ai : result.address) {
                if (ai.room_list == null) continue;
                for (RoomInfo ri : ai.room_list) {
                    if (ri.device_list == null) continue;
                    for (DeviceInfo di : ri.device_list) {
                        if (TextUtils.equals(mac, di.device_mac)) {
                            return ri;
                        }
                    }
                }
            }
        }
        return null;
    }
}
