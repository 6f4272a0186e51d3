package com.melsadex.ai.voice.baidu;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  private R() {}
}
