package com.melsadex.cloud.model.payment;

import java.util.List;

/**
 * Full order record as listed in RespOrderInfo: buyer, product lines, address and price breakdown,
 * with payment split into init_pay and balance_pay, each a PayInfo.
 */
public class OrderInfo {
    public String order_id;
    public String operator_id;
    public String owner_id;
    public UserInfo user;
    public int install_type;
    public List<ProductInfo> product;
    public String remark;
    public AddressInfo address;
    public PayInfo init_pay;
    public PayInfo balance_pay;
    public int status;
    public int pay_type;
    public PriceInfo price;
    public String user_id;
    public int total_fees;
    public Snapshot snapshot;
    public Object splits;
    public String create_time;
    public String update_time;

    /**
     * Extra per-order data: client IP and invoice URL and status.
     */
    public static class Snapshot {
        public String client_ip;
        public String invoice_url;
        public String invoice_status;
    }
}
