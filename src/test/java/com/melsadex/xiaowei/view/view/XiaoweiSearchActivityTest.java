package com.melsadex.xiaowei.view.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;

import com.melsadex.join.homed.operator.VGateVoiceHandler;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StbApp;

import homedstub.HomedStubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A spoken search opens the voice search page, which shows the films the search service finds for
 * the recognised slots.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp")
public class XiaoweiSearchActivityTest {

    @Test
    public void voiceSearchShowsTheFoundProgrammes() throws Exception {
        // the behaviour collector app is not installed: its service cannot be bound
        shadowOf(StbApp.sApp).declareActionUnbindable("android.intent.action.ipanel.CollectorManagerService");
        HomedStubServer stub = HomedStubServer.startAndPointApp();
        try {
            String result = "{\"skill_info\":{\"id\":\"8dab4796-fa37-1441-5aa5-db156440700d\"},\"response_data\":"
                    + "{\"intentName\":\"Inf_search\",\"slots\":[{\"star_name\":\"林远\"},{\"search_class\":\"电影\"}]}}";
            VGateVoiceHandler.processCmd("{\"type\":\"responsed\",\"from\":\"xiaowei\",\"result\":\"OK\",\"responsed\":{\"result\":"
                    + JSONObject.quote(result) + "}}");
            shadowOf(Looper.getMainLooper()).idle();

            HostActivity host = Robolectric.buildActivity(HostActivity.class,
                    shadowOf(StbApp.sApp).getNextStartedActivity()).setup().get();
            XiaoweiSearchActivity page = (XiaoweiSearchActivity) host.getCurrentActivity();
            for (int i = 0; i < 1000 && page.listData == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // the films of the actor; the series he plays in is not a film
            assertEquals(2, page.listData.size());
            assertEquals("星际远航", page.listData.get(0).name);
            assertEquals("月球基地", page.listData.get(1).name);
            assertTrue(page.keyWords.contains("林远"));
            // the page shows what was found
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(page.findViewById(R.id.xiaowei_search_keyword).getGlobalVisibleRect(new Rect()));
        } finally {
            stub.stop();
        }
    }
}
