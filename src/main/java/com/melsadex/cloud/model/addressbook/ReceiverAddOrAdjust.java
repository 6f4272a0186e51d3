/*
 * A receiver record plus action and credentials, so one object forms a whole request body.
 */
package com.melsadex.cloud.model.addressbook;

public class ReceiverAddOrAdjust extends ReceiverInfo {
    public String action;
    public String app_id;
    public String access_token;
}
