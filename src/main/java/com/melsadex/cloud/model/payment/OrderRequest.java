/*
 * Order-creation request combining buyer, delivery address, product entries and total fee; action
 * is preset, so only the data fields need filling.
 */
package com.melsadex.cloud.model.payment;

import com.melsadex.cloud.model.BaseRequest;

import java.util.List;

public class OrderRequest extends BaseRequest {
    public String access_token;
    public String app_id;
    // 购买人信息
    public UserInfo user;

    public int paymode;
    public String remark;
    // 是否下过单的用户默认是1，新用户默认是0处理
    public int paytype = 1;
    public int install_type;
    public AddressInfo address;
    public int total_fee;
    public Object snapshot;
    public List<Object> products;
    public String action = "create_order";
}
