/*
 * Keeps an in-memory copy of the groups, channels, guides and program events that a content
 * provider serves under one base Uri, and tells a single Listener when parts of it change. preload
 * starts five background HandlerThreads and posts one query per table through cursor handlers that
 * subclasses build. Each query's onQueryEnd stores its result under loadMutex and calls
 * procQueryEnd, which gathers a bitmask of finished tables and fires onLoadFinished once enough of
 * them have arrived. Content observers, registered when a table's first query starts, post a fresh
 * query for that table on every change. Each guide's present/follow pair is kept current by a
 * PresentFollowsCheckTimerTask on presentFollowTimer, which reschedules itself for the earliest
 * end time unless loaddedGuidesVersion has moved on.
 */
package velririx.toolkit.db;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.format.Time;
import android.util.Log;
import android.util.SparseArray;

import velririx.toolkit.IPanelLog;
import velririx.toolkit.TimeToolkit;
import velririx.toolkit.db.DatabaseCursorHandler.ChannelCursorHandler;
import velririx.toolkit.db.DatabaseCursorHandler.EventCursorHandler;
import velririx.toolkit.db.DatabaseCursorHandler.GroupCursorHandler;
import velririx.toolkit.db.DatabaseCursorHandler.GuideCursorHandler;
import velririx.toolkit.db.DatabaseObjectification.Channel;
import velririx.toolkit.db.DatabaseObjectification.ChannelKey;
import velririx.toolkit.db.DatabaseObjectification.Group;
import velririx.toolkit.db.DatabaseObjectification.Guide;
import velririx.toolkit.db.DatabaseObjectification.Program;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public abstract class LiveProgramNavigator {
    /**
     * Milliseconds in a day, 86,400,000, which fits in an int; it is multiplied by day offsets
     * when building event time ranges.
     */
    public static final int DURATION_OF_DAY = 24 * 60 * 60 * 1000;
    /**
     * Period in milliseconds at which MyTimerTask polls the clock while today's start still falls
     * in the year CONPUTER_BASIC_TIME.
     */
    public static final int PERIOD_TIME=500;
    final static String TAG = LiveProgramNavigator.class.getName() + "_20180206_1";
    /**
     * One bit per table, OR-ed into loaddedCode as each table's query ends.
     */
    static final int MASK_GROUP = 0x1;
    static final int MASK_CHANNEL = 0x2;
    static final int MASK_GUIDE = 0x4;
    static final int MASK_EVENT = 0x8;
    /**
     * All four bits together (0xF), which means every table has loaded. The same value is also the
     * message code that TimeUpdateHandler reacts to.
     */
    static final int MASK_TIMEUPDATE = MASK_GROUP | MASK_CHANNEL | MASK_GUIDE | MASK_EVENT;
    public static final int  CONPUTER_BASIC_TIME = 1970;
    private Uri channelsUri;
    private Uri groupsUri;
    private Uri eventsUri;
    private Uri guideUri;
    private Uri uri;
    private Context context;
    /**
     * Makes preload one-shot: a second call returns without starting any threads.
     */
    private boolean preloadShotted = false;
    private Handler queryHandler;
    private HandlerThread groupThread = new HandlerThread("navi-group", Process.THREAD_PRIORITY_BACKGROUND);
    private HandlerThread channelThread = new HandlerThread("navi-channel", Process.THREAD_PRIORITY_BACKGROUND);
    private HandlerThread eventThread = new HandlerThread("navi-event", Process.THREAD_PRIORITY_BACKGROUND);
    private HandlerThread timeThread = new HandlerThread("navi-time", Process.THREAD_PRIORITY_BACKGROUND);
    private HandlerThread queryThread = new HandlerThread("navi-query", Process.THREAD_PRIORITY_BACKGROUND);
    /**
     * Static so that the static createEventLoadSelection can hand it to MyTimerTask. Each preload
     * replaces it, so the latest instance to preload receives the time messages.
     */
    static private TimeUpdateHandler timeHandler;
    private Handler groupHandler;
    private Handler channelHandler;
    private Handler eventHandler;
    private ContentObserver groupObserver;
    private ContentObserver channelObserver;
    /**
     * Shared by every instance; it runs the MyTimerTask clock polling.
     */
    static Timer timer = new Timer();
    private ContentObserver guideObserver;
    public static SimpleDateFormat formatter_a = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Replaced as a whole each time a channel query ends. Read and write it while holding
     * loadMutex.
     */
    private HashMap<ChannelKey, Channel> loaddedChannels;
    private SparseArray<Group> loadedGroups;
    /**
     * The first guide query adopts its map as-is. Later guide queries are merged into this same
     * map by procGuideListUpdated, so guide objects whose version is unchanged keep their loaded
     * programs.
     */
    private HashMap<ChannelKey, Guide> loaddedGuides;
    private Timer presentFollowTimer = new Timer();
    /**
     * Lock for every loaded collection, for loaddedCode and for loaddedGuidesVersion. Subclasses
     * reach it through getLockMutex.
     */
    private final Object loadMutex = new Object();
    /**
     * Bitmask of the MASK_ values whose query has ended at least once. See procQueryEnd.
     */
    private int loaddedCode = 0;
    /**
     * Raised on each per-channel event update. A pending present/follow checker whose snapshot
     * differs stops rescheduling itself.
     */
    private int loaddedGuidesVersion = 0;
    private PresentFollowsCheckTimerTask presentFollowsChecker = null;
    private boolean loadded = false;
    /**
     * Started-minus-quit thread count; the shown code reads it only in log lines.
     */
    int thread_count = 0;
    /**
     * Static, so printList dumps in full only the first two non-empty lists across all instances.
     */
    static int print_num = 0;
    private List<Channel> loaddedChannellists;
    /**
     * The callbacks run on whatever thread calls the matching on* method of the navigator, or on
     * the query thread for queryState.
     */
    public static interface Listener {
        void onGroupsUpdate();
        void onChannelsUpdated();
        void onProgramsUpdated(ChannelKey channel);
        void onPresentFollowUpdated();
        void onLoadFinished();
    }
    /**
     * getLooper() returns null for a thread that was never started, so closing before preload
     * quits nothing. timeThread is quit too, and the present/follow timer and content observers
     * are released. After this, queryHandler is null.
     */
    protected void close()
    {
        // Each quit below undoes one increment made in preload.
        Looper lp = null;
        if ((lp = eventThread.getLooper()) != null)
        {
            lp.quit();
            thread_count--;
            IPanelLog.i(TAG, "Orz: quit onClose thread_count = "+thread_count+", this= "+this);
        }

        if ((lp = channelThread.getLooper()) != null)
        {
            lp.quit();
            thread_count--;
            IPanelLog.i(TAG, "Orz: quit onClose thread_count = "+thread_count+", this= "+this);
        }

        if ((lp = groupThread.getLooper()) != null)
        {
            lp.quit();
            thread_count--;
            IPanelLog.i(TAG, "Orz: quit onClose thread_count = "+thread_count+", this= "+this);
        }

        if ((lp = queryThread.getLooper()) != null)
        {
            lp.quit();
            thread_count--;
            queryHandler = null;
            IPanelLog.i(TAG, "Orz: quit onClose thread_count = "+thread_count+", this= "+this);
        }

        if ((lp = timeThread.getLooper()) != null)
        {
            lp.quit();
            thread_count--;
            IPanelLog.i(TAG, "Orz: quit onClose thread_count = "+thread_count+", this= "+this);
        }
        // A cancelled java.util.Timer accepts no new tasks, so any checker scheduled later throws.
        // Because preload is also one-shot, a closed instance cannot be restarted.
        presentFollowTimer.cancel();
        // An observer field is non-null only if its table's first query has started. Unregistering
        // stops reloads triggered by changes.
        if (groupObserver != null) {
            context.getContentResolver().unregisterContentObserver(groupObserver);
        }
        if (channelObserver != null) {
            context.getContentResolver().unregisterContentObserver(channelObserver);
        }
        if (guideObserver != null) {
            context.getContentResolver().unregisterContentObserver(guideObserver);
        }
    }

    /**
     * With flags 1 (from procQueryEnd once all four tables are in) the listener is notified even
     * if it already was. With flags 0 (the early finish of the three-table mode) each listener
     * hears about the load at most once. The method is synchronized with setListener and
     * queryState.
     */
    protected synchronized void onLoadFinished(int flags) {
        Log.d(TAG, "onLoadFinished-->> flags:"+flags);
        loadded = true;
        Listener l = lis;
        if (l != null && (l != loaddedNotified||flags==1)) {
            loaddedNotified = l;
            l.onLoadFinished();
        }
    }

    protected void onGroupsUpdate() {
        IPanelLog.d(TAG, "onGroupsUpdate: lis="+lis);
        // Reads lis once into a local variable, so the null check and the call see the same
        // listener even if setListener runs in between.
        Listener l = lis;
        if (l != null) l.onGroupsUpdate();
    }

    protected void onChannelsUpdated() {
        IPanelLog.d(TAG, "onChannelsUpdated: lis="+lis);
        Listener l = lis;
        if (l != null) l.onChannelsUpdated();
    }

    protected void onProgramsUpdated(ChannelKey key) {
        IPanelLog.d(TAG, "onProgramsUpdated: key="+(key == null ? "null" : key.toString())+"lis="+lis);
        Listener l = lis;
        if (l != null) l.onProgramsUpdated(key);
    }

    protected void onPresentFollowUpdated() {
        IPanelLog.d(TAG, "onPresentFollowUpdated: lis="+lis);
        Listener l = lis;
        if (l != null) l.onPresentFollowUpdated();
    }

    private Listener loaddedNotified = null;
    private Listener lis;

    /**
     * Clearing loaddedNotified lets the new listener receive onLoadFinished from the next
     * onLoadFinished or queryState.
     */
    public synchronized void setListener(Listener l) {
        lis = l;
        IPanelLog.d(TAG, "setListener: l="+l);
        loaddedNotified = null;
    }

    /**
     * Needs preload to have run and close not to have run, because queryHandler is null otherwise.
     * The check runs later on the query thread, and the listener is notified only if loading has
     * finished and nobody has been told since the last setListener.
     */
    public synchronized void queryState(){
        String s = TAG;
        Log.d(s, "queryState-->>loadded:" + loadded);
        queryHandler.post(new Runnable() {
            @Override
            public void run() {
                if (loadded) {
                    Log.d(TAG,
                            "queryState --  in -- loadded:" + loadded + ", lis = " + String.valueOf(lis));
                    Listener l = lis;
                    if (l != null && loaddedNotified == null) {
                        loaddedNotified = l;
                        l.onLoadFinished();
                    }
                }
            }
        });
        Log.d(s, "queryState--<<");
    }
    /**
     * Returns the live map, not a copy. It is swapped under loadMutex, which getLockMutex exposes.
     */
    protected HashMap<ChannelKey, Channel> getLoaddedChannels()
    {
        return loaddedChannels;
    }
    protected List<Channel> getLoaddedChannelLists()
    {
        Log.d(TAG, "getLoaddedChannelLists-->> loaddedChannellists:"+loaddedChannellists);
        return loaddedChannellists;
    }
    protected Object getLockMutex()
    {
        return loadMutex;
    }
    protected SparseArray<Group> getLoadedGroups()
    {
        return loadedGroups;
    }
    /**
     * Returns list2, which holds the programs after the first two of the last event query for that
     * channel. Returns null when guides are not loaded yet or the channel has no guide.
     */
    protected List<Program> getLoadedPrograms(ChannelKey ch)
    {
        if(loaddedGuides != null && loaddedGuides.get(ch)!= null)
        {
            Guide g = loaddedGuides.get(ch);
            List<Program> p_list=g.list2;
            return p_list;
        }
        return null;
    }
    /**
     * Unlike getLoadedPrograms, this dereferences loaddedGuides directly, so it needs the guide
     * query to have ended first.
     */
    protected Program[] getLoaddedPresentFollows(ChannelKey key)
    {
        if(loaddedGuides.get(key)!= null)
        {
            Guide g = loaddedGuides.get(key);
            Program[] p_list=g.pf;
            return p_list;
        }
        return null;
    }
    /**
     * Runs on the event thread under loadMutex. If the channel's guide already holds a program
     * list, listeners hear onProgramsUpdated at once. Otherwise a per-channel event query is
     * posted, and its completion sends the notification. The guide for ch must already exist in
     * loaddedGuides.
     */
    public void queryChannelGuide(final ChannelKey ch){
        eventHandler.post(new Runnable()
        {
            public void run()
            {
                synchronized (loadMutex)
                {
                    if(loaddedGuides != null)
                    {
                        Log.d(TAG, "loaddedGuides size = "+loaddedGuides.size());
                    }
                    else
                    {
                        Log.d(TAG, "loaddedGuides == null");
                    }
                    Guide g = loaddedGuides.get(ch);
                    List<Program> list=null;
                    if (g.list != null) {
                        list=g.list;
                        if (list == null) {
                            g.list=null;
                        }
                    }
                    // list stays null exactly when g.list was null.
                    if (list == null) {
                        Log.d(TAG, "rquest the database again");
                        updateProgramEvents(ch);
                    }
                    else
                    {
                        Log.d(TAG, "get epg and notify");
                        onProgramsUpdated(ch);
                    }
                }
            }
        });
    }

    /**
     * flags 0 means onLoadFinished waits until all four tables have loaded.
     */
    public LiveProgramNavigator(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
        flags = 0;
    }

    private int flags = 0;

    /**
     * With flags 1, procQueryEnd also reports an early finish once groups, channels and guides are
     * in, before events arrive.
     */
    public LiveProgramNavigator(Context context, Uri uri, int flags)
    {
        this.context = context;
        this.uri=uri;
        this.flags = flags;
    }

    /**
     * Synchronized and one-shot. Each HandlerThread is started before getLooper is called, because
     * getLooper waits for a started thread to prepare its looper. All handlers must exist before
     * the postLoad calls, since the cursor handlers are built with them. The table Uris are the
     * base uri with one path segment appended, such as "channels".
     */
    public final synchronized void preload() {
        Log.i(TAG, "preload--->>preloadShotted="+preloadShotted);
        if (preloadShotted) {
            return;
        }
        preloadShotted = true;
        groupThread.start();

        thread_count++;
        IPanelLog.i(TAG, "Orz: start preload thread_count = "+thread_count+", this= "+this);

        groupHandler = new Handler(groupThread.getLooper());
        channelThread.start();

        thread_count++;
        IPanelLog.i(TAG, "Orz: start preload thread_count = "+thread_count+", this= "+this);

        channelHandler = new Handler(channelThread.getLooper());
        eventThread.start();

        thread_count++;
        IPanelLog.i(TAG, "Orz: start preload thread_count = "+thread_count+", this= "+this);

        eventHandler = new Handler(eventThread.getLooper());
        timeThread.start();

        thread_count++;
        IPanelLog.i(TAG, "Orz: start preload thread_count = "+thread_count+", this= "+this);

        timeHandler=new TimeUpdateHandler(timeThread.getLooper());
        queryThread.start();

        thread_count++;
        IPanelLog.i(TAG, "Orz: start preload thread_count = "+thread_count+", this= "+this);

        queryHandler = new Handler(queryThread.getLooper());
        channelsUri = Uri.withAppendedPath(uri, "channels");
        groupsUri = Uri.withAppendedPath(uri, "groups");
        eventsUri = Uri.withAppendedPath(uri, "events");
        guideUri  = Uri.withAppendedPath(uri, "guides");
        postLoadGroups();
        postLoadChannels();
        postLoadGuides();
        postLoadEvents();
    }

    /**
     * Called under loadMutex from each onQueryEnd. Example: groups, channels, then guides end, so
     * loaddedCode becomes 1, 3, 7; with flags 1, onLoadFinished(0) fires at 7. When events end,
     * the code reaches 15 and onLoadFinished(1) fires. After that, later group or channel reloads
     * become onGroupsUpdate or onChannelsUpdated, while guide and event reloads produce no call
     * here.
     */
    private void procQueryEnd(int mask) {
        String s = TAG;
        Log.d(s, "procQueryEnd-->>mask = "+mask +";flags = "+this.flags
                +",loaddedCode:"+loaddedCode);
        // Keeps the value from before this mask is added, so the first branch is taken only once
        // all four tables have already loaded.
        int loaddedCode = this.loaddedCode;
        if ((loaddedCode&MASK_TIMEUPDATE) == MASK_TIMEUPDATE) {
            switch (mask) {
                case MASK_GROUP:
                    onGroupsUpdate();
                    break;
                case MASK_CHANNEL:
                    onChannelsUpdated();
                    break;
                case MASK_GUIDE:
                    break;
                case MASK_EVENT:
                {
                    Log.i(s,"----------MASK_EVENT-");
                }
                break;
                default:
                    break;
            }
        }else {
            this.loaddedCode = loaddedCode | mask;
            Log.d(s, "procQueryEnd-->> loaddedCode:" + this.loaddedCode);
            int updatedCode = this.loaddedCode;
            if ((updatedCode&MASK_TIMEUPDATE) == MASK_TIMEUPDATE) {
                onLoadFinished(1);
            } else {
                if(this.flags == 1)
                {
                    if((updatedCode&(MASK_GROUP + MASK_CHANNEL + MASK_GUIDE)) == (MASK_GROUP + MASK_CHANNEL + MASK_GUIDE))
                        onLoadFinished(0);
                }
            }
        }
    }

    /**
     * Builds a new cursor handler on every call, including the calls made by the group observer,
     * so every reload reads the table afresh on the group thread.
     */
    protected void postLoadGroups() {
        final DatabaseCursorHandler.GroupCursorHandler lg = getLoadGroupCursorHandler(context, groupsUri, groupHandler);
        lg.setQueryHandler(new QueryHandler() {

            @Override
            public void onQueryStart() {
                Log.d(TAG, "postLoadGroups onQueryStart  loaddedCode="+loaddedCode);
                // The null check registers the observer only once, even though this callback runs
                // on every reload; setGroupObserver also stores the new observer in the field.
                if (groupObserver == null ) {
                    context.getContentResolver().registerContentObserver(groupsUri, false, setGroupObserver());
                }
            }

            @Override
            public void onQueryEnd() {
                synchronized (loadMutex) {
                    Log.d(TAG, "postLoadGroups loaddedCode="+loaddedCode);
                    // Replaces the whole SparseArray with the new query result instead of merging
                    // it.
                    loadedGroups = lg.groups;
                    if(loadedGroups != null)
                    {
                        Log.d(TAG, "after query groups loadedGroups.size() = "+loadedGroups.size());
                    }
                    else
                    {
                        Log.d(TAG, "loadedGroups == null");
                    }
                    procQueryEnd(MASK_GROUP);
                }
            }
        });
        lg.postQuery();
    }

    /**
     * Works like postLoadGroups but for channels on the channel thread, keeping both the keyed map
     * and the list form.
     */
    protected void postLoadChannels() {
        final DatabaseCursorHandler.ChannelCursorHandler lc = getLoadChannelCursorHandler(context, channelsUri, channelHandler);
        lc.setQueryHandler(new QueryHandler() {

            @Override
            public void onQueryStart() {
                Log.d(TAG, "postLoadChannels onQueryStart  loaddedCode="+loaddedCode);
                if (channelObserver == null) {
                    context.getContentResolver().registerContentObserver(channelsUri, false, setChannelObserver());
                }
            }

            @Override
            public void onQueryEnd() {
                synchronized (loadMutex) {
                    Log.d(TAG, "postLoadChannels onQueryEnd loaddedCode="+loaddedCode);
                    loaddedChannels = lc.channels;
                    loaddedChannellists=lc.channellists;
                    if(loaddedChannels != null)
                    {
                        Log.d(TAG, "after query channels loaddedChannels.size() = "+loaddedChannels.size());
                    }
                    else
                    {
                        Log.d(TAG, "loaddedChannels == null");
                    }
                    procQueryEnd(MASK_CHANNEL);
                }
            }
        });
        lc.postQuery();
    }
    /**
     * Compares the two maps by ChannelKey. Example: olds {A v1, B v1} and news {B v2, C v1} give
     * removed [A] and changed [B, C]. A is dropped, the new B and C objects are stored, and one
     * per-channel event query is posted for each of them. Guides whose version matches keep their
     * old object and its programs.
     */
    private void procGuideListUpdated(HashMap<ChannelKey, Guide> olds, HashMap<ChannelKey, Guide> news) {
        List<Guide> removed = new ArrayList<Guide>();
        List<Guide> changed = new ArrayList<Guide>();
        for (Map.Entry<ChannelKey, Guide> e : olds.entrySet()) {
            Guide g;
            g = news.get(e.getKey());
            if (g == null) {
                removed.add(e.getValue());
            } else {
                if (g.version != e.getValue().version) {
                    changed.add(e.getValue());
                }
            }
        }
        for (Map.Entry<ChannelKey, Guide> e : news.entrySet()) {
            if (!olds.containsKey(e.getKey())) {
                changed.add(e.getValue());
            }
        }

        for (Guide g : removed) {
            Log.i(TAG, "-----222-----validate loaddedGuides the channel:"+g.getChannelKey().toString());
            loaddedGuides.remove(g.key);
        }
        Log.i(TAG, "----old.size() is zero--pre--loaddedGuides---"+loaddedGuides.size()
                + ";changed.size="+changed.size()
                + ";news="+news.size()+";olds="+olds.size());
        // For a version change, changed holds the old guide, but put stores news.get(key), so the
        // new guide object replaces it.
        for (Guide g : changed) {
            loaddedGuides.put(g.key, news.get(g.key));
            updateProgramEvents(g.key);
        }
    }

    /**
     * Runs on the event thread, the same one as event loading. The first result is adopted as-is;
     * later results are diffed against what is already held.
     */
    protected void postLoadGuides() {
        final DatabaseCursorHandler.GuideCursorHandler lg = getLoadGuideCursorHandler(context, guideUri, eventHandler);
        lg.setQueryHandler(new QueryHandler() {

            @Override
            public void onQueryStart() {
                if (guideObserver == null) {
                    context.getContentResolver().registerContentObserver(guideUri, false, setGuideObserver());
                }
            }

            @Override
            public void onQueryEnd() {
                synchronized (loadMutex) {
                    Log.d(TAG, "postLoadGuides 11= "+String.valueOf(loaddedGuides)+";  loaddedCode="+loaddedCode);
                    if (loaddedGuides == null) {
                        loaddedGuides =lg.guides;
                    } else {
                        procGuideListUpdated(loaddedGuides, lg.guides);
                    }
                    Log.d(TAG, "postLoadGuides 22= "+String.valueOf(loaddedGuides));
                    procQueryEnd(MASK_GUIDE);
                }
            }
        });
        lg.postQuery();
    }

    /**
     * Loads events for all channels at once. It runs at preload and again each time
     * TimeUpdateHandler receives MASK_TIMEUPDATE. It looks programs up in loaddedGuides, so it
     * relies on the guide query having ended first.
     */
    protected void postLoadEvents() {
        final DatabaseCursorHandler.EventCursorHandler le = getLoadEventCursorHandler(context, eventsUri, eventHandler);
        le.setQueryHandler(new QueryHandler() {

            @Override
            public void onQueryEnd() {
                synchronized (loadMutex) {
                    Guide g = null;
                    Log.d(TAG, "postLoadEvents onQueryEnd loaddedCode 22="+loaddedCode
                            + ";le.programs.entrySet().size() = "+le.programs.entrySet().size());

                    for (Map.Entry<ChannelKey, List<Program>> e : le.programs.entrySet()) {
                        if (g != null && !g.key.equals(e.getKey())) {
                        }
                        g = loaddedGuides.get(e.getKey());
                        if (g != null) {
                            procUpdateGuidePrograms(g, e.getValue());
                            if(g.pf != null)
                            {
                                // isPFLoadedNum 1 marks a present/follow pair filled by a full
                                // event load, and 2 one filled by a single-channel update. The
                                // sync methods turn 2 into 1 and report that as an update.
                                g.isPFLoadedNum = 1;
                            }
                        }
                        Log.d(TAG, "postLoadEvents e.getKey() = "+String.valueOf(e.getKey())+";g = "+g);
                    }
                    Log.d(TAG, "----key:"+( g!=null?g.getChannelKey().toString():"G = NULL")
                            +"->le="+le+";le.programs="+le.programs.entrySet().size());
                    // Takes a snapshot of the current version and runs at once on the
                    // presentFollowTimer thread, so the present/follow pairs are checked right
                    // after a full load.
                    presentFollowsChecker = new PresentFollowsCheckTimerTask(loaddedGuidesVersion);
                    presentFollowTimer.schedule(presentFollowsChecker, 0);
                    procQueryEnd(MASK_EVENT);
                }
            }
        });
        le.postQuery();
    }

    /**
     * Treats the first two entries of got as present and follow, and the rest as the schedule. got
     * must hold at least two entries or get(1) throws. Example: got [P, F, X, Y] gives list =
     * list2 = [X, Y] and pf = [P, F] when pf was null. An existing pf only has its null slots
     * filled, so a present already held is never overwritten here.
     */
    private List<Program> procUpdateGuidePrograms(Guide g, List<Program> got) {
        int n = got.size();
        Log.i(TAG, "procUpdateGuidePrograms-->>");
        List<Program> list = new ArrayList<>();
        for (int i = 2; i < n; i++) {
            list.add(got.get(i));
        }
        // list and list2 point to the same ArrayList, so sorting one reorders the other.
        g.list = list;
        g.list2 = list;
        if (g.pf == null) {
            g.pf = new Program[]{got.get(0), got.get(1)};
        } else {
            if(got.get(0) != null && g.pf[0] == null)
                g.pf[0] = got.get(0);
            if(got.get(1) != null  && g.pf[1] == null)
                g.pf[1] = got.get(1);
        }
        for(Program p:g.pf)
        {
            Log.i(TAG, "procUpdateGuidePrograms key:"+g.getChannelKey().toString()
                    +";program ="+p+";name="+(p!=null?p.getName():null)+";time="+(p!=null?p.getStart()+"-:-"+getTodayTime(p.getStart()):null));
        }
        return list;
    }

    /**
     * Builds a where-clause covering whole days around today. Example: for start offset 1 and end
     * offset 7, with T as the start of today, start = T - 86,400,000 and end = T + 8 × 86,400,000.
     * That covers yesterday through the end of the seventh day ahead. An inverted range, a span
     * above 16 days, or a start offset below -16 throws IllegalArgumentException.
     */
    public static String[][] createEventLoadSelection(int startOffsetOfToday, int endOffsetOfToday) {
        if (startOffsetOfToday > endOffsetOfToday ||
                endOffsetOfToday - startOffsetOfToday > 16 || startOffsetOfToday < -16) {
            throw new IllegalArgumentException();
        }
        String s = TAG;
        Log.i(s, "go in .......createEventLoadSelection mehtod");
        Time t = new Time();
        TimeToolkit.getStartTimeByOffsetOfToday(0, t);
        // While today's start still lands in the year 1970, the shared timer polls the clock every
        // 500 ms; MyTimerTask then triggers an event reload once the year changes.
        if (t.year == CONPUTER_BASIC_TIME) {
            timer.schedule(new MyTimerTask(t, 0, timeHandler), 0, PERIOD_TIME);
        } else if (timer != null) {
            // Otherwise the shared timer is cancelled, which ends any polling task already
            // scheduled on it.
            timer.cancel();
        }
        long tstart = t.toMillis(false);
        // The day offsets are multiplied in int arithmetic before being subtracted from or added
        // to the long tstart.
        long start = tstart - startOffsetOfToday * DURATION_OF_DAY;
        long end = tstart + (endOffsetOfToday + 1) * DURATION_OF_DAY;
        String selection = "start_time>=? AND end_time<?";
        String[] args = new String[]{
                String.valueOf(start),
                String.valueOf(end)
        };
        Log.d(s, "Today_time : start_time = "+String.valueOf(start)+"<-->"+getTodayTime(start)
                +" end_time = "+String.valueOf(end)+"<-->"+getTodayTime(end));
        // The result's first row holds only the clause, and the second row holds its two arguments
        // in placeholder order.
        return new String[][]{{selection}, args};
    }

    /**
     * Matches events of one channel by its frequency and program number, in the same two-row shape
     * as createEventLoadSelection.
     */
    public static String[][] createEventUpdateSelection(ChannelKey ch) {
        String[][] ret;
        String selection = "frequency=? AND program_number=?";
        String[] args = new String[]{
                String.valueOf(ch.getFrequency()),
                String.valueOf(ch.getProgram()),
        };
        ret = new String[][]{
                {selection},
                args
        };

        return ret;
    }

    /**
     * Posts a query for one channel's events through a subclass-built handler. On completion it
     * raises loaddedGuidesVersion, which stops pending checkers from rescheduling. It refills the
     * guide when both the guide and its rows exist, starts a fresh checker, and always sends
     * onProgramsUpdated, even when nothing was found.
     */
    private final void updateProgramEvents(final ChannelKey ch) {
        Log.i(TAG, "updateProgramEvents-->is go in ch:"+ch);
        final DatabaseCursorHandler.EventCursorHandler ec = createUpdateEventCursorHandler(context, eventsUri, eventHandler, ch);
        ec.setQueryHandler(new QueryHandler() {
            @Override
            public void onQueryStart() {
                super.onQueryStart();
                Log.i(TAG, "updateProgramEvents-->onQueryStart ch:"+String.valueOf(ch));
            }

            public void onQueryEnd() {
                Log.i(TAG, "updateProgramEvents-->onQueryEnd ch:"+String.valueOf(ch));
                synchronized (loadMutex) {
                    loaddedGuidesVersion++;
                    Guide g = loaddedGuides.get(ch);
                    Log.i(TAG, "updateProgramEvents-->ch:"+String.valueOf(ch)+", g:"+g);
                    List<Program> got = ec.programs.get(ch);
                    Log.i(TAG, "updateProgramEvents-->ec.programs-is="+ec.programs.size());
                    if (g != null && got != null) {
                        Log.i(TAG, "updateProgramEvents-->got.size() = "+got.size());
                        procUpdateGuidePrograms(g, got);
                        // Marks a pair filled by this single-channel path, so that the next sync
                        // reports it once through onPresentFollowUpdated.
                        if(g.pf != null && g.isPFLoadedNum == 0)
                        {
                            g.isPFLoadedNum = 2;
                        }
                    }
                    // Non-null only after postLoadEvents has scheduled a first checker, so before
                    // the full event load no checker starts from here.
                    if (presentFollowsChecker != null) {
                        presentFollowsChecker.cancel();
                        presentFollowsChecker = new PresentFollowsCheckTimerTask(loaddedGuidesVersion);
                        presentFollowTimer.schedule(presentFollowsChecker, 0);
                    }
                    Log.d(TAG, "updateProgramEvents-->onQueryEnd out ch:"+ch.toString());
                    onProgramsUpdated(ch);
                }
            }
        });
        ec.postQuery();
    }

    /**
     * Hook for subclasses; the base class only logs. mustLoad is true when the query gave no list
     * or at most two programs.
     */
    protected void postProgramUpdateForPF(final ChannelKey key, List<Program> listProgram, boolean mustLoad) {
        Log.i(TAG,"postProgramUpdateForPF parent -->> key:"+key);
    }

    /**
     * Uses the all-channel event handler and picks out this key's list. It neither changes
     * loaddedGuides nor takes loadMutex, and it leaves the result to postProgramUpdateForPF.
     */
    public final void updateProgramEventsForPF(final ChannelKey key) {
        Log.i(TAG,"updateProgramEventsForPF-->> key:"+key);
        final DatabaseCursorHandler.EventCursorHandler ec = getLoadEventCursorHandler(context, eventsUri, eventHandler);
        ec.setQueryHandler(new QueryHandler() {

            @Override
            public void onQueryEnd() {
                List<Program> listProgram = ec.programs.get(key);
                Log.i(TAG, "updateProgramEventsForPF onQueryEnd 111 key:"+String.valueOf(key));
                // More than two entries means at least one program beyond the present/follow pair,
                // matching the split done in procUpdateGuidePrograms.
                if (listProgram != null && listProgram.size() > 2) {
                    Log.i(TAG, "updateProgramEventsForPF onQueryEnd 222 key:"+String.valueOf(key));
                    postProgramUpdateForPF(key, listProgram, false);
                } else {
                    Log.i(TAG, "updateProgramEventsForPF onQueryEnd 333 key:"+String.valueOf(key));
                    postProgramUpdateForPF(key, listProgram, true);
                }
            }
        });
        Log.i(TAG, "updateProgramEventsForPF postQuery key:"+String.valueOf(key));
        ec.postQuery();
    }

    /**
     * Hook run by each checker task under loadMutex; the return value is the delay before the next
     * check.
     */
    protected long syncOutOfDatePresentFollows() {
        return defaultSyncOutOfDatePresentFollows();
    }

    /**
     * 这个方法用来更新PF表，把过期的PF去掉，如果PF没有了，就就它后面的那个EIT放到PF的位置上
     * @return
     * 返回执行下次修改的时间
     */
    protected final long defaultSyncOutOfDatePresentFollows() {
        // The result starts at one hour and can only shrink. Example: at 10:00 with one present
        // ending at 10:20 and another guide with nothing, the result is min(1,200,000, 3,600,000)
        // = 1,200,000 ms. A result of 0 stops the checker from rescheduling itself.
        int ret = 60 * 60 * 1000;
        long now = System.currentTimeMillis();
        boolean updated = false;
        Log.i(TAG, "defaultSyncOutOfDatePresentFollows-->>");
        for(Guide g:loaddedGuides.values())
        {
            if(g != null && g.pf != null)
            {
                Program p = g.pf[0];
                Program f = g.pf[1];
                if (p != null) {
                    // A present that no longer covers now is dropped from pf. The steps below then
                    // try the follow, and then list2.
                    if (!p.isPresent(now)) {
                        p = null;
                        g.pf[0] = null;
                        updated = true;
                    }
                    else
                    {
                        Log.i(TAG, "defaultSyncOutOfDatePresentFollows g.isPFLoadedNum:"+g.isPFLoadedNum);
                        // A pair filled by a single-channel update is reported once here even
                        // though it has not changed since.
                        if(g.isPFLoadedNum == 2)
                        {
                            updated = true;
                            g.isPFLoadedNum = 1;
                        }
                    }
                }
                // The follow becomes the present once its time has come, which leaves the follow
                // slot empty for the scan below.
                if (p == null && f!=null && f.isPresent(now))
                {
                    p = f;
                    g.pf[0] = p;
                    f = null;
                    g.pf[1] = null;
                    updated = true;
                }
                if (p == null || f == null) {
                    List<Program> list = g.list2;
                    if (list != null) {
                        int n = list.size();
                        int i = 0;
                        if (p == null) {
                            for (; i < n; i++) {
                                Program p2 = list.get(i);
                                if (p2.isPresent(now)) {
                                    p = p2;
                                    g.pf[0] = p2;
                                    if (i < n - 1) {
                                        f = list.get(i + 1);
                                        g.pf[1] = f;
                                        updated = true;
                                    }

                                }
                            }
                        }
                        // When the present came from pf, i is still 0, and this takes the first
                        // program in list2 that starts after now.
                        if (f == null) {
                            for (; i < n; i++) {
                                Program f2 = list.get(i);
                                if (f2.start > now) {
                                    f = f2;
                                    g.pf[1] = f2;
                                    updated = true;
                                    break;
                                }

                            }
                        }
                    }
                }
                // A guide's wait is until its present ends, or else its follow ends, or else one
                // hour. Values already in the past count as 0.
                int delay;
                long end = -1;
                if (p != null) {
                    end = p.end;
                } else {
                    if (f != null) {
                        end = f.end;
                    } else {
                        end = now + 60 * 60 * 1000;
                    }
                }
                delay = (int) (end - now);
                delay = delay < 0 ? 0 : delay;
                ret = ret > delay ? delay : ret;
            }
        }
        Log.d(TAG, "defaultSyncOutOfDatePresentFollows ret ="+ret+",updated="+updated);
        if (updated) {
            onPresentFollowUpdated();
        }
        Log.d(TAG, "defaultSyncOutOfDatePresentFollows--<< ret ="+ret+",updated="+updated);
        return ret;
    }
    /**
     * Sorts in place by start time, ascending, which findByDichotomy needs.
     */
    private void sortNumberedPrograms(List<Program> ps)
    {
        Collections.sort(ps, new Comparator<Program>() {
            @Override
            public final int compare(Program lhs, Program rhs) {
                long cha = lhs.getStart()-rhs.getStart();
                return (int) cha;
            }
        });
    }
    /**
     * 在有序的节目单中用二分法查找指定时间处PF关系
     * @param ps 有序的节目单
     * @param now 指定查找的时间
     * @return 此时的Program数组，有2个元素：当前节目（PF[0]）和后续节目（PF[1]）
     */
    protected Program[] findPFByDichotomy(List<Program> ps,long now)
    {
        // Example: for [8:00-9:00, 9:00-10:00, 10:00-11:00] and now 9:30, the first probe is index
        // 1, which covers now, so the result is [9:00-10:00, 10:00-11:00]. Both ends are
        // inclusive. The result is null when no program covers now, and pf[1] is null when the
        // match is the last entry.
        Program[] pf = null;
        if(ps == null || ps.size() == 0)
            return null;
        Program program = ps.get(0);
        int low = 0;
        int high = ps.size() - 1;
        // 从高位置忽略空的节目
        while(ps.get(high) == null && high > low)
        {
            high--;
        }

        while(low <= high)
        {
            int middle = (low + high)/2;
            Program m = ps.get(middle);
            if(now < m.getStart())
            {
                high = middle - 1;
            }
            else if(now > m.getEnd())
            {
                low = middle + 1;
            }
            else
            {
                pf = new Program[2];
                pf[0] = m;
                if(middle < ps.size() - 1)
                {
                    pf[1] = ps.get(middle + 1);
                }
                else
                {
                    pf[1] = null;
                }
                return pf;
            }
        }
        return pf;
    }

    /**
     * Sorts in place by start time and puts nulls last, so findPFByDichotomy can drop nulls from
     * the top end.
     */
    protected void sortPrograms(List<Program> list) {
        Collections.sort(list, new Comparator<Program>() {
            @Override
            public final int compare(Program lhs, Program rhs) {
                if(lhs == null)
                {
                    return rhs == null ? 0 : 1;
                }
                if(rhs == null)
                {
                    return -1;
                }
                if((lhs.getStart() - rhs.getStart()) < 0)
                {
                    return -1;
                }
                return lhs.getStart() > rhs.getStart() ? 1 : 0;
            }
        });
    }

    /**
     * 这个方法用来更新PF表，把过期的PF去掉，如果PF没有了，就就它后面的那个EIT放到PF的位置上
     * @return
     * 返回执行下次修改的时间
     */
    protected final long syncOutOfDatePresentFollowsNew() {
        // Matches defaultSyncOutOfDatePresentFollows except when no present remains: then list2 is
        // sorted and g.pf is replaced by the pair that the binary search finds for now.
        int ret = 60 * 60 * 1000;
        long now = System.currentTimeMillis();
        boolean updated = false;
        Log.i(TAG, "syncOutOfDatePresentFollowsNew-->>");
        for(Guide g:loaddedGuides.values())
        {
            if(g != null && g.pf != null)
            {
                Program p = g.pf[0];
                Program f = g.pf[1];
                if (p != null) {
                    if (!p.isPresent(now)) {
                        p = null;
                        g.pf[0] = null;
                        updated = true;
                    }
                    else
                    {
                        Log.i(TAG, "syncOutOfDatePresentFollowsNew g.isPFLoadedNum:"+g.isPFLoadedNum);
                        if(g.isPFLoadedNum == 2)
                        {
                            updated = true;
                            g.isPFLoadedNum = 1;
                        }
                    }
                }
                if (p == null && f!=null && f.isPresent(now))
                {
                    p = f;
                    g.pf[0] = p;
                    f = null;
                    g.pf[1] = null;
                    updated = true;
                }
                if (p == null || f == null) {
                    List<Program> list = g.list2;
                    if (list != null) {
                        sortPrograms(list);
                        int n = list.size();
                        int i = 0;
                        if (p == null)
                        {
                            g.pf = findPFByDichotomy(list, now);
                            for (; i < n; i++) {
                                Program p2 = list.get(i);
                                if (p2.isPresent(now)) {
                                    p = p2;
                                    g.pf[0] = p2;
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                int delay;
                long end = -1;
                if (p != null) {
                    end = p.end;
                } else {
                    if (f != null) {
                        end = f.end;
                    } else {
                        end = now + 60 * 60 * 1000;
                    }
                }
                delay = (int) (end - now);
                delay = delay < 0 ? 0 : delay;
                ret = ret > delay ? delay : ret;
            }
        }
        Log.d(TAG, "syncOutOfDatePresentFollowsNew ret ="+ret+",updated="+updated);
        if (updated) {
            onPresentFollowUpdated();
        }
        Log.d(TAG, "syncOutOfDatePresentFollowsNew--<< ret ="+ret+",updated="+updated);
        return ret;
    }
    /**
     * Returns the index of the program whose start equals value exactly, or -1 when there is none.
     * It also returns -1 as soon as a probed entry is null. ps must be sorted by start time in
     * ascending order.
     */
    private int findByDichotomy(List<Program> ps, long value) {
        Log.d(TAG, "findByDichotomy-->> value:"+value);
        if(ps == null || ps.size() == 0)
            return -1;
        Log.d(TAG, "findByDichotomy ps.size():"+ps.size());
        int low = 0;
        int size = ps.size();
        int high = size - 1;
        int middle = 0;
        while(low <= high && high >= 0 && low < size)
        {
            middle = (low + high)/2;
            Program p = ps.get(middle);
            if(p == null)
            {
                Log.d(TAG, "findByDichotomy return 1111 -1");
                return -1;
            }
            long startTime = p.getStart();
            if(startTime == value)
            {
                Log.d(TAG, "findByDichotomy return ok middle:"+middle);
                return middle;
            }
            if(value > startTime)
            {
                low = middle + 1;
            }
            if(value < startTime)
            {
                high = middle - 1;
            }
        }
        Log.d(TAG, "findByDichotomy return 222 -1 low:"+low + ",high:"+high +",middle:"+middle);
        return -1;
    }

    private void printList(List<Program> ps)
    {
        if(ps != null && ps.size() > 0)
        {
            if(print_num < 2)
            {
                Log.d(TAG, "printList-->> print_num:" + print_num+";;;;______________________________");
                for(int i = 0; i < ps.size(); i++)
                {
                    Program p = ps.get(i);
                    Log.d(TAG, "printList--i:" + i+",program:"+(p == null?"null":
                            "name:" + p.getName() + ",start:" + p.getStart() + ",channelKey:" + p.getChannelKey()));
                }
            }
            print_num++;
        }
    }

    /**
     * Sorts ps in place, finds the present by its exact start time and returns the next entry.
     * Example: starts [8:00, 9:00, 10:00] and a present start of 9:00 give index 1, so the 10:00
     * program is returned. The result is null when the start is not found or the present is the
     * last entry.
     */
    private Program loadPfFollowFromEit(List<Program> ps, long presentStartTime) {
        Log.d(TAG, "loadPfFollowFromEit presentStartTime:"+presentStartTime);
        if(ps == null)
        {
            return null;
        }
        Log.d(TAG,"loadPfFollowFromEit sortNumberedPrograms before...");
        printList(ps);
        sortNumberedPrograms(ps);
        Log.d(TAG, "loadPfFollowFromEit sortNumberedPrograms after...");
        printList(ps);
        int ret = findByDichotomy(ps, presentStartTime);
        if(ret == -1 || (ret == (ps.size() -1)))
        {
            Log.d(TAG, "loadPfFollowFromEit return null");
            return null;
        }
        return ps.get(ret + 1);
    }

    /**
     * 为指定频道的当前节目从EIT中查找后续节目，并放到PF[1]的位置上
     * @return
     * 找到的后续节目，没有则返回null
     */
    protected Program syncOutOfDatePresentFollowsNew(ChannelKey key) {
        long now = System.currentTimeMillis();
        Log.i(TAG, "syncOutOfDatePresentFollows-->>");
        // Only a guide whose pf[0] is still present gets its follow replaced. This method neither
        // takes loadMutex nor notifies the listener.
        for(Guide g:loaddedGuides.values())
        {
            if(g != null && g.pf != null && g.getChannelKey().equals(key))
            {
                Program p = g.pf[0];
                if (p != null && p.isPresent(now)) {
                    List<Program> list = g.list2;
                    Program f;
                    if ((f = loadPfFollowFromEit(list, p.getStart())) != null) {
                        g.pf[1] = f;
                        return f;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The observer is bound to groupHandler, so onChange runs on the group thread and starts a
     * full group reload. The field is kept so close can unregister it.
     */
    public ContentObserver setGroupObserver() {
        groupObserver = new ContentObserver(groupHandler) {

            @Override
            public void onChange(boolean selfChange) {
                Log.i(TAG, "--> groupObserver onChange--------------go in Observe  groupObserver");
                postLoadGroups();
            }
        };
        Log.i(TAG, "setGroupObserver " + ((groupObserver == null) ? true : false));
        return groupObserver;
    }

    /**
     * Same pattern for channels, on the channel thread.
     */
    public ContentObserver setChannelObserver() {
        channelObserver = new ContentObserver(channelHandler) {

            @Override
            public void onChange(boolean selfChange) {
                Log.i(TAG, "--> channelObserver onChange--------------go in Observe channelObserver");
                postLoadChannels();
            }
        };
        Log.i(TAG, "setChannelObserver " + ((channelObserver == null) ? true : false));
        return channelObserver;
    }

    /**
     * Guide changes are handled on the event thread, the same thread that runs event loading.
     */
    public ContentObserver setGuideObserver() {
        guideObserver = new ContentObserver(eventHandler) {
            @Override
            public void onChange(boolean selfChange) {
                Log.i(TAG, "--> guideObserver onChange----jdoe------go in Observe  guideObserver");
                postLoadGuides();
            }
        };
        Log.i(TAG, "setGuideObserver " + ((guideObserver == null) ? true : false));
        return guideObserver;
    }

    /**
     * Runs every 500 ms on the shared timer. Once the current time, shifted by offOfToday days,
     * falls in a year other than 1970, t is set to midnight of that day and TimeUpdateHandler is
     * told to reload events.
     */
    static class MyTimerTask extends TimerTask {
        Time t;
        TimeUpdateHandler timeHandler;
        int offOfToday;
        public MyTimerTask(Time t, int offOfToday, TimeUpdateHandler timeHandler) {
            this.t = t;
            this.timeHandler = timeHandler;
            this.offOfToday = offOfToday;
        }
        @Override
        public void run() {
            int year=t.year;
            Log.i(TAG, "MyTimerTask__run-->> year="+year);
            long tn=System.currentTimeMillis()+offOfToday*DURATION_OF_DAY;
            t.set(tn);
            if (t.year != CONPUTER_BASIC_TIME) {
                // Setting day, month and year alone clears the time of day, leaving t at that
                // date's midnight.
                t.set(t.monthDay,t.month,t.year);
                timeHandler.sendEmptyMessage(LiveProgramNavigator.MASK_TIMEUPDATE);
            }
        }
    }

    /**
     * An inner class, so the postLoadEvents it calls runs on the navigator that created it, and
     * the event reload starts from the time thread.
     */
    class TimeUpdateHandler extends Handler {

        public TimeUpdateHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "TimeUpdateHandler msg = " + msg.what + ":" + msg.obj);
            switch (msg.what) {
                case MASK_TIMEUPDATE:
                    postLoadEvents();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Formats epoch milliseconds as "yyyy-MM-dd HH:mm:ss" in the default time zone through the
     * shared static formatter.
     */
    public static String getTodayTime(long time) {
        Date d = new Date(time);
        String day = formatter_a.format(d);
        return day;
    }

    /**
     * Null before preload and after close.
     */
    protected Handler getQueryHandler() {
        return queryHandler;
    }

    /**
     * Must return a handler whose query covers only the given channel; its results are read from
     * programs.get(key).
     */
    protected abstract EventCursorHandler createUpdateEventCursorHandler(Context context, Uri eventsUri, Handler eventHandler, final ChannelKey key);


    protected abstract ChannelCursorHandler getLoadChannelCursorHandler(Context context, Uri channelsUri, Handler channelHandler);

    protected abstract EventCursorHandler getLoadEventCursorHandler(Context context, Uri eventsUri, Handler eventHandler);

    protected abstract GroupCursorHandler getLoadGroupCursorHandler(Context context, Uri groupsUri, Handler groupHandler);

    protected abstract GuideCursorHandler getLoadGuideCursorHandler(Context context, Uri guideUri, Handler guideHandler);
    /**
     * lv is the loaddedGuidesVersion seen when the task was created. The task runs under loadMutex
     * on the presentFollowTimer thread. It reschedules itself only when the delay is positive and
     * no per-channel update has changed the version, since such an update has already scheduled a
     * newer task.
     */
    class PresentFollowsCheckTimerTask extends TimerTask {
        private int lv;

        PresentFollowsCheckTimerTask(int lv) {

            this.lv = lv;
        }

        @Override
        public void run() {
            synchronized (loadMutex) {
                long delay = syncOutOfDatePresentFollows();
                Log.i(TAG,"------------------delay="+delay+";loaddedGuidesVersion="+loaddedGuidesVersion+";lv="+lv);
                if ((delay > 0) & (loaddedGuidesVersion == lv)) {

                    presentFollowsChecker = new PresentFollowsCheckTimerTask(lv);
                    presentFollowTimer.schedule(presentFollowsChecker, delay);

                }
            }
        }
    }
}
