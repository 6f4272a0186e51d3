/*
 * Data holder for the logged-in user's profile, third-party bindings and per-address permissions,
 * as found in a login result.
 */
package com.melsadex.cloud.model.account;

import java.util.List;

public class UserInfo {
    public String user_id;
    public String nickname;
    public String phone;
    public String height;
    public String weight;
    public int sex;
    public String birth;
    public List<BindInfo> bind_list;
    public List<UserAddrPerm> user_addr;
}
