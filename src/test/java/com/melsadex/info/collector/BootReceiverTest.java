/*
 * Sends a boot-completed broadcast to the app's own package, runs the receiver, and checks that
 * the service it starts resolves to CollectorManagerService among the services the app declares.
 */
package com.melsadex.info.collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BootReceiverTest {

    @Test
    public void bootStartsTheCollectorServiceOfThisApp() {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits delivery to this app's receivers.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        // Robolectric delivers broadcasts through the main looper, so idling it runs the receiver
        // before the started service is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        // Resolving through the package manager proves that the intent matches a declared service,
        // not just that some intent was started.
        ResolveInfo service = app.getPackageManager().resolveService(started, 0);
        assertNotNull("the started service is one the app declares", service);
        assertEquals(CollectorManagerService.class.getName(), service.serviceInfo.name);
    }
}
