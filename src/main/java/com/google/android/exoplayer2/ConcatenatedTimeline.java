package com.google.android.exoplayer2;

import android.util.Pair;

import com.google.android.exoplayer2.source.ShuffleOrder;
import com.google.android.exoplayer2.util.Assertions;

/**
 * A timeline that concatenates a set of child timelines.
 */
public abstract class ConcatenatedTimeline extends Timeline {

  /**
   * Returned for no such window, period or child; child results are compared against it, so
   * children must use -1 too.
   */
  private static final int INDEX_UNSET = -1;
  private static final int REPEAT_MODE_OFF = 0;
  private static final int REPEAT_MODE_ONE = 1;
  private static final int REPEAT_MODE_ALL = 2;

  private final int childCount;
  private final boolean isAtomic;
  private final ShuffleOrder shuffleOrder;

  /**
   * Concatenate child timelines.
   *
   * @param isAtomic Whether the child timelines shall be treated as atomic, i.e., treated as a
   *     single item for repeating and shuffling.
   * @param shuffleOrder The shuffle order to use when shuffling the child timelines.
   */
  public ConcatenatedTimeline(boolean isAtomic, ShuffleOrder shuffleOrder) {
    this.isAtomic = isAtomic;
    this.shuffleOrder = shuffleOrder;
    // Child count comes from the shuffle order, so it must hold one entry per child.
    childCount = shuffleOrder.getLength();
  }

  /**
   * Returns the concatenated uid corresponding to a uid of a child timeline.
   *
   * @param childUid The uid for a child.
   * @param childPeriodUid The uid for a period in the corresponding timeline.
   */
  public static Object getConcatenatedUid(Object childUid, Object childPeriodUid) {
    // A concatenated uid is Pair(childUid, childPeriodUid); the two getters below cast to Pair and
    // throw ClassCastException on anything else.
    return Pair.create(childUid, childPeriodUid);
  }

  /**
   * Returns the child period uid embedded in a concatenated uid.
   */
  public static Object getChildPeriodUidFromConcatenatedUid(Object concatenatedUid) {
    return ((Pair<?, ?>) concatenatedUid).second;
  }

  /**
   * Returns the uid of the child timeline as part of the concatenated uid.
   */
  public static Object getChildUidFromConcatenatedUid(Object concatenatedUid) {
    return ((Pair<?, ?>) concatenatedUid).first;
  }

  /** Returns the index of the window after the given one. */
  @Override
  public int getNextWindowIndex(int windowIndex, int repeatMode, boolean shuffleModeEnabled) {
    if (isAtomic) {
      // Adjust repeat mode and shuffle mode because we don't need to repeat or shuffle within
      // concatenations.
      repeatMode = repeatMode == REPEAT_MODE_ONE ? REPEAT_MODE_ALL : repeatMode;
      shuffleModeEnabled = false;
    }
    // Find next window within current child.
    int childIndex = getChildIndexByWindowIndex(windowIndex);
    int firstWindowIndexInChild = getFirstWindowIndexByChildIndex(childIndex);
    // REPEAT_MODE_ALL is lowered to OFF for the child so it returns -1 at its end instead of
    // wrapping; wrapping across all children is done at the bottom.
    int nextWindowIndexInChild = getTimelineByChildIndex(childIndex).getNextWindowIndex(
        windowIndex - firstWindowIndexInChild, repeatMode == REPEAT_MODE_ALL ? REPEAT_MODE_OFF
        : repeatMode, shuffleModeEnabled);
    if (nextWindowIndexInChild != INDEX_UNSET) {
      // Example: child 0 holds windows 0-1 and child 1 holds 2-4; window 3 is local 1 in child 1,
      // its next is local 2, giving 4.
      return firstWindowIndexInChild + nextWindowIndexInChild;
    }
    // If not found, find first window of next non-empty child.
    int nextChildIndex = getNextChildIndex(childIndex, shuffleModeEnabled);
    // Empty children are stepped over.
    while (nextChildIndex != INDEX_UNSET && getTimelineByChildIndex(nextChildIndex).isEmpty()) {
      nextChildIndex = getNextChildIndex(nextChildIndex, shuffleModeEnabled);
    }
    if (nextChildIndex != INDEX_UNSET) {
      // In that example window 1 is last in child 0, so the result is child 1's offset 2 plus its
      // first local window.
      return getFirstWindowIndexByChildIndex(nextChildIndex) + getTimelineByChildIndex(
          nextChildIndex).getFirstWindowIndex(shuffleModeEnabled);
    }
    // If not found, this is the last window.
    return repeatMode == REPEAT_MODE_ALL ? getFirstWindowIndex(shuffleModeEnabled)
        : INDEX_UNSET;
  }

