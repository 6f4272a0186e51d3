/*
 * Upgrades the `rpk` table from schema version 1 to 2 by adding two nullable TEXT columns.
 */
package dradelor.sdk.core.db;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class RpkMigration1To2 extends Migration {

  public RpkMigration1To2() {
    super(1, 2);
  }

  @Override
  public void migrate(SupportSQLiteDatabase database) {
    try {
      database.execSQL("ALTER TABLE rpk ADD COLUMN firstStartTime TEXT");
      database.execSQL("ALTER TABLE rpk ADD COLUMN lastStartTime TEXT");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
