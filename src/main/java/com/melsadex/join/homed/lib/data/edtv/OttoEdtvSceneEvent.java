package com.melsadex.join.homed.lib.data.edtv;

public class OttoEdtvSceneEvent {
}
