/*
 * Exercises the DongleManager instance sMe that the app creates at start. The tests set fields on
 * it and its protocol, call into it, and read the results either from Otto events a listener
 * collects or from files and preferences it writes. The protocol and cloud host that a test swaps
 * out are put back in finally blocks, because sMe is shared by every test.
 */
package com.melsadex.join.homed.operator.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.melsadex.android.otto.OttoUtils;
import cn.melsadex.android.util.HashUtils;
import cn.melsadex.android.util.IOUtils;
import cn.melsadex.android.reflect.SysUtils;

import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.otto.OttoDongleState;
import com.melsadex.join.iot.usb_dongle.DongleProtocol;
import com.squareup.otto.Subscribe;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * DongleManager as the app starts it (StbApp, then the operator app).
 */
@RunWith(RobolectricTestRunner.class)
public class DongleManagerTest {
    /**
     * Every OttoDongleState and OttoDongleMessage posted on the bus while the listener is
     * registered, in arrival order.
     */
    final List<Object> events = new ArrayList<>();
    final Object listener = new Object() {
        @Subscribe
        public void onState(OttoDongleState e) {
            events.add(e);
        }

        @Subscribe
        public void onMessage(DongleManager.OttoDongleMessage e) {
            events.add(e);
        }
    };

    @Before
    public void setUp() {
        // Idles before registering, so work queued during app start runs before the listener can
        // add to events.
        shadowOf(Looper.getMainLooper()).idle();
        OttoUtils.getBus().register(listener);
        events.clear();
    }

    @After
    public void tearDown() {
        // The bus is shared; unregistering keeps this instance's listener from catching events
        // from later tests.
        OttoUtils.getBus().unregister(listener);
    }

    @Test
    public void remoteStateChangeBecomesDongleState() {
        DongleProtocol protocol = DongleManager.sMe.protocol;
        // The remote's status and battery set here must be copied into the state event.
        protocol.rcStatus = 1;
        protocol.rcBatteryLevel = 80;

        // A Bluetooth device state change of type 0 must produce a dongle state of 0 that carries
        // those remote values.
        OttoUtils.getBus().post(new DongleProtocol.OttoBtDeviceStateChange().type(0));
        shadowOf(Looper.getMainLooper()).idle();

        OttoDongleState state = (OttoDongleState) events.get(events.size() - 1);
        assertEquals(0, state.state);
        assertEquals(1, state.rcState);
        assertEquals(80, state.rcBattery);
    }

    @Test
    public void deviceAuthIsRefusedWithoutDongleSerial() {
        // A device id is saved but the dongle serial is not, so authorisation must stop early.
        SysUtils.saveDeviceId(StbApp.sApp, "tv-1");
        DongleManager.sMe.protocol.dongleSn = null;

        DongleManager.sMe.deviceAuthBySn();
        shadowOf(Looper.getMainLooper()).idle();

        // The first collected event is the refusal message, and no auth info has been saved to the
        // system preferences.
        DongleManager.OttoDongleMessage msg = (DongleManager.OttoDongleMessage) events.get(0);
        assertEquals("tvid or sn not ready", msg.msg);
        assertNull(SysUtils.getSysSp(StbApp.sApp).getString(DongleUpgradeApi.SP_KEY_AUTH_INFO, null));
    }

    @Test
    public void partitionUpdateEndsWhenTheResultComesBeforeTheWait() throws Exception {
        // Kept so the finally block can put the original protocol back on the shared manager.
        DongleProtocol old = DongleManager.sMe.protocol;
        // the upgrade fails at once, as when the remote is gone, before updatePartitions waits
        DongleManager.sMe.protocol = new DongleProtocol(StbApp.sApp) {
            @Override
            public boolean upgradePartitions(List<ImageInfo> partitions, UpgradeStateListener listener) {
                // The result is delivered inside the call, before upgradePartitions returns.
                listener.onStateUpdate(-1, 0, "RC 未连接");
                return true;
            }
        };
        try {
            DongleProtocol.ImageInfo image = new DongleProtocol.ImageInfo();
            // An empty temp file gives the partition image a path.
            image.filePath = File.createTempFile("part", "").getPath();
            // updatePartitions runs on its own thread, so a wait that never ends shows up as a
            // join timeout instead of hanging the test.
            Thread worker = new Thread(() -> {
                try {
                    DongleManager.sMe.updatePartitions(Collections.singletonList(image), 1, null);
                } catch (InterruptedException ignored) {
                }
            });
            worker.start();
            worker.join(10000);
            // Still alive after 10 s means the thread is waiting for a result that already came.
            // The interrupt ends it either way before the assertion.
            boolean waiting = worker.isAlive();
            worker.interrupt();
            assertFalse(waiting);
        } finally {
            DongleManager.sMe.protocol = old;
        }
    }

    @Test
    public void componentWhoseLoadingInfoLacksItsIdIsInstalledWithAMockEntry() throws Exception {
        // The component zip holds only a module.loading entry containing an empty JSON object, so
        // its loading info has no id.
        File zip = File.createTempFile("cmpnt", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("module.loading"));
            out.write("{}".getBytes("UTF-8"));
        }
        DongleUpgradeApi.TodoEntry todo = new DongleUpgradeApi.TodoEntry();
        todo.id = "cmpnt";
        todo.release_id = "r2";
        todo.url = "file://" + zip.getAbsolutePath();
        // The MD5 is computed from the zip itself, so it matches the file the url points to.
        todo.md5 = HashUtils.calcHash("MD5", zip);
        // the log service the update asks afterwards is a local one that has no config
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers every path with 200 and no body, which a length of -1 means.
        server.createContext("/", ex -> { ex.sendResponseHeaders(200, -1); ex.close(); });
        server.start();
        String cloud = DongleUpgradeApi.HOST_CLOUD_SECURE;
        DongleUpgradeApi.HOST_CLOUD_SECURE = "http://127.0.0.1:" + server.getAddress().getPort();
        int reloadFlag = DongleManager.sMe.reloadFlag;
        // reloadFlag is saved and set to -1 for the call, then restored in the finally block.
        DongleManager.sMe.reloadFlag = -1;
        try {
            // updateComponent is private, so it is called by reflection and must return 0.
            Method update = DongleManager.class.getDeclaredMethod("updateComponent", DongleUpgradeApi.TodoEntry.class, int.class);
            update.setAccessible(true);
            assertEquals(0, update.invoke(DongleManager.sMe, todo, 0));
            // The install records the release id r2 under the component id cmpnt in
            // release_loading.json.
            File info = new File(StbApp.sApp.getFilesDir(), "app_patch/20000/release_loading.json");
            String saved = IOUtils.loadFileText(info.getAbsolutePath(), "UTF-8");
            assertEquals("r2", new JSONObject(saved).getJSONObject("cmpnt").getString("id"));
        } finally {
            DongleManager.sMe.reloadFlag = reloadFlag;
            DongleUpgradeApi.HOST_CLOUD_SECURE = cloud;
            server.stop(0);
        }
    }
}
