/*
 * Exposes a player's state as an int and whether it is playing.
 */
package com.ixrerix.dvblive.player;

public interface PlayerStatus2 {
  int getState();
  boolean isPlaying();
}
