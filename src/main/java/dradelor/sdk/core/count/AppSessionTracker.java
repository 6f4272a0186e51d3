/*
 * Tracks how long each ES package, and each host showing it, stays in the foreground, and reports
 * open, close, page-open and page-close events. onAppOpen creates one Session per package, with a
 * fresh id and an open event, plus one Visit per host keyed by the host's hashCode. onAppStart and
 * onAppStop switch that visit's timer on and off, while a background loop started by onAppOpen
 * wakes each second and adds elapsed time to the running visits of the most recently opened
 * package. onAppClose folds the visit's time into its session and sends page-close, and when the
 * session has no visits left it sends close and drops the session. The lifecycle methods and the
 * tick share this object's monitor, and debug ES data is ignored throughout.
 */
package dradelor.sdk.core.count;

import android.net.Uri;
import android.text.TextUtils;

import com.sunrain.toolkit.utils.log.L;
import com.sunrain.toolkit.utils.random.SnowFlakeShortUtil;
import com.sunrain.toolkit.utils.thread.Executors;

import dradelor.sdk.core.EsData;
import dradelor.sdk.core.internal.EsHost;
import dradelor.sdk.support.args.EsMap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class AppSessionTracker implements Runnable {
    /**
     * Sleep between ticks of run, in milliseconds; durations therefore grow in steps of about this
     * size.
     */
    private final long interval = 1000L;
    /**
     * Open sessions keyed by ES package; an entry lives from the first onAppOpen of a package
     * until its last visit is closed.
     */
    private final ConcurrentHashMap<String, Session> sessions = new ConcurrentHashMap<>(5);
    /**
     * True while the tick loop should continue; onAppOpen sets it, and onAppClose clears it once
     * no session remains, which ends run after its current sleep.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Package whose visits the tick loop advances: the latest one passed to onAppOpen, or null
     * once nothing is open.
     */
    private final AtomicReference<String> currentPackage = new AtomicReference<>();
    private final SnowFlakeShortUtil idGenerator = new SnowFlakeShortUtil(30, 10);

    /**
     * 找到对应的visit
     */
    private Visit findVisit(String esPackage, int hash) {
        // Returns null when the package has no session or when none of its visits has this hash.
        if (sessions.containsKey(esPackage)) {
            Session session = sessions.get(esPackage);
            if (session != null) {
                return session.findVisit(hash);
            }
        }
        return null;
    }

    private String getPageUrl(EsData esData) {
        // Null data gives "unknown"; missing args or an empty "url" give "_home_page", so callers
        // never get a null page name.
        if (esData == null) return "unknown";
        EsMap args = esData.getArgs();
        if (args == null) return "_home_page";
        String url = args.getString("url");
        if (TextUtils.isEmpty(url)) {
            url = "_home_page";
        }
        return url;
    }

    /**
     * 发送open打点
     */
    private void sendOpenEvent(Session session, EsData esData) {
        OpenEvent openEvent = new OpenEvent()
                .setPackage(esData.getEsPackage())
                .setSession(session.sessionId);
        // Copies whichever referer keys appear under exp.from into the event; absent keys are left
        // out rather than sent empty.
        EsMap exp = esData.getExp();
        if (exp != null) {
            EsMap from = exp.getMap("from");
            if (from != null) {
                String[] referers = BaseEvent.ES_REFERER_LIST;
                for (String referer : referers) {
                    if (from.containsKey(referer)) {
                        openEvent.putValue(referer, from.get(referer));
                    }
                }
            }
        }
        openEvent.sendDefault();
    }

    /**
     * 发送close打点
     *
     * @param esPackage package
     * @param session   会话
     * @param esData    esdata
     */
    private void sendCloseEvent(String esPackage, Session session, EsData esData) {
        // The session duration is sent in whole seconds, truncated: 65,900 ms becomes 65.
        CloseEvent closeEvent = new CloseEvent()
                .setPackage(esPackage)
                .setSession(session.sessionId)
                .setDuration((int) (session.duration / 1000));
        // Referers come from the data of the host that closes last, not from the one that opened
        // the session.
        EsMap exp = esData.getExp();
        if (exp != null) {
            EsMap from = exp.getMap("from");
            if (from != null) {
                String[] referers = BaseEvent.ES_REFERER_LIST;
                for (String referer : referers) {
                    if (from.containsKey(referer)) {
                        closeEvent.putValue(referer, from.get(referer));
                    }
                }
            }
        }
        closeEvent.sendDefault();
    }

    /**
     * 发送页面加载关闭打点
     */
    private void sendPageClose(String esPackage, Session session, Visit visit) {
        // Visit duration is in milliseconds and is truncated to whole seconds here.
        PageCloseEvent pageCloseEvent = new PageCloseEvent()
                .setPackage(esPackage)
                .setPageName(visit.url)
                .setSession(session.sessionId)
                .setDuration((int) (visit.duration / 1000));
        pageCloseEvent.sendDefault();
    }

    /**
     * Sends a page-load result with a caller-given state and message; the session id is attached
     * only if the package already has an open session.
     */
    public void sendPageOpen(EsData esData, int state, String msg) {
        if (esData == null) return;
        if (esData.isDebug()) return; // 不收集debug apk
        String esPackage = esData.getEsPackage();
        String url = getPageUrl(esData);
        // 页面打开打点
        PageOpenEvent pageOpenEvent = new PageOpenEvent()
                .setPackage(esPackage)
                .setPageName(url)
                .setState(state)
                .setMessage(msg);
        Session session = sessions.get(esPackage);
        if (session != null) {
            pageOpenEvent.setSession(session.sessionId);
        }
        pageOpenEvent.sendDefault();
    }

    /**
     * close方法
     *
     * @param host app
     */
    public synchronized void onAppClose(EsHost host) {
        // The visit is matched by host.hashCode(), the key onAppOpen stored, so the same host
        // object must be passed here.
        if (host == null) return;
        EsData esData = host.getEsData();
        if (esData == null) return;
        if (esData.isDebug()) return; // 不收集debug apk
        String esPackage = esData.getEsPackage();
        String url = getPageUrl(esData);
        if (L.DEBUG) L.logD("onAppClose:" + esPackage + ", url:" + url);
        Session session = sessions.get(esPackage);
        if (session != null) {
            Visit visit = session.findVisit(host.hashCode());
            if (visit != null) {
                // Added before removal, so the close event's duration is the sum of all this
                // package's closed visits.
                session.duration += visit.duration;
                session.removeVisit(visit);
                // 页面关闭打点
                sendPageClose(esPackage, session, visit);
            }
            // The close event goes out only after the package's last visit is gone.
            if (session.isEmpty()) { // 当前esd关闭
                sessions.remove(esPackage);
                sendCloseEvent(esPackage, session, esData);
            }
        }
        // With no open sessions the loop flag is cleared, so the next onAppOpen starts a fresh
        // loop.
        if (sessions.size() == 0) { // 没有打开的es了
            running.set(false);
            currentPackage.set(null);
        }
    }

    public void sendDownloadEvent(EsData esData) {
        if (esData == null) return;
        if (esData.isDebug()) return; // 不收集debug apk
        String esPackage = esData.getEsPackage();
        String url = getPageUrl(esData);
        // 页面打开打点
        PageOpenEvent pageOpenEvent = new PageOpenEvent()
                .setPackage(esPackage)
                .setPackage(esPackage)
                .setPageName(url)
                .setState(0);
        Session session = sessions.get(esPackage);
        if (session != null) {
            pageOpenEvent.setSession(session.sessionId);
        }
        String downloadUri = esData.getAppDownloadUrl();
        if (!TextUtils.isEmpty(downloadUri)) {
            if (downloadUri.startsWith("http")) {
                Uri uri = Uri.parse(downloadUri);
                downloadUri = uri.getHost();
            }
            pageOpenEvent.setDownloadHost(downloadUri);
        }
        pageOpenEvent.sendDefault();
    }

    /**
     * start方法
     *
     * @param host app
     */
    public synchronized void onAppOpen(EsHost host) {
        if (host == null) return;
        EsData esData = host.getEsData();
        if (esData == null) return;
        if (esData.isDebug()) return; // 不收集debug apk
        // Starts the tick loop on the shared executor only when the flag is clear; the method's
        // lock keeps two concurrent opens from both starting it.
        if (!running.get()) {
            running.set(true);
            Executors.get().execute(this);
        } // 统计时

        String esPackage = esData.getEsPackage();
        String url = getPageUrl(esData);
        if (L.DEBUG) L.logD("onAppOpen:" + esPackage + ", url:" + url);
        // A second host of the same package joins the existing session, so only the first open of
        // a package sends the open event.
        if (!sessions.containsKey(esPackage)) { // 新的session
            Session session = new Session(idGenerator.nextStringId());
            sessions.put(esPackage, session);
            sendOpenEvent(session, esData);
        }
        // Each host gets its own visit keyed by its hashCode; the visit does not count time until
        // onAppStart.
        Visit visit = new Visit();
        visit.hash = host.hashCode();
        visit.url = url;
        sessions.get(esPackage).addVisit(visit);
        // The newest opened package becomes the one the tick advances; visits of other open
        // packages are not advanced meanwhile.
        currentPackage.set(esPackage);
    }

    /**
     * 开始计时
     *
     * @param host app
     */
    public synchronized void onAppStart(EsHost host) {
        if (host == null) return;
        EsData esData = host.getEsData();
        if (esData == null) return;
        if (esData.isDebug()) return; // 不收集debug apk
        String esPackage = esData.getEsPackage();
        String url = getPageUrl(esData);
        if (L.DEBUG) L.logD("onAppStart:" + esPackage + ", url:" + url);
        // Hosts that were never opened or are already closed have no visit and are ignored.
        Visit visit = findVisit(esPackage, host.hashCode());
        if (visit != null) {
            visit.start();
        }
    }

    /**
     * 停止计时
     *
     * @param host app
     */
    public synchronized void onAppStop(EsHost host) {
        if (host == null) return;
        EsData esData = host.getEsData();
        if (esData == null) return;
        if (esData.isDebug()) return; // 不收集debug apk
        String esPackage = esData.getEsPackage();
        String url = getPageUrl(esData);
        if (L.DEBUG) L.logD("onAppStop:" + esPackage + ", url:" + url);
        // Stopping only clears the visit's running flag; its duration keeps what earlier ticks
        // have added.
        Visit visit = findVisit(esPackage, host.hashCode());
        if (visit != null) {
            visit.stop();
        }
    }

    @Override
    public void run() {
        // Ends only when running is cleared; an interrupt during sleep is swallowed and the loop
        // goes on.
        while (running.get()) { // 一直在运行
            try {
                Thread.sleep(interval);
            } catch (Throwable ignored) {
            }
            // Skips the tick when no package is current or its session has just been removed.
            if (TextUtils.isEmpty(currentPackage.get()) || !sessions.containsKey(currentPackage.get()))
                continue;
            Session session = sessions.get(currentPackage.get());
            if (session != null) {
                // Ticks under this object's monitor so they never interleave with lifecycle
                // methods that add or remove visits.
                synchronized (this) {
                    session.tickAll();
                }
            }
        }
    }

    /**
     * One open ES package: its id, the visits of hosts still open, and the summed milliseconds of
     * visits already closed.
     */
    private static final class Session {
        private final String sessionId;
        private final List<Visit> visits = new ArrayList<>();
        private long duration;

        public Session(String id) {
            sessionId = id;
        }

        /**
         * Linear search returning the first visit with this hash; hosts are told apart only by
         * hashCode.
         */
        public Visit findVisit(int hash) {
            for (Visit visit : visits) {
                if (visit.hash == hash) {
                    return visit;
                }
            }
            return null;
        }

        public void addVisit(Visit visit) {
            visits.add(visit);
        }

        public boolean isEmpty() {
            return visits.size() == 0;
        }

        public void tickAll() {
            for (Visit visit : visits) {
                visit.accumulate();
            }
        }

        public void removeVisit(Visit visit) {
            visits.remove(visit);
        }
    }

    /**
     * One host's foreground timing; duration is in milliseconds and only accumulate changes it.
     */
    private static final class Visit {
        private int hash;
        private String url;
        private long startTime;
        private long duration;
        private boolean running;

        public void start() {
            startTime = System.currentTimeMillis();
            running = true;
        }

        public void stop() {
            running = false;
        }

        /**
         * Adds the time since the last start or tick and moves the mark forward, so no stretch is
         * counted twice: start at t=0, then ticks at 1000 and 2000, gives a duration of 2000.
         */
        public void accumulate() {
            if (running) {
                duration += (System.currentTimeMillis() - startTime);
                startTime = System.currentTimeMillis();
            }
        }

    }

}
