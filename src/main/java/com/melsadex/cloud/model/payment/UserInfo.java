/*
 * Serializable buyer profile sent with orders, carrying account and region ids, phone and SMS
 * code, device and smart card identifiers, and bank details.
 */
package com.melsadex.cloud.model.payment;

import java.io.Serializable;

public class UserInfo implements Serializable {
    public String operator_id;
    public String app_id;
    public String user_id;
    public String customer_id;
    public String customer_code;
    public String user_domain;
    public String service_open;
    public String region_id;
    public String phone;
    public String sms_code;
    public String tv_id;
    public String device_sn;
    public String smart_card;
    public String bankname;
    public String bankid;
    public Object extend;
}
