/*
 * Request body for the login action, with the action name preset and the identifying fields left
 * for the caller to fill.
 */
package com.melsadex.cloud.model.account;

public class LoginRequest {
    public String action = "homed_login";
    public String user_name;
    public String telephone;
    public String address;
    public String stbid;
    public String tvid;
    public String device_mac;
    public String device_type;
    public String caid;
    public String stbability;
    public String operator_id;
    public String nick_name;
    public String appid;
    public long device_id;
    public long user_id;
    public long home_id;
    /**
     * These int flags start at 0, so a caller must set them to send any other value.
     */
    public int create_address = 0;
    public int create_voip = 0;
    public int add_chatting = 0;
    public String homed_id;
    public String regioncode;
    public Object extend;
    public String model;
    public String term_type;
}
