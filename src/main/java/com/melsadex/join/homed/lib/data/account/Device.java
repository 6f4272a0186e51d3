package com.melsadex.join.homed.lib.data.account;

public class Device {
}
