package com.melsadex.join.topway.homed.vod.ui.homed;

/**
 * The details page of the general template (details type 2): the full details page over the small
 * video window.
 */
public class VodDetailsGeneralFragment extends VodDetailsFragment {
}
