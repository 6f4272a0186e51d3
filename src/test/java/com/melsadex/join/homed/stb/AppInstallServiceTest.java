package com.melsadex.join.homed.stb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.net.InetSocketAddress;
import java.util.List;

/**
 * As the system uid, the update service downloads the APK, installs it through a PackageInstaller
 * session and broadcasts the result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StbApp.class)
public class AppInstallServiceTest {

    @Test
    public void theDownloadedApkIsInstalledAndTheResultBroadcast() throws Exception {
        byte[] apk = new byte[20000];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", ex -> {
            ex.sendResponseHeaders(200, apk.length);
            ex.getResponseBody().write(apk);
            ex.close();
        });
        server.start();
        ShadowProcess.setUid(1000);
        RuntimeEnvironment.getApplication().getApplicationInfo().uid = 1000;
        Intent intent = new Intent().putExtra(AppInstallService.EXTRA_APK_URL,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk").putExtra(AppInstallService.EXTRA_PKG, "tv.games");
        try {
            Robolectric.buildService(AppInstallService.class, intent).create().get().onHandleIntent(intent);
        } finally {
            server.stop(0);
        }

        PackageInstaller installer = RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller();
        List<PackageInstaller.SessionInfo> sessions = installer.getAllSessions();
        assertEquals("tv.games", sessions.get(0).getAppPackageName());
        shadowOf(installer).setSessionSucceeds(sessions.get(0).getSessionId());
        ShadowLooper.idleMainLooper();
        Intent result = null;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (AppInstallService.ACTION_INSTALL_RESULT.equals(i.getAction())) {
                result = i;
            }
        }
        assertEquals("tv.games", result.getData().getSchemeSpecificPart());
        assertTrue(result.getBooleanExtra("result", false));
    }
}
