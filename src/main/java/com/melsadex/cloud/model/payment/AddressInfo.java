/*
 * Delivery address record, nested in OrderInfo and OrderRequest, holding the region chain from
 * province down to town plus the recipient's name and phone.
 */
package com.melsadex.cloud.model.payment;

public class AddressInfo {
    public String address_id;
    public String address_name;
    public String region_id;
    public String zipCode;
    public String user_phone;
    public String province;
    public String city;
    public String county;
    public String town;
    public String user_name;
    public Object extend;

}
