/*
 * Registers the native pieces that the JS side of the portal can use: one bridge module and five
 * view managers. These are the player view and the custom containers, text and image views.
 */
package com.melsadex.join.rn.api;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.melsadex.join.rn.api.player.IPNVideoManager;
import com.melsadex.join.rn.api.view.IPNImageViewManager;
import com.melsadex.join.rn.api.view.IPNStateViewGroupManager;
import com.melsadex.join.rn.api.view.IPNTextViewManager;
import com.melsadex.join.rn.api.view.IPNViewGroupManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IPNPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(
            ReactApplicationContext reactApplicationContext) {
        List<NativeModule> modules = new ArrayList<>();
        // Each call returns a new list with a new bridge bound to the given context.
        modules.add(new IPNBridge(reactApplicationContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactAppCtx) {
        // Arrays.asList returns a fixed-size list, so callers cannot add to or remove from it.
        return Arrays.<ViewManager>asList(
                //播放器
                new IPNVideoManager(reactAppCtx),
                //按交互逻辑所需要定制的控件
                new IPNViewGroupManager(reactAppCtx),
                new IPNStateViewGroupManager(reactAppCtx),
                new IPNTextViewManager(reactAppCtx),
                new IPNImageViewManager(reactAppCtx)
        );
    }
}
