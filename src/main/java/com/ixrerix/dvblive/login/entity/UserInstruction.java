package com.ixrerix.dvblive.login.entity;

/**
 * Display texts and image addresses for a rights page. There is no toString, so logs show the
 * default object form.
 */
public class UserInstruction {

    private String title;//标题
    private String rightsBgImg;//背景图地址(竖图，专题页)
    private String rightsHalfBgImg;//背景图地址(横图，鉴权入口)
    private String descUrl;//地址

    public String getDescUrl() {
        return descUrl;
    }

    public String getRightsBgImg() {
        return rightsBgImg;
    }

    public String getRightsHalfBgImg() {
        return rightsHalfBgImg;
    }

    public String getTitle() {
        return title;
    }

    public void setDescUrl(String descUrl) {
        this.descUrl = descUrl;
    }

    public void setRightsBgImg(String rightsBgImg) {
        this.rightsBgImg = rightsBgImg;
    }

    public void setRightsHalfBgImg(String rightsHalfBgImg) {
        this.rightsHalfBgImg = rightsHalfBgImg;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
