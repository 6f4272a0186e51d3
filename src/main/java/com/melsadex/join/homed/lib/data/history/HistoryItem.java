/*
 * Program entry extended with an off time, a last-used time and a series name for history.
 */
package com.melsadex.join.homed.lib.data.history;

import com.melsadex.join.homed.lib.data.homed.Program;

public class HistoryItem extends Program {

    private static final long serialVersionUID = -4398682547717433056L;

    public long offtime;
    public long last_used_time;
    public String series_name;
}
