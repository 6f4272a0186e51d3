package com.melsadex.xhook;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Debug;
import android.os.FileObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.system.Os;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import cn.melsadex.android.CallbackT;
import cn.melsadex.android.Func;
import cn.melsadex.android.reflect.SysUtils;
import cn.melsadex.android.util.CrashMonitor;
import cn.melsadex.android.util.IOUtils;
import cn.melsadex.android.util.ThreadUtils;

import com.bytedance.android.bytehook.ByteHook;
import com.melsadex.breakpad.BreakpadInit;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import ru.belmedor.jndcrash.Crasher;
import ru.belmedor.jndcrash.NDCrash;
import ru.belmedor.jndcrash.NDCrashError;
import ru.belmedor.jndcrash.NDCrashHelper;
import ru.belmedor.jndcrash.NDCrashUnwinder;

/**
 * The constructor is private and sMe is the only instance created, so `this` and sMe are the same
 * object in every instance method. Func lets other code drive the class by operation name through
 * call.
 */
public final class NativeHandler implements Thread.UncaughtExceptionHandler, Func {
    static final String TAG = "[xhook]" + NativeHandler.class.getSimpleName();
    /**
     * Line count at which the work loop closes the current file and starts a new one.
     */
    public static final int SINGLE_FILE_MAX = 1000;
    public static final int MAX_LOG_FILES = 100;
    /**
     * tagNames turns a priority into the letter written as "prio" in JSON. tagValues goes the
     * other way, for logcat lines and setTagLevels strings. Both "A" and "F" parse to ASSERT, so
     * the reverse mapping is not one-to-one.
     */
    public static final Map<Integer, String> tagNames = new HashMap<>();
    public static final Map<String, Integer> tagValues = new HashMap<>();
    /**
     * Read once at class load. The value 0 selects in-process NDCrash, 1 selects the
     * out-of-process NDCrash daemon, and any other value selects Breakpad (see init and
     * initBgProcess).
     */
    public static int sNdCrashMode = Integer.parseInt(SysUtils.getSysSpProp("xhook.crash.mode", "2"));
    public static NativeHandler sMe = new NativeHandler();
    /**
     * Counts calls to onMsgDropped and is reported in the throughput line written at each file
     * rollover.
     */
    private static final AtomicLong sDroppedMsgCount = new AtomicLong();
    /**
     * Makes initBgProcess start the daemon at most once per process. It is left false when the
     * crash mode skips the daemon.
     */
    private static boolean bgInited = false;

    static {
        tagNames.put(Log.VERBOSE, "V");
        tagNames.put(Log.DEBUG, "D");
        tagNames.put(Log.INFO, "I");
        tagNames.put(Log.WARN, "W");
        tagNames.put(Log.ERROR, "E");
        tagNames.put(Log.ASSERT, "A");
        tagValues.put("V", Log.VERBOSE);
        tagValues.put("D", Log.DEBUG);
        tagValues.put("I", Log.INFO);
        tagValues.put("W", Log.WARN);
        tagValues.put("E", Log.ERROR);
        tagValues.put("A", Log.ASSERT);
        tagValues.put("F", Log.ASSERT);
    }

