package com.ixrerix.dvblive.player.auth;

/**
 * Empty marker type; it only tags what is passed to PlayerEngine.play.
 */
public interface PlaySource {
}
