/*
 * Gives Room-style read and write access to the `rpk` table, with each row mapped to an
 * `RpkEntity`. Writes go through two adapters built once in the constructor: one inserts or
 * replaces full rows, and one deletes rows matched by `pkg` and `ver`. Each write runs inside a
 * transaction on the shared `RoomDatabase`. Each read follows the same path: bind parameters into
 * a pooled `RoomSQLiteQuery`, run it, copy every column into a new entity, then close the cursor
 * and release the statement in `finally`. The booleans `enc` and `checking` are stored as integers
 * 1 and 0, and the queries filter on that encoding.
 */
package dradelor.sdk.core.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import dradelor.sdk.core.db.entity.RpkEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements the `RpkDao` interface declared inside `EsDBHelper`, so callers see only that
 * interface and get this class through the database object.
 */
public final class RpkDaoImpl implements EsDBHelper.RpkDao {
  /**
   * Shared by both adapters and every query, so all reads and writes use the same database and its
   * transaction state.
   */
  private final RoomDatabase __db;

  /**
   * Built once and reused for every insert; it compiles the INSERT statement from `createQuery`
   * and fills it through `bind` for each entity.
   */
  private final EntityInsertionAdapter<RpkEntity> __insertionAdapterOfRpkEntity;

  /**
   * Used only for deletes; its `bind` fills the two `WHERE` placeholders from each entity's `pkg`
   * and `ver`.
   */
  private final EntityDeletionOrUpdateAdapter<RpkEntity> __deletionAdapterOfRpkEntity;