  /** Returns the index of the window before the given one. */
  @Override
  public int getPreviousWindowIndex(int windowIndex, int repeatMode, boolean shuffleModeEnabled) {
    if (isAtomic) {
      // Adjust repeat mode and shuffle mode because we don't need to repeat or shuffle within
      // concatenations.
      repeatMode = repeatMode == REPEAT_MODE_ONE ? REPEAT_MODE_ALL : repeatMode;
      shuffleModeEnabled = false;
    }
    // Find previous window within current child.
    int childIndex = getChildIndexByWindowIndex(windowIndex);
    int firstWindowIndexInChild = getFirstWindowIndexByChildIndex(childIndex);
    // Same lowering as above, so children never wrap on their own.
    int previousWindowIndexInChild = getTimelineByChildIndex(childIndex).getPreviousWindowIndex(
        windowIndex - firstWindowIndexInChild, repeatMode == REPEAT_MODE_ALL ? REPEAT_MODE_OFF
        : repeatMode, shuffleModeEnabled);
    if (previousWindowIndexInChild != INDEX_UNSET) {
      return firstWindowIndexInChild + previousWindowIndexInChild;
    }
    // If not found, find last window of previous non-empty child.
    int previousChildIndex = getPreviousChildIndex(childIndex, shuffleModeEnabled);
    while (previousChildIndex != INDEX_UNSET && getTimelineByChildIndex(previousChildIndex)
        .isEmpty()) {
      previousChildIndex = getPreviousChildIndex(previousChildIndex, shuffleModeEnabled);
    }
    if (previousChildIndex != INDEX_UNSET) {
      // In the same example window 2 is first in child 1, so the result is child 0's last window,
      // 1.
      return getFirstWindowIndexByChildIndex(previousChildIndex) + getTimelineByChildIndex(
          previousChildIndex).getLastWindowIndex(shuffleModeEnabled);
    }
    // If not found, this is the first window.
    return repeatMode == REPEAT_MODE_ALL ? getLastWindowIndex(shuffleModeEnabled)
        : INDEX_UNSET;
  }

  /** Returns the index of the first window. */
  @Override
  public int getFirstWindowIndex(boolean shuffleModeEnabled) {
    // Find first window of first non-empty child.
    if (childCount == 0) {
      // Guard needed: the lookup below would otherwise request child 0 when there are no children.
      return INDEX_UNSET;
    }
    if (isAtomic) {
      shuffleModeEnabled = false;
    }
    // With shuffle on, the search starts at the shuffle order's first index instead of child 0.
    int childIndex = shuffleModeEnabled ? shuffleOrder.getFirstIndex() : 0;
    while (getTimelineByChildIndex(childIndex).isEmpty()) {
      childIndex = getNextChildIndex(childIndex, shuffleModeEnabled);
      // -1 means every remaining child was stepped over, so there is no first window.
      if (childIndex == INDEX_UNSET) {
        return INDEX_UNSET;
      }
    }
    return getFirstWindowIndexByChildIndex(childIndex) + getTimelineByChildIndex(childIndex)
        .getFirstWindowIndex(shuffleModeEnabled);
  }

