/*
 * Integer outcome codes for a network detection step, plus one area string.
 */
package com.ixrerix.dvblive.base.utils;

public interface DetectIntResult {
    int SUCCESS = 0;
    int CONNECT_FAILED = 1;
    int FORBIDDEN = 2;
    int OTHER_FAILED = 3;
    String DETECT_NETWORK_AREA = "0";
}
