/*
 * Runs a minimal FTP server on a thread, with one control socket and one passive data socket on
 * loopback. The test writes a small file, asks FileUploadByFtpService to upload it, and then runs
 * the started intent service by hand. The server logs each command line and, after a STOR, the
 * uploaded bytes, so the assertions can check the login order and the content stored under the
 * remote name.
 */
package com.melsadex.join.homed.operator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.melsadex.join.homed.stb.StbApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A file handed to the upload service reaches the FTP server under its remote name.
 */
@RunWith(RobolectricTestRunner.class)
public class FileUploadByFtpServiceTest {

    @Test
    public void fileIsStoredOnTheFtpServer() throws Exception {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        // Port 0 with a backlog of 1 on loopback: one client is expected on each socket.
        ServerSocket control = new ServerSocket(0, 1, lo);
        ServerSocket data = new ServerSocket(0, 1, lo);
        List<String> log = new CopyOnWriteArrayList<>();
        Thread ftp = new Thread(() -> {
            try (Socket s = control.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                // A PrintWriter with autoflush flushes only on println, printf and format, so
                // every write here is flushed by hand.
                Writer out = new PrintWriter(s.getOutputStream(), true);
                // An FTP client waits for this 220 greeting before it sends USER.
                out.write("220 ready\r\n");
                out.flush();
                // The loop flushes after each reply and ends when the client closes the control
                // connection.
                for (String line; (line = in.readLine()) != null; out.flush()) {
                    log.add(line);
                    // Only the command word is matched; its arguments stay in the logged line.
                    String cmd = line.split(" ")[0];
                    if ("PASV".equals(cmd)) {
                        int p = data.getLocalPort();
                        // The port goes out as two bytes, high then low: port 50000 gives 195 and
                        // 80, since 195*256+80 is 50000.
                        out.write("227 Entering Passive Mode (127,0,0,1," + (p >> 8) + "," + (p & 255) + ")\r\n");
                    } else if ("STOR".equals(cmd)) {
                        // The 150 reply is flushed before accept so the client goes on to connect
                        // and send its data.
                        out.write("150 open\r\n");
                        out.flush();
                        try (Socket d = data.accept()) {
                            // readAllBytes returns once the client closes the data connection, so
                            // the whole file becomes one log entry right after the STOR line.
                            log.add(new String(d.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
                        }
                        out.write("226 done\r\n");
                    } else {
                        // USER gets 331 to ask for a password and QUIT gets 221; any other
                        // command, PASS included, gets 230.
                        out.write(("USER".equals(cmd) ? "331 pass" : "QUIT".equals(cmd) ? "221 bye" : "230 ok") + "\r\n");
                    }
                }
            } catch (Exception e) {
                // A failure is logged as text so it shows up in the assertions instead of being
                // lost on the server thread.
                log.add(e.toString());
            }
        });
        ftp.start();
        File file = new File(StbApp.sApp.getFilesDir(), "report.log");
        Files.write(file.toPath(), "log line".getBytes(StandardCharsets.UTF_8));

        // This call only starts the service with an intent; the upload itself runs in handleIntent
        // below.
        FileUploadByFtpService.uploadFileByFtp(StbApp.sApp, "127.0.0.1", control.getLocalPort(), "user1", "secret",
                file.getAbsolutePath(), "tv1.log");
        // create and then handleIntent run the IntentService's work synchronously on the test
        // thread.
        Robolectric.buildIntentService(FileUploadByFtpService.class, shadowOf(StbApp.sApp).getNextStartedService())
                .create().handleIntent();
        // Waits up to ten seconds for the client to disconnect and the server thread to end.
        ftp.join(10000);
        control.close();
        data.close();

        assertEquals("USER user1", log.get(0));
        assertEquals("PASS secret", log.get(1));
        int stor = log.indexOf("STOR tv1.log");
        // The entry after the STOR line is the data that arrived on the data socket.
        assertEquals("log line", log.get(stor + 1));
    }
}
