/*
 * Relays a UDP multicast stream to HTTP clients as an MPEG-TS (`video/mp2t`) response, on top of
 * NanoHTTPD. A request's `url` query parameter picks a ReceiverHolder from an LRU cache keyed by
 * that URL. The holder's UdpReceiver thread writes datagrams into a circular buffer, and the
 * response copies that buffer's input side to the client. Removing a holder from the cache stops
 * its receiver, and stop() and stopReceiver() empty the whole cache. Each holder counts its
 * readers, and a new request while one is reading detaches the old buffer and feeds a fresh one.
 */
package cn.melsadex.android.multicast.proxy;

import android.util.LruCache;

import cn.melsadex.android.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.atomic.AtomicInteger;

public class UdpProxy extends NanoHTTPD {
    static final String TAG = "[" + UdpProxy.class.getSimpleName() + "]";
    /**
     * Default capacity of each holder's buffer is 8 * 1024 * 1024 = 8,388,608 bytes.
     */
    private static final int CIRCULAR_BUFFER_SIZE = 8 * 1024 * 1024;
    private final LruCache<String, ReceiverHolder> receiverMap;
    /**
     * Read when a ReceiverHolder is built, so changing it affects only holders created afterwards.
     */
    private int bufferSize = CIRCULAR_BUFFER_SIZE;

    public UdpProxy(int port, int cacheSize) {
        super(port);
        // sizeOf is not overridden, so LruCache counts each entry as 1 and cacheSize is a number
        // of receivers.
        receiverMap = new LruCache<String, ReceiverHolder>(cacheSize) {
            @Override
            protected void entryRemoved(boolean evicted, String key, ReceiverHolder oldValue, ReceiverHolder newValue) {
                // Called on eviction, on evictAll, and when put replaces a stopped holder.
                // UdpReceiver.stop() joins the receive thread, so this waits, with receiverMap
                // locked, until that thread has exited.
                if (oldValue != null) {
                    Log.d(TAG, "entryRemoved remove receiver url = " + oldValue.url);
                    oldValue.receiver.stop();
                    Log.d(TAG, "entryRemoved receiver stopped url = " + oldValue.url);
                }
            }
        };
    }

    public int getCacheSize() {
        return receiverMap.maxSize();
    }

