/*
 * Behaves exactly like LayoutFragment under a distinct class name, adding nothing.
 */
package com.melsadex.join.homed.stb.misc;

public class LayoutOverlayFragment extends LayoutFragment {
}
