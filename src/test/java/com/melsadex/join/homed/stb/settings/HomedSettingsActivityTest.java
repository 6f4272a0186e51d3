/*
 * Drives HomedSettingsActivity through its list the way a remote would. Clicking the
 * homed.usb.proxy switch must store true in the default KVStore and write usb.proxy=true as the
 * second line of settings.prop in the files directory. Clicking homed.intent.run must start the
 * intent parsed from the URI saved under homed.intent.value.
 */
package com.melsadex.join.homed.stb.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.melsadex.join.homed.stb.KVStore;
import com.melsadex.join.homed.stb.StbApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

/**
 * The debug settings page: a switch is kept for the next start, and the typed intent URI is run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StbApp.class, qualifiers = "w1280dp-h720dp")
public class HomedSettingsActivityTest {

    @Test
    public void aSwitchIsKeptAndTheTypedIntentIsRun() throws Exception {
        HomedSettingsActivity page = Robolectric.buildActivity(HomedSettingsActivity.class).setup().get();
        click(page, "homed.usb.proxy");
        assertEquals("true", KVStore.defaultStore().getAppKV("homed.usb.proxy"));
        assertEquals("usb.proxy=true", Files.readAllLines(new File(page.getFilesDir(), "settings.prop").toPath()).get(1));

        // The URI is put straight into the shared preferences the page uses, and commit() writes
        // it before the click reads it.
        page.getPreferenceManager().getSharedPreferences().edit()
                .putString("homed.intent.value", "intent://?action=tv.debug.OPEN&es_id=7").commit();
        click(page, "homed.intent.run");
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals("tv.debug.OPEN", started.getAction());
        assertEquals("7", started.getStringExtra("id"));
    }

    private static void click(HomedSettingsActivity page, String key) {
        ListView list = page.getListView();
        ListAdapter items = list.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Compares by identity, because the adapter's items are the Preference objects
            // themselves.
            if (items.getItem(i) == page.findPreference(key)) {
                list.performItemClick(items.getView(i, null, list), i, i);
            }
        }
        // Runs the work the click posts to the main looper before the caller checks its result.
        ShadowLooper.idleMainLooper();
    }
}
