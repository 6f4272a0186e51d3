/*
 * Registers the React Native view type "IPNImage" and maps its JS props straight onto
 * `IPNImageView` setters. It frees a view's image resources when React drops that view.
 */
package com.melsadex.join.rn.api.view;

import cn.melsadex.android.net.imgcache.ImageWorker;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class IPNImageViewManager extends SimpleViewManager<IPNImageView> {
    public static final String TAG = "IPNImage";
    ReactApplicationContext reactAppCtx;

    public IPNImageViewManager(ReactApplicationContext appCtx) {
        reactAppCtx = appCtx;
    }

    @Override
    public String getName() {
        return TAG;
    }


    @Override
    protected IPNImageView createViewInstance(ThemedReactContext themedReactContext) {
        IPNImageView imageView = new IPNImageView(themedReactContext);
        // The view takes its pressed, focused and activated state from its parent, so state-list
        // images follow the parent's focus.
        imageView.setDuplicateParentStateEnabled(true);
        return imageView;
    }

    @Override
    public void onDropViewInstance(IPNImageView view) {
        // Drawables and the view background are released before the base class finishes the drop.
        view.clearDrawables();//图片资源回收
        ImageWorker.releaseViewBackground(view);
        super.onDropViewInstance(view);

    }

    @ReactProp(name = "source")
    public void setSource(IPNImageView v, ReadableMap source) {
        v.setSource(source);
    }

    @ReactProp(name = "sourceRelease")
    public void setSourceReleased(IPNImageView view, boolean released) {
        view.setSourceReleased(released);
    }

    @ReactProp(name = "activated")
    public void setActivated(IPNImageView v, boolean value) {
        v.setActivated(value);
    }

    //是否开启图片加载事件通知。考虑图片多的时候，这里为false，不通知
    @ReactProp(name = "shouldNotifyLoadEvents")
    public void setShouldNotifyLoadEvents(IPNImageView v,boolean value){
        // The flag is read when `setSource` runs. Set it before `source` arrives, or the current
        // load will send no events.
        v.shouldNotifyLoadEvents=value;
    }

    @ReactProp(name = "native_visibility")
    public void setNativeVisibility(IPNImageView v,int visible){
        // The int goes to `setVisibility` as it is, so JS must send Android's visibility values.
        v.setVisibility(visible);
    }

    @ReactProp(name="corner_radius")
    public void setCornerRadius(IPNImageView v,float radius){
        // No unit change is made here, so the radius reaches the view exactly as JS sends it.
        v.setRadius(radius);
    }

}
