package com.google.android.exoplayer2.util;

/**
 * Stand-in for the assertions of the player library, in the short name that
 * {@code com.google.android.exoplayer2.ConcatenatedTimeline} calls.
 */
public final class a {

  private a() {}

  /** Returns the reference, or throws when it is null. */
  public static <T> T a(T reference) {
    if (reference == null) {
      throw new NullPointerException();
    }
    return reference;
  }
}
