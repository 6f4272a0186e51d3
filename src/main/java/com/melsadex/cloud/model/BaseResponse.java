package com.melsadex.cloud.model;

/**
 * Common head of every cloud reply: code 0 means success, msg tells why not.
 */
public class BaseResponse {
    public int code;
    public String msg;
}
