package com.melsadex.join.homed.lib.data.utils;

public class UrlUtil {
}
