/*
 * An IOException that carries two optional codes alongside its message. The codes are filled in
 * through chainable setters and shown together only by toString, which prints null for any code
 * never set.
 */
package com.ixrerix.dvblive.player.drm;

import java.io.IOException;

public class DrmException extends IOException implements Cloneable {

    private String detailErrorCode;
    private String errorCode;

    public DrmException(String message) {
        super(message);
    }

    public String getDetailErrorCode() {
        return this.detailErrorCode;
    }

    public DrmException setDetailErrorCode(String errorCode) {
        // The stored value is the fixed literal prefix followed by the argument, so a null
        // argument yields the prefix plus "null".
        this.detailErrorCode = "600105-03" + errorCode;
        return this;
    }

    public DrmException setErrorCode(String errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    @Override
    public String toString() {
        return "DrmException{errorCode='" + this.errorCode + "', detailErrorCode='" + this.detailErrorCode + "', message='" + getMessage() + "'}";
    }

}
