/*
 * Plain serializable record holding a channel together with an error text and an integer code.
 */
package com.melsadex.join.topway.homed.live.data;

import com.melsadex.join.topway.homed.live.datasource.AbsChannel;

import java.io.Serializable;

public class DescramError implements Serializable {

    public AbsChannel channel;
    public String err;
    public int code;

}
