package com.melsadex.join.homed.stb.otto;

/**
 * The watch history changed: pages showing it reload.
 */
public class OttoEventHistoryDirty {
}
