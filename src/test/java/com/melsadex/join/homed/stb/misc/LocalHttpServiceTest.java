/*
 * Calls the box's cast-auth URL over real HTTP, first with a wrong token and then with the current
 * one. After each call it checks the response code and the dlna.whitelist system property.
 */
package com.melsadex.join.homed.stb.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melsadex.join.homed.stb.StbApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A phone that opens the box's cast-auth URL with the current token is added to the DLNA white
 * list; a wrong token is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StbApp.class)
public class LocalHttpServiceTest {

    @Test
    public void onlyTheCurrentTokenAddsThePhoneToTheWhiteList() throws Exception {
        // The property is cleared so a value left by another test cannot satisfy the checks.
        System.clearProperty("dlna.whitelist");
        String url = LocalHttpService.getCastAuthUrl();
        String host = new URL(url).getHost();
        // The wrong URL keeps everything up to and including the last slash and swaps in a
        // different token after it.
        assertEquals(401, get(url.substring(0, url.lastIndexOf('/') + 1) + "WRONG123"));
        assertEquals(null, System.getProperty("dlna.whitelist"));

        assertEquals(200, get(url));
        // The host of the auth URL must appear in the white list, and the property value doubles
        // as the failure message.
        assertTrue(System.getProperty("dlna.whitelist"), System.getProperty("dlna.whitelist").contains(host));
    }

    /**
     * Returns only the status code; the connection is dropped in finally whether or not reading
     * the code throws.
     */
    private static int get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            return c.getResponseCode();
        } finally {
            c.disconnect();
        }
    }
}
