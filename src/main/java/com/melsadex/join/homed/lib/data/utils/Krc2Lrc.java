package com.melsadex.join.homed.lib.data.utils;

public class Krc2Lrc {
}
