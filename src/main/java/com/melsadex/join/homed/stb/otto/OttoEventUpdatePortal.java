package com.melsadex.join.homed.stb.otto;

/**
 * The portal data changed on the server: the home page reloads.
 */
public class OttoEventUpdatePortal {
}
