/*
 * Makes the same views as `IPNViewGroupManager`, registered as "IPNStateView", and each view takes
 * its drawable state from its parent.
 */
package com.melsadex.join.rn.api.view;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;

public class IPNStateViewGroupManager extends IPNViewGroupManager {

	public IPNStateViewGroupManager(ReactApplicationContext rctx) {
		super(rctx);
	}
	
	@Override
	public IPNViewGroup createViewInstance(ThemedReactContext context) {
		IPNViewGroup vg = super.createViewInstance(context);
		vg.setDuplicateParentStateEnabled(true);
		return vg;
	}

	@Override
	public String getName() {
		return "IPNStateView";
	}

}
