/*
 * Bridges a native EIT retrieval engine to Java: one instance forwards start, stop and watch
 * requests to native code, and static methods that native code calls queue their work on two
 * HandlerThreads. Event data arrives as a begin, put and end sequence on the JNI-processing
 * thread. It is buffered in a shared static list and, when the end call reports success, appended
 * to SQLite through SQLiteManager. Drop requests delete stored events on that same thread.
 * Retrieve-status, data-change and watching notifications go to a separate callback thread, which
 * hands them to the one registered listener of each kind. Both queues accept work only while
 * retrieval is enabled and their thread exists, so setRetrieveEnable(true) must come before native
 * callbacks have any effect.
 */
package com.melsadex.join.homed.operator.msg;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.melsadex.join.homed.operator.msg.DatabaseObjectification.ProgramEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Most state is static so that the static JNI entry points can reach it without an instance
 * reference. The instance fields hold only what the Java caller last requested.
 */
public class EITDataManager implements EITDataManagerI {
    public static final String TAG_PRE = "vEit6.";
    public static final String TAG = TAG_PRE + EITDataManager.class.getSimpleName() + ".14";
    public static final String TAG_K = TAG_PRE + EITDataManager.class.getSimpleName() + ".K.7";

    private Context context;
    private static EITDataManager instance = null;
    /**
     * Set by the constructor. checkData4jni and the drop and put runnables use it without a null
     * check, so getInstance must have run before native code calls them.
     */
    private static SQLiteManager sqliteManager;
    /**
     * Gates both posting helpers and the public start, stop and watch calls. While false,
     * callbacks from native code are dropped, not kept for later.
     */
    private static boolean enable = false;
    /**
     * Last frequency passed to startRetrieve. It is returned by getRetrievingFrequency and passed
     * to stopRetrieve during release.
     */
    private long freq = -1;
    private long watchingFreq = -1;
    private int watchPnum = -1;
    private long watchStartTime = -1;
    private long watchEndTime = -1;
    private static Handler hthPostMsg;
    private static Handler hthProcessFromJni;
    private static DataListener dataListener = null;
    private static RetrieveListener retrieveListener = null;
    private static RetrieveWatchingListener retrieveWatchingListener = null;
    /**
     * Stays -1 until the first begin call. The put callbacks buffer events only while this is
     * BEGIN, which means after a begin and before its end.
     */
    private static int putDataStatus = -1;
    private static int PUT_DATA_STATUS_BEGIN = 0;
    private static int PUT_DATA_STATUS_END = 1;
    /**
     * Stays -1 until setConfig parses a value for key 0. It is passed to every queryDataStatus
     * call, whether that call comes from Java or from native code.
     */
    private static int overLapTime = -1;
    /**
     * Frequency of the current put batch, stamped on each event that putData4jni builds.
     */
    private static long freqFromJni = -1;
    /**
     * Together with retrieveStatusFromJni, records the last status native code reported; both are
     * written on the callback thread. startRetrieve reads them to skip a start that is already
     * running.
     */
    private static long retrieveFreqFromJni = -1;
    /**
     * Filled by the put callbacks on the JNI-processing thread and handed to appendEvents when a
     * batch ends successfully. Each begin call clears it.
     */
    private static ArrayList<ProgramEvent> eventsFromJni = new ArrayList<>();
    /**
     * The same list object is passed to onWatching each time and then cleared and refilled for the
     * next batch. A listener that keeps the reference will see it change.
     */
    private static ArrayList<ProgramEvent> eventsFromJni4watching = new ArrayList<>();
    private static int retrieveStatusFromJni = -1;
    private static HandlerThread thPostMsg = null;
    private static HandlerThread thProcessFromJni = null;

    /**
     * Status codes reported by native code. PROGRESS reaches the default branch in
     * notifyRetrieveStatus4jni and is passed to no listener.
     */
    static final int TYPE_RETRIEVE_START = 0;
    static final int TYPE_RETRIEVE_FINISH = 1;
    static final int TYPE_RETRIEVE_ABORT = 2;
    static final int TYPE_RETRIEVE_PROGRESS = 3;

