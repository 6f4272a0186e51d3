/*
 * Plain mutable holder of one int and six strings describing a network-detection result, with a
 * readable string form.
 */
package com.ixrerix.dvblive.base.entity;

public class DetectNetworkInfo {
    private int detectNetwork;
    private String area;
    private String qrcode;
    private String province;
    private String servicePhone;
    private String tipMsg;
    /**
     * Among the shown methods, only the one-argument constructor sets type; there is no setter for
     * it.
     */
    private String type;

    public DetectNetworkInfo(String type) {
        this.type = type;
    }

    /**
     * Leaves every field at its default: null for the strings and 0 for detectNetwork. Callers
     * then fill it through the setters.
     */
    public DetectNetworkInfo() {
    }

    public String getArea() {
        return this.area;
    }

    public int getDetectNetwork() {
        return this.detectNetwork;
    }

    public String getProvince() {
        return this.province;
    }

    public String getQrcode() {
        return this.qrcode;
    }

    public String getServicePhone() {
        return this.servicePhone;
    }

    public String getTipMsg() {
        return this.tipMsg;
    }

    public String getType() {
        return this.type;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public void setDetectNetwork(int detectNetwork) {
        this.detectNetwork = detectNetwork;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setQrcode(String qrcode) {
        this.qrcode = qrcode;
    }

    public void setServicePhone(String servicePhone) {
        this.servicePhone = servicePhone;
    }

    public void setTipMsg(String tipMsg) {
        this.tipMsg = tipMsg;
    }

    /**
     * Builds the text piece by piece in a StringBuffer and leaves type out. A null field prints as
     * the word null inside quotes, e.g. area='null'.
     */
    public String toString() {
        StringBuffer stringBuffer = new StringBuffer("DetectNetworkInfo{");
        stringBuffer.append("detectNetwork=").append(this.detectNetwork);
        stringBuffer.append(", area='").append(this.area).append('\'');
        stringBuffer.append(", qrcode='").append(this.qrcode).append('\'');
        stringBuffer.append(", province='").append(this.province).append('\'');
        stringBuffer.append(", servicePhone='").append(this.servicePhone).append('\'');
        stringBuffer.append(", tipMsg='").append(this.tipMsg).append('\'');
        stringBuffer.append('}');
        return stringBuffer.toString();
    }
}
