package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.stbportal.ui.widget.ItemHolder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowInputManagerGlobal;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The console: runs the app under Robolectric, the host of Android code here, as a user would use it on a
 * 1280x720 TV. It starts the stand-in Homed server and points the app at it, lets Robolectric create the
 * manifest's Application, starts the manifest's launcher activity, then reads commands from standard input,
 * one a line, and prints what is on screen after each:
 * a remote key (UP DOWN LEFT RIGHT OK BACK MENU HOME 0-9 VOLUME_UP VOLUME_DOWN MUTE CHANNEL_UP CHANNEL_DOWN
 * or any KEYCODE_ name), {@code open <client id> [key=value ...]}, {@code text <chars>}, {@code screen},
 * {@code shot <file.png>}, {@code wait <ms>}, {@code quit}.
 * It is the host's part only, as Android's activity manager would be: it creates no app class itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi",
        shadows = {Console.ShadowDeviceContext.class, Console.ShadowDeviceActivity.class, Console.ShadowDeviceActivityGroup.class,
                Console.ShadowDeviceInput.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class Console {
    static PrintStream out = System.out;

    /** How long the box's media framework reports every stream to be. */
    static final int MEDIA_LENGTH_MS = 60_000;

    /** The running console, whose windows the box's input system hands injected keys to. */
    static Console current;

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** The page that started an activity for a result, and the activity that it started. */
    private final Map<Activity, Activity> resultTo = new HashMap<>();
    private Activity requester;

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // as on a device: the app's own services really bind, and windows are drawn each frame (scrolls, animations)
        System.setProperty("robolectric.bindRealServices", "true");
        System.setProperty("robolectric.useRealDrawTraversals", "true");
        Result r = JUnitCore.runClasses(Console.class);
        r.getFailures().forEach(f -> out.println("console failed: " + f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        current = this;
        // as on a box, frames come at the display's rate as time passes: a running animation (a marquee)
        // is drawn frame by frame while the clock moves, and the next command is still read
        ShadowChoreographer.setPaused(true);
        homedstub.HomedStubServer.startAndPointApp();
        // as the box's media framework: every stream the app sets prepares, plays and completes at its length
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_LENGTH_MS, 0));
        // a box has no touch screen: its windows are never in touch mode
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        Application app = RuntimeEnvironment.getApplication();
        // a box gives every app its (here empty) native library folder
        File libs = new File(app.getApplicationInfo().dataDir, "lib");
        libs.mkdirs();
        app.getApplicationInfo().nativeLibraryDir = libs.getPath();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        start(launch);
        // the box has booted: its receivers get BOOT_COMPLETED
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        settle(3000);
        screen();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            out.println("> " + line);
            String[] w = line.split("\\s+", 2);
            String arg = w.length > 1 ? w[1] : "";
            try {
                switch (w[0]) {
                    case "quit": return;
                    case "screen": break;
                    case "wait": settle(Long.parseLong(arg)); break;
                    case "text": typeText(arg); break;
                    case "open": open(arg); break;
                    case "shot": shot(arg); break;
                    default: key(w[0]);
                }
                if (!w[0].equals("wait")) settle(500);
            } catch (Throwable e) {
                // a page's own failure (an Error too) is reported, and the console goes on
                out.println("error: " + e);
                e.printStackTrace(out);
            }
            screen();
        }
    }

    /**
     * Starts the activity an intent resolves to, as the system would: a singleTask or singleInstance one that runs
     * already gets the intent (onNewIntent), what is above it closed; else a new one goes on top. One that
     * crashes is dropped, as its process would be.
     */
    private void start(Intent intent) {
        ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        String cls = ri != null ? ri.activityInfo.name : intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        if (cls == null) {
            out.println("no activity for " + intent);
            return;
        }
        ActivityController<? extends Activity> ac = null;
        try {
            for (int k = 0; ri != null && ri.activityInfo.launchMode >= ActivityInfo.LAUNCH_SINGLE_TASK && k < stack.size(); k++) {
                if (stack.get(k).get().getClass().getName().equals(cls)) {
                    boolean onTop = k == stack.size() - 1;
                    while (stack.size() > k + 1) stack.remove(stack.size() - 1).pause().stop().destroy();
                    if (onTop) top().pause().newIntent(intent).resume();
                    else top().newIntent(intent).restart().resume().windowFocusChanged(true);
                    return;
                }
            }
            @SuppressWarnings("unchecked")
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(cls);
            if (!stack.isEmpty()) top().windowFocusChanged(false).pause().stop();
            ac = Robolectric.buildActivity(c, intent);
            if (requester != null) resultTo.put(ac.get(), requester);
            stack.add(ac);
            shadowOf(ac.get()).setIsTaskRoot(stack.size() == 1);
            ac.setup();
            // its window is attached at its first frame
            shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
            ac.windowFocusChanged(true);
        } catch (Throwable t) {
            out.println("could not start " + cls + ": " + t);
            t.printStackTrace(out);
            if (ac != null && stack.remove(ac) && !stack.isEmpty()) top().restart().resume().windowFocusChanged(true);
        }
    }

    /** As on a device, binding a service that no installed package offers fails. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class ShadowDeviceContext extends ShadowContextImpl {
        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection conn, int flags) {
            return RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0) != null
                    && super.bindService(intent, conn, flags);
        }
    }

    /** As on a device, an activity's focus is its window's (Robolectric's answers what a test set). */
    @Implements(Activity.class)
    public static class ShadowDeviceActivity extends ShadowActivity {
        @RealObject
        Activity realActivity;

        @Implementation
        @Override
        protected View getCurrentFocus() {
            return realActivity.getWindow() == null ? null : realActivity.getWindow().getCurrentFocus();
        }

        /**
         * As on the boxes: BACK pops the fragment back stack, else the page finishes through its own finish()
         * (a hosted page through its host); only the launcher's task root moves to the back.
         */
        @Implementation
        @Override
        @SuppressWarnings("deprecation")
        protected void onBackPressed() {
            android.app.FragmentManager fm = realActivity.getFragmentManager();
            if (!fm.isStateSaved() && fm.popBackStackImmediate()) return;
            if (realActivity.getParent() == null && isTaskRoot()) realActivity.moveTaskToBack(false);
            else realActivity.finishAfterTransition();
        }
    }

    /** As the box's input system: a key that the app injects (Instrumentation.sendKeySync) goes to the focused window. */
    @Implements(className = "android.hardware.input.InputManagerGlobal", isInAndroidSdk = false)
    public static class ShadowDeviceInput extends ShadowInputManagerGlobal {
        @Implementation
        protected boolean injectInputEvent(InputEvent event, int mode, int targetUid) {
            if (!(event instanceof KeyEvent) || current == null) return false;
            new Handler(Looper.getMainLooper()).post(() -> current.focusWindow().getViewRootImpl().dispatchInputEvent(event));
            return true;
        }

        @Implementation
        protected boolean injectInputEvent(InputEvent event, int mode) {
            return injectInputEvent(event, mode, -1);
        }
    }

    /** The activity group's page is the one its LocalActivityManager really started, as on a device. */
    @Implements(ActivityGroup.class)
    public static class ShadowDeviceActivityGroup extends ShadowDeviceActivity {
        @Implementation
        protected Activity getCurrentActivity() {
            return ((ActivityGroup) realActivity).getLocalActivityManager().getCurrentActivity();
        }
    }

    private ActivityController<? extends Activity> top() {
        return stack.get(stack.size() - 1);
    }

    /** Runs the main looper for about ms, letting background work (HTTP, timers) post back; then follows started and finished activities. */
    private void settle(long ms) {
        long end = SystemClock.uptimeMillis() + ms;
        long realEnd = System.currentTimeMillis() + Math.min(ms, 3000);
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
            followActivities();
        } while (SystemClock.uptimeMillis() < end || System.currentTimeMillis() < realEnd);
    }

    private void followActivities() {
        for (Intent next; (next = nextStarted()) != null; ) {
            start(next);
        }
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            startService(next);
        }
        while (!stack.isEmpty() && top().get().isFinishing()) {
            ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
            done.pause().stop().destroy();
            // its result goes to the page that asked for it, before that page resumes
            Activity to = resultTo.remove(done.get());
            if (to != null) shadowOf(to).receiveResult(done.get().getIntent(), shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
            if (!stack.isEmpty()) top().restart().resume().windowFocusChanged(true);
        }
        if (!stack.isEmpty()) moveWindowFocus();
    }

    /** As the window manager: the window focus goes to the topmost window that can take it (a dialog, a focusable pop-up). */
    private void moveWindowFocus() {
        View to = focusWindow();
        for (View w : windows()) {
            if (w != to && w.hasWindowFocus()) w.getViewRootImpl().windowFocusChanged(false);
        }
        if (!to.hasWindowFocus() && to.getViewRootImpl() != null) to.getViewRootImpl().windowFocusChanged(true);
    }

    /** As the activity manager: a started service is created once, then each start is handed to it. */
    private void startService(Intent intent) {
        ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        if (ri == null) {
            out.println("no service for " + intent);
            return;
        }
        try {
            ServiceController<? extends Service> sc = services.get(ri.serviceInfo.name);
            if (sc == null) {
                @SuppressWarnings("unchecked")
                Class<? extends Service> c = (Class<? extends Service>) Class.forName(ri.serviceInfo.name);
                sc = Robolectric.buildService(c, intent).create();
                services.put(ri.serviceInfo.name, sc);
            }
            sc.withIntent(intent).startCommand(0, services.size());
        } catch (Throwable t) {
            out.println("could not start service " + ri.serviceInfo.name + ": " + t);
            t.printStackTrace(out);
        }
    }

    /** The next activity started, and in requester the page on screen if it asked for a result. */
    private Intent nextStarted() {
        requester = null;
        if (stack.isEmpty()) return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // both lists of started activities grow together
        IntentForResult r = shadowOf(top().get()).getNextStartedActivityForResult();
        if (r == null) return null;
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (r.requestCode >= 0) requester = current();
        return r.intent;
    }

    private Activity current() {
        Activity a = top().get();
        while (a instanceof ActivityGroup && ((ActivityGroup) a).getCurrentActivity() != null) {
            a = ((ActivityGroup) a).getCurrentActivity();
        }
        return a;
    }

    private void key(String name) {
        String n = name.toUpperCase();
        if (n.equals("OK")) n = "DPAD_CENTER";
        if (n.matches("UP|DOWN|LEFT|RIGHT")) n = "DPAD_" + n;
        if (n.equals("MUTE")) n = "VOLUME_MUTE";
        int code = KeyEvent.keyCodeFromString(n.startsWith("KEYCODE_") ? n : "KEYCODE_" + n);
        if (code == KeyEvent.KEYCODE_UNKNOWN) {
            out.println("unknown command or key: " + name);
            return;
        }
        // as the system's input pipeline: the focused window's ViewRootImpl, which also moves the focus on unhandled arrows
        ViewRootImpl root = focusWindow().getViewRootImpl();
        long t = SystemClock.uptimeMillis();
        // the remote's arrows and OK come from its D-pad, its other keys as keys
        int source = code >= KeyEvent.KEYCODE_DPAD_UP && code <= KeyEvent.KEYCODE_DPAD_CENTER ? InputDevice.SOURCE_DPAD : InputDevice.SOURCE_KEYBOARD;
        root.dispatchInputEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, source));
        shadowOf(Looper.getMainLooper()).idle();
        root.dispatchInputEvent(new KeyEvent(t, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, source));
    }

    private void typeText(String s) {
        View f = focusWindow().findFocus();
        if (f instanceof EditText) {
            ((EditText) f).append(s);
        } else {
            out.println("no text field has the focus");
        }
    }

    /** The windows on screen, from the top activity's up (its dialogs and pop-ups), in the order they were added. */
    private List<View> windows() {
        List<View> all = WindowManagerGlobal.getInstance().getWindowViews();
        int from = Math.max(0, all.indexOf(top().get().getWindow().getDecorView()));
        List<View> r = new ArrayList<>();
        for (View v : all.subList(from, all.size())) {
            if (v.getVisibility() == View.VISIBLE && v.isAttachedToWindow()) r.add(v);
        }
        if (r.isEmpty()) r.add(top().get().getWindow().getDecorView());
        return r;
    }

    /** As the window manager: keys go to the topmost window that can take focus. */
    private View focusWindow() {
        List<View> w = windows();
        for (int k = w.size() - 1; k > 0; k--) {
            if (w.get(k).getLayoutParams() instanceof WindowManager.LayoutParams
                    && (((WindowManager.LayoutParams) w.get(k).getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
                return w.get(k);
            }
        }
        return w.get(0);
    }

    /**
     * open <client id> [key=value ...]: the intent the app's own router makes for a hosted page. As the box's
     * am start (--el, --ei, --ez), a value like 103L is a long, 3i an int and true/false a boolean; others are text.
     */
    private void open(String arg) {
        String[] p = arg.split("\\s+");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), stack.get(0).get().getClass());
        i.putExtra("_target_", p[0]);
        for (int k = 1; k < p.length; k++) {
            String[] kv = p[k].split("=", 2);
            if (kv.length != 2) continue;
            if (kv[1].matches("-?\\d+L")) i.putExtra(kv[0], Long.parseLong(kv[1].substring(0, kv[1].length() - 1)));
            else if (kv[1].matches("-?\\d+i")) i.putExtra(kv[0], Integer.parseInt(kv[1].substring(0, kv[1].length() - 1)));
            else if (kv[1].matches("true|false")) i.putExtra(kv[0], Boolean.parseBoolean(kv[1]));
            else i.putExtra(kv[0], kv[1]);
        }
        start(i);
    }

    private void shot(String file) throws Exception {
        View v = top().get().getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        for (View w : windows()) {
            // each window where the window manager places it by its gravity and offsets
            Rect at = new Rect();
            WindowManager.LayoutParams lp = w.getLayoutParams() instanceof WindowManager.LayoutParams ? (WindowManager.LayoutParams) w.getLayoutParams() : null;
            if (lp != null && w != v) Gravity.apply(lp.gravity, w.getWidth(), w.getHeight(), new Rect(0, 0, b.getWidth(), b.getHeight()), lp.x, lp.y, at);
            c.save();
            c.translate(at.left, at.top);
            w.draw(c);
            c.restore();
        }
        try (FileOutputStream fo = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, fo);
        }
        out.println("wrote " + file + " (" + b.getWidth() + "x" + b.getHeight() + ")");
    }

    private void screen() {
        if (stack.isEmpty()) {
            out.println("screen: no activity");
            return;
        }
        Activity a = current();
        out.println("activity: " + a.getClass().getName() + (a != top().get() ? " (in " + top().get().getClass().getName() + ")" : ""));
        List<String> frags = new ArrayList<>();
        for (android.app.Fragment f : fragments(a)) frags.add(f.getClass().getSimpleName());
        if (a instanceof android.support.v4.app.FragmentActivity) {
            for (android.support.v4.app.Fragment f : ((android.support.v4.app.FragmentActivity) a).getSupportFragmentManager().getFragments()) {
                if (f != null && f.isVisible()) frags.add(f.getClass().getSimpleName());
            }
        }
        if (!frags.isEmpty()) out.println("fragments: " + frags);
        View focus = focusWindow().findFocus();
        out.println("focus: " + describe(focus));
        List<String> texts = new ArrayList<>();
        for (View w : windows()) collectTexts(w, texts);
        out.println("texts: " + texts);
        out.flush();
    }

    @SuppressWarnings("deprecation")
    private static List<android.app.Fragment> fragments(Activity a) {
        List<android.app.Fragment> r = new ArrayList<>();
        for (android.app.Fragment f : a.getFragmentManager().getFragments()) {
            if (f.isVisible()) r.add(f);
        }
        return r;
    }

    private static String describe(View v) {
        if (v == null) return "none";
        String id = "";
        try {
            if (v.getId() != View.NO_ID) id = " #" + v.getResources().getResourceEntryName(v.getId());
        } catch (Exception ignored) {
        }
        List<String> texts = new ArrayList<>();
        collectTexts(v, texts);
        return v.getClass().getSimpleName() + id + (texts.isEmpty() ? "" : " " + texts);
    }

    private static void collectTexts(View v, List<String> texts) {
        if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new Rect())) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) texts.add(t.toString().trim());
        } else if (!(v instanceof ViewGroup) && v.getTag() instanceof ItemHolder && ((ItemHolder) v.getTag()).data != null) {
            Program d = ((ItemHolder) v.getTag()).data; // a poster cell, which draws its own name
            texts.add(d.name != null ? d.name : d.chnl_name);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collectTexts(g.getChildAt(i), texts);
        }
    }
}
