package com.melsadex.join.homed.stb.otto;

import com.melsadex.cloud.model.addressbook.ProgramRoomResp;

/**
 * The chat room of a programme (id): 0 offered, 1 join asked, 2 joined, 3 leave asked, -2 left.
 */
public class OttoProgramRoom {
    public String id;
    public ProgramRoomResp data;
    public int state;
    public int type;

    public OttoProgramRoom(String id, ProgramRoomResp data) {
        this.id = id;
        this.data = data;
    }
}
