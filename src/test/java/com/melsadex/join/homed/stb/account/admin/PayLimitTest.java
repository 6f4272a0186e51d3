/*
 * Checks that with the child lock on, openPay goes straight to the purchase page until the parent
 * switches on a pay limit, and after that goes to the password page. Setup, typing and settling
 * come from AdminSettingsVerifyPwdFragmentTest. The purchase intent is recognised by its "id"
 * extra matching the product id given to openPay.
 */
package com.melsadex.join.homed.stb.account.admin;

import static com.melsadex.join.homed.stb.account.admin.AdminSettingsVerifyPwdFragmentTest.settle;
import static com.melsadex.join.homed.stb.account.admin.AdminSettingsVerifyPwdFragmentTest.startLocked;
import static com.melsadex.join.homed.stb.account.admin.AdminSettingsVerifyPwdFragmentTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.melsadex.join.homed.lib.data.account.admin.RespRestrict;
import com.melsadex.join.homed.stb.EntryRouter;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.homed.stb.stub.StubActivityX;

import homedstub.HomedStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;

/**
 * With the child lock on, a purchase (EntryRouter.openPay, as the details' order button calls it)
 * asks the child-lock password only once the parent has limited payment too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StbApp.class, qualifiers = "w1280dp-h720dp-land-television-mdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PayLimitTest {

    @Test
    public void thePayLimitPutsThePasswordBeforeThePurchase() throws Exception {
        HomedStubServer stub = HomedStubServer.startAndPointApp();
        try {
            // The host's current page stands in for the details screen that calls openPay.
            Activity details = startLocked(stub).get().getCurrentActivity();
            EntryRouter.openPay(details, "7001", "2", "星际远航");
            // With the lock on but no pay limit, the purchase page opens at once with the product
            // id.
            assertEquals("7001", shadowOf(StbApp.sApp).getNextStartedActivity().getStringExtra("id"));

            // One expense limit with its switch set to 1 turns the pay limit on.
            RespRestrict.RequestPayLimit limit = new RespRestrict.RequestPayLimit();
            limit.expenselimit = new ArrayList<>();
            limit.expenselimit.add(new RespRestrict.ExpenseLimit());
            limit.expenselimit.get(0)._switch = 1;
            AccountAdminManager.get().payLimit(limit, null);
            // Settling lets the pay-limit request reach the stub before the next purchase.
            settle();
            EntryRouter.openPay(details, "7001", "2", "星际远航");
            // This time the password page is started instead of the purchase.
            Intent verify = shadowOf(StbApp.sApp).getNextStartedActivity();
            assertEquals(AdminSettingsVerifyPwdFragment.class.getName(), verify.getStringExtra("fragment"));
            Activity page = Robolectric.buildActivity(StubActivityX.class, verify).setup().get();
            type(page, "123456");
            // A wrong password starts nothing.
            assertNull(shadowOf(StbApp.sApp).getNextStartedActivity());
            type(page, "111111");
            // The right password goes on to the purchase page for the same product.
            assertEquals("7001", shadowOf(StbApp.sApp).getNextStartedActivity().getStringExtra("id"));
        } finally {
            // The stub is stopped even when an assertion fails.
            stub.stop();
        }
    }
}
