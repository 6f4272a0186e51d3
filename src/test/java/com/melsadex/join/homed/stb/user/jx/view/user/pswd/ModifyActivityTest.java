/*
 * Checks the password change page against a local HTTP server that keeps one password hash and
 * answers the adjust_pwd call. The server swaps in newpwd only when oldpwd matches the stored
 * hash; otherwise it replies ret 9021 with a message the page must show. One test presses 确定 by
 * click, and the other reaches it with the D-pad from the last field. Both open the page through
 * HostActivity and use waitFor so the server thread and the main looper can catch up.
 */
package com.melsadex.join.homed.stb.user.jx.view.user.pswd;

import static com.melsadex.join.homed.stb.account.admin.AdminSettingsFragmentTest.press;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import cn.melsadex.android.util.HashUtils;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.HomedConf;
import com.melsadex.join.homed.stb.HostActivity;
import com.melsadex.join.homed.stb.ShadowHostActivityGroup;
import com.melsadex.join.homed.stb.ShadowSdkSandboxActivityAuthority;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.ui.user.R;
import com.sun.net.httpserver.HttpServer;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(application = StbApp.class, qualifiers = "w1280dp-h720dp",
        shadows = {ShadowSdkSandboxActivityAuthority.class, ShadowHostActivityGroup.class})
public class ModifyActivityTest {
    private HttpServer server;
    // Starts as the MD5 of 111111 and is compared with the raw oldpwd, so the app has to send the
    // old password hashed; it is volatile because the server thread writes it and the test thread
    // reads it.
    private volatile String password = HashUtils.calculateMD5("111111");

    @Before
    public void startHomed() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/account/user/adjust_pwd", ex -> {
            Map<String, String> q = new HashMap<>();
            // Parses the raw query into a map, splitting each pair at its first '=' and
            // URL-decoding only the value.
            for (String kv : ex.getRequestURI().getRawQuery().split("&")) {
                q.put(kv.substring(0, kv.indexOf('=')), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), "UTF-8"));
            }
            String reply = "{\"ret\":9021,\"ret_msg\":\"原密码错误\"}";
            // Example: typing 222222 sends a hash that differs from the stored one, so the reply
            // stays 9021 and the password is unchanged; typing 111111 matches, and the stored
            // value becomes the sent newpwd.
            if (password.equals(q.get("oldpwd"))) {
                password = q.get("newpwd");
                reply = "{\"ret\":0}";
            }
            byte[] body = reply.getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        HomedConf.HOST_ACCESS = "http://127.0.0.1:" + server.getAddress().getPort();
        HomedAPI.update();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void aWrongOldPasswordIsRefusedAndTheRightOneChangesIt() throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        ModifyActivity.startActivity(from);
        Intent entry = shadowOf(from).getNextStartedActivity();
        HostActivity host = Robolectric.buildActivity(HostActivity.class, entry).setup().get();
        // Runs the posted work so the hosted ModifyActivity exists before it is cast.
        shadowOf(Looper.getMainLooper()).idle();
        ModifyActivity page = (ModifyActivity) host.getCurrentActivity();

        submit(page, "222222");
        // The tip is filled in from the server's reply, so the test waits for it before reading
        // it.
        waitFor(() -> ((TextView) page.findViewById(R.id.old_pswd_tips_tv)).getText().length() > 0);
        assertEquals("原密码错误", ((TextView) page.findViewById(R.id.old_pswd_tips_tv)).getText().toString());
        assertEquals(HashUtils.calculateMD5("111111"), password);

        submit(page, "111111");
        // The password changes only on a successful call, so waiting for any change and then
        // asserting the exact hash shows that newpwd was the MD5 of 123456.
        waitFor(() -> !password.equals(HashUtils.calculateMD5("111111")));
        assertEquals(HashUtils.calculateMD5("123456"), password);
    }

    /** The remote reaches 确定 below the fields and presses it. */
    @Test
    public void theConfirmButtonIsReachedAndPressedWithTheRemote() throws Exception {
        // a box has no touch screen
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        ModifyActivity.startActivity(from);
        Intent entry = shadowOf(from).getNextStartedActivity();
        // The window is given focus before requestFocus and the key presses below.
        HostActivity host = Robolectric.buildActivity(HostActivity.class, entry).setup().windowFocusChanged(true).get();
        shadowOf(Looper.getMainLooper()).idle();
        ModifyActivity page = (ModifyActivity) host.getCurrentActivity();
        ((EditText) page.findViewById(R.id.old_pswd_edit)).setText("111111");
        ((EditText) page.findViewById(R.id.new_pswd_edit)).setText("123456");
        EditText last = (EditText) page.findViewById(R.id.confirm_pswd_edit);
        last.setText("123456");
        // as typed: the cursor at the end
        last.setSelection(6);
        last.requestFocus();
        // DOWN from the confirm field must move the focus to 确定 for the following CENTER to press
        // it.
        press(host.getWindow().getDecorView(), KeyEvent.KEYCODE_DPAD_DOWN);
        press(host.getWindow().getDecorView(), KeyEvent.KEYCODE_DPAD_CENTER);
        waitFor(() -> !password.equals(HashUtils.calculateMD5("111111")));
        assertEquals(HashUtils.calculateMD5("123456"), password);
    }

    // Fills all three fields with the given old password and 123456 twice, then clicks 确定
    // directly, without any key events.
    private void submit(ModifyActivity page, String oldPassword) {
        ((EditText) page.findViewById(R.id.old_pswd_edit)).setText(oldPassword);
        ((EditText) page.findViewById(R.id.new_pswd_edit)).setText("123456");
        ((EditText) page.findViewById(R.id.confirm_pswd_edit)).setText("123456");
        page.findViewById(R.id.confirm_tv).performClick();
    }

    // Polls the condition every 20 ms for at most 10 s, idling the main looper each time. It never
    // fails by itself, so a timeout only shows up in the assertion that follows. The last idle
    // runs any work posted after the condition turned true.
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && !done.getAsBoolean(); Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