  /** Returns the index of the last window. */
  @Override
  public int getLastWindowIndex(boolean shuffleModeEnabled) {
    // Find last window of last non-empty child.
    if (childCount == 0) {
      return INDEX_UNSET;
    }
    if (isAtomic) {
      shuffleModeEnabled = false;
    }
    // With shuffle on, the search starts at the shuffle order's last index instead of the last child.
    int childIndex = shuffleModeEnabled ? shuffleOrder.getLastIndex() : childCount - 1;
    while (getTimelineByChildIndex(childIndex).isEmpty()) {
      childIndex = getPreviousChildIndex(childIndex, shuffleModeEnabled);
      if (childIndex == INDEX_UNSET) {
        return INDEX_UNSET;
      }
    }
    return getFirstWindowIndexByChildIndex(childIndex) + getTimelineByChildIndex(childIndex)
        .getLastWindowIndex(shuffleModeEnabled);
  }

  /** Fills the given window with the data of the window at the given index. */
  @Override
  public final Window getWindow(int windowIndex, Window window, long defaultPositionProjectionUs) {
    int childIndex = getChildIndexByWindowIndex(windowIndex);
    int firstWindowIndexInChild = getFirstWindowIndexByChildIndex(childIndex);
    int firstPeriodIndexInChild = getFirstPeriodIndexByChildIndex(childIndex);
    getTimelineByChildIndex(childIndex)
        .getWindow(windowIndex - firstWindowIndexInChild, window, defaultPositionProjectionUs);
    Object childUid = getUidByChildIndex(childIndex);
    // If the child's uid equals Window.SINGLE_WINDOW_UID the child uid is used alone; otherwise the
    // two are paired via getConcatenatedUid.
    window.uid = Window.SINGLE_WINDOW_UID.equals(window.uid) ? childUid
        : getConcatenatedUid(childUid, window.uid);
    // The period indices are offset by the child's first period index; a child starting at period 3
    // with firstPeriodIndex = 0 gives 3.
    window.firstPeriodIndex += firstPeriodIndexInChild;
    window.lastPeriodIndex += firstPeriodIndexInChild;
    return window;
  }

  /** Returns the concatenated uid of the period at the given index. */
  @Override
  public final Object getUidOfPeriod(int periodIndex) {
    int childIndex = getChildIndexByPeriodIndex(periodIndex);
    int firstPeriodIndexInChild = getFirstPeriodIndexByChildIndex(childIndex);
    Object periodUidInChild =
        getTimelineByChildIndex(childIndex).getUidOfPeriod(periodIndex - firstPeriodIndexInChild);
    return getConcatenatedUid(getUidByChildIndex(childIndex), periodUidInChild);
  }

  /** Fills the given period with the data of the period with the given concatenated uid. */
  @Override
  public final Period getPeriodByUid(Object uid, Period period) {
    // uid must be a Pair built by getConcatenatedUid, or the casts throw.
    Object childUid = getChildUidFromConcatenatedUid(uid);
    Object periodUidInChild = getChildPeriodUidFromConcatenatedUid(uid);
    int childIndex = getChildIndexByChildUid(childUid);
    int firstWindowIndexInChild = getFirstWindowIndexByChildIndex(childIndex);
    getTimelineByChildIndex(childIndex).getPeriodByUid(periodUidInChild, period);
    // windowIndex is offset by the child's first window index, e.g. 0 in a child starting at
    // window 2 becomes 2.
    period.windowIndex += firstWindowIndexInChild;
    // The child wrote its own uid; it is replaced with the concatenated one passed in.
    period.uid = uid;
    return period;
  }

