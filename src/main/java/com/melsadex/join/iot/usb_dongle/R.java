package com.melsadex.join.iot.usb_dongle;

public final class R {
    private R() {}
}
