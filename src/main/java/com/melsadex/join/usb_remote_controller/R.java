package com.melsadex.join.usb_remote_controller;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}
}
