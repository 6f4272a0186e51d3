/*
 * Queries one order through PayManager against SdkServer twice. The first answer lists the order,
 * and the query must return it with its status and an empty error code. The second answer refuses
 * the token, and the query must return no list and a mapped code.
 */
package com.ixrerix.dvblive.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixrerix.dvblive.SdkServer;
import com.ixrerix.dvblive.pay.entity.PayResultInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PayManagerTest {

    @Test
    public void orderNotPaidIsReportedUnpaid() throws Exception {
        SdkServer server = SdkServer.get();
        server.answer("/v1/account/queryOrder", "{code:'A000000',data:[{orderId:'o-1',status:'1',productId:'p-1'}]}");
        AtomicReference<ArrayList<PayResultInfo>> results = new AtomicReference<>();
        AtomicReference<String> code = new AtomicReference<>();
        // The order ids go in as a set, here holding only o-1.
        PayManager.getInstance().queryOrder("tk-1", "u1", new LinkedHashSet<>(Collections.singleton("o-1")), (list, errorCode, desc) -> {
            results.set(list);
            code.set(errorCode);
        });
        SdkServer.await(() -> code.get() != null);
        // Success is reported with an empty code, not with the server's A000000.
        assertEquals("", code.get());
        assertEquals("o-1", results.get().get(0).getOrderId());
        assertEquals("1", results.get().get(0).getStatus());
        // The request carried tk-1 as its token header and o-1 somewhere in its query or body.
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("/v1/account/queryOrder") && r.contains(" tk-1 ") && r.contains("o-1")));

        // a refused token gives no results and the query error code
        server.answer("/v1/account/queryOrder", "{code:'A000004',message:'token invalid'}");
        code.set(null);
        PayManager.getInstance().queryOrder("bad", "u1", new LinkedHashSet<>(Collections.singleton("o-1")), (list, errorCode, desc) -> {
            results.set(list);
            code.set(errorCode);
        });
        SdkServer.await(() -> code.get() != null);
        // The server code A000004 comes back as 22A004.
        assertEquals("22A004", code.get());
        // results still held the first list, so null here shows that the callback passed no list.
        assertNull(results.get());
    }
}
