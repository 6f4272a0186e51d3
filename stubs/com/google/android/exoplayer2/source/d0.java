package com.google.android.exoplayer2.source;

/**
 * Stand-in for the shuffle order of the player library, in the short member names that
 * {@code com.google.android.exoplayer2.ConcatenatedTimeline} calls: the served library holds it
 * only under its readable name.
 */
public interface d0 {

  /** Returns the number of elements. */
  int a();

  /** Returns the index after the given one, or -1 at the end. */
  int a(int index);

  /** Returns the index before the given one, or -1 at the start. */
  int b(int index);

  /** Returns the first index, or -1 when empty. */
  int b();

  /** Returns the last index, or -1 when empty. */
  int c();
}
