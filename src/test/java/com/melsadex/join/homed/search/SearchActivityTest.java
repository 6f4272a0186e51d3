package com.melsadex.join.homed.search;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.ShadowHostActivityGroup;
import com.melsadex.join.homed.stb.ShadowSdkSandboxActivityAuthority;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stbportal.ui.widget.ItemHolder;

import homedstub.HomedStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = StbApp.class, qualifiers = "w1280dp-h720dp",
        shadows = {ShadowSdkSandboxActivityAuthority.class, ShadowHostActivityGroup.class})
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SearchActivityTest {

    @Test
    public void aKeywordFindsTheFilmsWhoseInitialsItMatches() throws Exception {
        HomedStubServer server = HomedStubServer.startAndPointApp();
        RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(HostActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && (!StbApp.isLogin() || StbApp.root == null); Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        HostActivity host = Robolectric.buildActivity(HostActivity.class,
                EntryRouter.getHostedEntry(HostActivity.ID_SEARCH).putExtra("keyword", "xj")).setup().get();
        List<String> texts = new ArrayList<>();
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && !texts.contains("电影(1)"); Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            texts.clear();
            collect(host.getWindow().getDecorView(), texts);
        }
        assertTrue(host.getCurrentActivity() instanceof SearchActivity);
        // one film has the initials xj: the result count and its content type say so
        assertTrue(texts.toString(), texts.contains("电影(1)") && texts.toString().contains("搜索结果共1个"));
        server.stop();
    }

    static void collect(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        } else if (!(view instanceof ViewGroup) && view.getTag() instanceof ItemHolder && ((ItemHolder) view.getTag()).data != null) {
            texts.add(((ItemHolder) view.getTag()).data.name); // a poster cell, which draws its own name
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
