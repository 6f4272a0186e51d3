/*
 * Runs SubjectActivity against a local HTTP server that answers the two subject requests; setUp
 * starts it on a free port, points HomedConf.HOST_SLAVE at it and calls HomedAPI.update, and
 * tearDown stops it. Each test opens the activity with a subject_id extra and polls, idling the
 * main looper, until the programmes arrive or 15 seconds of real time pass. It then checks the
 * list, the pager's layout or how the remote moves through it. Subject 5 is known to the server,
 * and any other id gets a non-zero ret, which the first test expects to close the page.
 */
package com.melsadex.join.homed.stb.subject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.HomedConf;
import com.melsadex.join.homed.stb.R;
import com.melsadex.join.homed.stb.StbApp;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;

/**
 * Client "subject" shows the programmes of the subject it is opened with.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StbApp.class, qualifiers = "w1280dp-h720dp")
public class SubjectActivityTest {
    HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below for the host URL; a
        // backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only a query naming subjectid=5 gets ret 0 and the subject; every other query gets ret
        // 9.
        server.createContext("/subject/get_info", ex -> reply(ex,
                ex.getRequestURI().getQuery().contains("subjectid=5") ? "{\"ret\":0,\"id\":5,\"name\":\"S\"}" : "{\"ret\":9}"));
        // Always returns the same two programmes, A (id 11) then B (id 12), with empty poster
        // lists, whatever the query.
        server.createContext("/subject/program/get_list", ex -> reply(ex,
                "{\"ret\":0,\"list\":[{\"id\":11,\"name\":\"A\",\"type\":2,\"poster_list\":{\"dir\":\"\",\"list\":{}}},"
                        + "{\"id\":12,\"name\":\"B\",\"type\":2,\"poster_list\":{\"dir\":\"\",\"list\":{}}}]}"));
        server.start();
        HomedConf.HOST_SLAVE = "http://127.0.0.1:" + server.getAddress().getPort();
        // Called only after HOST_SLAVE holds the server's address.
        HomedAPI.update();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void showsTheSubjectsProgrammes() {
        SubjectActivity act = Robolectric.buildActivity(SubjectActivity.class,
                new Intent().putExtra("subject_id", "5")).setup().get();
        long end = System.currentTimeMillis() + 15000;
        // The deadline is wall-clock time, so a reply that never comes ends the loop and fails the
        // size check instead of hanging.
        while (act.getDisplayDatas().isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        assertEquals(2, act.getDisplayDatas().size());
        assertEquals("A", act.getDisplayDatas().get(0).name);

        // Subject 6 is answered with ret 9, and the page is expected to finish itself, which the
        // loop waits for.
        SubjectActivity unknown = Robolectric.buildActivity(SubjectActivity.class,
                new Intent().putExtra("subject_id", "6")).setup().get();
        end = System.currentTimeMillis() + 15000;
        while (!unknown.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        assertTrue(unknown.isFinishing());
    }

    @Test
    public void theProgrammesShowAsPostersAcrossThePage() {
        SubjectActivity act = Robolectric.buildActivity(SubjectActivity.class,
                new Intent().putExtra("subject_id", "5")).setup().get();
        long end = System.currentTimeMillis() + 15000;
        while (act.getDisplayDatas().isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        // Moves the looper clock on by 500 ms so delayed layout work runs before the pager is
        // measured.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        View pager = act.findViewById(R.id.pager);
        // The message carries the pager's size so that a failure shows it.
        assertTrue("pager " + pager.getWidth() + "x" + pager.getHeight(), pager.isShown() && pager.getHeight() > 0
                && ((android.view.ViewGroup) pager).getChildCount() > 0 && ((android.view.ViewGroup) pager).getChildAt(0).getHeight() > 0);
    }

    @Test
    public void theFocusedProgrammesInfoShowsRightMovesOnAndBackCloses() {
        SubjectActivity act = Robolectric.buildActivity(SubjectActivity.class,
                new Intent().putExtra("subject_id", "5")).setup().get();
        long end = System.currentTimeMillis() + 15000;
        while (act.getDisplayDatas().isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        android.widget.TextView name = act.findViewById(R.id.subject_program_name);
        assertEquals("A", name.getText().toString());

        // Sends a full DOWN then UP pair, as a remote does, followed by a second of looper time
        // for the focus to move.
        act.getWindow().getDecorView().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_RIGHT));
        act.getWindow().getDecorView().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_DPAD_RIGHT));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        assertEquals("B", name.getText().toString());

        act.onBackPressed();
        assertTrue(act.isFinishing());
    }

    /**
     * Sends the JSON as UTF-8 with its exact length as the response length, then closes the
     * exchange so the client sees the end of the body.
     */
    static void reply(com.sun.net.httpserver.HttpExchange ex, String json) throws java.io.IOException {
        byte[] body = json.getBytes("UTF-8");
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