    public UdpProxy setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
        return this;
    }

    @Override
    public Response serve(IHTTPSession session) {
        // Without a `url` parameter, or with one that fails URI parsing, the request falls through
        // to super.serve.
        final String url = session.getParms().get("url");
        Log.d(TAG, "serve url = " + url);
        if (url != null) {
            try {
                final ReceiverHolder receiverHolder = getReceiverHolder(url);
                InputStream inputStream = receiverHolder.getInputStream();
                // The body is declared effectively unbounded. The copy in sendBody ends when a
                // read returns zero or less, or when writing to the client throws.
                return new Response(Response.Status.OK, "video/mp2t", inputStream, Long.MAX_VALUE) {
                    @Override
                    protected void send(OutputStream outputStream) {
                        // readCount drops only after the body has been fully sent. While it is
                        // above zero, getInputStream() treats the buffer as taken. A reader whose
                        // buffer was replaced leaves the new buffer's count alone.
                        super.send(outputStream);
                        Log.d(TAG, "end serve url = " + url + " readCount = " + receiverHolder.readCount.get());
                        // Locking the holder matches getInputStream, so the buffer check and the
                        // decrement cannot interleave with a buffer swap.
                        synchronized (receiverHolder) {
                            if (receiverHolder.buffer.getInputStream() == inputStream) {
                                receiverHolder.readCount.decrementAndGet();
                            }
                        }
                    }

                    @Override
                    protected void sendBody(OutputStream outputStream, long pending) throws IOException {
                        final long BUFFER_SIZE = 64 * 1024L;
                        byte[] buff = new byte[(int) BUFFER_SIZE];
                        // A pending of -1 means copy until the stream ends. Otherwise each read is
                        // capped by what remains. For example, 100,000 pending reads 65,536 and
                        // then 34,464.
                        boolean sendEverything = pending == -1L;

                        long start = System.currentTimeMillis();
                        long read = 0;
                        int readCount = 0;
                        long allRead = 0;
                        while (pending > 0L || sendEverything) {
                            int readSize = sendEverything ? (int) BUFFER_SIZE : (int) Math.min(pending, BUFFER_SIZE);
                            int n = this.data.read(buff, 0, readSize);
                            if (n <= 0) {
                                break;
                            }
                            outputStream.write(buff, 0, n);
                            if (!sendEverything) {
                                pending -= n;
                            }
                            read += n;
                            readCount++;
                            long end = System.currentTimeMillis();
                            // Throughput is logged every 2 s. For example, 4,096,000 bytes in
                            // 2,000 ms gives 1000 * 4096000 / 1024 / 2000 = 2000 KB/s.
                            if (end - start > 2000) {
                                allRead += read;
                                long speed = 1000 * read / 1024 / (end - start);
                                Log.d(TAG, url + " speed = " + speed + "KB/S avgReadSize = " + read / readCount + "B"
                                        + " packetCount = " + readCount + " totalTransferred = " + allRead / 1024 + "KB");
                                start = end;
                                read = 0;
                                readCount = 0;
                            }
                        }
                    }
                };
            } catch (URISyntaxException e) {
                Log.w(TAG, e);
            }
        }
        return super.serve(session);
    }

    private ReceiverHolder getReceiverHolder(String url) throws URISyntaxException {
        // The lookup and insert are locked together so concurrent requests for one URL share a
        // single receiver. A put past the cache size evicts and stops the least recently used
        // receiver. A receiver that has stopped, such as on a socket failure, is replaced.
        synchronized (receiverMap) {
            ReceiverHolder receiverHolder = receiverMap.get(url);
            if (receiverHolder == null || receiverHolder.receiver.stopped) {
                receiverHolder = new ReceiverHolder(url);
                receiverMap.put(url, receiverHolder);
            }
            return receiverHolder;
        }
    }

    /**
     * Creates and starts a receiver before any client asks, so its buffer is already filling. A
     * malformed URL is only logged, and null is ignored.
     */
    public void preload(String url) {
        Log.d(TAG, "preload url = " + url);
        if (url != null) {
            try {
                getReceiverHolder(url);
            } catch (URISyntaxException e) {
                Log.w(TAG, e);
            }
        }
    }

    @Override
    public void stop() {
        // Receivers are stopped first, so their threads have exited before the HTTP server shuts
        // down.
        stopReceiver();
        super.stop();
    }

    public void stopReceiver() {
        synchronized (receiverMap) {
            // evictAll invokes entryRemoved once per holder, stopping and joining each receiver in
            // turn.
            receiverMap.evictAll();
        }
    }

    /**
     * Pairs one receiver with the buffer it currently feeds. buffer and readCount change only
     * under this holder's lock.
     */
    class ReceiverHolder {
        final UdpReceiver receiver;
        CircularByteBuffer buffer;
        AtomicInteger readCount = new AtomicInteger(0);
        String url;

        ReceiverHolder(String url) throws URISyntaxException {
            this.url = url;
            URI xurl = new URI(url);
            String host = xurl.getHost();
            // Host and port come straight from the URI. URI.getPort() returns -1 when the URL has
            // no port.
            int port = xurl.getPort();
            Log.d(TAG, "create receiver host = " + host + " port = " + port + " bufferSize = " + bufferSize);
            buffer = new CircularByteBuffer(bufferSize, false);
            OutputStream outputStream = buffer.getOutputStream();
            receiver = new UdpReceiver(host, port, outputStream);
            receiver.start();
        }

        /**
         * If a reader is active, the current buffer is unhooked from the receiver and its writing
         * side closed. A new buffer is then attached and the count restarts, so only the newest
         * request gets live data.
         */
        public synchronized InputStream getInputStream() {
            Log.d(TAG, "getInputStream url = " + url + " readCount = " + readCount.get());
            if (readCount.get() > 0) {
                receiver.removeOutputStream(buffer.getOutputStream());
                try {
                    buffer.getOutputStream().close();
                } catch (IOException e) {
                    Log.w(TAG, e);
                }
                buffer = new CircularByteBuffer(bufferSize, false);
                receiver.addOutputStream(buffer.getOutputStream());
                readCount.set(0);
            }
            // Counts readers of the current buffer. The send() override decrements it only if that
            // reader's stream still belongs to this buffer.
            readCount.incrementAndGet();
            InputStream inputStream = buffer.getInputStream();
            Log.d(TAG, "getInputStream url = " + url + " available = " + buffer.getAvailable());
            return inputStream;
        }
    }
}
