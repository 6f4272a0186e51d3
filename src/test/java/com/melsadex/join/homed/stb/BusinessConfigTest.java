/*
 * Parses a theme-style JSON into an untyped map with the app's Gson and writes it onto
 * BusinessConfig's static fields through JSONUtil.setStaticFields. It then checks the plain
 * switches and the int lookups of the ext options. The statics outlive the test within the
 * sandbox, so their earlier values are put back and the options are cleared afterwards.
 */
package com.melsadex.join.homed.stb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.melsadex.android.util.JSONUtil;

import com.melsadex.join.homed.stbportal.ThemeManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

/**
 * The business switches of the theme JSON are set on BusinessConfig as the theme loads them;
 * an ext option scoped to the current theme wins over the plain one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StbApp.class)
public class BusinessConfigTest {
    /**
     * Captured when the test instance is built, before the test body overwrites the fields, so
     * restore can write the earlier values back.
     */
    final int delay = BusinessConfig.sChannelNumberInputDelay;
    final boolean notice = BusinessConfig.sPortalEnableNotice;

    @After
    public void restore() {
        BusinessConfig.sChannelNumberInputDelay = delay;
        BusinessConfig.sPortalEnableNotice = notice;
        BusinessConfig.sExtOptions = null;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theThemesSwitchesAndOptionsAreApplied() {
        // The current theme id forms the scoped key "<theme>_menu.count", so the override matches
        // whichever theme is loaded.
        String theme = ThemeManager.mainTheme.id;
        // Gson reads 1500 into an untyped Map as a Double, so setStaticFields has to narrow it to
        // fit the int field.
        Map<String, Object> config = HomedDataManager.gson.fromJson("{\"sChannelNumberInputDelay\":1500,\"sPortalEnableNotice\":true,"
                + "\"sExtOptions\":{\"menu.count\":\"3\",\"" + theme + "_menu.count\":\"5\",\"grid.rows\":\"2.9\",\"unknown\":\"\"}}", Map.class);
        JSONUtil.setStaticFields(config, BusinessConfig.class);

        assertEquals(1500, BusinessConfig.sChannelNumberInputDelay);
        assertTrue(BusinessConfig.sPortalEnableNotice);
        // The plain key holds 3 and the theme-scoped key holds 5; the result is 5.
        assertEquals(5, BusinessConfig.getExtIntOption("menu.count", 0));
        // "2.9" yields 2, so a decimal string is truncated, not rejected and not rounded up.
        assertEquals(2, BusinessConfig.getExtIntOption("grid.rows", 0));
        // An empty value falls back to the default 7.
        assertEquals(7, BusinessConfig.getExtIntOption("unknown", 7));
        // In this overload the default comes first, followed by several keys; neither "missing"
        // nor "other" exists, so the result is 7.
        assertEquals(7, BusinessConfig.getExtIntOption(7, "missing", "other"));
    }
}
