package com.melsadex.join.homed.lib.data.homed;

public class ProgramTypeGroup {
}
