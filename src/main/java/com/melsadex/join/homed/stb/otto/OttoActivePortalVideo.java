package com.melsadex.join.homed.stb.otto;

/**
 * The portal's small video became the active one.
 */
public class OttoActivePortalVideo {
}
