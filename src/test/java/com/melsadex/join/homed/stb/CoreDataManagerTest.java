package com.melsadex.join.homed.stb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melsadex.join.homed.lib.data.account.RespLogin;

import homedstub.HomedStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * At start the box logs in the bound user of its home, loads the column tree and keeps both in its
 * store for the next start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StbApp.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CoreDataManagerTest {

    @Test
    public void theBoxLogsInItsBoundUserAndKeepsTheLoginAndColumns() throws Exception {
        HomedStubServer stub = HomedStubServer.startAndPointApp();
        try {
            RuntimeEnvironment.getApplication();
            DexManagerTest.waitFor(() -> StbApp.isLogin() && StbApp.root != null && StbApp.root.findChild("电影") != null);
            assertEquals("alice", StbApp.currentLogin.user_name);
            assertEquals(3, StbApp.root.findChild("电影").children.size());
            RespLogin kept = KVStore.defaultStore().decodeSerial(CoreDataManager.KV_LOGIN, RespLogin.SERIALIZER);
            assertEquals(StbApp.currentLogin.access_token, kept.access_token);
            assertTrue(KVStore.defaultStore().decodeSerial(CoreDataManager.KV_PROGRAM_TYPE,
                    com.melsadex.join.homed.lib.data.homed.ProgramType.SERIALIZER) != null);
        } finally {
            stub.stop();
        }
    }
}
