/*
 * Declares calls that request CA OSD messages, urgent mails and mail lists.
 */
package com.melsadex.join.topway.homed.live.homedplay;

public interface HomedPlayCaInterface {
    // CA的邮件相关的处理接口
    public void queryNextOSDMessage();
    public void queryNextUrgencyMail(int type);
    public void getMailLists();
}
