/*
 * Creates and migrates the SQLite database that stores issue records, one row per issue keyed by a
 * text id. SQLiteOpenHelper calls onCreate for a new database, and onUpgrade or onDowngrade when
 * the stored version differs from DB_VERSION. Downgrades reuse the upgrade path.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database helper class.
 * This class gets created/upgraded by system as needed.
 */
public class IssueDatabaseHelper extends SQLiteOpenHelper
{
  /**
   * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, with this value
   * passed as newVersion.
   */
  private static final int DB_VERSION = 2;

  public IssueDatabaseHelper(final Context context)
  {
    super(context, "CollectedIssues.db", null, DB_VERSION);
  }

  @Override
  public void onCreate(final SQLiteDatabase db)
  {
    db.execSQL(
         "CREATE TABLE issue (" +
         "id TEXT PRIMARY KEY," +
         "name TEXT," +
         "end_page INTEGER," +
         "xform_capable INTEGER," +
         "publish_date TEXT," +
         "page_width INTEGER," +
         "page_height INTEGER," +
         "bookmark INTEGER," +
         "download_pages TEXT," +
         "progress INTEGER," +
         "is_downloading INTEGER," +
         "last_time_read TEXT," +
         "share_url TEXT," +
         "dynamic_content TEXT," +
         "xform_hotspots TEXT," +
         "xform_texts TEXT," +
         "xform_categories TEXT," +
         "asset_version INTEGER " +
         ")");
  }

  @Override
  public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
  {
    onUpgrade(db, oldVersion, newVersion);
  }

  @Override
  public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
  {
    // Branches on the target version only, never on oldVersion. Going to 1 drops and rebuilds the
    // table, losing its rows. Going to 2 adds asset_version to a table assumed to lack it. A fresh
    // install at version 2 runs onCreate only, which already has the column.
    switch (newVersion)
    {
      case 1:
        db.execSQL("DROP TABLE IF EXISTS issue");
        onCreate(db);
        break;
      case 2:
        db.execSQL("ALTER TABLE issue ADD COLUMN asset_version INTEGER");
        break;
    }
  }
}
