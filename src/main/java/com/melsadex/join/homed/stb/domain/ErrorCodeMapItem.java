package com.melsadex.join.homed.stb.domain;

/**
 * Configured handling of an error code: the code it maps to, the message shown, the template of
 * the error page and what is reported.
 */
public class ErrorCodeMapItem {
    public String mapping;
    public String message;
    public String template;
    public String report;

    @Override
    public String toString() {
        return "ErrorCodeMapItem{mapping=" + mapping + ", message=" + message + ", template=" + template + "}";
    }
}
