package com.melsadex.join.homed.media;

public final class R {
  private R() {
  }
}
