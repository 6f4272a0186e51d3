package com.melsadex.join.homed.stb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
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
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The update check downloads an APK only when the server names a newer version; as the system
 * uid, the update service installs it through a PackageInstaller session and broadcasts the
 * result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StbApp.class)
public class AppInstallServiceTest {

    @Test
    public void onlyANewerVersionOnTheUpdateServerIsDownloaded() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicInteger checks = new AtomicInteger();
        server.createContext("/games/version.properties", ex -> {
            checks.incrementAndGet();
            byte[] body = "app.version.code=5\napp.file=games-5.apk\n".getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/games/version.properties";
        ShadowProcess.setUid(1000);
        PackageInfo games = new PackageInfo();
        games.packageName = "tv.games";
        games.versionCode = 5;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(games);
        try {
            AppInstallService.checkAppUpdate("tv.games", url);
            DexManagerTest.waitFor(() -> checks.get() == 1);
            Thread.sleep(300);
            ShadowLooper.idleMainLooper();
            assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

            games.versionCode = 4;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(games);
            AppInstallService.checkAppUpdate("tv.games", url);
            DexManagerTest.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        } finally {
            server.stop(0);
        }
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(url.replace("version.properties", "games-5.apk"), download.getStringExtra(AppInstallService.EXTRA_APK_URL));
        assertTrue(AppInstallService.isPkgDownloading("tv.games"));
    }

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

    @Test
    public void theHomeIsStartedAgainAfterTheAppIsReplaced() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        ShadowLooper.idleMainLooper();
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(HostActivity.ID_HOME, home.getStringExtra(HostActivity.EXTRA_TARGET));
    }
}
