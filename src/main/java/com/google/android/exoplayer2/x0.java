package com.google.android.exoplayer2;

/**
 * A timeline of windows and periods, in the short member names {@link ConcatenatedTimeline} is
 * written against: the child timelines it joins are of this type.
 */
public abstract class x0 {

  /** Returns the index of the window after the given one, or -1. */
  public abstract int a(int windowIndex, int repeatMode, boolean shuffleModeEnabled);

  /** Returns the index of the window before the given one, or -1. */
  public abstract int b(int windowIndex, int repeatMode, boolean shuffleModeEnabled);

  /** Returns the index of the first window, or -1 when empty. */
  public abstract int a(boolean shuffleModeEnabled);

  /** Returns the index of the last window, or -1 when empty. */
  public abstract int b(boolean shuffleModeEnabled);

  /** Returns whether the timeline holds no window. */
  public abstract boolean c();

  /** Fills the given window with the data of the window at the given index. */
  public abstract d a(int windowIndex, d window, long defaultPositionProjectionUs);

  /** Returns the uid of the period at the given index. */
  public abstract Object b(int periodIndex);

  /** Fills the given period with the data of the period with the given uid. */
  public abstract b a(Object uid, b period);

  /** Fills the given period with the data of the period at the given index. */
  public abstract b a(int periodIndex, b period, boolean setIds);

  /** Returns the index of the period with the given uid, or -1. */
  public abstract int a(Object uid);

  /** A window: its uid and the indices of its first and last periods. */
  public static final class d {

    /** The uid of a window of a timeline that holds only one. */
    public static final Object r = new Object();

    public Object a_4 = r;
    public int o;
    public int p;
  }

  /** A period: its uid and the index of the window it belongs to. */
  public static final class b {

    public Object b;
    public int c;
  }
}
