package com.melsadex.join.homed.lib.data;

public class BaseRequest {
}
