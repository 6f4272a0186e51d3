/*
 * Runs one content-provider query on the given Handler's thread and passes each row to a subclass
 * that builds channel, group, guide or event objects keyed by ChannelKey. postQuery posts a single
 * runnable that tells the optional QueryHandler the query starts, reads every row through onRow,
 * closes the cursor, lets onRowsEnd finish the collected data and then tells the QueryHandler it
 * ended. The subclasses' public maps and lists are filled inside that runnable, so they are
 * complete once onQueryEnd is called. Queries posted to the same handler run one after another in
 * posting order.
 */
package velririx.toolkit.db;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;

import velririx.toolkit.db.DatabaseObjectification.Channel;
import velririx.toolkit.db.DatabaseObjectification.ChannelKey;
import velririx.toolkit.db.DatabaseObjectification.Group;
import velririx.toolkit.db.DatabaseObjectification.Guide;
import velririx.toolkit.db.DatabaseObjectification.Program;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Queries one table of the live-TV provider on its handler's thread and turns the rows into
 * objects. Every table keys a channel by the columns "frequency" and "program_number".
 */
public abstract class DatabaseCursorHandler {
    static final String TAG = DatabaseCursorHandler.class.getSimpleName();
    public static final String FREQUENCY = "frequency";
    public static final String PROGRAM_NUMBER = "program_number";

    protected final Context context;
    protected final Uri uri;
    protected final Handler handler;
    protected final String selection;
    protected final String[] selectionArgs;
    private QueryHandler queryHandler;

    /**
     * @param selection {{selection}, args} as made by LiveProgramNavigator.createEvent*Selection,
     *                  or null for all rows
     */
    protected DatabaseCursorHandler(Context context, Uri uri, Handler handler, String[][] selection) {
        this.context = context;
        this.uri = uri;
        this.handler = handler;
        // Only element [0][0] is read as the where clause, and the whole second array becomes its
        // arguments.
        this.selection = selection != null ? selection[0][0] : null;
        this.selectionArgs = selection != null ? selection[1] : null;
    }

    public void setQueryHandler(QueryHandler h) {
        queryHandler = h;
    }

