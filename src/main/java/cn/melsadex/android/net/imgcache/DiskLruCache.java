/*
 * Stores each key's values as files in one directory and keeps an append-only journal so the index
 * can be rebuilt after a restart. open recovers or creates the journal, get hands out Snapshot
 * streams over committed files, and edit returns an Editor whose streams write temporary files
 * that completeEdit renames into place or deletes. Index state (lruEntries, size,
 * redundantOpCount, journalWriter) is guarded by the cache's monitor, and one background thread
 * trims to maxSize and compacts the journal once redundant lines pile up. get, edit, remove and
 * flush throw IllegalStateException after close.
 */
package cn.melsadex.android.net.imgcache;

import cn.melsadex.android.util.IOUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 有大小上限的磁盘缓存，每个键对应固定数量的值(文件)。
 * 格式与 com.jakewharton:disklrucache 2.0.2 (Apache-2) 的日志兼容：目录下的journal记录每个键的
 * DIRTY(编辑中)、CLEAN(已提交，带各值长度)、REMOVE与READ，打开时按日志恢复各条目，编辑未提交的条目被删除。
 * 增加{@link Editor#autoCommitIndex}：该序号的输出流关闭时自动提交。
 */
public final class DiskLruCache {
    static final String JOURNAL_FILE = "journal";
    static final String JOURNAL_FILE_TEMP = "journal.tmp";
    static final String JOURNAL_FILE_BACKUP = "journal.bkp";
    static final String MAGIC = "libcore.io.DiskLruCache";
    static final String VERSION_1 = "1";
    private static final String CLEAN = "CLEAN";
    private static final String DIRTY = "DIRTY";
    private static final String REMOVE = "REMOVE";
    private static final String READ = "READ";
    private static final Charset US_ASCII = Charset.forName("US-ASCII");
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final File directory;
    private final File journalFile;
    private final File journalFileTmp;
    private final File journalFileBackup;
    private final int appVersion;
    private final long maxSize;
    private final int valueCount;
    private long size = 0;
    private Writer journalWriter;
    /**
     * Access-ordered map (third constructor argument true): each get moves the key to the tail, so
     * iteration starts at the least recently used entry, which trimToSize evicts first.
     */
    private final LinkedHashMap<String, Entry> lruEntries = new LinkedHashMap<String, Entry>(0, 0.75f, true);
    /**
     * Counts journal lines that no longer describe current state; it drives journalRebuildRequired
     * and is reset after a rebuild.
     */
    private int redundantOpCount;

    /**
     * At most one worker thread, created on demand and discarded after 60 idle seconds, so queued
     * cleanups run one after another.
     */
    private final ExecutorService executorService = new ThreadPoolExecutor(0, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    private final Runnable cleanupCallable = new Runnable() {
        @Override
        public void run() {
            synchronized (DiskLruCache.this) {
                // A null writer means close has run, so a cleanup queued earlier does nothing.
                if (journalWriter == null) {
                    return;
                }
                try {
                    // Trimming first means the rebuilt journal lists only the entries that survive
                    // eviction.
                    trimToSize();
                    if (journalRebuildRequired()) {
                        rebuildJournal();
                        // The rebuilt journal holds exactly one line per entry, so no line is
                        // redundant any more.
                        redundantOpCount = 0;
                    }
                } catch (IOException e) {
                    // retried on the next operation
                }
            }
        }
    };

    private DiskLruCache(File directory, int appVersion, int valueCount, long maxSize) {
        this.directory = directory;
        this.appVersion = appVersion;
        this.journalFile = new File(directory, JOURNAL_FILE);
        this.journalFileTmp = new File(directory, JOURNAL_FILE_TEMP);
        this.journalFileBackup = new File(directory, JOURNAL_FILE_BACKUP);
        this.valueCount = valueCount;
        this.maxSize = maxSize;
    }

    /**
     * 打开directory下的缓存，不存在时创建
     * @param appVersion 版本不同时清空旧缓存
     * @param valueCount 每个条目的值数量
     * @param maxSize 缓存字节数上限
     */
    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize <= 0");
        }
        if (valueCount <= 0) {
            throw new IllegalArgumentException("valueCount <= 0");
        }
        File backupFile = new File(directory, JOURNAL_FILE_BACKUP);
        // A leftover backup means a rebuild was interrupted: if the journal exists the rebuild
        // finished and the backup is stale, otherwise the backup is the last complete journal and
        // is restored.
        if (backupFile.exists()) {
            File journalFile = new File(directory, JOURNAL_FILE);
            if (journalFile.exists()) {
                backupFile.delete();
            } else {
                renameTo(backupFile, journalFile, false);
            }
        }
        DiskLruCache cache = new DiskLruCache(directory, appVersion, valueCount, maxSize);
        // Reading the journal, reconciling files and reopening the writer in append mode must all
        // succeed; any IOException wipes the directory and falls through to a fresh cache.
        if (cache.journalFile.exists()) {
            try {
                cache.readJournal();
                cache.processJournal();
                cache.journalWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(cache.journalFile, true), US_ASCII));
                return cache;
            } catch (IOException journalIsCorrupt) {
                cache.delete();
            }
        }
        // A new instance is built because delete closed the previous one; rebuildJournal then
        // writes only the header since no entries exist.
        directory.mkdirs();
        cache = new DiskLruCache(directory, appVersion, valueCount, maxSize);
        cache.rebuildJournal();
        return cache;
    }

    private void readJournal() throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(journalFile), US_ASCII));
        try {
            String magic = reader.readLine();
            String version = reader.readLine();
            String appVersionString = reader.readLine();
            String valueCountString = reader.readLine();
            String blank = reader.readLine();
            // All five header lines must match exactly, including the appVersion and valueCount
            // passed in, so changing either discards the old cache.
            if (!MAGIC.equals(magic) || !VERSION_1.equals(version) || !Integer.toString(appVersion).equals(appVersionString)
                    || !Integer.toString(valueCount).equals(valueCountString) || !"".equals(blank)) {
                throw new IOException("unexpected journal header: [" + magic + ", " + version + ", " + valueCountString + ", " + blank + "]");
            }
            int lineCount = 0;
            String line;
            while ((line = reader.readLine()) != null) {
                readJournalLine(line);
                lineCount++;
            }
            // Each remaining key needs one line, so the rest are redundant; e.g. 10 lines leaving
            // 4 entries give 6.
            redundantOpCount = lineCount - lruEntries.size();
        } finally {
            IOUtils.closeSilently(reader);
        }
    }

    private void readJournalLine(String line) throws IOException {
        int firstSpace = line.indexOf(' ');
        if (firstSpace == -1) {
            throw new IOException("unexpected journal line: " + line);
        }
        int keyBegin = firstSpace + 1;
        int secondSpace = line.indexOf(' ', keyBegin);
        final String key;
        if (secondSpace == -1) {
            key = line.substring(keyBegin);
            // A two-token line starting with REMOVE drops the key; comparing firstSpace with the
            // word length stops a longer first word with the same start from matching.
            if (firstSpace == REMOVE.length() && line.startsWith(REMOVE)) {
                lruEntries.remove(key);
                return;
            }
        } else {
            key = line.substring(keyBegin, secondSpace);
        }
        // Every other line, READ included, creates the entry if it is absent.
        Entry entry = lruEntries.get(key);
        if (entry == null) {
            entry = new Entry(key);
            lruEntries.put(key, entry);
        }
        // CLEAN lists one length per value after the key; it makes the entry readable and ends any
        // edit recorded earlier for it.
        if (secondSpace != -1 && firstSpace == CLEAN.length() && line.startsWith(CLEAN)) {
            String[] parts = line.substring(secondSpace + 1).split(" ");
            entry.readable = true;
            entry.currentEditor = null;
            entry.setLengths(parts);
        } else if (secondSpace == -1 && firstSpace == DIRTY.length() && line.startsWith(DIRTY)) {
            // A DIRTY line with no later CLEAN or REMOVE leaves an editor attached, which
            // processJournal treats as an unfinished edit.
            entry.currentEditor = new Editor(entry);
        } else if (!(secondSpace == -1 && firstSpace == READ.length() && line.startsWith(READ))) {
            throw new IOException("unexpected journal line: " + line);
        }
    }

    /**
     * 计算总大小，删除未提交的条目
     */
    private void processJournal() throws IOException {
        // A leftover temporary journal is discarded, since a finished rebuild would have renamed
        // it.
        deleteIfExists(journalFileTmp);
        for (Iterator<Entry> i = lruEntries.values().iterator(); i.hasNext(); ) {
            Entry entry = i.next();
            // Committed entries add all their value lengths to size.
            if (entry.currentEditor == null) {
                for (int t = 0; t < valueCount; t++) {
                    size += entry.lengths[t];
                }
            } else {
                // Entries still being edited are dropped together with both their clean and
                // temporary files.
                entry.currentEditor = null;
                for (int t = 0; t < valueCount; t++) {
                    deleteIfExists(entry.getCleanFile(t));
                    deleteIfExists(entry.getDirtyFile(t));
                }
                i.remove();
            }
        }
    }

    /**
     * 以当前条目重写日志，替换旧日志
     */
    private synchronized void rebuildJournal() throws IOException {
        // The open writer is closed before the journal file is replaced.
        if (journalWriter != null) {
            journalWriter.close();
        }
        // The full journal goes to a temporary file first, so a crash mid-write leaves the old
        // journal intact.
        Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(journalFileTmp), US_ASCII));
        try {
            writer.write(MAGIC + "\n" + VERSION_1 + "\n" + appVersion + "\n" + valueCount + "\n\n");
            for (Entry entry : lruEntries.values()) {
                if (entry.currentEditor != null) {
                    writer.write(DIRTY + ' ' + entry.key + '\n');
                } else {
                    // Example line with two values: "CLEAN k 120 0".
                    writer.write(CLEAN + ' ' + entry.key + entry.getLengths() + '\n');
                }
            }
        } finally {
            writer.close();
        }
        // The old journal becomes the backup, the temporary file becomes the journal, then the
        // backup is deleted; open picks whichever survives an interruption between these steps.
        if (journalFile.exists()) {
            renameTo(journalFile, journalFileBackup, true);
        }
        renameTo(journalFileTmp, journalFile, false);
        journalFileBackup.delete();
        // Append mode keeps the content just written.
        journalWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(journalFile, true), US_ASCII));
    }

    private static void deleteIfExists(File file) throws IOException {
        // Throws only when a file exists but cannot be deleted; a missing file is fine.
        if (file.exists() && !file.delete()) {
            throw new IOException();
        }
    }

    private static void renameTo(File from, File to, boolean deleteDestination) throws IOException {
        if (deleteDestination) {
            deleteIfExists(to);
        }
        if (!from.renameTo(to)) {
            throw new IOException();
        }
    }

    /**
     * 获取条目的快照，条目不存在或不可读时返回null
     */
    public synchronized Snapshot get(String key) throws IOException {
        checkNotClosed();
        Entry entry = lruEntries.get(key);
        // Entries created by edit but never committed are not readable and give null.
        if (entry == null || !entry.readable) {
            return null;
        }
        InputStream[] ins = new InputStream[valueCount];
        try {
            for (int i = 0; i < valueCount; i++) {
                ins[i] = new FileInputStream(entry.getCleanFile(i));
            }
        } catch (FileNotFoundException e) {
            // a file was deleted by hand
            for (int i = 0; i < valueCount && ins[i] != null; i++) {
                IOUtils.closeSilently(ins[i]);
            }
            return null;
        }
        // Each read appends a READ line that only updates ordering, so it counts as redundant.
        redundantOpCount++;
        journalWriter.append(READ + ' ' + key + '\n');
        // Compaction is queued for the background thread instead of running on the caller's.
        if (journalRebuildRequired()) {
            executorService.submit(cleanupCallable);
        }
        return new Snapshot(ins);
    }

    /**
     * 编辑条目，条目正在被编辑时返回null
     */
    public synchronized Editor edit(String key) throws IOException {
        checkNotClosed();
        Entry entry = lruEntries.get(key);
        // A missing key gets a new, unreadable entry at once, so get keeps returning null until
        // the first commit.
        if (entry == null) {
            entry = new Entry(key);
            lruEntries.put(key, entry);
        } else if (entry.currentEditor != null) {
            return null;
        }
        Editor editor = new Editor(entry);
        entry.currentEditor = editor;
        // The DIRTY line is flushed before returning, so after a crash during the edit open finds
        // it and deletes the partial files.
        journalWriter.write(DIRTY + ' ' + key + '\n');
        journalWriter.flush();
        return editor;
    }

    public File getDirectory() {
        return directory;
    }

    public synchronized long maxSize() {
        return maxSize;
    }

    /**
     * 已提交的值占用的字节数
     */
    public synchronized long size() {
        return size;
    }

    private synchronized void completeEdit(Editor editor, boolean success) throws IOException {
        Entry entry = editor.entry;
        // An editor whose edit has already completed cannot complete again.
        if (entry.currentEditor != editor) {
            throw new IllegalStateException();
        }
        // A first commit must supply every value: an index never opened aborts and throws, while
        // an opened index whose temporary file is missing aborts quietly.
        if (success && !entry.readable) {
            for (int i = 0; i < valueCount; i++) {
                if (!editor.written[i]) {
                    editor.abort();
                    throw new IllegalStateException("Newly created entry didn't create value for index " + i);
                }
                if (!entry.getDirtyFile(i).exists()) {
                    editor.abort();
                    return;
                }
            }
        }
        for (int i = 0; i < valueCount; i++) {
            File dirty = entry.getDirtyFile(i);
            if (success) {
                // Indexes not written in this edit keep their previous clean file and length.
                if (dirty.exists()) {
                    File clean = entry.getCleanFile(i);
                    dirty.renameTo(clean);
                    long oldLength = entry.lengths[i];
                    long newLength = clean.length();
                    entry.lengths[i] = newLength;
                    // size moves by the difference; replacing a 100-byte value with a 40-byte one
                    // lowers it by 60.
                    size = size - oldLength + newLength;
                }
            } else {
                // Aborting deletes only the temporary files; existing clean files stay.
                deleteIfExists(dirty);
            }
        }
        redundantOpCount++;
        entry.currentEditor = null;
        // A readable entry stays readable even when the edit is aborted, keeping its old values; a
        // new entry that is aborted is removed and journaled as REMOVE.
        if (entry.readable | success) {
            entry.readable = true;
            journalWriter.write(CLEAN + ' ' + entry.key + entry.getLengths() + '\n');
        } else {
            lruEntries.remove(entry.key);
            journalWriter.write(REMOVE + ' ' + entry.key + '\n');
        }
        journalWriter.flush();
        // Eviction and compaction are queued when over budget or when the journal has grown.
        if (size > maxSize || journalRebuildRequired()) {
            executorService.submit(cleanupCallable);
        }
    }

    /**
     * 冗余日志行至少2000行且多于条目数时重建日志
     */
    private boolean journalRebuildRequired() {
        final int redundantOpCompactThreshold = 2000;
        // Example: 2500 redundant lines with 3000 entries do not trigger a rebuild; 2500 with 1000
        // entries do.
        return redundantOpCount >= redundantOpCompactThreshold && redundantOpCount >= lruEntries.size();
    }

    /**
     * 删除条目，正在编辑的条目不能删除
     */
    public synchronized boolean remove(String key) throws IOException {
        checkNotClosed();
        Entry entry = lruEntries.get(key);
        // Returns false with no change for an unknown key or one being edited.
        if (entry == null || entry.currentEditor != null) {
            return false;
        }
        for (int i = 0; i < valueCount; i++) {
            File file = entry.getCleanFile(i);
            if (file.exists() && !file.delete()) {
                throw new IOException("failed to delete " + file);
            }
            // Missing files still subtract their recorded length so size stays consistent with the
            // index.
            size -= entry.lengths[i];
            entry.lengths[i] = 0;
        }
        redundantOpCount++;
        journalWriter.append(REMOVE + ' ' + key + '\n');
        lruEntries.remove(key);
        if (journalRebuildRequired()) {
            executorService.submit(cleanupCallable);
        }
        return true;
    }

    private void checkNotClosed() {
        if (journalWriter == null) {
            throw new IllegalStateException("cache is closed");
        }
    }

    public synchronized void flush() throws IOException {
        checkNotClosed();
        trimToSize();
        journalWriter.flush();
    }

    /**
     * 关闭缓存，未完成的编辑被放弃
     */
    public synchronized void close() throws IOException {
        if (journalWriter == null) {
            return;
        }
        // Iterates a copy because aborting a never-committed entry removes it from lruEntries.
        for (Entry entry : new ArrayList<Entry>(lruEntries.values())) {
            if (entry.currentEditor != null) {
                entry.currentEditor.abort();
            }
        }
        // Trimming runs before the writer is closed, since remove appends to the journal.
        trimToSize();
        journalWriter.close();
        journalWriter = null;
        executorService.shutdown();
    }

    private void trimToSize() throws IOException {
        while (size > maxSize) {
            // The head of the access-ordered map is the least recently used entry.
            Map.Entry<String, Entry> toEvict = lruEntries.entrySet().iterator().next();
            remove(toEvict.getKey());
        }
    }

    /**
     * 关闭缓存并删除目录下的全部内容
     */
    public void delete() throws IOException {
        // Closing first ends all edits and the writer before the files are removed.
        close();
        IOUtils.deleteRecursive(directory);
    }

    private static String inputStreamToString(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), UTF_8);
        } finally {
            // The stream is closed even when reading fails.
            IOUtils.closeSilently(in);
        }
    }

    /**
     * 条目某一时刻的值
     */
    public final class Snapshot {
        private final InputStream[] ins;

        private Snapshot(InputStream[] ins) {
            this.ins = ins;
        }

        public InputStream getInputStream(int index) {
            // Streams were opened in get and stay open until the caller or close closes them.
            return ins[index];
        }

        /**
         * 读取整个值为UTF-8字符串
         */
        public String getString(int index) throws IOException {
            return inputStreamToString(getInputStream(index));
        }

        public void close() {
            for (InputStream in : ins) {
                IOUtils.closeSilently(in);
            }
        }
    }

    /**
     * Returned when the temporary file cannot be created; writes are dropped and the file stays
     * missing, so completeEdit handles that index as unwritten.
     */
    private static final OutputStream NULL_OUTPUT_STREAM = new OutputStream() {
        @Override
        public void write(int b) {
        }
    };

    /**
     * 编辑条目的各个值
     */
    public final class Editor {
        private final Entry entry;
        private final boolean[] written;
        private boolean hasErrors;
        private boolean committed;
        /**
         * 大于等于0时，该序号的输出流关闭后自动提交(写入出错时放弃)
         */
        public int autoCommitIndex = -1;

        private Editor(Entry entry) {
            this.entry = entry;
            // Only a new entry records which indexes were opened, because completeEdit requires
            // all of them only on the first commit.
            this.written = entry.readable ? null : new boolean[valueCount];
        }

        /**
         * 输出流写入的数据在提交后生效。写入失败不抛出异常，而使提交变为放弃。
         */
        public OutputStream newOutputStream(final int index) throws IOException {
            synchronized (DiskLruCache.this) {
                if (entry.currentEditor != this) {
                    throw new IllegalStateException();
                }
                if (!entry.readable) {
                    written[index] = true;
                }
                File dirtyFile = entry.getDirtyFile(index);
                FileOutputStream outputStream;
                try {
                    // If the directory has been removed meanwhile it is recreated and the open
                    // retried once.
                    outputStream = new FileOutputStream(dirtyFile);
                } catch (FileNotFoundException e) {
                    directory.mkdirs();
                    try {
                        outputStream = new FileOutputStream(dirtyFile);
                    } catch (FileNotFoundException e2) {
                        return NULL_OUTPUT_STREAM;
                    }
                }
                // Wrapped so write failures set hasErrors instead of reaching the caller.
                return new FaultHidingOutputStream(outputStream, index);
            }
        }

        public void set(int index, String value) throws IOException {
            Writer writer = null;
            try {
                writer = new OutputStreamWriter(newOutputStream(index), UTF_8);
                writer.write(value);
            } finally {
                // Closing the writer flushes and closes the wrapped stream, which auto-commits
                // when index equals autoCommitIndex.
                IOUtils.closeSilently(writer);
            }
        }

        /**
         * 提交编辑，使其对get可见
         */
        public void commit() throws IOException {
            // With write errors the edit is aborted and the key removed too, so even a readable
            // entry loses its old values.
            if (hasErrors) {
                completeEdit(this, false);
                remove(entry.key);
            } else {
                completeEdit(this, true);
            }
            // Marks completion so a later close of the autoCommitIndex stream does not commit
            // again.
            committed = true;
        }

        public void abort() throws IOException {
            completeEdit(this, false);
        }

        private class FaultHidingOutputStream extends FilterOutputStream {
            private final int index;
            private boolean closed;

            private FaultHidingOutputStream(OutputStream out, int index) {
                super(out);
                this.index = index;
            }

            @Override
            public void write(int oneByte) {
                try {
                    out.write(oneByte);
                } catch (IOException e) {
                    hasErrors = true;
                }
            }

            @Override
            public void write(byte[] buffer, int offset, int length) {
                try {
                    out.write(buffer, offset, length);
                } catch (IOException e) {
                    hasErrors = true;
                }
            }

            @Override
            public void close() throws IOException {
                // Repeated close calls do nothing, so auto-commit happens at most once per stream.
                if (closed) {
                    return;
                }
                closed = true;
                try {
                    out.close();
                } catch (IOException e) {
                    hasErrors = true;
                }
                // Only the stream at autoCommitIndex triggers completion, and only while this
                // editor still owns the entry; write or close errors turn it into an abort.
                if (index == autoCommitIndex && !committed) {
                    synchronized (DiskLruCache.this) {
                        if (entry.currentEditor == Editor.this) {
                            if (hasErrors) {
                                abort();
                            } else {
                                commit();
                            }
                        }
                    }
                }
            }

            @Override
            public void flush() {
                try {
                    out.flush();
                } catch (IOException e) {
                    hasErrors = true;
                }
            }
        }
    }

    private final class Entry {
        private final String key;
        /**
         * Byte length of each committed value as recorded in the journal; 0 until written.
         */
        private final long[] lengths;
        /**
         * Becomes true on the first successful commit; get and completeEdit rely on it.
         */
        private boolean readable;
        /**
         * Non-null while an edit is open.
         */
        private Editor currentEditor;

        private Entry(String key) {
            this.key = key;
            this.lengths = new long[valueCount];
        }

        /**
         * Each length preceded by a space, e.g. " 120 0", ready to follow the key in a journal
         * line.
         */
        public String getLengths() {
            StringBuilder result = new StringBuilder();
            for (long size : lengths) {
                result.append(' ').append(size);
            }
            return result.toString();
        }

        private void setLengths(String[] strings) throws IOException {
            // A CLEAN line must list exactly valueCount numeric lengths.
            if (strings.length != valueCount) {
                throw new IOException("unexpected journal line: " + java.util.Arrays.toString(strings));
            }
            try {
                for (int i = 0; i < strings.length; i++) {
                    lengths[i] = Long.parseLong(strings[i]);
                }
            } catch (NumberFormatException e) {
                throw new IOException("unexpected journal line: " + java.util.Arrays.toString(strings));
            }
        }

        public File getCleanFile(int i) {
            // Value i of key k lives in "k.i" and is first written to "k.i.tmp".
            return new File(directory, key + "." + i);
        }

        public File getDirtyFile(int i) {
            return new File(directory, key + "." + i + ".tmp");
        }
    }
}
