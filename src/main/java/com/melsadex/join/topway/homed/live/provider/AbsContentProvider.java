package com.melsadex.join.topway.homed.live.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * A provider over one SQLite database whose tables are the @_Table classes of its ProviderConfig,
 * with a column for each @_Field field. Each table answers "content://authority/table" and
 * "content://authority/table/#" (one row by _id).
 */
public abstract class AbsContentProvider extends ContentProvider {
    private static final int CODE_BASE = 1000;

    protected UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    protected ProviderConfig mConfig;
    protected SQLiteOpenHelper mOpenHelper;
    private String[] mTables;

    protected abstract ProviderConfig createProviderConfig();

    @Override
    public boolean onCreate() {
        mConfig = createProviderConfig();
        final Class[] classes = mConfig.createClasses();
        mTables = new String[classes.length];
        for (int i = 0; i < classes.length; i++) {
            mTables[i] = getTableName(classes[i]);
            mUriMatcher.addURI(mConfig.getAuthority(), mTables[i], CODE_BASE + i * 2);
            mUriMatcher.addURI(mConfig.getAuthority(), mTables[i] + "/#", CODE_BASE + i * 2 + 1);
        }
        Context ctx = getContext();
        mOpenHelper = new SQLiteOpenHelper(ctx, mConfig.getDataBaseName(), null, mConfig.getDataBaseVersion()) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (Class c : classes) {
                    db.execSQL(createTableSql(c));
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                for (Class c : classes) {
                    db.execSQL("DROP TABLE IF EXISTS " + getTableName(c));
                }
                onCreate(db);
            }
        };
        return true;
    }

    public static String getTableName(Class<?> c) {
        _Table t = c.getAnnotation(_Table.class);
        return t != null ? t.table() : c.getSimpleName();
    }

    public static String createTableSql(Class<?> c) {
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(getTableName(c))
                .append(" (").append(BaseColumns._ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field f : c.getFields()) {
            _Field a = f.getAnnotation(_Field.class);
            if (a == null || Modifier.isStatic(f.getModifiers())) {
                continue;
            }
            Class<?> t = f.getType();
            String type = (t == int.class || t == long.class || t == boolean.class || t == short.class) ? "INTEGER"
                    : (t == float.class || t == double.class) ? "REAL" : "TEXT";
            sb.append(", ").append(a.field()).append(' ').append(type);
        }
        return sb.append(')').toString();
    }

    /**
     * The @_Field values of an entity.
     */
    public static ContentValues toValues(Object entity) {
        ContentValues values = new ContentValues();
        for (Field f : entity.getClass().getFields()) {
            _Field a = f.getAnnotation(_Field.class);
            if (a == null || Modifier.isStatic(f.getModifiers())) {
                continue;
            }
            try {
                Object v = f.get(entity);
                if (v == null) {
                    values.putNull(a.field());
                } else if (v instanceof Boolean) {
                    values.put(a.field(), (Boolean) v ? 1 : 0);
                } else if (v instanceof Integer || v instanceof Long || v instanceof Short) {
                    values.put(a.field(), ((Number) v).longValue());
                } else if (v instanceof Number) {
                    values.put(a.field(), ((Number) v).doubleValue());
                } else {
                    values.put(a.field(), v.toString());
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return values;
    }

    /**
     * An entity from the current row of a cursor.
     */
    public static <T> T fromCursor(Cursor cursor, Class<T> c) {
        try {
            T entity = c.newInstance();
            for (Field f : c.getFields()) {
                _Field a = f.getAnnotation(_Field.class);
                int index = a != null ? cursor.getColumnIndex(a.field()) : -1;
                if (index < 0 || cursor.isNull(index)) {
                    continue;
                }
                Class<?> t = f.getType();
                if (t == int.class) {
                    f.setInt(entity, cursor.getInt(index));
                } else if (t == long.class) {
                    f.setLong(entity, cursor.getLong(index));
                } else if (t == short.class) {
                    f.setShort(entity, cursor.getShort(index));
                } else if (t == boolean.class) {
                    f.setBoolean(entity, cursor.getInt(index) != 0);
                } else if (t == float.class) {
                    f.setFloat(entity, cursor.getFloat(index));
                } else if (t == double.class) {
                    f.setDouble(entity, cursor.getDouble(index));
                } else {
                    f.set(entity, cursor.getString(index));
                }
            }
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The table of a matched uri, or null.
     */
    protected String getTable(Uri uri) {
        int code = mUriMatcher.match(uri) - CODE_BASE;
        return code >= 0 && code / 2 < mTables.length ? mTables[code / 2] : null;
    }

    private boolean isItem(Uri uri) {
        return (mUriMatcher.match(uri) - CODE_BASE) % 2 == 1;
    }

    private String itemSelection(Uri uri, String selection) {
        String s = BaseColumns._ID + "=" + ContentUris.parseId(uri);
        return selection == null ? s : s + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = getTable(uri);
        if (table == null) {
            throw new IllegalArgumentException("unknown uri " + uri);
        }
        if (isItem(uri)) {
            selection = itemSelection(uri, selection);
        }
        Cursor c = mOpenHelper.getReadableDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        String table = getTable(uri);
        if (table == null) {
            return null;
        }
        return (isItem(uri) ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/") + table;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = getTable(uri);
        if (table == null || isItem(uri)) {
            throw new IllegalArgumentException("unknown uri " + uri);
        }
        long id = mOpenHelper.getWritableDatabase().insert(table, null, values);
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = getTable(uri);
        if (table == null) {
            throw new IllegalArgumentException("unknown uri " + uri);
        }
        if (isItem(uri)) {
            selection = itemSelection(uri, selection);
        }
        int n = mOpenHelper.getWritableDatabase().delete(table, selection, selectionArgs);
        if (n > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return n;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = getTable(uri);
        if (table == null) {
            throw new IllegalArgumentException("unknown uri " + uri);
        }
        if (isItem(uri)) {
            selection = itemSelection(uri, selection);
        }
        int n = mOpenHelper.getWritableDatabase().update(table, values, selection, selectionArgs);
        if (n > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return n;
    }
}
