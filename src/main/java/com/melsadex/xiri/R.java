package com.melsadex.xiri;

public final class R {
  private R() {}

}
