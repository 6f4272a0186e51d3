/*
 * Integer codes for resolution levels, numbered 0 to 6 in listed order.
 */
package com.ixrerix.dvblive.sdk.playersdk;

/** Several common resolutions.  */
public interface PlayerCoreResolution {

    int RES_AUTO = 0;
    int RES_SMOOTH = 1;
    int RES_SD = 2;
    int RES_HD = 3;
    int RES_BLUE_RAY = 4;
    int RES_2K = 5;
    int RES_4K = 6;

}
