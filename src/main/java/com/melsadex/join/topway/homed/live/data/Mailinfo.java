/*
 * Public mutable fields with no behaviour; flags and the mail id are stored as plain ints.
 */
package com.melsadex.join.topway.homed.live.data;

/** 邮件信息 */
public class Mailinfo {

    public String title;
    public String sendName;
    public String sendTime;
    public int important;
    public int status;
    public int readable;
    public int mailId;
}
