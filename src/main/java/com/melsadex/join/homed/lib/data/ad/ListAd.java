package com.melsadex.join.homed.lib.data.ad;

public class ListAd {
}
