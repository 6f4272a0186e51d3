package com.melsadex.join.homed.lib.data.websocket;

public class PullRequest {
}
