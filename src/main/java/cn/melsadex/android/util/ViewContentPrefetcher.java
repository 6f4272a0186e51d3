/*
 * Recycles a fixed pool of content objects across keys. contentMap and reverseMap mirror each
 * other, so each content is bound to exactly one key; at start and after reset that key is a fresh
 * placeholder Object that no caller key equals. load binds the requested key to a content, asks
 * the handler to fill it, and schedules main-looper message 0. On each tick, that message moves
 * one content that is neither active nor listed onto an unfilled key of the prefetch list, and it
 * repeats every delay while such a key remains.
 */
package cn.melsadex.android.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewContentPrefetcher<T> {
    protected final Object mutex = new Object();
    protected PrefetchHandler<T> prefetchHandler;
    protected Map<Object, T> contentMap = new HashMap<>();
    protected Map<T, Object> reverseMap = new HashMap<>();
    protected List<T> contentList = new ArrayList<>();
    protected List<Object> preFetchList;
    protected Object activeKey;

    protected Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // search no-prefetch keys
                    Object keyToLoad = null;
                    // When several keys are unfilled, the last one in list order is chosen.
                    for (Object key : preFetchList) {
                        if (!contentMap.containsKey(key)) {
                            keyToLoad = key;
                        }
                    }
                    if (keyToLoad != null && prefetchHandler != null) {
                        synchronized (mutex) {
                            List<Object> allKeys = new ArrayList<>(contentMap.keySet());
                            for (Object k : allKeys) {
                                // A content is taken only if its key is neither the active key,
                                // compared null-safely, nor in the prefetch list, and at most one
                                // content moves per tick.
                                if (!(k == null ? activeKey == null : k.equals(activeKey)) && !preFetchList.contains(k)) {
                                    if (prefetchHandler != null) {
                                        prefetchHandler.prefetch(keyToLoad, contentMap.get(k));
                                        replaceMapping(keyToLoad, contentMap.get(k));
                                    }
                                    break;
                                }
                            }
                        }
                        // Reposted with the same arg1, so ticks repeat at the original delay; no
                        // repost happens once every listed key has content.
                        Message message = obtainMessage(msg.what, msg.arg1, msg.arg2);
                        sendMessageDelayed(message, message.arg1);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public ViewContentPrefetcher(PrefetchHandler<T> handler, T... contents) {
        prefetchHandler = handler;
        for (T ct : contents) {
            contentList.add(ct);
            Object dummyKey = new Object();
            contentMap.put(dummyKey, ct);
            reverseMap.put(ct, dummyKey);
        }
    }

    public void reset() {
        synchronized (mutex) {
            contentMap.clear();
            reverseMap.clear();
            for (T ct : contentList) {
                Object dummyKey = new Object();
                contentMap.put(dummyKey, ct);
                reverseMap.put(ct, dummyKey);
            }
        }
    }

    public T load(Object key, int delay, List<Object> list) {
        // A key that is already bound returns its content without calling fetchActive.
        T active = contentMap.get(key);
        preFetchList = list;
        activeKey = key;
        if (active == null && prefetchHandler != null) {
            // Prefers a content whose key is not in the new prefetch list and otherwise takes any
            // content. With list [A, B] and contents bound to A, B and a placeholder, the content
            // on the placeholder is taken.
            for (Object k : contentMap.keySet()) {
                if (!preFetchList.contains(k)) {
                    active = contentMap.get(k);
                    break;
                }
            }
            if (active == null && !contentMap.isEmpty()) {
                active = contentMap.values().iterator().next();
            }
            replaceMapping(key, active);
            prefetchHandler.fetchActive(key, active);
        }
        // Removing the pending tick restarts the prefetch cycle with the new list and delay.
        uiHandler.removeMessages(0);
        // the delay is carried in arg1 so that the handler can reuse it
        Message msg = uiHandler.obtainMessage(0, delay, 0);
        uiHandler.sendMessageDelayed(msg, delay);
        return active;
    }

    /**
     * Drops the content's old key from contentMap before binding the new one, which keeps both
     * maps one-to-one.
     */
    protected void replaceMapping(Object key, T active) {
        synchronized (mutex) {
            Object ck = reverseMap.remove(active);
            if (ck != null) {
                contentMap.remove(ck);
            }
            contentMap.put(key, active);
            reverseMap.put(active, key);
        }
    }

    public List<T> getContentList() {
        return contentList;
    }

    public T getActive() {
        return contentMap.get(activeKey);
    }

    public interface PrefetchHandler<T> {
        void fetchActive(Object key, T content);

        void prefetch(Object key, T content);
    }
}
