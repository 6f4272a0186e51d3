/*
 * Data holder for one third-party binding listed on a user.
 */
package com.melsadex.cloud.model.account;

public class BindInfo {
    public String address_id;
    public String third_id;
    public String third_type;
    public String third_name;
    public Object extend;
}
