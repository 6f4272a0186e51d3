/*
 * Exposes IPNVideoView to JS as the native component "IPNVideo" and maps its props onto player
 * calls. The src prop is a map: its url is required, and its type, vod server and headers are
 * optional. setSrc and the paused prop share the view's paused field, so a new source starts only
 * when JS has not paused it. The view emits events under the onNative… names, and
 * getExportedCustomBubblingEventTypeConstants links each of these names to the JS handler prop
 * that receives it.
 */
package com.melsadex.join.rn.api.player;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class IPNVideoManager extends SimpleViewManager<IPNVideoView> {

    public static final String TAG = "IPNVideo";

    ReactApplicationContext reactAppCtx;

    public IPNVideoManager(ReactApplicationContext rctx) {
        reactAppCtx = rctx;
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    protected IPNVideoView createViewInstance(ThemedReactContext themedReactContext) {
        return new IPNVideoView(themedReactContext);
    }

    @Override
    public void onDropViewInstance(IPNVideoView view) {
        // Stopping playback here also removes any pending progress poll before React releases the
        // view.
        view.stopPlayback();
        super.onDropViewInstance(view);
    }

    @Override
    protected void addEventEmitters(ThemedReactContext reactContext, IPNVideoView view) {
        super.addEventEmitters(reactContext, view);
    }

    @Override
    public Map getExportedCustomBubblingEventTypeConstants() {
        // Each key must equal an IPNVideoView.PlayerEvent name, and each bubbled value is the JS
        // prop (IPNVideoView.JSEvent) that receives the event. An event sent under a name that is
        // not listed here does not reach JS.
        return MapBuilder.builder()
                .put("onNativeVideoEnd", MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onVideoEnd")))
                .put("onNativeVideoError", MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onVideoError")))
                .put("onNativeVideoInfo", MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onVideoInfo")))
                .put("onNativeVideoPrepared",
                        MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onVideoPrepared")))
                .put("onNativeVideoProgress",
                        MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onVideoProgress")))
                .put("onNativeProp",
                        MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onProp")))
                .build();
    }

    @ReactProp(name = Prop.SRC)
    public void setSrc(IPNVideoView vs, ReadableMap src) {
        // React passes null when the prop is removed, so clearing src stops the player.
        if (src == null) {
            vs.stopPlayback();
            return;
        }

        String url = null;
        if (src.hasKey(Prop.SRC_URL)) {
            url = src.getString(Prop.SRC_URL);
        }
        Log.d(TAG, "setSrc url = " + url);

        // A missing or empty url is treated the same as no source.
        if (TextUtils.isEmpty(url)) {
            vs.stopPlayback();
            return;
        }

        Map<String, String> headers = null;
        if (src.hasKey(Prop.SRC_TYPE)) {
            vs.setPlayType(src.getInt(Prop.SRC_TYPE));
        }

        if (src.hasKey(Prop.SRC_VOD_SERVER)) {
            // The vod_flag is read together with the server whenever vod_server is present.
            vs.setVodServer(src.getString(Prop.SRC_VOD_SERVER), src.getInt(Prop.SRC_VOD_FLAG));
        }

        if (src.hasKey(Prop.SRC_HEADERS)) {
            ReadableMap hds = src.getMap(Prop.SRC_HEADERS);
            if (hds != null) {
                // Headers are built only for a non-null map, and each value is cast to String, so
                // JS must send only string values.
                headers = new HashMap<>();
                Iterator<Map.Entry<String, Object>> it = hds.getEntryIterator();
                Map.Entry<String, Object> entry;

                while (it.hasNext()) {
                    entry = it.next();
                    headers.put(entry.getKey(), (String) entry.getValue());
                }
            }
        }


        // headers stays null when src has no usable headers map.
        vs.setVideoURI(Uri.parse(url), headers);
        // Start is requested at once unless the paused prop is set; onPrepared starts the player
        // again and begins progress reports.
        if (!vs.paused) {
            vs.start();
        }
    }

    @ReactProp(name = Prop.VOLUME, defaultFloat = 1.0f)
    public void setVolume(IPNVideoView vs, float volume) {
        // Left and right channels get the same level; the default is full volume, 1.0.
        vs.setVolume(volume, volume);
    }

    @ReactProp(name = Prop.PAUSED, defaultBoolean = false)
    public void setPaused(IPNVideoView vs, boolean paused) {
        // The flag is stored before pause or start is called so that a later setSrc or onPrepared
        // sees the current value.
        vs.paused = paused;
        if (paused) {
            vs.pause();
        } else {
            vs.start();
        }
    }

    @ReactProp(name = Prop.SEEK)
    public void seek(IPNVideoView vs, double position) {
        // The double from JS is truncated toward zero; for example, 1500.9 becomes 1500.
        vs.seekTo((long) position);
    }

    @ReactProp(name = Prop.PROP)
    public void prop(IPNVideoView vs, int prop) {
        // This prop works as a query: the view looks up the value for the given id and returns it
        // through the onNativeProp event, which carries both the id and the value. React calls a
        // prop setter only when the value changes, so sending the same id twice returns one
        // answer.
        String value = vs.getProp(prop);
        WritableMap event = Arguments.createMap();
        event.putInt(Prop.PROP, prop);
        event.putString("value", value);
        vs.receiveEvent(IPNVideoView.PlayerEvent.EVENT_PROP, event);
    }

    @ReactProp(name = Prop.OPTIONS)
    public void setOptions(IPNVideoView vs, ReadableMap src) {
        if (src == null) {
            return;
        }
        // Each option is sent on as a string pair, so every value must be a string.
        Iterator<Map.Entry<String, Object>> it = src.getEntryIterator();
        Map.Entry<String, Object> entry;

        while (it.hasNext()) {
            entry = it.next();
            vs.setOption(entry.getKey(), (String) entry.getValue());
        }

    }

    /**
     * When the prop is unset, the view gets the default of 3.
     */
    @ReactProp(name = Prop.SCALE_TYPE, defaultInt = 3)
    public void scaleType(IPNVideoView vs, int val) {
        vs.setScaleType(val);
    }

    @ReactProp(name = Prop.PLAY_SPEED)
    public void playSpeed(IPNVideoView vs, float val) {
        // Zero or negative speeds are ignored, and so is the 0 that an unset float prop receives.
        if (val > 0) {
            vs.setPlaySpeed(val);
        }
    }

    @ReactProp(name = "native_visibility")
    public void setNativeVisibility(IPNVideoView view, int visibility) {
        // The int is passed straight through as an Android View visibility value.
        view.setVisibility(visibility);
    }


    /**
     * Keys used both as JS prop names and as keys inside the src map.
     */
    public interface Prop {
        String SRC = "src";
        String SRC_URL = "url";
        String SRC_TYPE = "type";
        String SRC_VOD_SERVER = "vod_server";
        String SRC_VOD_FLAG = "vod_flag";
        String SRC_HEADERS = "headers";

        String VOLUME = "volume";
        String SEEK = "seek";
        String PAUSED = "paused";
        String PROP = "prop";
        String OPTIONS = "options";
        String SCALE_TYPE = "scale_type";
        String PLAY_SPEED = "play_speed";

    }

}
