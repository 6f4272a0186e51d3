package com.melsadex.join.homed.stb.domain;

/**
 * Anything shown as a media poster with a name.
 */
public interface IMedia {
    String getName();
}