    /**
     * Used only by the switch in postDelayed4thPostMsg. Any other value is ignored there.
     */
    static final int TYPE_DATA_CHANGES_UPDATED = 2;
    static final int TYPE_DATA_CHANGES_EXPIRED = 3;
    static final int TYPE_DATA_CHANGES_REMOVED = 4;

    private boolean DEBUG_WRITE_FILE_CLOSED = false;
    private static final String DEBUG_FILE_NAME = "debug_eit.log";
    private String EIT_DEBUG_ABSFILE = null;

    /**
     * The handler threads start before initJni, so any callback native code makes during or after
     * init finds its queue in place, still subject to enable. deleteDebugFile then removes the
     * previous log and sets the path that writeDebugFile uses.
     */
    private EITDataManager(Context context) {
        Log.d(TAG, "EITDataManager-->>context:" + context);
        sqliteManager = new SQLiteManager(context, this);
        this.context = context;
        initThread();
        initJni();
        deleteDebugFile();
    }

    /**
     * For a null context this returns null. Otherwise it builds the instance on the first call.
     * Later calls return that instance whatever context they pass, until release sets it to null.
     */
    public static EITDataManager getInstance(Context context) {
        Log.d(TAG, "getInstance-->>context:" + context + ",instance:" + instance);
        if (context == null) {
            Log.d(TAG, "getInstance failed.return null.contest is null.");
            return null;
        }
        if (instance == null) {
            instance = new EITDataManager(context);
        }
        return instance;
    }

    private native int initJni();

    /**
     * Each looper is a single thread, so runnables posted to one queue run in the order they were
     * posted. The begin, put and end sequence depends on that order. SQLite writes run on the
     * processing thread, apart from the listener callbacks.
     */
    private void initThread() {
        thPostMsg = new HandlerThread("EITDataManagerPostMsg");
        thPostMsg.start();
        hthPostMsg = new Handler(thPostMsg.getLooper());
        thProcessFromJni = new HandlerThread("EITDataManagerProcessJni");
        thProcessFromJni.start();
        hthProcessFromJni = new Handler(thProcessFromJni.getLooper());
    }

    /**
     * If the context or the files directory is null, EIT_DEBUG_ABSFILE stays null and
     * writeDebugFile returns without writing.
     */
    private void deleteDebugFile() {
        Context ctx = context;
        if (ctx == null) {
            Log.e(TAG, "deleteDebugFile failed.context==null");
            return;
        }
        File dir = ctx.getFilesDir();
        if (dir == null) {
            Log.e(TAG, "deleteDebugFile failed.dir==null");
            return;
        }
        EIT_DEBUG_ABSFILE = dir.getAbsolutePath() + "/" + DEBUG_FILE_NAME;
        Log.w(TAG, "deleteDebugFile EIT_DEBUG_ABSFILE:" + EIT_DEBUG_ABSFILE);
        File file = new File(EIT_DEBUG_ABSFILE);
        if (file.exists()) {
            Log.w(TAG, "deleteDebugFile delete EIT_DEBUG_ABSFILE:" + EIT_DEBUG_ABSFILE);
            file.delete();
        }
    }

