/*
 * Holds one ordered content item: its id, its name and its expiry. All three are strings, and the
 * setters do no validation or parsing. RightInfo keeps a list of these.
 */
package com.ixrerix.dvblive.login.entity;

public class OrderDetail {

    private String contentId;
    private String contentName;
    /**
     * Held as a raw string with no format or time zone checked here, so comparing expiries is left
     * to the caller.
     */
    private String expiredTime;

    public String getContentId() {
        return contentId;
    }

    public String getContentName() {
        return contentName;
    }

    public String getExpiredTime() {
        return expiredTime;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public void setContentName(String contentName) {
        this.contentName = contentName;
    }

    public void setExpiredTime(String expiredTime) {
        this.expiredTime = expiredTime;
    }

    @Override
    public String toString() {
        return new StringBuffer("OrderDetail{")
                .append("contentId='").append(contentId).append('\'')
                .append(", contentName='").append(contentName).append('\'')
                .append(", expiredTime='").append(expiredTime).append('\'')
                .append('}').toString();
    }
}