  public RpkDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRpkEntity = new EntityInsertionAdapter<RpkEntity>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes SQLite delete any existing row that conflicts on a unique or primary
        // key before inserting, so re-inserting an entity overwrites it. The column order here
        // fixes the bind indices 1 to 9 below.
        return "INSERT OR REPLACE INTO `rpk` (`pkg`,`ver`,`ver_code`,`uri`,`md5`,`enc`,`checking`,`firstStartTime`,`lastStartTime`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement,
          final RpkEntity entity) {
        // Each nullable string field is bound as SQL NULL when null, because `bindString` cannot
        // take a null value.
        if (entity.pkg == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.pkg);
        }
        if (entity.ver == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.ver);
        }
        // `verCode` is bound as a long, while every query below reads it back with `getInt`.
        statement.bindLong(3, entity.verCode);
        if (entity.uri == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.uri);
        }
        if (entity.md5 == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.md5);
        }
        final int _tmp;
        // The booleans become 1 or 0. `findByPkg` selects `checking = 0` and `findLatestByPkg`
        // selects `checking = 1`, so this encoding decides which query sees a row.
        _tmp = entity.enc ? 1 : 0;
        statement.bindLong(6, _tmp);
        final int _tmp_1;
        _tmp_1 = entity.checking ? 1 : 0;
        statement.bindLong(7, _tmp_1);
        if (entity.firstStartTime == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.firstStartTime);
        }
        if (entity.lastStartTime == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.lastStartTime);
        }
      }
    };
    this.__deletionAdapterOfRpkEntity = new EntityDeletionOrUpdateAdapter<RpkEntity>(__db) {
      @Override
      public String createQuery() {
        // A NULL bound here never matches, since `NULL = NULL` is not true in SQL. An entity with
        // a null `pkg` or `ver` therefore deletes nothing.
        return "DELETE FROM `rpk` WHERE `pkg` = ? AND `ver` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement,
          final RpkEntity entity) {
        if (entity.pkg == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.pkg);
        }
        if (entity.ver == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.ver);
        }
      }
    };
  }

  /**
   * Returns an empty list, so this DAO declares no extra classes it depends on.
   */
  public static List<Class<?>> getDependencies() {
    return Collections.emptyList();
  }

  @Override
  public RpkEntity findByPkg(final String pkg) {
    // Considers only rows of this package with `checking = 0` and returns the one with the highest
    // `ver_code`. Example: rows with `ver_code` 3 (`checking` 0), 5 (`checking` 1) and 4
    // (`checking` 0) give the row with 4.
    final String _sql = "SELECT * FROM rpk WHERE pkg = ? AND checking = 0 ORDER BY ver_code DESC LIMIT 1";
    // The statement comes from a shared pool sized for one argument. It must be released in
    // `finally`, or the pool entry is never returned.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null `pkg` binds NULL, which matches no row, so the method then returns null.
    if (pkg == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, pkg);
    }
    // Throws if called from inside a suspending, coroutine-based Room transaction, where this
    // blocking query must not run.
    __db.assertNotSuspendingTransaction();
    // `false` asks for a plain cursor rather than a copied one, and `null` means no cancellation
    // signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the row loop. A missing column throws
      // instead of reading the wrong slot.
      final int _cursorIndexOfPkg = CursorUtil.getColumnIndexOrThrow(_cursor, "pkg");
      final int _cursorIndexOfVer = CursorUtil.getColumnIndexOrThrow(_cursor, "ver");
      final int _cursorIndexOfVerCode = CursorUtil.getColumnIndexOrThrow(_cursor, "ver_code");
      final int _cursorIndexOfUri = CursorUtil.getColumnIndexOrThrow(_cursor, "uri");
      final int _cursorIndexOfMd5 = CursorUtil.getColumnIndexOrThrow(_cursor, "md5");
      final int _cursorIndexOfEnc = CursorUtil.getColumnIndexOrThrow(_cursor, "enc");
      final int _cursorIndexOfChecking = CursorUtil.getColumnIndexOrThrow(_cursor, "checking");
      final int _cursorIndexOfFirstStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "firstStartTime");
      final int _cursorIndexOfLastStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastStartTime");
      final RpkEntity _result;
      // `moveToFirst` is false when no row matched, which leads to the null result below.
      if (_cursor.moveToFirst()) {
        _result = new RpkEntity();
        if (_cursor.isNull(_cursorIndexOfPkg)) {
          _result.pkg = null;
        } else {
          _result.pkg = _cursor.getString(_cursorIndexOfPkg);
        }
        if (_cursor.isNull(_cursorIndexOfVer)) {
          _result.ver = null;
        } else {
          _result.ver = _cursor.getString(_cursorIndexOfVer);
        }
        _result.verCode = _cursor.getInt(_cursorIndexOfVerCode);
        if (_cursor.isNull(_cursorIndexOfUri)) {
          _result.uri = null;
        } else {
          _result.uri = _cursor.getString(_cursorIndexOfUri);
        }
        if (_cursor.isNull(_cursorIndexOfMd5)) {
          _result.md5 = null;
        } else {
          _result.md5 = _cursor.getString(_cursorIndexOfMd5);
        }
        final int _tmp;
        // Any nonzero stored integer reads as true, not only 1.
        _tmp = _cursor.getInt(_cursorIndexOfEnc);
        _result.enc = _tmp != 0;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfChecking);
        _result.checking = _tmp_1 != 0;
        if (_cursor.isNull(_cursorIndexOfFirstStartTime)) {
          _result.firstStartTime = null;
        } else {
          _result.firstStartTime = _cursor.getString(_cursorIndexOfFirstStartTime);
        }
        if (_cursor.isNull(_cursorIndexOfLastStartTime)) {
          _result.lastStartTime = null;
        } else {
          _result.lastStartTime = _cursor.getString(_cursorIndexOfLastStartTime);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before the statement goes back to the pool. This runs even when
      // mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public RpkEntity findByPkgAndVer(final String pkg, final String ver) {
    // Has no `ORDER BY` or `LIMIT`; if several rows share this `pkg` and `ver`, only the first row
    // SQLite returns is mapped.
    final String _sql = "SELECT * FROM rpk WHERE pkg = ? AND ver = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (pkg == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, pkg);
    }
    // The second placeholder takes `ver`; a null `ver` binds NULL and matches nothing.
    _argIndex = 2;
    if (ver == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, ver);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfPkg = CursorUtil.getColumnIndexOrThrow(_cursor, "pkg");
      final int _cursorIndexOfVer = CursorUtil.getColumnIndexOrThrow(_cursor, "ver");
      final int _cursorIndexOfVerCode = CursorUtil.getColumnIndexOrThrow(_cursor, "ver_code");
      final int _cursorIndexOfUri = CursorUtil.getColumnIndexOrThrow(_cursor, "uri");
      final int _cursorIndexOfMd5 = CursorUtil.getColumnIndexOrThrow(_cursor, "md5");
      final int _cursorIndexOfEnc = CursorUtil.getColumnIndexOrThrow(_cursor, "enc");
      final int _cursorIndexOfChecking = CursorUtil.getColumnIndexOrThrow(_cursor, "checking");
      final int _cursorIndexOfFirstStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "firstStartTime");
      final int _cursorIndexOfLastStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastStartTime");
      final RpkEntity _result;
      if (_cursor.moveToFirst()) {
        _result = new RpkEntity();
        if (_cursor.isNull(_cursorIndexOfPkg)) {
          _result.pkg = null;
        } else {
          _result.pkg = _cursor.getString(_cursorIndexOfPkg);
        }
        if (_cursor.isNull(_cursorIndexOfVer)) {
          _result.ver = null;
        } else {
          _result.ver = _cursor.getString(_cursorIndexOfVer);
        }
        _result.verCode = _cursor.getInt(_cursorIndexOfVerCode);
        if (_cursor.isNull(_cursorIndexOfUri)) {
          _result.uri = null;
        } else {
          _result.uri = _cursor.getString(_cursorIndexOfUri);
        }
        if (_cursor.isNull(_cursorIndexOfMd5)) {
          _result.md5 = null;
        } else {
          _result.md5 = _cursor.getString(_cursorIndexOfMd5);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfEnc);
        _result.enc = _tmp != 0;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfChecking);
        _result.checking = _tmp_1 != 0;
        if (_cursor.isNull(_cursorIndexOfFirstStartTime)) {
          _result.firstStartTime = null;
        } else {
          _result.firstStartTime = _cursor.getString(_cursorIndexOfFirstStartTime);
        }
        if (_cursor.isNull(_cursorIndexOfLastStartTime)) {
          _result.lastStartTime = null;
        } else {
          _result.lastStartTime = _cursor.getString(_cursorIndexOfLastStartTime);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<RpkEntity> getAll() {
    // Sorts by the `lastStartTime` text, so order is by string comparison. Rows with NULL in that
    // column come first in SQLite's ascending order.
    final String _sql = "SELECT * FROM rpk ORDER BY lastStartTime";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfPkg = CursorUtil.getColumnIndexOrThrow(_cursor, "pkg");
      final int _cursorIndexOfVer = CursorUtil.getColumnIndexOrThrow(_cursor, "ver");
      final int _cursorIndexOfVerCode = CursorUtil.getColumnIndexOrThrow(_cursor, "ver_code");
      final int _cursorIndexOfUri = CursorUtil.getColumnIndexOrThrow(_cursor, "uri");
      final int _cursorIndexOfMd5 = CursorUtil.getColumnIndexOrThrow(_cursor, "md5");
      final int _cursorIndexOfEnc = CursorUtil.getColumnIndexOrThrow(_cursor, "enc");
      final int _cursorIndexOfChecking = CursorUtil.getColumnIndexOrThrow(_cursor, "checking");
      final int _cursorIndexOfFirstStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "firstStartTime");
      final int _cursorIndexOfLastStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastStartTime");
      // The list is pre-sized to the row count, so adding rows never forces it to grow.
      final List<RpkEntity> _result = new ArrayList<RpkEntity>(_cursor.getCount());
      // The cursor starts before the first row, so `moveToNext` visits every row. An empty table
      // yields an empty list, never null.
      while (_cursor.moveToNext()) {
        final RpkEntity _item;
        _item = new RpkEntity();
        if (_cursor.isNull(_cursorIndexOfPkg)) {
          _item.pkg = null;
        } else {
          _item.pkg = _cursor.getString(_cursorIndexOfPkg);
        }
        if (_cursor.isNull(_cursorIndexOfVer)) {
          _item.ver = null;
        } else {
          _item.ver = _cursor.getString(_cursorIndexOfVer);
        }
        _item.verCode = _cursor.getInt(_cursorIndexOfVerCode);
        if (_cursor.isNull(_cursorIndexOfUri)) {
          _item.uri = null;
        } else {
          _item.uri = _cursor.getString(_cursorIndexOfUri);
        }
        if (_cursor.isNull(_cursorIndexOfMd5)) {
          _item.md5 = null;
        } else {
          _item.md5 = _cursor.getString(_cursorIndexOfMd5);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfEnc);
        _item.enc = _tmp != 0;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfChecking);
        _item.checking = _tmp_1 != 0;
        if (_cursor.isNull(_cursorIndexOfFirstStartTime)) {
          _item.firstStartTime = null;
        } else {
          _item.firstStartTime = _cursor.getString(_cursorIndexOfFirstStartTime);
        }
        if (_cursor.isNull(_cursorIndexOfLastStartTime)) {
          _item.lastStartTime = null;
        } else {
          _item.lastStartTime = _cursor.getString(_cursorIndexOfLastStartTime);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void insert(final RpkEntity... entity) {
    // Refuses to run inside a suspending transaction, the same guard the reads use.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Inserts every varargs entity in one transaction; an empty array inserts nothing.
      __insertionAdapterOfRpkEntity.insert(entity);
      // Marks the transaction successful only if every insert returned without throwing. Otherwise
      // `endTransaction` rolls back all of them, so a batch is never half written.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public RpkEntity findLatestByPkg(final String pkg) {
    // Picks a row of this package with `checking = 1`. Without `ORDER BY`, when several match, the
    // row returned is whichever SQLite yields first.
    final String _sql = "SELECT * FROM rpk WHERE pkg = ? AND checking = 1 LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (pkg == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, pkg);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfPkg = CursorUtil.getColumnIndexOrThrow(_cursor, "pkg");
      final int _cursorIndexOfVer = CursorUtil.getColumnIndexOrThrow(_cursor, "ver");
      final int _cursorIndexOfVerCode = CursorUtil.getColumnIndexOrThrow(_cursor, "ver_code");
      final int _cursorIndexOfUri = CursorUtil.getColumnIndexOrThrow(_cursor, "uri");
      final int _cursorIndexOfMd5 = CursorUtil.getColumnIndexOrThrow(_cursor, "md5");
      final int _cursorIndexOfEnc = CursorUtil.getColumnIndexOrThrow(_cursor, "enc");
      final int _cursorIndexOfChecking = CursorUtil.getColumnIndexOrThrow(_cursor, "checking");
      final int _cursorIndexOfFirstStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "firstStartTime");
      final int _cursorIndexOfLastStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastStartTime");
      final RpkEntity _result;
      if (_cursor.moveToFirst()) {
        _result = new RpkEntity();
        if (_cursor.isNull(_cursorIndexOfPkg)) {
          _result.pkg = null;
        } else {
          _result.pkg = _cursor.getString(_cursorIndexOfPkg);
        }
        if (_cursor.isNull(_cursorIndexOfVer)) {
          _result.ver = null;
        } else {
          _result.ver = _cursor.getString(_cursorIndexOfVer);
        }
        _result.verCode = _cursor.getInt(_cursorIndexOfVerCode);
        if (_cursor.isNull(_cursorIndexOfUri)) {
          _result.uri = null;
        } else {
          _result.uri = _cursor.getString(_cursorIndexOfUri);
        }
        if (_cursor.isNull(_cursorIndexOfMd5)) {
          _result.md5 = null;
        } else {
          _result.md5 = _cursor.getString(_cursorIndexOfMd5);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfEnc);
        _result.enc = _tmp != 0;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfChecking);
        _result.checking = _tmp_1 != 0;
        if (_cursor.isNull(_cursorIndexOfFirstStartTime)) {
          _result.firstStartTime = null;
        } else {
          _result.firstStartTime = _cursor.getString(_cursorIndexOfFirstStartTime);
        }
        if (_cursor.isNull(_cursorIndexOfLastStartTime)) {
          _result.lastStartTime = null;
        } else {
          _result.lastStartTime = _cursor.getString(_cursorIndexOfLastStartTime);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void delete(final RpkEntity... entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the DELETE once per entity inside the transaction. The count of deleted rows that
      // `handleMultiple` returns is not used.
      __deletionAdapterOfRpkEntity.handleMultiple(entity);
      // If any delete throws, this line is skipped and `endTransaction` rolls back every delete in
      // the batch.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<RpkEntity> findAllByPkg(final String pkg) {
    // Returns every row of the package regardless of `checking`, highest `ver_code` first.
    // Example: rows with 3, 5 and 4 come back as 5, 4, 3.
    final String _sql = "SELECT * FROM rpk WHERE pkg = ? ORDER BY ver_code DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (pkg == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, pkg);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfPkg = CursorUtil.getColumnIndexOrThrow(_cursor, "pkg");
      final int _cursorIndexOfVer = CursorUtil.getColumnIndexOrThrow(_cursor, "ver");
      final int _cursorIndexOfVerCode = CursorUtil.getColumnIndexOrThrow(_cursor, "ver_code");
      final int _cursorIndexOfUri = CursorUtil.getColumnIndexOrThrow(_cursor, "uri");
      final int _cursorIndexOfMd5 = CursorUtil.getColumnIndexOrThrow(_cursor, "md5");
      final int _cursorIndexOfEnc = CursorUtil.getColumnIndexOrThrow(_cursor, "enc");
      final int _cursorIndexOfChecking = CursorUtil.getColumnIndexOrThrow(_cursor, "checking");
      final int _cursorIndexOfFirstStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "firstStartTime");
      final int _cursorIndexOfLastStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastStartTime");
      // The list is sized from the cursor count; no match gives an empty list rather than null.
      final List<RpkEntity> _result = new ArrayList<RpkEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final RpkEntity _item;
        _item = new RpkEntity();
        if (_cursor.isNull(_cursorIndexOfPkg)) {
          _item.pkg = null;
        } else {
          _item.pkg = _cursor.getString(_cursorIndexOfPkg);
        }
        if (_cursor.isNull(_cursorIndexOfVer)) {
          _item.ver = null;
        } else {
          _item.ver = _cursor.getString(_cursorIndexOfVer);
        }
        _item.verCode = _cursor.getInt(_cursorIndexOfVerCode);
        if (_cursor.isNull(_cursorIndexOfUri)) {
          _item.uri = null;
        } else {
          _item.uri = _cursor.getString(_cursorIndexOfUri);
        }
        if (_cursor.isNull(_cursorIndexOfMd5)) {
          _item.md5 = null;
        } else {
          _item.md5 = _cursor.getString(_cursorIndexOfMd5);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfEnc);
        _item.enc = _tmp != 0;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfChecking);
        _item.checking = _tmp_1 != 0;
        if (_cursor.isNull(_cursorIndexOfFirstStartTime)) {
          _item.firstStartTime = null;
        } else {
          _item.firstStartTime = _cursor.getString(_cursorIndexOfFirstStartTime);
        }
        if (_cursor.isNull(_cursorIndexOfLastStartTime)) {
          _item.lastStartTime = null;
        } else {
          _item.lastStartTime = _cursor.getString(_cursorIndexOfLastStartTime);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
