package com.melsadex.join.rn.api.view;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.views.view.ReactViewGroup;
import com.facebook.react.views.view.ReactViewManager;
import com.melsadex.join.homed.stbportal.domain.MenuEntry;

/**
 * Registered to JavaScript as "IPNView": a View with the TV focus rules of IPNViewGroup, on top
 * of every prop of React Native's View.
 */
public class IPNViewGroupManager extends ReactViewManager {
    public static final String TAG = "IPNView";
    ReactApplicationContext reactAppCtx;

    public IPNViewGroupManager(ReactApplicationContext rctx) {
        reactAppCtx = rctx;
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public IPNViewGroup createViewInstance(ThemedReactContext context) {
        return new IPNViewGroup(context);
    }

    @Override
    public void onDropViewInstance(ReactViewGroup view) {
        ((IPNViewGroup) view).removeAllFragments();
        super.onDropViewInstance(view);
    }

    @ReactProp(name = "selectOnFocus")
    public void setSelectOnFocus(IPNViewGroup view, boolean value) {
        view.setSelectOnFocus(value);
    }

    @ReactProp(name = "selectOnFocusDepth")
    public void setSelectOnFocusDepth(IPNViewGroup view, int depth) {
        view.selectOnFocusDepth = depth;
    }

    @ReactProp(name = "showOnStates")
    public void setShowOnStates(IPNViewGroup view, ReadableArray states) {
        view.setShowOnStates(states);
    }

    @ReactProp(name = "shakeDirection")
    public void setShakeDirection(IPNViewGroup view, ReadableArray directions) {
        view.setShakeDirection(directions);
    }

    /**
     * Maps "up", "down", "left", "right" to an IPNViewGroup.ACT_* value.
     */
    @ReactProp(name = "focusShiftEdges")
    public void setFocusShiftEdges(IPNViewGroup view, ReadableMap edges) {
        view.mFocusShiftEdges = edges;
    }

    @ReactProp(name = "extProp")
    public void setExtProp(IPNViewGroup view, ReadableMap prop) {
        view.mExtProp = prop;
    }

    /**
     * Key codes that never move focus out of the group.
     */
    @ReactProp(name = "blockEdgeKeys")
    public void setBlockEdgeKeys(IPNViewGroup view, ReadableArray keys) {
        view.blockEdgeKeys.clear();
        for (int i = 0; keys != null && i < keys.size(); i++) {
            view.blockEdgeKeys.add(keys.getInt(i));
        }
    }

    @ReactProp(name = "naviRepeatLimit")
    public void setNaviRepeatLimit(IPNViewGroup view, int limitMs) {
        view.naviRepeatLimit = limitMs;
    }

    @ReactProp(name = "focusOnSelectedChildFirst")
    public void setFocusOnSelectedChildFirst(IPNViewGroup view, boolean value) {
        view.focusOnSelectedChildFirst = value;
    }

    @ReactProp(name = "focusOnSelectedChildDepth")
    public void setFocusOnSelectedChildDepth(IPNViewGroup view, int depth) {
        view.focusOnSelectedChildDepth = depth;
    }

    @ReactProp(name = "useJoinFocusFinder")
    public void setUseJoinFocusFinder(IPNViewGroup view, boolean value) {
        view.useJoinFocusFinder = value;
    }

    @ReactProp(name = "radius")
    public void setRadius(IPNViewGroup view, float radius) {
        view.setRadius(radius);
    }

    /**
     * The focus frame, as an image source (see JSResUtils).
     */
    @ReactProp(name = "selector")
    public void setSelector(IPNViewGroup view, ReadableMap source) {
        view.setSelector(source != null ? JSResUtils.toStateDrawable(view.getContext(), source) : null);
    }

    @ReactProp(name = "drawSelectorOnTop")
    public void setDrawSelectorOnTop(IPNViewGroup view, boolean onTop) {
        view.setDrawSelectorOnTop(onTop);
    }

    @ReactProp(name = "clipToPadding", defaultBoolean = true)
    public void setClipToPadding(IPNViewGroup view, boolean clip) {
        view.setClipToPadding(clip);
    }

    /**
     * Native pages hosted in this view: each {id, name, type, fragmentCls} becomes a portal
     * fragment; a new list replaces the old one.
     */
    @ReactProp(name = "fragments")
    public void setFragments(IPNViewGroup view, ReadableArray fragments) {
        view.removeAllFragments();
        for (int i = 0; fragments != null && i < fragments.size(); i++) {
            ReadableMap item = fragments.getMap(i);
            MenuEntry mi = new MenuEntry(item.hasKey("name") ? item.getString("name") : null,
                    item.hasKey("type") ? item.getInt("type") : 0);
            mi.id = item.getString("id");
            mi.fragmentCls = item.getString("fragmentCls");
            view.addFragment(mi);
        }
    }

    @ReactProp(name = "native_visibility")
    public void setNativeVisibility(IPNViewGroup view, int visibility) {
        view.setVisibility(visibility);
    }
}
