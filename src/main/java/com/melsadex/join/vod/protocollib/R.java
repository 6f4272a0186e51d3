package com.melsadex.join.vod.protocollib;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}
}