    /**
     * Opens the file in append mode on every call, writes one line of the form "tag : data\r\n" in
     * the platform default charset, and closes it. Exceptions are printed and not rethrown.
     */
    public void writeDebugFile(String tag, String data) {
        Log.w(TAG, "writeDebugFile DEBUG_WRITE_FILE_CLOSED:" + DEBUG_WRITE_FILE_CLOSED + ",tag:" + tag + ",data:" + data + ";EIT_DEBUG_ABSFILE:" + EIT_DEBUG_ABSFILE);
        if (DEBUG_WRITE_FILE_CLOSED) {
            return;
        }
        if (tag == null || data == null || EIT_DEBUG_ABSFILE == null) {
            Log.e(TAG, "writeDebugFile failed.tag!=null&&data!=null&&EIT_DEBUG_ABSFILE!=null");
            return;
        }
        File file = new File(EIT_DEBUG_ABSFILE);
        try {
            FileOutputStream outputStream = new FileOutputStream(file, true);
            String sendOutMsg = tag + " : " + data + "\r\n";
            outputStream.write(sendOutMsg.getBytes());
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private native int releaseJni();

    /**
     * quitSafely lets messages that are already due run and then stops the looper. Setting the
     * fields to null makes both posting helpers refuse new work.
     */
    private void releaseThread() {
        if (thPostMsg != null) {
            thPostMsg.getLooper().quitSafely();
            thPostMsg = null;
            hthPostMsg = null;
        }
        if (thProcessFromJni != null) {
            thProcessFromJni.getLooper().quitSafely();
            thProcessFromJni = null;
            hthProcessFromJni = null;
        }
    }

    /**
     * Resetting instance makes the next getInstance build a new object, which runs thread setup,
     * native init and debug-file cleanup again.
     */
    private void releaseMem() {
        instance = null;
        enable = false;
        freq = -1;
        watchingFreq = -1;
        watchPnum = -1;
        watchStartTime = -1;
        watchEndTime = -1;
        dataListener = null;
        retrieveListener = null;
        retrieveWatchingListener = null;
        overLapTime = -1;
        freqFromJni = -1;
        retrieveFreqFromJni = -1;
        if (eventsFromJni != null) {
            eventsFromJni.clear();
        }
    }

    @Override
    public void release() {
        // stopRetrieve runs first, while native state and the enable flag are still in place. It
        // does nothing if retrieval was already disabled.
        Log.d(TAG, "release-->>freq:" + freq + ",enable:" + enable);
        stopRetrieve(freq);
        releaseThread();
        releaseJni();
        releaseMem();
    }

    public void test() {
        int status = notifyMsg(10000001113L, 2312, "AAAA", "BBBcD");
        Log.d(TAG, "test notifyMsg ret:" + status);
    }

    /**
     * When the thread is gone or retrieval is disabled, the runnable is dropped with no error.
     */
    private static void postDelayed4callBack(Runnable r, long l) {
        CommTools.Debug.d_if(CommTools.Debug.closeDebug, TAG, "postDelayed4callBack-->> l:" + l + ",enable:" + enable + ",thPostMsg:" + thPostMsg);
        if (thPostMsg != null && enable) {
            CommTools.Debug.d_if(CommTools.Debug.closeDebug, TAG, "postDelayed4callBack-->> l:" + l);
            hthPostMsg.postDelayed(r, l);
        }
    }

    /**
     * value must be 2, 3 or 4. The frequency reaches the listener as a decimal string, for example
     * 474000 becomes "474000". dataListener is read when the runnable runs, not when it is posted.
     */
    public static void postDelayed4thPostMsg(long freq, int value) {
        Log.d(TAG, "postDelayed4thPostMsg-->>freq:" + freq + ",status:" + value);
        postDelayed4callBack(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "postDelayed4thPostMsg--dataListener:" + dataListener + ",status:" + value);
                if (dataListener != null) {
                    switch (value) {
                        case TYPE_DATA_CHANGES_UPDATED:
                            dataListener.onDataUpdated(freq + "");
                            break;
                        case TYPE_DATA_CHANGES_EXPIRED:
                            dataListener.onDataExpired(freq + "");
                            break;
                        case TYPE_DATA_CHANGES_REMOVED:
                            dataListener.onDataRemoved(freq + "");
                            break;
                    }
                }
            }
        }, 0);
    }

    /**
     * Same gating as postDelayed4callBack, but for the queue that handles database work.
     */
    private static void postDelayed4hProcessFromJni(Runnable r, long l) {
        CommTools.Debug.d_if(CommTools.Debug.closeDebug, TAG, "postDelayed4hProcessFromJni-->> l:" + l + ",enable:" + enable + ",hthProcessFromJni:" + hthProcessFromJni);
        if (hthProcessFromJni != null && enable) {
            CommTools.Debug.d_if(CommTools.Debug.closeDebug, TAG, "postDelayed4hProcessFromJni-->> l:" + l);
            hthProcessFromJni.postDelayed(r, l);
        }
    }

    @Override
    public void setRetrieveEnable(boolean b) {
        Log.d(TAG, "setRetrieveEnable-->>instance:" + instance + ",enable:" + enable + ",b:" + b);
        // The Java flag is set before the native call, so callbacks native code issues right after
        // being enabled are not dropped. The native call receives 1 for true and 0 for false.
        enable = b;
        int f = enable ? 1 : 0;
        _setRetrieveEnable(f);
    }

    @Override
    public boolean getRetrieveEnable() {
        return enable;
    }

    private native int notifyMsg(long l1, int i, String s1, String s2);

    private native void _setRetrieveEnable(int i);

    private native boolean _startRetrieve(long freq);

    private native void _stopRetrieve(long freq);

    private native void _setRetrieveWatching(long freq, int pid, long start, long end);

    @Override
    public int queryDataStatus(long frequency) {
        Log.d(TAG, "queryDataStatus-->>frequency:" + frequency + ",sqliteManager:" + sqliteManager);
        // Returns 0 when no SQLiteManager exists. Otherwise the query uses the current overlap,
        // which is -1 if setConfig never set it.
        int status = 0;
        if (sqliteManager != null) {
            status = sqliteManager.queryDataStatus(frequency, overLapTime);
        }
        Log.d(TAG, "queryDataStatus--<<frequency:" + frequency + ",ret:" + status);
        return status;
    }

    @Override
    public ArrayList<ProgramEvent> getEvents(long frequency, int pid, long start, long end) {
        // Runs the query on the caller's thread and returns null when no SQLiteManager exists. The
        // log reports how long the query took.
        ArrayList<DatabaseObjectification.ProgramEvent> list = null;
        long t = System.currentTimeMillis();
        Log.d(TAG, "getEvents---->>frequency:" + frequency + ",programNumber:" + pid + ",start:" + start + ",end:" + end);
        if (sqliteManager != null) {
            list = sqliteManager.getEvents(frequency, pid, start, end);
        }
        Log.d(TAG, "getEvents----<<frequency:" + frequency + ",programNumber:" + pid + ",events:" + (list != null ? list.size() : "0") + ",spendTime:" + (System.currentTimeMillis() - t) + " milliseconds");
        return list;
    }

    @Override
    public boolean startRetrieve(long freq) {
        Log.d(TAG, "startRetrieve-->>frequency:" + freq + ",enable:" + enable);
        // Returns false while disabled. freq is recorded before the native call, whatever that
        // call returns. For example, if native code last reported START for 474000, a second
        // startRetrieve(474000) returns true without calling native code.
        if (!enable) {
            return false;
        }
        this.freq = freq;
        // retrieveFreqFromJni comes from the same status notification as retrieveStatusFromJni,
        // so the duplicate-start check matches the frequency whose status was last reported.
        if (retrieveFreqFromJni == freq) {
            if (retrieveStatusFromJni == TYPE_RETRIEVE_START) {
                Log.w(TAG, "startRetrieve retrieving,ignore.-->>frequency:" + freq + ",enable:" + enable);
                return true;
            }
        }
        return _startRetrieve(freq);
    }

    @Override
    public void stopRetrieve(long freq) {
        // Does nothing while disabled and does not change freq.
        Log.d(TAG, "stopRetrieve-->>frequency:" + freq + ",enable:" + enable);
        if (!enable) {
            return;
        }
        _stopRetrieve(freq);
    }

    @Override
    public long getRetrievingFrequency() {
        return freq;
    }

    @Override
    public void setRetrieveWatching(long freq, int pid, long start, long end) {
        Log.d(TAG, "setRetrieveWatching-->>frequency:" + freq + ",programNum:" + pid + ",start:" + start + ",end:" + end + ",enable:" + enable);
        if (!enable) {
            return;
        }
        watchingFreq = freq;
        watchPnum = pid;
        watchStartTime = start;
        watchEndTime = end;
        _setRetrieveWatching(freq, pid, start, end);
    }

    @Override
    public void addDataListener(DataListener l) {
        Log.d(TAG, "addDataListener-->>l:" + l);
        dataListener = l;
    }

    @Override
    public void removeDataListener(DataListener l) {
        Log.d(TAG, "removeDataListener-->>l:" + l);
        dataListener = null;
    }

    @Override
    public void addRetrieveListener(RetrieveListener l) {
        Log.d(TAG, "addRetrieveListener-->>l:" + l);
        retrieveListener = l;
    }

    @Override
    public void removeRetrieveListener(RetrieveListener l) {
        Log.d(TAG, "removeRetrieveListener-->>l:" + l);
        retrieveListener = null;
    }

    @Override
    public void addRetrieveWatchingListener(RetrieveWatchingListener l) {
        Log.d(TAG, "addRetrieveWatchingListener-->>l:" + l);
        retrieveWatchingListener = l;
    }

    @Override
    public void removeRetrieveWatchingListener(RetrieveWatchingListener l) {
        Log.d(TAG, "removeRetrieveWatchingListener-->>l:" + l);
        retrieveWatchingListener = null;
    }

    /**
     * CALL FROM JNI.do not change by youself!!!!!
     */
    public static int notifyFromJni(final long p1, final int p2, final String v1, final String v2) {
        // The runnable only logs the arguments, on the JNI-processing thread and only while
        // enabled. The 0 is returned right away and does not depend on it.
        postDelayed4hProcessFromJni(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "notifyFromJni-->>p1:" + p1 + ",p2:" + p2 + ",v1:" + v1 + ",v2:" + v2);
            }
        }, 0);
        return 0;
    }

    /**
     * Delivers a single event, wrapped in a new list, with code 0. Nothing is accumulated.
     */
    public static void notifyRetrieveWatching4jni(final long freq, final int programNum, final int eventId, final String eventName, final long startTime, final long endTime) {
        CommTools.Debug.d_if(CommTools.Debug.closeDebug, TAG, "notifyRetrieveWatching4jni-->>freq:" + freq + ",programNum:" + programNum + ",eventId:" + eventId + ",eventName:" + eventName);
        postDelayed4callBack(new Runnable() {
            @Override
            public void run() {
                if (retrieveWatchingListener != null) {
                    ArrayList<ProgramEvent> list = new ArrayList<>();
                    ProgramEvent event = new ProgramEvent(freq, programNum, eventId, eventName, startTime, endTime);
                    list.add(event);
                    CommTools.Debug.d_if(CommTools.Debug.closeDebug, TAG, "notifyRetrieveWatching4jni--onWatching freq:" + freq + ",programNum:" + programNum + ",eventId:" + eventId + ",eventName:" + eventName + "," + event.toString());
                    retrieveWatchingListener.onWatching(freq + "", programNum, list, 0);
                }
            }
        }, 0);
    }

    /*
     Loop Add Event to list and return.
     */
    public static void notifyRetrieveWatching4jni(final long freq, final int programNum, final int eventId, final String eventName, final long startTime, final long endTime, final int size, final int index, final int eventType) {
        // Native code sends one event per call with index from 0 to size-1. For size 3, index 0
        // clears the accumulator, indexes 0, 1 and 2 each add an event, and index 2 delivers all
        // three with eventType. With size 1, a single call clears, adds and delivers.
        CommTools.Debug.d_if(CommTools.Debug.closeDebug, TAG, "notifyRetrieveWatching4jni-->>freq:" + freq + ",programNum:" + programNum + ",eventId:" + eventId + ",eventName:" + eventName + ",size:" + size + ",index:" + index + ",eventType:" + eventType);
        postDelayed4callBack(new Runnable() {
            @Override
            public void run() {
                if (index == 0) {
                    Log.d(TAG, "notifyRetrieveWatching4jni clear eventsFromJni4watching");
                    eventsFromJni4watching.clear();
                }
                ProgramEvent event = new ProgramEvent(freq, programNum, eventId, eventName, startTime, endTime);
                eventsFromJni4watching.add(event);
                CommTools.Debug.d_if(CommTools.Debug.closeDebug, TAG, "notifyRetrieveWatching4jni--add freq:" + freq + ",programNum:" + programNum + ",eventsFromJni4watching.size:" + eventsFromJni4watching.size() + ",event:" + event.toString() + ",size:" + size + ";index:" + index);
                // Events are added even when no listener is set. The accumulator then holds the
                // batch until the next index 0 clears it.
                if (index == size - 1) {
                    Log.d(TAG, "notifyRetrieveWatching4jni retrieveWatchingListener:" + retrieveWatchingListener + ",index:" + index + ",size:" + size);
                    if (retrieveWatchingListener != null) {
                        for (int i = 0; i < eventsFromJni4watching.size(); i++) {
                            CommTools.Debug.d_if(CommTools.Debug.closeDebug, TAG, "notifyRetrieveWatching4jni--onWatching freq:" + freq + ",programNum:" + programNum + ",eventsFromJni4watching:" + eventsFromJni4watching.size() + "i:" + i + ",event:" + eventsFromJni4watching.get(i).toString());
                        }
                        retrieveWatchingListener.onWatching(freq + "", programNum, eventsFromJni4watching, eventType);
                    }
                }
            }
        }, 0);
    }

    /**
     * Delivers a whole batch at once and takes the program number from the first event. A null or
     * empty list, or no registered listener, leaves the accumulator untouched and delivers
     * nothing.
     */
    public static void notifyRetrieveWatching4jni2(final long freq, final ArrayList<ProgramEvent> list, final int eventType) {
        CommTools.Debug.d_if(CommTools.Debug.closeDebug, TAG, "notifyRetrieveWatching4jni2-->>freq:" + freq + ",eventType:" + eventType + ",list.size:" + (list != null ? list.size() : "0"));
        postDelayed4callBack(new Runnable() {
            @Override
            public void run() {
                CommTools.Debug.d_if(CommTools.Debug.closeDebug, TAG, "notifyRetrieveWatching4jni--add freq:" + freq + ",list.size:" + (list != null ? list.size() : "0"));
                if (retrieveWatchingListener != null) {
                    if (list != null && list.size() > 0) {
                        eventsFromJni4watching.clear();
                        eventsFromJni4watching.addAll(list);
                        int programNum = eventsFromJni4watching.get(0).getProgramNum();
                        for (int i = 0; i < eventsFromJni4watching.size(); i++) {
                            CommTools.Debug.d_if(CommTools.Debug.closeDebug, TAG, "notifyRetrieveWatching4jni--onWatching freq:" + freq + ",programNum:" + programNum + ",eventsFromJni4watching:" + eventsFromJni4watching.size() + "i:" + i + ",event:" + eventsFromJni4watching.get(i).toString());
                        }
                        retrieveWatchingListener.onWatching(freq + "", programNum, eventsFromJni4watching, eventType);
                    }
                }
            }
        }, 0);
    }

    /**
     * notify from jni when the retrieve status changes.
     *
     * @param freq   frequency.
     * @param status one of TYPE_RETRIEVE_*
     */
    public static void notifyRetrieveStatus4jni(final long freq, int status) {
        Log.d(TAG, "notifyRetrieveStatus4jni-->>freq:" + freq + ",status:" + status);
        postDelayed4callBack(new Runnable() {
            @Override
            public void run() {
                // The status is stored before the listener check, so the duplicate-start check in
                // startRetrieve works even when no listener is registered.
                retrieveFreqFromJni = freq;
                retrieveStatusFromJni = status;
                if (retrieveListener != null) {
                    // FINISH maps to onRetrieveStop(true) and ABORT to onRetrieveStop(false).
                    // onRetrieveProgress is not called from here.
                    switch (status) {
                        case TYPE_RETRIEVE_START:
                            retrieveListener.onRetrieveStart(freq + "");
                            break;
                        case TYPE_RETRIEVE_FINISH:
                            retrieveListener.onRetrieveStop(freq + "", true);
                            break;
                        case TYPE_RETRIEVE_ABORT:
                            retrieveListener.onRetrieveStop(freq + "", false);
                            break;
                        default:
                            break;
                    }
                }
            }
        }, 0);
    }

    /**
     * Runs synchronously on the calling native thread and is not queued, so the status goes
     * straight back to native code. It needs sqliteManager to exist.
     */
    public static int checkData4jni(long freq) {
        return sqliteManager.queryDataStatus(freq, overLapTime);
    }

    public static int dropData4jni(final long freq, final long start) {
        // Deletion is queued on the processing thread, so it runs in order with put batches posted
        // before and after it. The 0 returned does not reflect whether deletion succeeded.
        postDelayed4hProcessFromJni(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "dropData4jni-->>freq:" + freq);
                instance.writeDebugFile(TAG, "dropData4jni-->>freq:" + freq);
                boolean ret = sqliteManager.deleteEvents(freq, start);
                Log.d(TAG, "dropData4jni--<<ret:" + ret);
                instance.writeDebugFile(TAG, "dropData4jni--<<ret:" + ret);
            }
        }, 0);
        return 0;
    }

    public static int putDataBegin4jni(final long freq) {
        // Starts a batch: it marks BEGIN, records the frequency that later events will carry, and
        // empties the buffer left from the previous batch.
        postDelayed4hProcessFromJni(new Runnable() {
            @Override
            public void run() {
                instance.writeDebugFile(TAG, "putDataBegin4jni-->>freq:" + freq + ";eventsFromJni.size():" + (eventsFromJni != null ? eventsFromJni.size() : -1));
                Log.d(TAG, "putDataBegin4jni-->>freq:" + freq + ";eventsFromJni.size():" + (eventsFromJni != null ? eventsFromJni.size() : -1));
                putDataStatus = PUT_DATA_STATUS_BEGIN;
                freqFromJni = freq;
                if (eventsFromJni != null) {
                    eventsFromJni.clear();
                }
                instance.writeDebugFile(TAG, "putDataBegin4jni--<<freq:" + freq + ";eventsFromJni.size():" + (eventsFromJni != null ? eventsFromJni.size() : -1));
                Log.d(TAG, "putDataBegin4jni--<<freq:" + freq + ";eventsFromJni.size():" + (eventsFromJni != null ? eventsFromJni.size() : -1));
            }
        }, 0);
        return 0;
    }

    /**
     * Logs each buffered event whose eventId and start time both match the new event. It only
     * logs, and the caller adds the event anyway. It scans the whole buffer once per call.
     */
    public void debugIsHaveEvent(ProgramEvent event) {
        if (eventsFromJni != null) {
            for (int i = 0; i < eventsFromJni.size(); i++) {
                ProgramEvent e = eventsFromJni.get(i);
                if (e != null) {
                    if (e.getEventId() == event.getEventId()) {
                        if (e.getStartTime() == event.getStartTime()) {
                            instance.writeDebugFile(TAG, "debugIsHaveEvent e:" + e.toString() + ";event:" + event.toString());
                            Log.e(TAG, "debugIsHaveEvent e:" + e.toString() + ";event:" + event.toString());
                        }
                    }
                }
            }
        }
    }

    /**
     * Ignored unless a batch is open. The frequency comes from the batch begin call, not from an
     * argument.
     */
    public static int putData4jni(final int programNum, final int eventId, final String eventName, final long startTime, final long endTime) {
        postDelayed4hProcessFromJni(new Runnable() {
            @Override
            public void run() {
                CommTools.Debug.d_if(CommTools.Debug.closeDebug, TAG, "putData4jni-->>eventId:" + eventId + ",endTime:" + endTime + ",programNum:" + programNum + ",putDataStatus:" + putDataStatus);
                if (putDataStatus == PUT_DATA_STATUS_BEGIN) {
                    ProgramEvent event = new ProgramEvent(freqFromJni, programNum, eventId, eventName, startTime, endTime);
                    CommTools.Debug.d_if(CommTools.Debug.closeDebug, TAG, "putData4jni add eventId:" + eventId + ",endTime:" + endTime + ",programNum:" + programNum);
                    instance.debugIsHaveEvent(event);
                    eventsFromJni.add(event);
                }
            }
        }, 0);
        return 0;
    }

    /**
     * Adds the given events as they are, so each one keeps whatever frequency it already carries.
     * Like putData4jni, it is ignored outside an open batch.
     */
    public static int putData4jni2(final ArrayList<ProgramEvent> list) {
        Log.d(TAG, "puData4jni2-->> list:" + (list != null ? list.size() : "0"));
        postDelayed4hProcessFromJni(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "putData4jni2 in list:" + (list != null ? list.size() : "0"));
                if (putDataStatus == PUT_DATA_STATUS_BEGIN) {
                    eventsFromJni.addAll(list);
                    Log.d(TAG, "putData4jni2 in add eventsFromJni:" + eventsFromJni.size());
                }
            }
        }, 0);
        return 0;
    }

    public static int putDataEnd4jni(final int ok, final long minstart, final long maxend) {
        // Marking END first makes later puts that come without a new begin call get ignored. For
        // example, begin(474000), three puts, then end(0, s, e) calls appendEvents with three
        // events and the range s to e. A non-zero ok skips the write, and the buffer stays until
        // the next begin call.
        postDelayed4hProcessFromJni(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "putDataEnd4jni-->>ok:" + ok + ";eventsFromJni.size:" + (eventsFromJni != null ? eventsFromJni.size() : -1));
                Log.d(TAG, "putDataEnd4jni-->>ok:" + ok + ";eventsFromJni.size:" + (eventsFromJni != null ? eventsFromJni.size() : -1));
                instance.writeDebugFile(TAG, "putDataEnd4jni-->>ok:" + ok + ";eventsFromJni.size:" + (eventsFromJni != null ? eventsFromJni.size() : -1));
                putDataStatus = PUT_DATA_STATUS_END;
                if (ok == 0) {
                    Log.d(TAG, "putDataEnd4jni--spendTime>>size:" + ((eventsFromJni != null) ? eventsFromJni.size() : -1));
                    boolean ret = sqliteManager.appendEvents(eventsFromJni, minstart, maxend);
                    Log.d(TAG, "putDataEnd4jni--spendTime<<size:" + ((eventsFromJni != null) ? eventsFromJni.size() : -1) + ",ret:" + ret);
                    instance.writeDebugFile(TAG, "putDataEnd4jni--ret:" + ret);
                }
            }
        }, 0);
        return 0;
    }

    /**
     * Only key 0 is accepted, and other keys return -1. For example, "30" sets the overlap to 30.
     * A value that cannot be parsed leaves the previous overlap in place, and the call still
     * returns 0.
     */
    public static int setConfig(int key, String value) {
        Log.d(TAG, "setConfig-->> optionType:" + key + ",value:" + value);
        final int TYPE_CONFIG_OVERLAP = 0;
        if (key == TYPE_CONFIG_OVERLAP) {
            try {
                overLapTime = Integer.parseInt(value);
            } catch (Exception e) {
                Log.e(TAG, "setConfig e:" + e);
            }
        } else {
            return -1;
        }
        return 0;
    }

    public static String getLibPath(String libName) {
        Log.d(TAG, "getLibPath-->>libName:" + libName);
        return "Hi";
    }


    /**
     * Frequencies arrive as decimal strings on the callback thread.
     */
    public interface RetrieveListener {
        void onRetrieveStart(String freq);

        void onRetrieveProgress(String freq, String progress);

        void onRetrieveStop(String freq, boolean ok);
    }

    public interface DataListener {
        void onDataUpdated(String freq);

        void onDataExpired(String freq);

        void onDataRemoved(String freq);
    }

    /**
     * code is the eventType sent by native code, or 0 for the single-event form. The list may be
     * the shared accumulator, which is reused by later batches.
     */
    public interface RetrieveWatchingListener {
        void onWatching(String freq, int pid, ArrayList<ProgramEvent> list, int code);
    }

}
