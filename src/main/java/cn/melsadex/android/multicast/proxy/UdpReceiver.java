/*
 * Joins a multicast group on a port and copies received datagrams, gathered into batches, to every
 * registered output stream on its own thread. start() spawns that thread once. stop() sets the
 * flag, interrupts, closes the socket so a blocked receive returns, and joins. The stream list is
 * shared between the receiving thread and callers of add/removeOutputStream, guarded by locking on
 * the list itself. However run() exits, it closes the registered streams and leaves stopped set,
 * which UdpProxy uses to replace a dead receiver.
 */
package cn.melsadex.android.multicast.proxy;

import android.text.TextUtils;

import cn.melsadex.android.Log;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.IOUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UdpReceiver implements Runnable {
    static final String TAG = "[" + UdpReceiver.class.getSimpleName() + "]";
    /**
     * Size of one datagram read. By DatagramPacket semantics, a longer datagram is truncated to
     * 2048 bytes.
     */
    static final int BUFFER_LENGTH = 2048;
    /**
     * Datagrams gather here until fewer than 2048 bytes of room remain, so one more full datagram
     * always fits.
     */
    static final int BATCH_LENGTH = 64 * 1024; // 64KB
    private static final int UDP_RECEIVE_BUFFER_SIZE = 8 * 1024 * 1024; // 8MB
    final List<OutputStream> outList = new ArrayList<OutputStream>();
    volatile boolean stopped = false;
    String groupAddress;
    int port;
    private Thread thread;
    /**
     * Set by the receive thread and read by stop() from another thread.
     */
    private volatile MulticastSocket socket;

    public UdpReceiver(String groupAddress, int port, OutputStream outputStream) {
        this.groupAddress = groupAddress;
        this.port = port;
        if (outputStream != null) {
            outList.add(outputStream);
        }
    }

    public void addOutputStream(OutputStream out) {
        synchronized (outList) {
            outList.add(out);
        }
    }

    public void removeOutputStream(OutputStream out) {
        synchronized (outList) {
            outList.remove(out);
        }
    }

    public void stop() {
        stopped = true;
        if (thread != null) {
            thread.interrupt();
            // Interrupting does not wake a blocked MulticastSocket.receive. Closing the socket
            // makes it throw, which ends run().
            MulticastSocket s = socket;
            if (s != null) {
                s.close();
            }
            try {
                // Waits until the finally block in run() has closed the streams and the socket.
                thread.join();
            } catch (Exception e) {
                Log.e(TAG, "stop", e);
            }
            thread = null;
        }
    }

    public synchronized void start() {
        if (thread != null) {
            Log.w(TAG, "thread already started");
            return;
        }
        thread = new Thread(this);
        thread.start();
    }

    @Override
    public void run() {
        MulticastSocket ms = null;
        OutputStream debugOut = null;
        try {
            byte[] b = new byte[BUFFER_LENGTH];
            DatagramPacket dgram = new DatagramPacket(b, b.length);
            ms = new MulticastSocket(port);
            socket = ms;
            // Ends early if stop() ran before the socket was published here.
            if (stopped) {
                return;
            }
            ms.setReuseAddress(true);
            ms.setReceiveBufferSize(UDP_RECEIVE_BUFFER_SIZE);
            ms.joinGroup(InetAddress.getByName(groupAddress));
            Log.d(TAG, groupAddress + ":" + port + " receive buffer size = " + ms.getReceiveBufferSize() + "B");
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
            // When this system property names a directory, a copy of the stream is also written to
            // udp_<group>_<port>.ts there.
            String udpDebug = SysUtils.getSystemProperty("persist.sys.udp_debug");
            if (!TextUtils.isEmpty(udpDebug)) {
                File debugFile = new File(udpDebug, "udp_" + groupAddress + "_" + port + ".ts");
                Log.d(TAG, "udp debug file = " + debugFile.getAbsolutePath());
                debugOut = new BufferedOutputStream(new FileOutputStream(debugFile));
                addOutputStream(debugOut);
            }
            long start = System.currentTimeMillis();
            long read = 0;
            int readCount = 0;
            long allRead = 0;
            byte[] batch = new byte[BATCH_LENGTH];
            int batchIndex = 0;
            Log.d(TAG, groupAddress + ":" + port + " receiver started");
            while (!stopped) {
                // Each receive shrinks the packet length to the last datagram's size, so it is
                // reset to the full 2048 first.
                dgram.setLength(b.length);
                ms.receive(dgram);
                if (stopped) {
                    break;
                }
                System.arraycopy(dgram.getData(), 0, batch, batchIndex, dgram.getLength());
                batchIndex += dgram.getLength();
                // The flush point is 65,536 − 2,048 = 63,488 bytes. With 1,316-byte datagrams, 48
                // give 63,168 and keep collecting, and the 49th gives 64,484 and flushes.
                if (batchIndex < batch.length - b.length) { // 最大MTU
                    continue;
                }
                // Writes happen under the list lock, so add/removeOutputStream wait for the whole
                // batch. A stream whose write throws is dropped and gets no later batches.
                synchronized (outList) {
                    for (Iterator<OutputStream> iterator = outList.iterator(); iterator.hasNext(); ) {
                        OutputStream out = iterator.next();
                        try {
                            out.write(batch, 0, batchIndex);
                        } catch (Exception e) {
                            Log.d(TAG, groupAddress + " removeOutputStream " + out, e);
                            iterator.remove();
                        }
                    }
                }
                read += batchIndex;
                // Incremented once per batch, so avgPacketSize in the log is the average batch
                // size.
                readCount++;
                batchIndex = 0;
                long end = System.currentTimeMillis();
                if (end - start > 2000) {
                    allRead += read;
                    long speed = 1000 * read / 1024 / (end - start);
                    Log.d(TAG, groupAddress + ":" + port
                            + " speed = " + speed + "KB/S outListSize = " + outList.size() + " avgPacketSize = " + read / readCount + "B"
                            + " packetCount = " + readCount + ", totalTransferred = " + allRead / 1024 + "KB");
                    start = end;
                    read = 0;
                    readCount = 0;
                }
            }
        } catch (Exception e) {
            // This includes the exception thrown when stop() closes the socket.
            e.printStackTrace();
        } finally {
            IOUtils.closeSilently(debugOut);
            for (OutputStream out : outList) {
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e) {
                    }
                }
            }
            try {
                if (ms != null) {
                    ms.leaveGroup(InetAddress.getByName(groupAddress));
                }
            } catch (IOException e) {
            }
            try {
                ms.close();
            } catch (Exception e) {
            }
            // Set even after a failure, so UdpProxy.getReceiverHolder builds a new receiver for
            // this URL.
            stopped = true;
            Log.d(TAG, groupAddress + ":" + port + " receiver stopped");
        }
    }
}
