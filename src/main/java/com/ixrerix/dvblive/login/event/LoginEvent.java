/*
 * Login events with fixed int codes. LoginPingBack sends a code as ot and treats the 6 of
 * AUTO_EXIT as a special case.
 */
package com.ixrerix.dvblive.login.event;

public enum LoginEvent {
    /**
     * 登录完成
     */
    COMPLETED_LOGIN(2),
    /**
     * 自动退出
     */
    AUTO_EXIT(6),
    /**
     * 手动退出
     */
    MANUAL_EXIT(7);
    private int code;

    private LoginEvent(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
