/*
 * One payment leg of an order, with its id, status, mode, transaction id, fees and timestamps.
 */
package com.melsadex.cloud.model.payment;

public class PayInfo {
    public String pay_id;
    public int pay_status;
    public int pay_mode;
    public String trans_id;
    public int fees;
    public String create_time;
    public String update_time;
}