  /** Fills the given period with the data of the period at the given index. */
  @Override
  public final Period getPeriod(int periodIndex, Period period, boolean setIds) {
    int childIndex = getChildIndexByPeriodIndex(periodIndex);
    int firstWindowIndexInChild = getFirstWindowIndexByChildIndex(childIndex);
    int firstPeriodIndexInChild = getFirstPeriodIndexByChildIndex(childIndex);
    getTimelineByChildIndex(childIndex)
        .getPeriod(periodIndex - firstPeriodIndexInChild, period, setIds);
    period.windowIndex += firstWindowIndexInChild;
    // Without setIds the child's own uid is kept unpaired.
    if (setIds) {
      period.uid = getConcatenatedUid(getUidByChildIndex(childIndex),
          Assertions.checkNotNull(period.uid));
    }
    return period;
  }

  /** Returns the index of the period with the given concatenated uid. */
  @Override
  public final int getIndexOfPeriod(Object uid) {
    // Guards the Pair casts below; any other uid maps to -1.
    if (!(uid instanceof Pair)) {
      return INDEX_UNSET;
    }
    Object childUid = getChildUidFromConcatenatedUid(uid);
    Object periodUidInChild = getChildPeriodUidFromConcatenatedUid(uid);
    int childIndex = getChildIndexByChildUid(childUid);
    if (childIndex == INDEX_UNSET) {
      return INDEX_UNSET;
    }
    int periodIndexInChild = getTimelineByChildIndex(childIndex).getIndexOfPeriod(periodUidInChild);
    // E.g. local period 1 in a child starting at period 5 gives 6.
    return periodIndexInChild == INDEX_UNSET ? INDEX_UNSET
        : getFirstPeriodIndexByChildIndex(childIndex) + periodIndexInChild;
  }

  private int getNextChildIndex(int childIndex, boolean shuffleModeEnabled) {
    if (shuffleModeEnabled) {
      return shuffleOrder.getNextIndex(childIndex);
    } else {
      // No wrap: with 3 children, index 2 gives -1; wrapping is left to the callers' repeat
      // handling.
      return childIndex < childCount - 1 ? childIndex + 1 : INDEX_UNSET;
    }
  }

  private int getPreviousChildIndex(int childIndex, boolean shuffleModeEnabled) {
    if (shuffleModeEnabled) {
      return shuffleOrder.getPreviousIndex(childIndex);
    } else {
      // Likewise 0 gives -1 rather than the last child.
      return childIndex > 0 ? childIndex - 1 : INDEX_UNSET;
    }
  }

  /**
   * Returns the child timeline index which contains the window with given index.
   *
   * @param windowIndex The index of the window in the concatenated timeline.
   * @return The timeline index which contains the given window index.
   */
  protected abstract int getChildIndexByWindowIndex(int windowIndex);

  /**
   * Returns the child timeline index which contains the period with given index.
   *
   * @param periodIndex index of the period in the concatenated timeline.
   * @return The timeline index which contains the period with given index.
   */
  protected abstract int getChildIndexByPeriodIndex(int periodIndex);

  /**
   * Returns the child timeline index for a given child timeline uid.
   *
   * @param childUid The uid of a child timeline.
   * @return The index of the child timeline or {@code -1} if there is none.
   */
  protected abstract int getChildIndexByChildUid(Object childUid);

  /**
   * Returns the child timeline at a given index.
   *
   * @param childIndex The child timeline index.
   * @return The corresponding child timeline.
   */
  protected abstract Timeline getTimelineByChildIndex(int childIndex);

  /**
   * Returns the first window index which belongs to the timeline with given index.
   *
   * @param childIndex The child timeline index.
   * @return The first window index which belongs to the child timeline.
   */
  protected abstract int getFirstWindowIndexByChildIndex(int childIndex);

  /**
   * Returns the first period index which belongs to the timeline with given index.
   *
   * @param childIndex The child timeline index.
   * @return The first period index which belongs to the child timeline.
   */
  protected abstract int getFirstPeriodIndexByChildIndex(int childIndex);

  /**
   * Returns the uid of the child timeline with the given index, to be used within the
   * concatenated timeline.
   *
   * @param childIndex The child timeline index.
   * @return The uid corresponding to the timeline with the given index.
   */
  protected abstract Object getUidByChildIndex(int childIndex);

}
