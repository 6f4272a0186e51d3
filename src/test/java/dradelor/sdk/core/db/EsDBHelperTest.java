/*
 * Writes a version-1 database by hand with plain SQLite, then opens it through Room with
 * RpkMigration1To2 and reads the row back through the DAO, so any migration that loses or breaks
 * the table fails here.
 */
package dradelor.sdk.core.db;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import androidx.room.Room;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A database left by the first schema version still opens after the migration, with its rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EsDBHelperTest {

    @Test
    public void opensAVersion1DatabaseAfterMigrating() {
        Context ctx = RuntimeEnvironment.getApplication();
        SQLiteDatabase old = ctx.openOrCreateDatabase(EsDBHelper.DB_NAME, Context.MODE_PRIVATE, null);
        // The rpk table gets a composite primary key of pkg and ver plus the NOT NULL columns the
        // one row below fills.
        old.execSQL("CREATE TABLE rpk (`pkg` TEXT NOT NULL, `ver` TEXT NOT NULL, `ver_code` INTEGER NOT NULL, `uri` TEXT, `md5` TEXT, `enc` INTEGER NOT NULL, `checking` INTEGER NOT NULL, PRIMARY KEY(`pkg`, `ver`))");
        old.execSQL("INSERT INTO rpk VALUES ('es.demo', '1.0', 1, NULL, NULL, 0, 0)");
        // Room compares this user version with the schema's own, so 1 makes it run the 1-to-2
        // migration on open.
        old.setVersion(1);
        // Closed so Room opens the same file afresh.
        old.close();

        // allowMainThreadQueries keeps Room's main-thread check from failing the query the test
        // makes on its own thread.
        EsDBHelper db = Room.databaseBuilder(ctx, EsDBHelper.class, EsDBHelper.DB_NAME)
                .addMigrations(new RpkMigration1To2())
                .allowMainThreadQueries()
                .build();
        // The first query opens the database and runs the migration; reading back ver 1.0 shows
        // the row survived.
        assertEquals("1.0", db.getDao().findByPkg("es.demo").ver);
        db.close();
    }
}
