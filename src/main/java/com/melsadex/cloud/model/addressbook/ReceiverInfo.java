/*
 * Data holder for one receiver address entry: contact details, postal location and a default flag.
 */
package com.melsadex.cloud.model.addressbook;

import com.melsadex.google.gson.annotations.SerializedName;

public class ReceiverInfo {
    public String receiver_id;
    public String user_name;
    public String mobile;
    public String phone;
    public String province;
    public String city;
    public String county;
    public String town;
    public String address;
    public String zipcode;
    public String email;
    public String remark;
    /**
     * default is a Java keyword, so the field is renamed and the annotation maps it back to that
     * serialized name.
     */
    @SerializedName("default")
    public int isDefault;
    public String region_id;
}
