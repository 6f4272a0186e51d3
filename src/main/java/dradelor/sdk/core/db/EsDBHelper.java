/*
 * Gives the process one lazily built Room database, opened on the SDK's context under DB_NAME with
 * the migration from schema 1 to 2 added, and exposes its DAO for the rpk rows.
 */
package dradelor.sdk.core.db;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import dradelor.sdk.core.db.entity.RpkEntity;
import dradelor.sdk.core.internal.EsContext;

import java.util.List;

/**
 * The SDK's database of downloaded ES app versions (table rpk, schema version 2). Room makes it
 * from {@link EsDBHelper_Impl}.
 */
public abstract class EsDBHelper extends RoomDatabase {
    public static final String DB_NAME = "es_rpk.db";
    /**
     * volatile so the double-checked lock below publishes the fully built database to other
     * threads.
     */
    private static volatile EsDBHelper sInstance;

    public interface RpkDao {
        RpkEntity findByPkg(String pkg);

        RpkEntity findByPkgAndVer(String pkg, String ver);

        List<RpkEntity> getAll();

        void insert(RpkEntity... entity);

        RpkEntity findLatestByPkg(String pkg);

        void delete(RpkEntity... entity);

        List<RpkEntity> findAllByPkg(String pkg);
    }

    public abstract RpkDao getDao();

    public static EsDBHelper getInstance() {
        // The first check skips the lock once built; the second, under the lock, stops two threads
        // from both building it.
        if (sInstance == null) {
            synchronized (EsDBHelper.class) {
                if (sInstance == null) {
                    // Uses EsContext's context, which is the host's context if one was set and the
                    // application otherwise.
                    sInstance = Room.databaseBuilder(EsContext.get().getContext(), EsDBHelper.class, DB_NAME)
                            .addMigrations(new RpkMigration1To2())
                            .build();
                }
            }
        }
        return sInstance;
    }
}
