package com.melsadex.join.rn.api;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IPNBridgeTest {

    @Test
    public void evalFuncAnswersItsPromiseWithTheCallResult() throws Exception {
        IPNBridge bridge = new IPNBridge(new ReactApplicationContext(RuntimeEnvironment.getApplication()));
        bridge.appPropSet("rn.test", "42");
        BlockingQueue<Object> answers = new LinkedBlockingQueue<>();
        // Resolve queues args[0] and reject queues the marker "rejected", so a rejection fails the
        // equality check below instead of leaving the queue empty.
        bridge.evalFunc("func://appPropGet?s_0=rn.test",
                new PromiseImpl(args -> answers.add(args[0]), args -> answers.add("rejected")));

        // The answer may arrive from another thread, so the test waits up to 10 s; a timeout
        // yields null and fails the check.
        assertEquals("42", answers.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void aModuleStartedWithoutCatalystInstanceIsDestroyedQuietly() {
        IPNBridge bridge = new IPNBridge(new ReactApplicationContext(RuntimeEnvironment.getApplication()));
        bridge.initialize();

        bridge.onCatalystInstanceDestroy();
    }
}
