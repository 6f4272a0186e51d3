package com.ixrerix.dvblive.login.entity;

/**
 * Login QR code session: su is the key appended to the login page URL.
 */
public class QRCodeInfo {

    private String su;

    public String getSu() {
        return su;
    }

    public void setSu(String su) {
        this.su = su;
    }

    @Override
    public String toString() {
        return "QRCodeInfo{su='" + su + "'}";
    }
}
