package com.melsadex.join.homed.lib.data.feemanager;

public class OrderItem {
}
