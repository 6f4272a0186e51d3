/*
 * Checks that BeanFactory turns the history channel rows of LiveTVProvider into maps keyed by
 * column name, with the values read as strings.
 */
package com.melsadex.join.homed.stb.util;

import static org.junit.Assert.assertEquals;

import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.topway.homed.live.LiveTVProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = StbApp.class)
public class BeanFactoryTest {

    @Test
    public void eachProviderRowBecomesOneMapOfItsColumns() {
        // Registers the provider under its authority so that the content URI below resolves to it.
        Robolectric.setupContentProvider(LiveTVProvider.class, LiveTVProvider.AUTHORITY);
        SharedPreferencesManager saved = SharedPreferencesManager.getInstance(RuntimeEnvironment.getApplication());
        saved.saveChannelData("新闻频道", 12, 35600000L, 101, 3);
        saved.putValueString("channel_id", "4201");

        List<Map<String, Object>> rows = BeanFactory.sMe.query("content://" + LiveTVProvider.AUTHORITY + "/historychannel");
        assertEquals(1, rows.size());
        assertEquals("新闻频道", rows.get(0).get("name"));
        // The channel number is saved as the int 12 and comes back as the string "12".
        assertEquals("12", rows.get(0).get("number"));
        // channel_id is not a saveChannelData argument; the row is expected to take it from the
        // channel_id value saved just above.
        assertEquals("4201", rows.get(0).get("channel_id"));
    }
}
