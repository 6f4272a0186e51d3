/*
 * Runs PlayerCore against SdkServer with a Robolectric activity as its host. Each init followed by
 * prepare or switchResolution ends in an authorize result code on the listener. The tests then
 * read the chosen play URL from getCurrentVideoInfo. Live play requests go to a path built from
 * the channel code, so answers are set per channel and changed between calls to drive each case.
 * Both tests wait for a partner code before preparing and release the core at the end.
 */
package com.ixrerix.dvblive.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.ixrerix.dvblive.SdkServer;
import com.ixrerix.dvblive.base.SdkInitManager;
import com.ixrerix.dvblive.sdk.IPluginContext;
import com.ixrerix.dvblive.sdk.playersdk.IPlayerCore;
import com.ixrerix.dvblive.sdk.playersdk.IUpdateProvideAdInfo;
import com.ixrerix.dvblive.sdk.playersdk.OnAuthorizeResultListener;
import com.ixrerix.dvblive.sdk.playersdk.StreamInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlayerCoreTest {

    @Test
    public void channelNotBoughtIsRefusedAndBoughtOneGetsItsUrl() throws Exception {
        SdkServer server = SdkServer.get();
        // A refusal with server code A000004 and an empty play URL for channel c1.
        server.answer("/gitv_live/c1/c1.m3u8", "{code:'A000004',message:'not purchased',data:{result:'0107',playinfo:{playurl:''}}}");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlayerCore core = new PlayerCore();
        // Only the app context and the host activity are supplied; the library paths and ad info
        // are null.
        core.init(new IPluginContext() {
            public Context getAppContext() {
                return activity.getApplicationContext();
            }

            public Activity getHostActivity() {
                return activity;
            }

            public String getSoLibPath() {
                return null;
            }

            public String getLogPath() {
                return null;
            }

            public void setUpdateProvideAdInfo(IUpdateProvideAdInfo info) {
            }

            public IUpdateProvideAdInfo getUpdateProvideAdInfo() {
                return null;
            }
        });
        // Waits until SDK initialization has set a partner code before any prepare runs.
        SdkServer.await(() -> SdkInitManager.getInstance().getPartnerCode() != null);
        List<String> codes = new CopyOnWriteArrayList<>();
        // Both overloads record the code, so either form of the callback counts.
        core.setOnAuthorizeResultListener(new OnAuthorizeResultListener() {
            public void onAuthorizeResult(IPlayerCore playerCore, String code) {
                codes.add(code);
            }

            public void onAuthorizeResult(IPlayerCore playerCore, String code, String desc) {
                codes.add(code);
            }
        });
        // Playback parameters: content c1 played live, with the same token, user and province as
        // the other tests.
        String extra = "{contentId:'c1',playType:'live',accessToken:'tk-1',accessUserId:'u1',provinceCode:'32',provinceName:'JS'}";

        // The URL argument is empty; what to play comes from the extra JSON.
        core.prepare("", extra);
        SdkServer.await(() -> !codes.isEmpty());
        // The refusal reaches the listener as 600105-02A004 and leaves no play URL.
        assertEquals("600105-02A004", codes.get(0));
        assertNull(core.getCurrentVideoInfo().getPlayUrl());

        server.answer("/gitv_live/c1/c1.m3u8", "{code:'A000000',data:{playinfo:{playurl:'http://cdn.test/c1.m3u8',type:'live',rate:2}}}");
        codes.clear();
        core.prepare("", extra);
        SdkServer.await(() -> !codes.isEmpty());
        // 0000 is the success code, and the play URL is taken from playinfo.playurl in the answer.
        assertEquals("0000", codes.get(0));
        assertEquals("http://cdn.test/c1.m3u8", core.getCurrentVideoInfo().getPlayUrl());
        core.release();
    }

    @Test
    public void switchingResolutionPlaysTheStreamOfTheNewRate() throws Exception {
        SdkServer server = SdkServer.get();
        // Both answers list the same rates: rate 2 is channel c2 and rate 4 is channel c2hd.
        String rates = "extrateinfo:[{rate:2,channelcode:'c2'},{rate:4,channelcode:'c2hd'}]";
        server.answer("/gitv_live/c2/c2.m3u8", "{code:'A000000',data:{playinfo:{playurl:'http://cdn.test/c2.m3u8',type:'live',rate:2}," + rates + "}}");
        server.answer("/gitv_live/c2hd/c2hd.m3u8", "{code:'A000000',data:{playinfo:{playurl:'http://cdn.test/c2hd.m3u8',type:'live',rate:4}," + rates + "}}");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlayerCore core = new PlayerCore();
        core.init(new IPluginContext() {
            public Context getAppContext() {
                return activity.getApplicationContext();
            }

            public Activity getHostActivity() {
                return activity;
            }

            public String getSoLibPath() {
                return null;
            }

            public String getLogPath() {
                return null;
            }

            public void setUpdateProvideAdInfo(IUpdateProvideAdInfo info) {
            }

            public IUpdateProvideAdInfo getUpdateProvideAdInfo() {
                return null;
            }
        });
        SdkServer.await(() -> SdkInitManager.getInstance().getPartnerCode() != null);
        List<String> codes = new CopyOnWriteArrayList<>();
        core.setOnAuthorizeResultListener(new OnAuthorizeResultListener() {
            public void onAuthorizeResult(IPlayerCore playerCore, String code) {
                codes.add(code);
            }

            public void onAuthorizeResult(IPlayerCore playerCore, String code, String desc) {
                codes.add(code);
            }
        });

        core.prepare("", "{contentId:'c2',playType:'live',accessToken:'tk-1',accessUserId:'u1',provinceCode:'32',provinceName:'JS'}");
        SdkServer.await(() -> !codes.isEmpty());
        assertEquals("http://cdn.test/c2.m3u8", core.getCurrentVideoInfo().getPlayUrl());

        // Cleared so that only the switch's own result code is awaited.
        codes.clear();
        // Rate 4 maps to channel c2hd, so the result must carry the URL from the c2hd answer.
        core.switchResolution(new StreamInfo(4));
        SdkServer.await(() -> !codes.isEmpty());
        assertEquals("0000", codes.get(0));
        assertEquals("http://cdn.test/c2hd.m3u8", core.getCurrentVideoInfo().getPlayUrl());
        core.release();
    }
}