    public void postQuery() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (queryHandler != null) {
                    queryHandler.onQueryStart();
                }
                Cursor c = null;
                try {
                    // A null projection returns every column and a null sort order leaves row
                    // order to the provider, which is why subclasses that need an order sort in
                    // onRowsEnd.
                    c = context.getContentResolver().query(uri, null, selection, selectionArgs, null);
                    while (c != null && c.moveToNext()) {
                        onRow(c);
                    }
                } catch (Exception e) {
                    // Any failure, including one thrown from onRow, is only logged: rows read
                    // before it stay collected, and the steps below still run as for a normal end.
                    Log.w(TAG, "query " + uri + " failed: " + e);
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
                // Runs even after a failed or empty query, so a failure reaches onQueryEnd just
                // like an empty table.
                onRowsEnd();
                if (queryHandler != null) {
                    queryHandler.onQueryEnd();
                }
            }
        });
    }

    protected abstract void onRow(Cursor c);

    protected void onRowsEnd() {
    }

    /**
     * A row lacking either key column gets 0 for it, so such rows share the key 0_0.
     */
    protected static ChannelKey keyOf(Cursor c) {
        return ChannelKey.obten(getLong(c, FREQUENCY), getInt(c, PROGRAM_NUMBER));
    }

    protected static String getString(Cursor c, String column) {
        // getColumnIndex returns -1 for an absent column; the getters then return null or 0
        // instead of throwing.
        int i = c.getColumnIndex(column);
        return i < 0 ? null : c.getString(i);
    }

    protected static long getLong(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return i < 0 ? 0 : c.getLong(i);
    }

    protected static int getInt(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return i < 0 ? 0 : c.getInt(i);
    }

    /**
     * Rows of "groups": group_id, group_name, and the key of a member channel (rows without a
     * frequency only name the group).
     */
    public static class GroupCursorHandler extends DatabaseCursorHandler {
        public SparseArray<Group> groups = new SparseArray<Group>();

        public GroupCursorHandler(Context context, Uri uri, Handler handler) {
            super(context, uri, handler, null);
        }

        @Override
        protected void onRow(Cursor c) {
            int id = getInt(c, "group_id");
            // The first row seen for an id fixes the group's name; names on later rows of that id
            // are ignored.
            Group g = groups.get(id);
            if (g == null) {
                g = new Group(id, getString(c, "group_name"));
                groups.put(id, g);
            }
            // A frequency of 0, or no frequency column, marks a row that only names the group, so
            // no key 0_0 is added.
            if (getLong(c, FREQUENCY) != 0) {
                g.keys.add(keyOf(c));
            }
        }
    }

    /**
     * Rows of "channels": the key, channel_name, channel_number, service_type and ts_id; the list
     * is ordered by channel number.
     */
    public static class ChannelCursorHandler extends DatabaseCursorHandler {
        public HashMap<ChannelKey, Channel> channels = new HashMap<ChannelKey, Channel>();
        public List<Channel> channellists = new ArrayList<Channel>();

        public ChannelCursorHandler(Context context, Uri uri, Handler handler) {
            super(context, uri, handler, null);
        }

        @Override
        protected void onRow(Cursor c) {
            Channel ch = new Channel(keyOf(c), getString(c, "channel_name"), getInt(c, "channel_number"),
                    getInt(c, "service_type"), getInt(c, "ts_id"));
            // put returns the previous value, so only a key's first row is appended to the list; a
            // later row with the same key replaces the map entry while the list keeps the first
            // Channel.
            if (channels.put(ch.getChannelKey(), ch) == null) {
                channellists.add(ch);
            }
        }

        @Override
        protected void onRowsEnd() {
            // Sorts ascending by channel number once all rows are in, e.g. 12, 3, 7 become 3, 7,
            // 12; equal numbers keep their read order since Collections.sort is stable.
            Collections.sort(channellists, new Comparator<Channel>() {
                @Override
                public int compare(Channel a, Channel b) {
                    return a.getChannelNumber() - b.getChannelNumber();
                }
            });
        }
    }

    /**
     * Rows of "guides": the key and the guide's version.
     */
    public static class GuideCursorHandler extends DatabaseCursorHandler {
        public HashMap<ChannelKey, Guide> guides = new HashMap<ChannelKey, Guide>();

        public GuideCursorHandler(Context context, Uri uri, Handler handler) {
            super(context, uri, handler, null);
        }

        @Override
        protected void onRow(Cursor c) {
            ChannelKey key = keyOf(c);
            // A later row for the same key replaces the earlier Guide.
            guides.put(key, new Guide(key, getInt(c, "version")));
        }
    }

    /**
     * Rows of "events": the key, event_name, start_time and end_time (ms). Each channel's list
     * starts with its present and its following event (either may be null), as they stand at
     * the end of the query, and then holds all its events by start time.
     */
    public static class EventCursorHandler extends DatabaseCursorHandler {
        public HashMap<ChannelKey, List<Program>> programs = new HashMap<ChannelKey, List<Program>>();

        public EventCursorHandler(Context context, Uri uri, Handler handler, String[][] selection) {
            super(context, uri, handler, selection);
        }

        @Override
        public void postQuery() {
            // The clear is posted before the query runnable on the same handler, so it runs first
            // and no events from an earlier query or selection remain.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    programs.clear();
                }
            });
            super.postQuery();
        }

        @Override
        protected void onRow(Cursor c) {
            ChannelKey key = keyOf(c);
            List<Program> list = programs.get(key);
            if (list == null) {
                list = new ArrayList<Program>();
                programs.put(key, list);
            }
            list.add(new Program(key, getString(c, "event_name"), getLong(c, "start_time"), getLong(c, "end_time")));
        }

        @Override
        protected void onRowsEnd() {
            // now is read once so every channel is judged against the same instant.
            long now = System.currentTimeMillis();
            for (Map.Entry<ChannelKey, List<Program>> e : programs.entrySet()) {
                List<Program> list = e.getValue();
                Collections.sort(list, new Comparator<Program>() {
                    @Override
                    public int compare(Program a, Program b) {
                        return Long.compare(a.start, b.start);
                    }
                });
                Program present = null, follow = null;
                for (Program p : list) {
                    // Trace: events [10,20) and [20,30) with now 15 give present [10,20) and
                    // follow [20,30); with now 5 the first event becomes follow and present stays
                    // null, because once follow is set no later event can become present. An event
                    // that already ended matches neither branch.
                    if (present == null && follow == null && p.isPresent(now)) {
                        present = p;
                    } else if (follow == null && p.start >= now) {
                        follow = p;
                    }
                }
                // Capacity is two more than the events, e.g. three events give five entries:
                // present, follow, then all three again, so present and follow also appear inside
                // the sorted part.
                List<Program> withPf = new ArrayList<Program>(list.size() + 2);
                withPf.add(present);
                withPf.add(follow);
                withPf.addAll(list);
                // Replacing an entry's value during iteration is not a structural change, so the
                // loop over entrySet stays valid.
                e.setValue(withPf);
            }
        }
    }
}
