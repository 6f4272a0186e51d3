/*
 * Puts a function list under the id "hello" into the config, opens the "layout" entry with that
 * id, and checks both what the built view shows and what its click does. The host starts a stub
 * page whose content fragment holds the built root view. The first child of that root is the text
 * view the list added, and clicking it must write into the default key-value store.
 */
package com.melsadex.join.homed.stb.misc;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.KVStore;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.stub.StubActivityA;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;

/**
 * Client "layout" shows, in a stub activity, the view that a function list of the config builds;
 * the built view's click runs the config's func:// action.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StbApp.class, qualifiers = "w1280dp-h720dp")
public class LayoutFragmentTest {

    @Test
    public void theConfigsFunctionsBuildThePageAndItsAction() {
        BusinessConfig.sMapFuncList = Collections.singletonMap("hello", Arrays.asList(
                "Object.layout?s_0=linear", "addText?s_0=text", "text?cs_0=Hi",
                "click?s_0=" + android.net.Uri.encode("func://KV.encode?s_0=clicked&s_1=yes"), "rootView"));
        // The "id" extra picks the "hello" list out of sMapFuncList.
        HostActivity host = Robolectric.buildActivity(HostActivity.class,
                EntryRouter.getHostedEntry("layout").putExtra("id", "hello")).setup().get();
        ShadowLooper.idleMainLooper();

        StubActivityA page = (StubActivityA) host.getCurrentActivity();
        // The fragment sits in android.R.id.content of the stub page, and its view is the root the
        // list built.
        ViewGroup root = (ViewGroup) page.getFragmentManager().findFragmentById(android.R.id.content).getView();
        TextView text = (TextView) root.getChildAt(0);
        assertEquals("Hi", text.getText().toString());
        // The store is read straight after the click, without idling the looper.
        text.performClick();
        assertEquals("yes", KVStore.defaultStore().decodeString("clicked"));
    }
}
