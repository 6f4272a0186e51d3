/*
 * Uses the app's ContentResolver to insert, query and delete user rows at
 * UserInfoProvider.CONTENT_URI. It checks that a second insert with the same user id replaces the
 * first row rather than adding one.
 */
package com.melsadex.join.homed.operator.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Another app writes and reads the user info through the provider the manifest declares.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserInfoProviderTest {

    @Test
    public void userInfoIsAnsweredAndReplacedByUserId() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        resolver.insert(UserInfoProvider.CONTENT_URI, user("u1", "Ann", "130"));
        // Same user id u1 with a new phone: this row must replace the first one.
        resolver.insert(UserInfoProvider.CONTENT_URI, user("u1", "Ann", "131"));
        resolver.insert(UserInfoProvider.CONTENT_URI, user("u2", "Bob", "132"));

        try (Cursor c = resolver.query(UserInfoProvider.CONTENT_URI, null,
                UserInfoProvider.COLUMN_USER_ID + "=?", new String[]{"u1"}, null)) {
            // Exactly one row for u1, and it holds the later phone 131.
            assertEquals(1, c.getCount());
            assertTrue(c.moveToFirst());
            assertEquals("131", c.getString(c.getColumnIndexOrThrow(UserInfoProvider.COLUMN_PHONE)));
            // The MAC that the helper puts in every row comes back unchanged.
            assertEquals("00:11", c.getString(c.getColumnIndexOrThrow(UserInfoProvider.COLUMN_MAC)));
        }
        // Deleting with no selection removes every row; a count of 2 rather than 3 confirms the
        // duplicate u1 was replaced.
        assertEquals(2, resolver.delete(UserInfoProvider.CONTENT_URI, null, null));
    }

    /**
     * Builds one row's values; every row gets the same MAC "00:11".
     */
    static ContentValues user(String id, String name, String phone) {
        ContentValues v = new ContentValues();
        v.put(UserInfoProvider.COLUMN_USER_ID, id);
        v.put(UserInfoProvider.COLUMN_NICKNAME, name);
        v.put(UserInfoProvider.COLUMN_PHONE, phone);
        v.put(UserInfoProvider.COLUMN_MAC, "00:11");
        return v;
    }
}
