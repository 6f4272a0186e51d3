package com.melsadex.join.homed.stb;

import static org.junit.Assert.assertEquals;

import com.melsadex.join.homed.lib.data.account.RespLogin;
import com.melsadex.join.homed.lib.data.homed.ProgramType;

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
            // a sandbox that an earlier test started keeps the hosts it read first
            stub.pointApp();
            CoreDataManager.sMe.loadCachedData();
            DexManagerTest.waitFor(() -> StbApp.isLogin() && keptColumns() != null);
            assertEquals("alice", StbApp.currentLogin.user_name);
            assertEquals(3, StbApp.root.findChild("电影").children.size());
            assertEquals(3, keptColumns().findChild("电影").children.size());
            RespLogin kept = KVStore.defaultStore().decodeSerial(CoreDataManager.KV_LOGIN, RespLogin.SERIALIZER);
            assertEquals(StbApp.currentLogin.access_token, kept.access_token);
        } finally {
            stub.stop();
        }
    }

    private static ProgramType keptColumns() {
        return KVStore.defaultStore().decodeSerial(CoreDataManager.KV_PROGRAM_TYPE, ProgramType.SERIALIZER);
    }
}
