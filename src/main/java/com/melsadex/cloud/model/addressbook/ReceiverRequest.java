/*
 * Request body naming an action and the receiver it applies to.
 */
package com.melsadex.cloud.model.addressbook;

public class ReceiverRequest {
    public String action;
    public String access_token;
    public String app_id;
    public String receiver_id;
}
