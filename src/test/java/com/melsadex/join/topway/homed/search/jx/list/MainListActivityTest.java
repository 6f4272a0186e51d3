package com.melsadex.join.topway.homed.search.jx.list;

import static com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.settle;

import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.HostActivity;

import homedstub.HomedStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MainListActivityTest {

    @Test
    public void explore() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        HomedStubServer.startAndPointApp();
        RuntimeEnvironment.getApplication();
        HostActivity host = Robolectric.buildActivity(HostActivity.class, EntryRouter.getBtvList()).setup().get();
        settle(5000);
        MainListActivity a = (MainListActivity) host.getCurrentActivity();
        java.util.List<String> t = new java.util.ArrayList<>();
        com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.collect(a.getWindow().getDecorView(), t);
        System.out.println("TEXTS " + String.join("|", t).replace('\n', ' '));
        android.view.View v = find(a.getWindow().getDecorView(), "新闻频道");
        while (v != null && !v.isClickable()) v = (android.view.View) v.getParent();
        System.out.println("CLICK " + v);
        v.performClick();
        settle(8000);
        t.clear();
        com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.collect(a.getWindow().getDecorView(), t);
        System.out.println("TEXTS2 " + String.join("|", t).replace('\n', ' '));
        System.out.println("FOCUS " + a.getWindow().getDecorView().findFocus());
        v = find(a.getWindow().getDecorView(), "(周");
        v = find(a.getWindow().getDecorView(), "-") ;
        while (v != null && !v.isFocusable()) v = (android.view.View) v.getParent();
        System.out.println("REQ " + v + " " + v.requestFocus());
        settle(8000);
        System.out.println("FOCUS " + a.getWindow().getDecorView().findFocus());
        t.clear();
        com.melsadex.join.topway.homed.live.LiveForHomeActivityTest.collect(a.getWindow().getDecorView(), t);
        System.out.println("TEXTS3 " + String.join("|", t).replace('\n', ' '));
        v = find(a.getWindow().getDecorView(), "晚间新闻");
        while (v != null && !v.isClickable()) v = (android.view.View) v.getParent();
        System.out.println("CLICK " + v);
        v.performClick();
        settle(4000);
        System.out.println("NOW " + host.getCurrentActivity() + " " + org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    static android.view.View find(android.view.View v, String text) {
        if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().toString().contains(text)) return v;
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            android.view.View r = find(((android.view.ViewGroup) v).getChildAt(i), text);
            if (r != null) return r;
        }
        return null;
    }
}
