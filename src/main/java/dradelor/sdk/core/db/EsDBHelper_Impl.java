/*
 * Supplies what Room needs at runtime for the rpk table at schema version 2: an open helper, an
 * invalidation tracker and the DAO. createOpenHelper wraps a delegate in RoomOpenHelper, which
 * creates the table on a fresh database and hands the open database to Room on each open; getDao
 * builds one RpkDaoImpl on first use and reuses it after.
 */
package dradelor.sdk.core.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

/**
 * The implementation Room looks up for {@link EsDBHelper}, in the form room-compiler gives it: it
 * creates table rpk and hands out {@link RpkDaoImpl}.
 */
public final class EsDBHelper_Impl extends EsDBHelper {
    private volatile RpkDaoImpl _rpkDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // 2 is the schema version; opening a version 1 file runs the migration EsDBHelper
        // registers.
        RoomOpenHelper callback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // The key is pkg plus ver, so each version of a package is one row and inserting
                // the same pair again clashes with the existing row.
                db.execSQL("CREATE TABLE IF NOT EXISTS `rpk` (`pkg` TEXT NOT NULL, `ver` TEXT NOT NULL, `ver_code` INTEGER NOT NULL, `uri` TEXT, `md5` TEXT, `enc` INTEGER NOT NULL, `checking` INTEGER NOT NULL, `firstStartTime` TEXT, `lastStartTime` TEXT, PRIMARY KEY(`pkg`, `ver`))");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `rpk`");
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // Keeps the open database on the RoomDatabase and starts tracking table changes,
                // which Room's queries and observers rely on.
                mDatabase = db;
                internalInitInvalidationTracker(db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "es_rpk_2");
        return config.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name).callback(callback).build());
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Watches only the rpk table.
        return new InvalidationTracker(this, "rpk");
    }

    @Override
    public void clearAllTables() {
        // Deletes every row but keeps the table.
        getOpenHelper().getWritableDatabase().execSQL("DELETE FROM `rpk`");
    }

    @Override
    public EsDBHelper.RpkDao getDao() {
        // Same double-checked pattern as the database singleton; with the volatile field all
        // threads get the same DAO.
        if (_rpkDao == null) {
            synchronized (this) {
                if (_rpkDao == null) {
                    _rpkDao = new RpkDaoImpl(this);
                }
            }
        }
        return _rpkDao;
    }
}
