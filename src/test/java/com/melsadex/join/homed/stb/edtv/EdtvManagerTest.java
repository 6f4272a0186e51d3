package com.melsadex.join.homed.stb.edtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import cn.melsadex.android.otto.OttoUtils;

import com.melsadex.join.homed.lib.data.edtv.OttoEdtvSceneEvent;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.CoreDataManager;
import com.melsadex.join.homed.stb.DexManagerTest;
import com.melsadex.join.homed.stb.StbApp;

import homedstub.HomedStubData;
import homedstub.HomedStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Entering a live channel asks the EDTV server for that channel's interactions and shows the one
 * that is on now (the stand-in's, on its first channel during the programme on air) in its web dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StbApp.class, qualifiers = "w1280dp-h720dp")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class EdtvManagerTest {

    @Test
    public void aChannelsInteractionIsShownWhileItIsOn() throws Exception {
        HomedStubServer stub = HomedStubServer.startAndPointApp();
        try {
            RuntimeEnvironment.getApplication();
            // a sandbox that an earlier test started keeps the hosts it read first
            stub.pointApp();
            CoreDataManager.sMe.loadCachedData();
            DexManagerTest.waitFor(StbApp::isLogin);
            HomedStubData.Interaction on = stub.getData().interactions.get(0);

            OttoUtils.postOnUiThread(new OttoEdtvSceneEvent(3, 1, String.valueOf(on.channel.id)));
            ShadowLooper.idleMainLooper(BusinessConfig.sEdtvSceneEnterRequestDelay, TimeUnit.MILLISECONDS);
            // the answers come back on the main looper at any time, and the info is asked for 5 s after the list
            DexManagerTest.waitFor(() -> {
                ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
                return EdtvManager.getCurrentEdtvDialog() != null;
            });

            EdtvDialog shown = EdtvManager.getCurrentEdtvDialog();
            assertTrue(shown.isShowing());
            assertEquals(on.id, shown.interaction.interaction_id);
            assertEquals(stub.getBaseUrl() + "/edtv/" + on.id + "/template/index_stb.html", shadowOf(shown.mWebView).getLastLoadedUrl());
        } finally {
            stub.stop();
        }
    }
}
