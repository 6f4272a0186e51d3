/*
 * Tests IPNVideoView through IPNVideoManager under Robolectric. The class config shadows
 * Arguments.createMap and instruments the bridge package so that shadow applies. Each test builds
 * the view over a ThemedReactContext whose getJSModule returns a proxy that accepts any call and
 * does nothing, so events the view sends go nowhere. One test checks that a source set after
 * paused=true stays paused once the shadow player has prepared. The other sends native_visibility
 * through updateProperties and reads the view's visibility.
 */
package com.melsadex.join.rn.api.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;

import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = IPNVideoViewTest.ShadowArguments.class, instrumentedPackages = "com.facebook.react.bridge")
public class IPNVideoViewTest {

    /** The event maps in Java, as the bridge's native library is not here. */
    @Implements(Arguments.class)
    public static class ShadowArguments {
        @Implementation
        protected static WritableMap createMap() {
            // JavaOnlyMap is a WritableMap held wholly in Java.
            return new JavaOnlyMap();
        }
    }

    @Test
    public void aSourceSetWhilePausedStaysPausedOncePrepared() {
        // Every source the shadow player is given reports a 5000 ms duration and no preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ReactApplicationContext app = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // JS modules that take every call and answer nothing
        IPNVideoView view = new IPNVideoView(new ThemedReactContext(app, app) {
            @Override
            public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
                // The proxy implements the requested interface and returns null from every method.
                return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> null));
            }
        });
        IPNVideoManager manager = new IPNVideoManager(app);
        // Paused is set before the source, which is the order this test covers.
        manager.setPaused(view, true);

        manager.setSrc(view, JavaOnlyMap.of(IPNVideoManager.Prop.SRC_URL, "http://127.0.0.1:1/vod/1.ts"));
        // A second of main-looper time lets the zero-delay preparation and the callbacks it posts
        // run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // The view must not be playing even though the player is now prepared.
        assertFalse(view.isPlaying());
        view.stopPlayback();
    }

    @Test
    public void nativeVisibilityHidesTheVideoView() {
        ReactApplicationContext app = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // JS modules that take every call and answer nothing
        IPNVideoView view = new IPNVideoView(new ThemedReactContext(app, app) {
            @Override
            public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
                return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> null));
            }
        });

        // The manager takes the prop map wrapped in a ReactStylesDiffMap, the form in which React
        // hands props to a view manager.
        new IPNVideoManager(app).updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.of("native_visibility", View.GONE)));

        assertEquals(View.GONE, view.getVisibility());
    }
}