    /**
     * Set only after the native hook has started or the logcat process has been spawned. The
     * setters use it, together with logcatReader == null, to decide whether native calls can be
     * made.
     */
    private boolean inited = false;
    /**
     * When false, the crash handlers only flush the native direct log, and setLogLevel ignores
     * calls.
     */
    public boolean enabled = false;
    /**
     * Minimum priority that is captured. The value -1 ends the work loop, makes readLog return
     * null, and is passed to native code to stop capture there.
     */
    private int logLevel = 0;
    private int logPrioDelta = 0;
    /**
     * Elapsed-realtime stamp taken in init; markPatchState uses it to tell whether a crash came
     * soon after start.
     */
    private long initTime;
    /**
     * Elapsed-realtime when the current file was opened; the five-minute rollover is measured from
     * here.
     */
    private long logStartTime;
    private int msgCount;
    private Context ctx;
    private File logFolder;
    /**
     * File being written now. getFinishedLogFiles excludes it, and its path goes to
     * logFileCallback after rollover.
     */
    private File currentLogFile;
    /**
     * Receives the absolute path of each file closed by rollover, with code 0.
     */
    private CallbackT<String> logFileCallback;
    private long lastFlushTime;
    private HandlerThread workThread;
    private Handler workHandler;
    /**
     * tags and levels are parallel arrays. They are held here so that init can apply them after
     * the library loads; they are only applied when their lengths match.
     */
    private String[] tags;
    private int[] levels;
    /**
     * Owned by the work thread. A null value means the next entry makes ensureWriter open a new
     * file.
     */
    private PrintWriter logWriter;
    /**
     * A non-null value means the logcat fallback is active. Every native setter call is skipped
     * while it is set.
     */
    private BufferedReader logcatReader;
    private FileObserver fileObserver;
    /**
     * Cleared by the crash handlers so that the work loop stops after its current entry.
     */
    private boolean running = true;
    public final BaseParams baseParams = new BaseParams();
    /**
     * df formats JSON "time" values and parses logcat timestamps. dfFName names the files, so two
     * files opened in the same millisecond get the same name.
     */
    private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private SimpleDateFormat dfFName = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss_SSS");
    /**
     * Supplies the year, which threadtime logcat lines do not carry.
     */
    private SimpleDateFormat dfYear = new SimpleDateFormat("yyyy");
    /**
     * Handles the single start message that init sends. The loop holds the work thread until it
     * ends, so anything posted to workHandler (such as saveLog from uncaughtException) runs only
     * after the loop exits.
     */
    private Handler.Callback callback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Time of the first entry in the current file, used only for the throughput log line.
            long firstLogTime = 0;
            // The loop stops on a crash (running), on any write failure (writeError, which is
            // static and never reset), or when the level becomes -1.
            while (running && !writeError && logLevel != -1) {
                try {
                    LogEntry entry;
                    // Selects the data source: lines parsed from logcat, or entries pulled from
                    // the native library.
                    if (logcatReader != null) {
                        entry = readLog();
                    } else {
                        entry = getLog();
                    }
                    // No entry is ready. Sleeping for 4 ms keeps the loop from spinning at full
                    // CPU while idle.
                    if (entry == null) {
                        Thread.sleep(4);
                        continue;
                    }
                    Thread.yield();
                    if (firstLogTime == 0) {
                        firstLogTime = entry.time;
                    }
                    // ensureWriter returns true on failure and has already set writeError.
                    // Returning here ends the loop.
                    if (ensureWriter()) {
                        return true;
                    }
                    // One JSON object per line, so each file is newline-delimited JSON.
                    logWriter.println(logToJson(entry));
                    msgCount++;
                    long curTime = SystemClock.elapsedRealtime();
                    // Flushes at most about once a second, but an ASSERT entry is flushed at once
                    // so fatal lines reach disk before the process can die.
                    if (curTime - lastFlushTime > 1000 || entry.prio == Log.ASSERT) {
                        logWriter.flush();
                        lastFlushTime = curTime;
                        curTime = SystemClock.elapsedRealtime();
                    }
                    long endTime = curTime - logStartTime;
                    // Rolls over after 1000 lines or 300 000 ms since the file was opened. For
                    // example, 1000 entries arriving in 40 s close the file at 40 s, while a quiet
                    // file closes at five minutes.
                    if (msgCount >= SINGLE_FILE_MAX || endTime >= 300 * 1000) {// 5分钟 或 1000条日志开启新文件写入
                        long msgTimeDelta = entry.time - firstLogTime;
                        Log.d(TAG, "log throughput msgCount = " + msgCount + ", msgTimeDelta = " + msgTimeDelta + ", usedTime = " + endTime + ", mps=" + msgCount * 1000L / endTime + ", msgDropped = " + sDroppedMsgCount.get());
                        logWriter.flush();
                        // Nulling the writer makes the next entry open a fresh, time-named file
                        // through ensureWriter.
                        logWriter.close();
                        logWriter = null;
                        if (currentLogFile != null) {
                            Log.i(TAG, "log file = " + currentLogFile + ", len = " + currentLogFile.length());
                        }
                        firstLogTime = 0;
                        // Pruning runs after each rollover, so the file count stays near the limit
                        // while the app runs.
                        clearOldLogFiles();
                        if (logFileCallback != null) {
                            logFileCallback.onCallback(0, currentLogFile.getAbsolutePath());
                        }
                    }
                } catch (Exception e) {
                    writeError = true;
                    if (logcatReader == null) {
                        logLevel(-1);
                    }
                }
            }
            // Runs on every exit from the loop, so native capture is turned off whenever the Java
            // drain stops.
            if (logcatReader == null) {
                logLevel(-1);
            }
            if (logWriter != null) {
                IOUtils.closeSilently(logWriter);
                logWriter = null;
            }
            return true;
        }
    };
    /**
     * Matches `logcat -v threadtime` lines. The groups are: 1 month-day time with milliseconds, 2
     * pid, 3 tid, 4 priority letter, 5 tag, 6 message. The pid and tid fields are five characters
     * padded with spaces.
     */
    final String regex = "(\\d\\d\\-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d\\d\\d) ([ \\d]{5}) ([ \\d]{5}) ([A-Z]) ([^:]*): (.*)";
    Pattern logLinePattern;
    private static boolean writeError = false;
    /**
     * Sequence number shared by logToJson, writeLogEntry2 and onMsgDropped. Dropped messages still
     * use up an index, so gaps in msg_idx show where entries were lost.
     */
    private final AtomicLong sMsgIdx = new AtomicLong();
    /**
     * Separator and key prefixes for the flat key=value payload built by writeLogEntry2.
     */
    final String flatSep = ",";
    final String flavorKey = "flavor=";
    final String verCodeKey = "verCode=";
    final String verNameKey = "verName=";
    final String miniFlavorKey = "miniFlavor=";
    final String tvIdKey = "tv_id=";
    final String deviceKey = "device=";
    final String logIdKey = "log_id=";
    final String tagKey = "tag=";


    private NativeHandler() {
    }

    /**
     * Reads one logcat line and returns null when the level is -1, when the line does not match,
     * or when its priority is below logLevel. At end of stream readLine gives null, and the
     * exception raised by matching it is swallowed, so the result is also null. An unknown
     * priority letter fails when unboxed and also yields null.
     */
    private LogEntry readLog() {
        try {
            String line = logcatReader.readLine();
            // Checked after the blocking read, so a level change takes effect on the next line.
            if (logLevel == -1) {
                return null;
            }
            if (logLinePattern == null) {
                logLinePattern = Pattern.compile(regex);
            }
            Matcher matcher = logLinePattern.matcher(line);
            if (matcher.matches()) {
                Integer prio = tagValues.get(matcher.group(4));
                if (prio >= logLevel) {
                    // Uses the tid as threadid. The year is prepended so that the string fits df's
                    // "yyyy-MM-dd HH:mm:ss.SSS" pattern; the time is taken as local time in the
                    // current year.
                    return new LogEntry(Integer.parseInt(matcher.group(3).trim()), prio, df.parse(dfYear.format(new Date()) + "-" + matcher.group(1)).getTime(), matcher.group(5), matcher.group(6));
                }
            } else {
                Log.d(TAG, "");
            }
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Returns true on failure and false once a writer is ready. It opens a buffered (8 KB) writer
     * on a new time-named file made readable by all users, and resets the line count and the
     * rollover clock. An existing file with the same name is opened again and its content
     * replaced.
     */
    public boolean ensureWriter() throws IOException {
        if (logWriter == null) {
            File file = new File(logFolder, dfFName.format(new Date()) + ".log");
            if (!file.exists()) {
                if (!file.createNewFile()) {
                    writeError = true;
                    if (logcatReader == null) {
                        logLevel(-1);
                    }
                    return true;
                }
            }
            file.setReadable(true, false);
            logWriter = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(file), 8192)));
            currentLogFile = file;
            msgCount = 0;
            logStartTime = SystemClock.elapsedRealtime();
        }
        return false;
    }

    public long getMsgIdx() {
        return sMsgIdx.get();
    }


    /**
     * Static, so it can be called without holding the instance. It advances the shared index
     * without writing anything, which leaves a gap in the sequence.
     */
    public static void onMsgDropped() {
        sMe.sMsgIdx.incrementAndGet();
        sDroppedMsgCount.incrementAndGet();
    }

    /**
     * Binary record: the bytes '{' and '>', two shorts set to 1, the time as a long, the next
     * index as a long, the thread id as an int, the low byte of prio, the payload length and the
     * message length as ints, then the payload bytes and the message bytes. DataOutputStream
     * writes all values big-endian, and both lengths count bytes, not characters.
     */
    public void writeLogEntry2(DataOutputStream writer, LogEntry entry) throws IOException {
        writer.write('{');
        writer.write('>');
        writer.writeShort(1);
        writer.writeShort(1);
        writer.writeLong(entry.time);
        writer.writeLong(sMsgIdx.incrementAndGet());
        writer.writeInt(entry.threadid);
        writer.write(entry.prio);
        // When a device id exists, it goes in tv_id and the device field takes appId. Otherwise
        // tv_id stays empty and device takes deviceId.
        boolean hasTvId = SysUtils.hasDeviceId();
        StringBuilder sb = new StringBuilder();
        sb.append(flavorKey).append(baseParams.buildFlavor);
        sb.append(flatSep);
        sb.append(verCodeKey).append(baseParams.versionCode);
        sb.append(flatSep);
        sb.append(verNameKey).append(baseParams.versionName);
        sb.append(flatSep);
        // Null values are written as an empty value after the key, so every record keeps the same
        // key order.
        sb.append(miniFlavorKey);
        if (baseParams.miniFlavor != null) {
            sb.append(baseParams.miniFlavor);
        }
        sb.append(flatSep);
        sb.append(tvIdKey);
        if (hasTvId) {
            sb.append(SysUtils.getDeviceId());
        }
        sb.append(flatSep);

        sb.append(deviceKey).append(hasTvId ? baseParams.appId : baseParams.deviceId);
        sb.append(flatSep);

        sb.append(logIdKey);
        if (baseParams.logId != null) {
            sb.append(baseParams.logId);
        }
        sb.append(flatSep);

        sb.append(tagKey);
        if (entry.tag != null) {
            sb.append(entry.tag);
        }

        // The payload and the message are encoded with the platform default charset (UTF-8 on
        // Android). Multi-byte characters make the byte lengths larger than the string lengths.
        byte[] payload = sb.toString().getBytes();
        writer.writeInt(payload.length);

        byte[] msg = null;
        if (entry.msg != null) {
            msg = entry.msg.getBytes();
        }
        writer.writeInt(msg != null ? msg.length : 0);
        writer.write(payload);
        if (msg != null) {
            writer.write(msg);
        }
    }

    /**
     * Builds one log line. An unknown priority is written as its number. tv_id is written only
     * when a device id exists, and in that case device comes from the ipanel.app.id system
     * property rather than baseParams. log_id is skipped when empty. org.json drops a key whose
     * value is null, so a null miniFlavor, tag or msg leaves that key out.
     */
    public JSONObject logToJson(LogEntry entry) throws JSONException {
        String tagP = tagNames.get(entry.prio);
        if (tagP == null) {
            tagP = "" + entry.prio;
        }
        JSONObject jo = new JSONObject();
        jo.put("flavor", baseParams.buildFlavor);
        jo.put("verCode", baseParams.versionCode);
        jo.put("verName", baseParams.versionName);
        jo.put("miniFlavor", baseParams.miniFlavor);
        if (SysUtils.hasDeviceId()) {
            jo.put("tv_id", SysUtils.getDeviceId());
            jo.put("device", SysUtils.getSysSpProp("ipanel.app.id"));
        } else {
            jo.put("device", baseParams.deviceId);
        }
        if (!TextUtils.isEmpty(baseParams.logId)) {
            jo.put("log_id", baseParams.logId);
        }

        jo.put("time", df.format(new Date(entry.time)));
        jo.put("threadid", entry.threadid);
        jo.put("prio", tagP);
        jo.put("tag", entry.tag);
        jo.put("msg", entry.msg);
        // Uses getAndIncrement here but incrementAndGet in writeLogEntry2, so on a fresh counter
        // the JSON path starts at 0 and the binary path starts at 1.
        jo.put("msg_idx", sMsgIdx.getAndIncrement());
        return jo;
    }

    /**
     * Lists the .log files other than the one being written, oldest modification time first. An
     * empty list is returned when init has not set the folder or the folder cannot be listed.
     */
    public List<File> getFinishedLogFiles() {
        if (logFolder == null) {
            return Collections.emptyList();
        }
        File[] arr = logFolder.listFiles((dir, name) -> {
            if (currentLogFile != null && currentLogFile.getName().equals(name)) {
                return false;
            }
            return name.endsWith(".log");
        });
        if (arr == null) {
            return Collections.emptyList();
        }
        List<File> list = Arrays.asList(arr);
        Collections.sort(list, (lhs, rhs) -> compareLong(lhs.lastModified(), rhs.lastModified()));
        return list;
    }

    /**
     * The limit comes from the xhook.max_log_file property and defaults to 100 files. A
     * non-numeric value throws.
     */
    public void clearOldLogFiles() {
        int maxLogFiles = Integer.parseInt(SysUtils.getSysSpProp("xhook.max_log_file", "100"));
        clearLogFiles(maxLogFiles);
    }

    /**
     * When more than maxLogFiles .log files exist, deletes the oldest extras, ranked by
     * lastModified. For example, 105 files with a limit of 100 remove the 5 oldest. The file
     * currently being written is counted like any other. logFolder must already be set, so callers
     * run this only after init has set it.
     */
    public void clearLogFiles(int maxLogFiles) {
        File[] arr = logFolder.listFiles((dir, name) -> name.endsWith(".log"));
        if (arr == null) {
            return;
        }
        List<File> list = Arrays.asList(arr);
        Log.d(TAG, "clearOldLogFiles max = " + maxLogFiles + ", list.size = " + list.size());

        if (list.size() > maxLogFiles) {
            Collections.sort(list, (lhs, rhs) -> compareLong(lhs.lastModified(), rhs.lastModified()));
            // When the ipanel.debug.path property names a directory that contains es_log, each
            // file is first copied there. The delete below happens whether or not the copy
            // succeeded.
            String valStr = System.getProperty("ipanel.debug.path");
            File esFolder = TextUtils.isEmpty(valStr) ? null : new File(new File(valStr), "es_log");
            boolean esFolderOk = esFolder != null && esFolder.exists() && esFolder.isDirectory();
            Log.d(TAG, "clearOldLogFiles esFolder = " + esFolder + ", esFolderOk = " + esFolderOk);
            Log.d(TAG, "file size = " + list.size() + ", first = " + list.get(0).getName() + ", last = " + list.get(list.size() - 1).getName());
            for (int i = 0; i < list.size() - maxLogFiles; i++) {
                File oldLogFile = list.get(i);
                if (esFolderOk) {
                    // 复制到es_log文件夹
                    try {
                        IOUtils.fileCopy(oldLogFile, new File(esFolder, oldLogFile.getName()));
                    } catch (IOException e) {
                        Log.i(TAG, "fail to copy oldLogFile  " + oldLogFile.getAbsolutePath() + " to es_log folder");
                    }
                } else {
                    Log.i(TAG, "delete oldLogFile " + oldLogFile.getAbsolutePath() + ", len = " + oldLogFile.length());
                }
                oldLogFile.delete();
            }
        }
    }

    /**
     * Same ordering as Long.compare: -1, 0 or 1.
     */
    public static int compareLong(long lhs, long rhs) {
        return (lhs < rhs) ? -1 : ((lhs == rhs) ? 0 : 1);
    }

    /**
     * Marks the patch as failed only when the crash comes within 15 s of init, or when
     * elapsedRealtime (counted from boot) is below 300 000 ms. delta is whole seconds, so a
     * crash 15 999 ms after init still qualifies. The version is the text before the first '@' in
     * app.patch.result. "2" is written into files/app_patch/<version>/state, and only if that file
     * already exists.
     */
    private void markPatchState() {
        long now = SystemClock.elapsedRealtime();
        long delta = (now - initTime) / 1000;
        if (delta <= 15 || now < 5 * 60 * 1000) {
            String result = System.getProperty("app.patch.result");

            if (result != null) {
                // 刚启动马上遇到异常，可能是补丁导致的，标记补丁加载状态为错误
                int i = result.indexOf("@");
                if (i != -1) {
                    String ver = result.substring(0, i);
                    File state = new File(ctx.getFilesDir(), "app_patch/" + ver + "/state");
                    if (state.exists()) {
                        try {
                            Log.d(TAG, "mark patch error for " + state.getAbsolutePath() + ", delta = " + delta);
                            IOUtils.streamCopy(new ByteArrayInputStream("2".getBytes()), new FileOutputStream(state), true);
                        } catch (Exception e) {
                            Log.w(TAG, e);
                        }
                    }
                }
            }
        } else {
            Log.d(TAG, "markPatchState skipped delta = " + delta + ", bootTime = " + now);
        }

    }

    /**
     * Static entry point for a native crash, taking the signal number and stack text. When logging
     * is disabled, it only flushes the native direct log. Otherwise it stops capture, checks the
     * patch state, and joins the work thread so that its writer is closed before the crash file is
     * written. Failures while writing are swallowed.
     */
    public static void onNativeCrashed(int signal, String stack) {
        if (!sMe.enabled) {
            // 关闭了也得补一下日志
            sMe.flushDirectLog();
            return;
        }
        sMe.setLogLevel(-1);
        sMe.markPatchState();
        Log.e(TAG, "FATAL onNativeCrashed signal = " + signal);
        Log.e(TAG, stack);
        sMe.running = false;
        // The join happens only when tryQuitSafely reports success.
        if (ThreadUtils.tryQuitSafely(sMe.workThread)) {
            try {
                sMe.workThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        try {
            sMe.saveLogcat(Thread.currentThread(), "FATAL", null, signal, stack);
        } catch (Exception ex) {

        }
    }

    /**
     * Writes a crash or ANR report to its own time-named file. The thread argument selects the
     * native-crash form, a null thread with a trace selects the ANR form, and the tag becomes the
     * tag of every record.
     */
    private void saveLogcat(Thread thread, String tag, final String trace, final int signal, final String stack) throws IOException {
        String fileName = dfFName.format(new Date()) + ".log";
        final File file = new File(logFolder, fileName);
        if (!file.exists()) {
            if (!file.createNewFile()) {
                Log.e(TAG, "saveLogcat failed to create file " + file.getName());
                return;
            }
        }
        file.setReadable(true, false);
        Log.e(TAG, "saveLogcat to " + file.getAbsolutePath());

        // Text is buffered until an append carries a newline, and the buffer is then written as
        // one ASSERT JSON line. For example, println("abc") buffers "abc" and then emits a record
        // whose msg is "abc\n". A multi-line string passed to println becomes one record, followed
        // by a record holding only "\n". Only text that goes through append is converted;
        // PrintWriter's write and print methods go straight to the file. Text still buffered
        // without a newline at close is not written.
        PrintWriter pw = new PrintWriter(file) {
            StringBuilder buffer = new StringBuilder();

            @Override
            public PrintWriter append(CharSequence csq) {
                try {
                    String segment = csq.toString();
                    buffer.append(csq);
                    if (segment.contains("\n")) {
                        LogEntry entry = new LogEntry(android.util.Log.ASSERT, tag, buffer.toString());
                        JSONObject jo = logToJson(entry);
                        String text = jo.toString();
                        super.append(text);
                        super.append("\n");
                        buffer = new StringBuilder();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return this;
            }

            @Override
            public void println(String x) {
                append(x);
                append("\n");
            }
        };
        if (thread != null) {
            pw.println(getVersionPrefix() + "Native Exception in thread- " + thread.getName() + "-" + thread.getId() + ", signal=" + signal);
            if (stack != null) {
                pw.println(stack);
            }
        } else if (trace != null) {
            pw.println("ANR traces:");
            BufferedReader br = new BufferedReader(new StringReader(trace));
            String line;
            while ((line = br.readLine()) != null) {
                pw.println(line);
            }
        }
        Log.e(TAG, "save stack end");
        // ndcrash.txt is where NDCrash modes 0 and 1 write their report, in the same folder. It is
        // added to this report and then deleted, so each report is attached once.
        File fl = new File(logFolder, "ndcrash.txt");
        if (fl.exists()) {
            pw.println("NDCrashInfo:");
            String text = IOUtils.loadFileText(fl.getAbsolutePath(), "UTF-8");
            Log.e(TAG, text);
            pw.println(text);
            fl.delete();
        }
        printBaseParams(pw);
        CrashMonitor.printAppInfo(pw, ctx);
        pw.close();
        Log.e(TAG, "saveLogcat end");
    }

    /**
     * When logging is disabled, it only flushes the native direct log and returns.
     */
    @Override
    public void uncaughtException(final Thread thread, final Throwable ex) {
        if (!enabled) {
            // 关闭了也得补一下日志
            flushDirectLog();
            return;
        }
        setLogLevel(-1);
        markPatchState();
        Log.d(TAG, "uncaughtException start");

        // saveLog is posted after running is cleared. The loop exits, the handler then runs
        // saveLog, and quitSafely lets the posted message run before the looper stops, so after
        // the join the report is on disk.
        running = false;
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    saveLog(thread, ex);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        if (ThreadUtils.tryQuitSafely(workThread)) {
            try {
                Log.d(TAG, "uncaughtException join workThread");
                workThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "uncaughtException end");
    }

    /**
     * Writes a Java crash report as FATAL JSON records, using the same buffering writer as
     * saveLogcat. Here println(Object) and println() are also routed through append, so the lines
     * of ex.printStackTrace each become their own record.
     */
    private void saveLog(Thread thread, Throwable ex) throws IOException {
        String fileName = dfFName.format(new Date()) + ".log";
        final File file = new File(logFolder, fileName);
        if (!file.exists()) {
            if (!file.createNewFile()) {
                Log.d(TAG, "saveLog failed to create file " + file.getName());
                return;
            }
        }
        file.setReadable(true, false);
        Log.d(TAG, "saveLog to " + file.getAbsolutePath());

        final String tag = "FATAL";
        PrintWriter pw = new PrintWriter(file) {
            StringBuilder buffer = new StringBuilder();

            @Override
            public PrintWriter append(CharSequence csq) {
                try {
                    String segment = csq.toString();
                    buffer.append(csq);
                    if (segment.contains("\n")) {
                        LogEntry entry = new LogEntry(android.util.Log.ASSERT, tag, buffer.toString());
                        JSONObject jo = logToJson(entry);
                        String text = jo.toString();
                        super.append(text);
                        super.append("\n");
                        buffer = new StringBuilder();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return this;
            }

            @Override
            public void println(String x) {
                append(x);
                append("\n");
            }

            @Override
            public void println(Object x) {
                println(String.valueOf(x));
            }

            @Override
            public void println() {
                append("\n");
            }
        };

        Log.e(TAG, "uncaughtException", ex);
        // The header, the thread, the localized message and the full stack trace are joined into
        // one multi-line string, which becomes a single record.
        String msg = getVersionPrefix();
        msg += "Java Exception in thread- " + thread.getName() + "-" + thread.getId() + "\n";
        msg += ex.getLocalizedMessage();
        msg += Log.getStackTraceString(ex);
        // For an OutOfMemoryError, it runs the GC and then uses the hidden
        // Debug.countInstancesOfClass through reflection to add View, Activity and Bitmap counts,
        // the thread count and all thread stacks. Any failure here is ignored, and the report goes
        // on without these lines.
        if (ex instanceof OutOfMemoryError) {
            try {
                System.gc();
                Method method = Debug.class.getDeclaredMethod("countInstancesOfClass", Class.class);
                method.setAccessible(true);
                msg += "View count = " + method.invoke(null, View.class) + "\n";
                msg += "Activity count = " + method.invoke(null, Activity.class) + "\n";
                msg += "Bitmap count = " + method.invoke(null, Bitmap.class) + "\n";
                msg += "Thread count = " + Thread.activeCount();
                msg += "\n\n";
                StringWriter sw = new StringWriter();
                PrintWriter pww = new PrintWriter(sw);
                CrashMonitor.printThreadStack(pww);
                msg += sw.toString();
            } catch (Exception e) {
            }
        }
        pw.println(msg);
        ex.printStackTrace(pw);

        printBaseParams(pw);
        CrashMonitor.printAppInfo(pw, ctx);
        CrashMonitor.printDeviceInformation(pw, ctx);
        // With a limit of 100, per-descriptor lines appear only when more than 100 descriptors are
        // open; otherwise only the count is written.
        printFdInfo(pw, 100);
        CrashMonitor.printThreadStack(pw);
        pw.close();
    }

    /**
     * Five "key: value" lines. A null field prints as "null".
     */
    private String getVersionPrefix() {
        String msg = "flavor: " + baseParams.buildFlavor + "\n";
        msg += "version: " + baseParams.versionCode + "/" + baseParams.versionName + "\n";
        msg += "miniFlavor: " + baseParams.miniFlavor + "\n";
        msg += "public_release_id: " + baseParams.publicReleaseId + "\n";
        msg += "mini_release_id: " + baseParams.miniReleaseId + "\n";
        return msg;
    }

    /**
     * Writes the base params and then every entry of the system SharedPreferences from SysUtils,
     * one "SP:" line each.
     */
    private void printBaseParams(PrintWriter pw) {
        pw.println("flavor: " + baseParams.buildFlavor);
        pw.println("verCode: " + baseParams.versionCode);
        pw.println("verName: " + baseParams.versionName);
        pw.println("device: " + baseParams.deviceId);
        pw.println("miniFlavor: " + baseParams.miniFlavor);
        SharedPreferences sp = SysUtils.getSysSp(ctx);
        Map<String, ?> all = sp.getAll();
        if (all != null) {
            for (Map.Entry<String, ?> entry : all.entrySet()) {
                pw.println("SP: " + entry.getKey() + ": " + entry.getValue());
            }
        }
    }

    /**
     * Maps the operation name to an index, then runs it. An unknown name leaves the index at -1
     * and returns null. Only the getter operations return a value, and any error (a missing
     * argument or a wrong cast) is logged and null is returned.
     */
    @Override
    public Object call(String v, Object... args) {
        try {
            int idx = -1;
            switch (v) {
                case "getEnable":
                    idx = 0;
                    break;
                case "setEnable":
                    idx = 1;
                    break;
                case "getMsgIdx":
                    idx = 2;
                    break;
                case "init":
                    idx = 3;
                    break;
                case "initBgProcess":
                    idx = 4;
                    break;
                case "setTagLevels":
                    idx = 5;
                    break;
                case "flushLog":
                    idx = 6;
                    break;
                case "setLogId":
                    idx = 7;
                    break;
                case "getTagValue":
                    idx = 8;
                    break;
                case "setLogLevel":
                    idx = 9;
                    break;
                case "setLogPriorityDelta":
                    idx = 10;
                    break;
                case "getFinishedLogFiles":
                    idx = 11;
                    break;
                case "setLogFileCallback":
                    idx = 12;
                    break;
                case "printFdInfo":
                    idx = 13;
                    break;
            }
            switch (idx) {
                case 0:
                    return sMe.enabled;
                case 1:
                    sMe.enabled = (boolean) args[0];
                    break;
                case 2:
                    return sMsgIdx.get();
                // "init" expects args[0] to be a Context and args[1] the base-param map. The map
                // is applied first, so that init logs and uses those values.
                case 3:
                    sMe.baseParams.set((Map<String, String>) args[1]);
                    sMe.init((Context) args[0]);
                    break;
                case 4:
                    initBgProcess((Context) args[0], (CallbackT<String>) args[1]);
                    break;
                case 5:
                    setTagLevels((String) args[0]);
                    break;
                case 6:
                    flushLog();
                    break;
                case 7:
                    sMe.baseParams.logId = (String) args[0];
                    break;
                case 8:
                    // Returns the level for a priority letter, or null for an unknown letter.
                    return tagValues.get(args[0]);
                case 9:
                    setLogLevel((Integer) args[0]);
                    break;
                case 10:
                    setLogPrioDelta((Integer) args[0]);
                    break;
                case 11:
                    return getFinishedLogFiles();
                case 12:
                    sMe.logFileCallback = (CallbackT<String>) args[0];
                    break;
                case 13:
                    printFdInfo((PrintWriter) args[0], (Integer) args[1]);
                    break;
            }
        } catch (Throwable ex) {
            Log.w(TAG, ex);
        }
        return null;
    }

    /**
     * Starts the NDCrash out-of-process daemon only when the crash mode is neither 0 nor 2. Its
     * report file is files/log/ndcrash.txt, the path that saveLogcat later attaches. The callback
     * passes the crash text on with code 0. Once the daemon is attempted, bgInited is set whatever
     * result NDCrash returns.
     */
    public static void initBgProcess(Context ctx, CallbackT<String> cb) {
        if (!bgInited) {
            // mode 0需要调用initializeInProcess
            if (sNdCrashMode == 0 || sNdCrashMode == 2) {
                return;
            }
            File fl0 = ctx.getFilesDir();
            File fl = new File(fl0, "log/ndcrash.txt");
            NDCrashError ret = NDCrashHelper.startOutOfProcessDaemon(ctx, fl.getAbsolutePath(), NDCrashUnwinder.libunwind, new NDCrash.OnCrashCallback() {
                @Override
                public void onCrash(String s) {
                    Log.d(NativeHandler.TAG, "initBgProcess onCrash " + s);
                    if (cb != null) {
                        cb.onCallback(0, s);
                    }
                }
            });
            Log.d(NativeHandler.TAG, "initBgProcess NDCrash ret = " + ret.name());
            bgInited = true;
        }
    }

    /**
     * Sets up the log folder first and then returns early when already inited, or when logging is
     * disabled and no delta, tags or logcat folder were set. enabled must therefore be set before
     * this call. Errors of any kind, including a library that cannot be loaded, are logged, and
     * inited stays false if they occur before it is set.
     */
    public void init(Context ctx) {
        try {
            if (logFolder == null) {
                File fl0 = ctx.getFilesDir();
                logFolder = new File(fl0, "log");
                logFolder.setReadable(true, false);
                logFolder.setExecutable(true, false);
            }
            // When the ipanel.debug.path property names a directory with a logcat folder, crash
            // handlers are installed even with logging disabled, and native direct logging and
            // Breakpad dumps are copied there.
            String valStr = System.getProperty("ipanel.debug.path");
            File logcatFolder = TextUtils.isEmpty(valStr) ? null : new File(new File(valStr), "logcat");
            boolean logcatFolderOk = logcatFolder != null && logcatFolder.exists() && logcatFolder.isDirectory();
            Log.d(TAG, "init logcatFolder = " + logcatFolder + ", logcatFolderOk = " + logcatFolderOk);
            if (inited || (!enabled && logPrioDelta == 0 && tags == null && !logcatFolderOk)) {
                return;
            }
            this.ctx = ctx;
            initTime = SystemClock.elapsedRealtime();
            if (enabled || logcatFolderOk) {
                CrashMonitor.addUncaughtExceptionHandler(this);
                // 监听 /data/anr/ 下 trace 文件写入完成
                fileObserver = new FileObserver("/data/anr/", FileObserver.CLOSE_WRITE) {
                    @Override
                    public void onEvent(int event, String path) {
                        if (null != path) {
                            try {
                                path = "/data/anr/" + path;
                                if (path.contains("trace")) {
                                    handleAnr(path);
                                }
                            } catch (Exception ex) {
                                Log.e(TAG, "AnrHandler fileObserver onEvent failed", ex);
                            }
                        }
                    }
                };
                fileObserver.startWatching();
            }

            // Publishes the folder as a Java system property for other code in this process.
            System.setProperty("log.folder", logFolder.getAbsolutePath());
            logFolder.mkdirs();
            logFolder.setReadable(true, false);
            logFolder.setExecutable(true, false);

            clearOldLogFiles();
            int startFlag = 1;
            Log.i(TAG, "init deviceId = " + baseParams.deviceId + ", flag = " + startFlag);
            if (SysUtils.hasDeviceId()) {
                Log.i(TAG, "init tvId = " + SysUtils.getDeviceId());
            }
            Log.i(TAG, "init " + getVersionPrefix());

            // Builds of type "asan" skip all native crash backends.
            if ("asan".equalsIgnoreCase(BuildConfig.BUILD_TYPE)) {
                Log.d(TAG, "disable NDCrash for asan build");
                startFlag = 1;
            } else if (enabled || logcatFolderOk) {
                // Mode 0 installs NDCrash in-process, writing to logFolder/ndcrash.txt.
                if (sNdCrashMode == 0) {
                    File file = new File(logFolder, "ndcrash.txt");
                    NDCrashError ret = NDCrash.initializeInProcess(file.getAbsolutePath(), NDCrashUnwinder.libunwind);
                    Log.i(TAG, "NDCrash mode 0 init ret " + ret.name());
                } else if (sNdCrashMode == 1) {
                    NDCrashError ret = NDCrashHelper.initializeOutOfProcess(ctx);
                    Log.i(TAG, "NDCrash mode " + sNdCrashMode + " init ret " + ret.name());
                } else {
                    Log.i(TAG, "Crash mode 2 init use google breakpad");
                    File breakFolder = new File(logFolder, "breakpad");
                    breakFolder.mkdirs();
                    boolean copyLog = logcatFolderOk;
                    File logcatFolder0 = logcatFolder;
                    // Breakpad calls back with the dump path. When the logcat folder is usable, it
                    // flushes the native direct log and copies the dump there, ignoring copy
                    // errors. It then stops capture and checks the patch state. Unlike the other
                    // crash paths, it does not stop or join the work thread.
                    BreakpadInit.initBreakpad(breakFolder.getAbsolutePath(), path -> {
                        if (copyLog) {
                            flushDirectLog();
                            try {
                                IOUtils.fileCopy(new File(path), new File(logcatFolder0, new File(path).getName()), true);
                            } catch (IOException ex) {
                            }
                        }
                        NativeHandler.sMe.setLogLevel(-1);
                        NativeHandler.sMe.markPatchState();
                        Log.e(TAG, "Breakpad onDump path = " + path);
                    });
                }
            }

            // The thread runs at the lowest priority so that log draining yields to app work.
            workThread = new HandlerThread(TAG, android.os.Process.THREAD_PRIORITY_LOWEST);
            workThread.start();
            workHandler = new Handler(workThread.getLooper(), callback);
            // Native capture through ByteHook is used up to API 35. Above that, the logcat
            // fallback is used only when logging is enabled, and inited then stays false if it is
            // disabled.
            if (Build.VERSION.SDK_INT <= 35) {
                long startTime = SystemClock.elapsedRealtime();
                int statusCode = ByteHook.init();
                Log.d(TAG, "bytehook init status_code = " + statusCode);
                System.loadLibrary("xhook");
                if (logcatFolderOk) {
                    setDirectLogFolder(logcatFolder.getAbsolutePath());
                }
                // When disabled, the native level is -1, so nothing is captured even though the
                // library is loaded.
                logLevel(enabled ? logLevel : -1);
                logPriorityDelta(logPrioDelta);
                if (tags != null && levels != null && tags.length == levels.length) {
                    logTagLevel(tags, levels);
                }
                start(startFlag);

                inited = true;
                // The drain loop is started only when enabled.
                if (enabled) {
                    workHandler.sendEmptyMessage(0);
                }

                Log.d(TAG, "init used " + (SystemClock.elapsedRealtime() - startTime) + "ms");
            } else if (enabled) {
                Log.d(TAG, "ptl hook not supported, use logcat");
                ArrayList<String> cmd = new ArrayList<>();
                cmd.add("logcat");
                cmd.add("-v");
                cmd.add("threadtime");
                Process process = Runtime.getRuntime().exec(cmd.toArray(new String[cmd.size()]));
                logcatReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                inited = true;
                workHandler.sendEmptyMessage(0);
            }
        } catch (Throwable ex) {
            Log.w(TAG, ex);
        }
    }

    /**
     * Wall-clock time of the last ANR that was written. It is updated only when a trace was found.
     */
    private long lastTime = 0;
    /**
     * Used both as the minimum gap between ANR reports and as the allowed gap between a trace's
     * timestamp and now.
     */
    private final long anrTimeoutMs = 15000L;

    /**
     * Reports at most one ANR per 15 s. For example, after a report at time t, an event at t+10 s
     * is skipped and one at t+16 s is processed. An event whose trace has no matching section does
     * not restart the 15 s window.
     */
    private void handleAnr(String path) {
        Date now = new Date();
        long cur = now.getTime();
        if (cur - lastTime < anrTimeoutMs) {
            return; // 在超时时间内不要输出
        }
        String trace = getTrace(path, now.getTime());
        if (TextUtils.isEmpty(trace)) {
            return;
        }
        lastTime = cur;
        try {
            saveLogcat(null, "ANR", trace, -1, null);
        } catch (IOException e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Scans the file for a "----- pid N at TIME -----" header whose pid is this process, whose
     * time is within 15 s of the event, and whose next "Cmd line:" names this process. It then
     * gathers lines until "----- end ". The result is empty when no section matches and null on
     * any read or parse error.
     */
    private String getTrace(String path, long anrTimeMillis) {
        int pid = android.os.Process.myPid();
        String mCurrentProcessName = getCurrentProcessName();
        BufferedReader bufferedReader = null;
        // The trace time is parsed in the default time zone, matching the Date passed in from
        // handleAnr.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        StringBuilder sb = new StringBuilder();
        String line;
        boolean shouldBreak = false;
        try {
            bufferedReader = new BufferedReader(new FileReader(path));
            while ((line = bufferedReader.readLine()) != null) {
                if (!shouldBreak && line.startsWith("----- pid ")) {
                    Matcher matcher = patPidTime.matcher(line);
                    if (!matcher.find() || matcher.groupCount() != 2) {
                        continue;
                    }
                    String strCurrentPid = matcher.group(1);
                    String strTraceTime = matcher.group(2);
                    if (strCurrentPid == null || strTraceTime == null) {
                        continue;
                    }
                    if (pid != Integer.parseInt(strCurrentPid)) {
                        continue;
                    }
                    Date traceTime = sdf.parse(strTraceTime);
                    if (traceTime == null) {
                        continue;
                    }
                    long traceTimeMillis = traceTime.getTime();
                    // 这里认为时间的判断在15s以内
                    if (Math.abs(traceTimeMillis - anrTimeMillis) > anrTimeoutMs) {
                        continue;
                    }
                    // Reads the line after the header, which must be the Cmd line. If it does not
                    // match, that line is already consumed and scanning goes on after it.
                    if ((line = bufferedReader.readLine()) == null) {
                        break;
                    }
                    matcher = patProcessName.matcher(line);
                    if (!matcher.find() || matcher.groupCount() != 1) {
                        continue;
                    }
                    String processName = matcher.group(1);
                    if (processName == null || !processName.equals(mCurrentProcessName)) {
                        continue;
                    }
                    // The pid header itself is not kept. The report starts with the Cmd line and a
                    // line naming the watch mode.
                    shouldBreak = true;
                    sb.append(line).append('\n');
                    sb.append("Mode: Watching /data/anr/*").append('\n');
                } else if (shouldBreak) {
                    if (!line.startsWith("----- end ")) {
                        sb.append(line).append('\n');
                    } else {
                        break;
                    }
                }
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * patPidTime captures the pid and the time text of a section header. patProcessName captures
     * everything after "Cmd line:" and the spaces that follow it.
     */
    final Pattern patPidTime = Pattern.compile("^-----\\spid\\s(\\d+)\\sat\\s(.*)\\s-----$"),
            patProcessName = Pattern.compile("^Cmd\\sline:\\s+(.*)$");


    /**
     * /proc/self/cmdline ends with NUL characters, and trim removes characters up to U+0020
     * including NUL, so a single-argument command line compares equal to the process name. A null
     * result is passed through.
     */
    public static String getCurrentProcessName() {
        String cmdline = IOUtils.loadFileText("/proc/self/cmdline", "UTF-8");
        if (cmdline != null) {
            cmdline = cmdline.trim();
        }
        return cmdline;
    }

    /**
     * Only acts after the native hook has started; it does nothing in logcat mode.
     */
    public void refreshHook() {
        if (inited && logcatReader == null) {
            refresh();
        }
    }

    /**
     * Ignored while logging is disabled. Before init the value is only stored, and init applies
     * it. Setting -1 also ends the work loop in either mode, because the loop checks this field.
     */
    public void setLogLevel(int level) {
        if (!enabled) {
            return;
        }
        android.util.Log.e(TAG, "setLogLevel from " + logLevel + " to " + level);
        logLevel = level;
        if (inited && logcatReader == null) {
            logLevel(level);
        }
    }

    /**
     * Unlike setLogLevel, this is not gated by enabled. A non-zero value alone is enough to make
     * init proceed.
     */
    public void setLogPrioDelta(int prio) {
        android.util.Log.e(TAG, "setLogPrioDelta from " + logPrioDelta + " to " + prio);
        logPrioDelta = prio;
        if (inited && logcatReader == null) {
            logPriorityDelta(prio);
        }
    }

    /**
     * Pushes buffered JSON lines to the current file without closing it.
     */
    public void flushLog() {
        if (logWriter != null) {
            logWriter.flush();
        }
    }

    /**
     * Parses "tag=L,tag=L" where L is one of V D I W E A F. For example, "Net=W,Db=D" gives tags
     * {Net, Db} and levels {5, 3}. Any segment without "=" or with an unknown letter aborts the
     * whole update and keeps the previous settings. A null or empty string is ignored.
     */
    public void setTagLevels(String str) {
        Log.d(TAG, "setTagLevels " + str);
        if (TextUtils.isEmpty(str)) {
            return;
        }
        String[] arr = str.split(",");
        String[] tags2 = new String[arr.length];
        int[] levels2 = new int[arr.length];
        int i = 0;
        for (String segs : arr) {
            String[] pair = segs.split("=");
            if (pair.length < 2) {
                Log.w(TAG, "invalid tag level format " + segs);
                return;
            }
            tags2[i] = pair[0];
            Integer lv = tagValues.get(pair[1]);
            if (lv == null) {
                Log.w(TAG, "invalid tag level " + segs);
                return;
            }
            levels2[i] = lv;
            i++;
        }
        setTagLevels(tags2, levels2);
    }

    /**
     * The arrays are always stored, so that a later init can apply them. They are sent to native
     * code only in native mode after init, and only when their lengths match.
     */
    public void setTagLevels(String[] tags2, int[] levels2) {
        this.tags = tags2;
        this.levels = levels2;
        if (inited && logcatReader == null && tags2 != null && levels2 != null && tags2.length == levels2.length) {
            logTagLevel(tags2, levels2);
        }
    }

    private native void logTagLevel(String[] tags, int[] levels);

    public int getLogLevel() {
        return logLevel;
    }

    private native void setDirectLogFolder(String folder);

    /**
     * The work loop treats a null return as no entry pending.
     */
    private native LogEntry getLog();

    private native void flushDirectLog();

    private native void logLevel(int level);

    private native void refresh();

    private native void start(int nh);

    private native void logPriorityDelta(int prio);

    /**
     * Counts the open descriptors under /proc/<pid>/fd, falling back to /proc/self/fd. It prints
     * one line per descriptor (number, canonical path and, on API 21+, the readlink target) only
     * when the count exceeds maxLimit. For example, with 100, 80 descriptors print only the count
     * and 150 print 150 lines. Errors on a single descriptor skip that line, and 0 is returned
     * when the folder cannot be listed.
     */
    public static int printFdInfo(PrintWriter pwr, int maxLimit) {
        File fl = new File("/proc/" + android.os.Process.myPid() + "/fd");
        if (!fl.exists()) {
            fl = new File("/proc/self/fd");
        }
        File[] arr = fl.listFiles();
        if (arr == null || arr.length <= 0) {
            pwr.println("Fd_file_list is empty " + fl.getAbsolutePath());
            return 0;
        }
        pwr.println("Fd_file_list size = " + arr.length);
        if (arr.length > maxLimit) {
            for (File fFile : arr) {
                try {
                    StringBuilder sb = new StringBuilder();
                    sb.append(fFile.getName());
                    sb.append(": ");
                    sb.append(fFile.getCanonicalPath());
                    if (Build.VERSION.SDK_INT >= 21) {
                        String absPath = fFile.getAbsolutePath();
                        if (!TextUtils.isEmpty(absPath)) {
                            try {
                                String realPath = Os.readlink(absPath);
                                sb.append(" | ");
                                sb.append(realPath);
                            } catch (Exception e) {
                            }
                        }
                    }
                    pwr.println(sb);
                } catch (Exception ex) {
                }
            }
        }
        return arr.length;
    }

    /**
     * time is wall-clock milliseconds since the epoch, formatted through df. threadid is a kernel
     * tid for logcat entries and the truncated Java thread id for entries made in-process.
     */
    public static class LogEntry {
        public int threadid;
        public int prio;
        public long time;
        public String tag;
        public String msg;

        /**
         * Byte arrays are decoded with the platform default charset. A null array leaves the field
         * null, which drops the key from the JSON.
         */
        public LogEntry(int threadid2, int prio2, long time2, byte[] tag2,
                        byte[] msg2) {
            threadid = threadid2;
            prio = prio2;
            time = time2;
            if (tag2 != null) {
                tag = new String(tag2);
            }
            if (msg2 != null) {
                msg = new String(msg2);
            }
        }

        public LogEntry(int threadid2, int prio2, long time2, String tag2,
                        String msg2) {
            threadid = threadid2;
            prio = prio2;
            time = time2;
            tag = tag2;
            msg = msg2;
        }

        /**
         * Stamps the calling thread and the current wall-clock time. The crash writers use this
         * form so that each record carries the time it was written.
         */
        public LogEntry(int prio2, String tag2, String msg2) {
            threadid = (int) Thread.currentThread().getId();
            time = System.currentTimeMillis();
            prio = prio2;
            tag = tag2;
            msg = msg2;
        }
    }

    public static class BaseParams {
        public String logId;
        public String deviceId;
        public String appId;
        public String tvId;
        public String buildFlavor;
        public String versionCode;
        public String versionName;
        public String miniFlavor;
        public String publicReleaseId; // 后台基线包编译id
        public String miniReleaseId;

        /**
         * Replaces every field. A key missing from the map sets its field to null.
         */
        public void set(Map<String, String> map) {
            deviceId = map.get("deviceId");
            buildFlavor = map.get("buildFlavor");
            versionCode = map.get("versionCode");
            versionName = map.get("versionName");
            miniFlavor = map.get("miniFlavor");
            logId = map.get("logId");
            tvId = map.get("tvId");
            appId = map.get("appId"); // 后台业务id
            publicReleaseId = map.get("publicReleaseId");
            miniReleaseId = map.get("miniReleaseId");
        }
    }

    /**
     * Encodes 10 000 synthetic entries to files/test_log.json on a new thread, logs the time taken
     * and shows it as a toast. Each entry advances the shared msg index.
     */
    public static void testJson() {
        new Thread(() -> {
            Log.d(TAG, "testJson start");
            List<LogEntry> list = prepareData();
            Log.d(TAG, "testJson prepared size = " + list.size());
            File output = new File(SysUtils.currentApplication().getFilesDir(), "test_log.json");
            try {
                long startTime = SystemClock.elapsedRealtime();
                PrintWriter pwr = new PrintWriter(new BufferedOutputStream(new FileOutputStream(output)));
                for (LogEntry entry : list) {
                    pwr.println(sMe.logToJson(entry));
                }
                pwr.flush();
                IOUtils.closeSilently(pwr);
                long usedTime = SystemClock.elapsedRealtime() - startTime;
                String msg = "testJson usedTime " + usedTime + " for msg size " + list.size();
                Log.d(TAG, msg);
                showMsg(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Builds 10 000 DEBUG entries with tags "[tag" plus 0 to 3 random alphanumerics plus "]", and
     * messages of 10 to 509 characters drawn from ALL. It also overwrites the singleton's tvId and
     * appId, which later records then carry.
     */
    private static List<LogEntry> prepareData() {
        sMe.baseParams.tvId = SysUtils.getDeviceId();
        sMe.baseParams.appId = SysUtils.getSysSpProp("ipanel.app.id");
        List<LogEntry> list = new ArrayList<>();
        Random r = new Random();
        for (int i = 0; i < 10000; i++) {
            list.add(new LogEntry(Log.DEBUG, "[tag" + getRandomString(r.nextInt(4), LETTER_AND_NUM) + "]", getRandomString(r.nextInt(500) + 10, ALL)));
        }
        return list;
    }

    /**
     * Same benchmark as testJson, but written in the binary format of writeLogEntry2 to
     * files/test_log.dat.
     */
    public static void testFlat() {
        new Thread(() -> {
            Log.d(TAG, "testFlat start");
            List<LogEntry> list = prepareData();
            Log.d(TAG, "testFlat prepared size = " + list.size());
            File output = new File(SysUtils.currentApplication().getFilesDir(), "test_log.dat");
            try {
                long startTime = SystemClock.elapsedRealtime();
                DataOutputStream pwr = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(output)));
                for (LogEntry entry : list) {
                    sMe.writeLogEntry2(pwr, entry);
                }
                pwr.flush();
                IOUtils.closeSilently(pwr);
                long usedTime = SystemClock.elapsedRealtime() - startTime;
                String msg = "testFlat usedTime " + usedTime + " for msg size " + list.size();
                Log.d(TAG, msg);
                showMsg(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Posts to the main looper, so it can be called from the benchmark threads.
     */
    private static void showMsg(final String msg) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(SysUtils.currentApplication(), msg, Toast.LENGTH_LONG).show());
    }

    public static void testCrash(int idx) {
        Crasher.nativeDoCrash(idx);
    }


    /**
     * Reads the records of test_log.dat back in the order writeLogEntry2 wrote them. The two
     * marker bytes are read as one short, so start is ('{' << 8) | '>' = 123 × 256 + 62 = 31550.
     * The two shorts that follow are skipped, and the lengths then size the payload and message
     * reads.
     */
    public static void testRead() {
        new Thread(() -> {
            File output = new File(SysUtils.currentApplication().getFilesDir(), "test_log.dat");
            try {
                DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(output)));
                while (dis.available() > 0) {// 或者根据文件大小操作
                    int start = dis.readShort();
                    dis.readShort();
                    dis.readShort();
                    long time = dis.readLong();
                    long idx = dis.readLong();
                    int threadid = dis.readInt();
                    int prio = dis.readByte();
                    int pl = dis.readInt();
                    int ml = dis.readInt();

                    Log.d(TAG, "testRead pl = " + pl + ", ml=" + ml + ", start = " + start);
                    Log.d(TAG, "testRead time = " + time + ", idx = " + idx + ", threadid=" + threadid + ", prio=" + prio);

                    byte[] payload = new byte[pl];
                    dis.readFully(payload);
                    byte[] msg = new byte[ml];
                    dis.readFully(msg);
                    Log.d(TAG, " " + new String(payload, "UTF-8"));
                    Log.d(TAG, " " + new String(msg, "UTF-8"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Runs the binary and the JSON benchmarks one after the other on the same data and logs both
     * times, without a toast. The first timing is logged under the testFlat label.
     */
    public static void testBoth() {
        new Thread(() -> {
            Log.d(TAG, "testBoth start");
            List<LogEntry> list = prepareData();
            Log.d(TAG, "testBoth prepared size = " + list.size());
            File output = new File(SysUtils.currentApplication().getFilesDir(), "test_log.dat");
            try {
                long startTime = SystemClock.elapsedRealtime();
                DataOutputStream pwr = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(output)));
                for (LogEntry entry : list) {
                    sMe.writeLogEntry2(pwr, entry);
                }
                pwr.flush();
                IOUtils.closeSilently(pwr);
                long usedTime = SystemClock.elapsedRealtime() - startTime;
                String msg = "testFlat usedTime " + usedTime + " for msg size " + list.size();
                Log.d(TAG, msg);
            } catch (Exception e) {
                e.printStackTrace();
            }

            output = new File(SysUtils.currentApplication().getFilesDir(), "test_log.json");
            try {
                long startTime = SystemClock.elapsedRealtime();
                PrintWriter pwr = new PrintWriter(new BufferedOutputStream(new FileOutputStream(output)));
                for (LogEntry entry : list) {
                    pwr.println(sMe.logToJson(entry));
                }
                pwr.flush();
                IOUtils.closeSilently(pwr);
                long usedTime = SystemClock.elapsedRealtime() - startTime;
                String msg = "testJson usedTime " + usedTime + " for msg size " + list.size();
                Log.d(TAG, msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    public static String UPPER_CASE = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    public static String UPPER_CASE_AND_NUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    public static String LETTER_AND_NUM = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    /**
     * Includes a space, a newline, a tab, quotes, brackets and multi-byte characters, so that the
     * test data exercises JSON escaping and byte-length encoding.
     */
    public static String ALL = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 \n\t\"'[]=_-|()示例科技";
    /**
     * Draws length characters uniformly from src. A length of 0 gives an empty string, and an
     * empty src throws as soon as length is positive.
     */
    public static String getRandomString(int length, String src) {
        Random random = new Random();
        StringBuilder sb = new StringBuilder();
        int bound = src.length();
        for (int i = 0; i < length; i++) {
            int number = random.nextInt(bound);
            sb.append(src.charAt(number));
        }
        return sb.toString();
    }
}
