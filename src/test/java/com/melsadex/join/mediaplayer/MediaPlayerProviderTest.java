/*
 * Registers MediaPlayerProvider under its authority, then controls the player only through
 * ContentResolver queries whose last path segment names the operation. Each query is answered by a
 * cursor whose first column is read as a string. A content observer on the authority root,
 * including descendants, records the last path segment of every change notification, which is how
 * player callbacks such as onPrepared become visible.
 */
package com.melsadex.join.mediaplayer;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Another process drives the player through the provider's URIs and hears its events as change
 * notifications.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaPlayerProviderTest {

    @Test
    public void anotherProcessPlaysThroughTheProvider() {
        Robolectric.setupContentProvider(MediaPlayerProvider.class, MediaPlayerProvider.AUTHORITY);
        // Every data source gets a 5000 ms duration and no preparation delay, so prepare finishes
        // without a real stream.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        List<String> events = new ArrayList<>();
        // With a null handler, onChange is called directly on the thread that sends the
        // notification.
        resolver.registerContentObserver(Uri.parse("content://" + MediaPlayerProvider.AUTHORITY), true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                events.add(uri.getLastPathSegment());
            }
        });

        // The path is encoded so its "://" and slashes stay inside the query parameter instead of
        // splitting the URI path.
        call(resolver, "setDataSource?path=" + Uri.encode("http://127.0.0.1:1/live/1.ts"));
        // Advances the main looper by one second so the asynchronous prepare finishes and
        // onPrepared is notified.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("[onPrepared]", events.toString());
        call(resolver, "start");
        assertEquals("true", call(resolver, "isPlaying"));
        assertEquals("5000", call(resolver, "getDuration"));
    }

    /**
     * Runs one operation and returns column 0 of the first row; try-with-resources closes the
     * cursor.
     */
    private static String call(ContentResolver resolver, String op) {
        try (Cursor c = resolver.query(Uri.parse("content://" + MediaPlayerProvider.AUTHORITY + "/" + op), null, null, null, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }
}
