/*
 * Starts the stub Homed server as the second box, waits for the app to log in, then switches
 * between two users and checks the playlist state in PlaylistManager after each switch. For the
 * playlist user it walks the programmes: the first next is 7006, after it comes 7007, and after
 * the third entry the order wraps back to 7006. Each switch is followed by polling, since login
 * and playlist loading finish asynchronously.
 */
package com.melsadex.join.homed.stb.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.SystemProperties;

import com.melsadex.join.homed.lib.data.homed.Program;
import com.melsadex.join.homed.stb.BusinessConfig;
import com.melsadex.join.homed.stb.CoreDataManager;
import com.melsadex.join.homed.stb.DexManagerTest;
import com.melsadex.join.homed.stb.StbApp;

import homedstub.HomedStubData;
import homedstub.HomedStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * With playlists switched on, a user who has one gets it at login and plays it in turn; the next
 * user without one is an ordinary account again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StbApp.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PlaylistManagerTest {

    @Test
    public void aUsersPlaylistIsLoadedAtLoginAndPlayedInTurn() throws Exception {
        HomedStubServer stub = HomedStubServer.startAndPointApp();
        try {
            // the second box, whose home holds a playlist
            SystemProperties.set("persist.sys.homed.test.deviceno", HomedStubData.DEVICE_NO_2);
            // The application is created only after the device number property is set, so startup
            // reads the second box's number.
            RuntimeEnvironment.getApplication();
            BusinessConfig.sPlaylistSource = 0;
            CoreDataManager.sMe.loadCachedData();
            DexManagerTest.waitFor(StbApp::isLogin);

            // Switching to dave starts a new login; the wait that follows lasts until that user is
            // marked as a playlist account.
            StbApp.sApp.switchUser("dave", "dave5678");
            DexManagerTest.waitFor(PlaylistManager::isPlaylistAccount);
            assertEquals("dave", StbApp.currentLogin.user_name);
            // With no current programme set, the next one is the first in the playlist, 7006.
            Program first = PlaylistManager.getNextPlaylistProgram(StbApp.sApp);
            assertEquals(7006, first.id);
            PlaylistManager.setCurrentProgram(first);
            assertEquals(7007, PlaylistManager.getNextPlaylistProgram(StbApp.sApp).id);
            // With the third programme current, the next one wraps around to the first, 7006.
            PlaylistManager.setCurrentProgram(PlaylistManager.sPrograms.get(2));
            assertEquals(7006, PlaylistManager.getNextPlaylistProgram(StbApp.sApp).id);

            StbApp.sApp.switchUser("carol", "111111");
            // Waits until the switch to a user without a playlist clears the playlist account
            // state.
            DexManagerTest.waitFor(() -> !PlaylistManager.isPlaylistAccount());
            assertEquals("carol", StbApp.currentLogin.user_name);
            assertFalse(PlaylistManager.isPlaylistAccount());
        } finally {
            stub.stop();
        }
    }
}
