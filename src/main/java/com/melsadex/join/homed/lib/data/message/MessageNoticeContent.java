package com.melsadex.join.homed.lib.data.message;

public class MessageNoticeContent {
}
