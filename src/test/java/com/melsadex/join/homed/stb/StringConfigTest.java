/*
 * Checks the two ways StringConfig texts can change. A theme map written into its static fields
 * replaces a default text and adds keyed extra strings, with a fallback for an unknown key. An
 * error message configured in BusinessConfig takes the place of the server's message for a
 * matching return code.
 */
package com.melsadex.join.homed.stb;

import static org.junit.Assert.assertEquals;

import cn.melsadex.android.util.JSONUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StringConfigTest {
    /**
     * The default pay text is kept when the test class is created, so the static field can be put
     * back after each test.
     */
    final String paySuccess = StringConfig.sPaySuccess;

    /**
     * StringConfig and BusinessConfig hold static state shared across tests in the same JVM.
     * Resetting it here keeps one test's texts from leaking into another.
     */
    @After
    public void restore() {
        StringConfig.sPaySuccess = paySuccess;
        StringConfig.sExtStrings = null;
        BusinessConfig.sErrorMsgMap = null;
    }

    @Test
    public void themeTextsReplaceTheDefaults() {
        Map<String, Object> themed = new HashMap<>();
        themed.put("sPaySuccess", "订购成功");
        themed.put("sExtStrings", Collections.singletonMap("app.update.hint", "发现新版本"));
        // Map keys are matched to static field names, so "sPaySuccess" overwrites that field and
        // "sExtStrings" becomes the map getExtString reads.
        JSONUtil.setStaticFields(themed, StringConfig.class);

        assertEquals("订购成功", StringConfig.sPaySuccess);
        assertEquals("发现新版本", StringConfig.getExtString("app.update.hint"));
        // The two-argument form returns its default when the key is absent.
        assertEquals("缺省", StringConfig.getExtString("no.such.key", "缺省"));
    }

    @Test
    public void retMessageIsTheConfiguredOneElseTheServers() {
        // The map is keyed by the code's text, so the int 9021 must match the string "9021".
        BusinessConfig.sErrorMsgMap = Collections.singletonMap("9021", "账号已在别处登录");
        assertEquals("账号已在别处登录", StringConfig.getHomedRetMsg(9021, "token invalid"));
        // With no entry for 9022, the server's own message comes back unchanged.
        assertEquals("token invalid", StringConfig.getHomedRetMsg(9022, "token invalid"));
    }
}
