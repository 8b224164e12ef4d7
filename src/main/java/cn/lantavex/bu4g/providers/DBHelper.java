/*
 * Creates and versions the local SQLite file behind AppProvider. A fresh install runs onCreate,
 * which builds ten tables that all share one layout, an INTEGER _id primary key and a TEXT name. A
 * database still at version 1 gets the five tables added in version 2 through onUpgrade instead.
 * Every CREATE uses IF NOT EXISTS, so running either path over tables that already exist changes
 * nothing.
 */
package cn.lantavex.bu4g.providers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored and new versions on the
     * next open; onUpgrade acts only when oldVersion is 1, so each new version needs its own step
     * there.
     */
    private static final int DB_VERSION = 2;
    /**
     * The file is kept under this name in the app's database directory; changing the name starts a
     * new empty database rather than migrating the old one.
     */
    private static final String DB_NAME = "bu5g.sqlite";


    /**
     * Package-private, so only code in this package, such as AppProvider.onCreate, can build one;
     * with no CursorFactory passed, queries return default cursors.
     */
    DBHelper(Context ctx) {
        super(ctx, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createDB(db);
    }

    void createDB(SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE IF NOT EXISTS `").append("village").append("` (");
        // Declared INTEGER PRIMARY KEY, _id becomes SQLite's rowid, so an insert without _id gets
        // the next free id and the insert call returns that same value.
        builder.append("  `_id` INTEGER,");
        builder.append("  `name` TEXT,");
        builder.append("  PRIMARY KEY(`_id`)");
        builder.append(" );");
        db.execSQL(builder.toString());

        // setLength(0) clears the previous statement; without it, the next CREATE would be
        // appended to the earlier text and execSQL would receive two statements at once.
        builder.setLength(0);
        builder.append("CREATE TABLE IF NOT EXISTS `").append("province").append("` (");
        builder.append("  `_id` INTEGER,");
        builder.append("  `name` TEXT,");
        builder.append("  PRIMARY KEY(`_id`)");
        builder.append(" );");
        db.execSQL(builder.toString());

        builder.setLength(0);
        builder.append("CREATE TABLE IF NOT EXISTS `").append("city").append("` (");
        builder.append("  `_id` INTEGER,");
        builder.append("  `name` TEXT,");
        builder.append("  PRIMARY KEY(`_id`)");
        builder.append(" );");
        db.execSQL(builder.toString());

        builder.setLength(0);
        builder.append("CREATE TABLE IF NOT EXISTS `").append("county").append("` (");
        builder.append("  `_id` INTEGER,");
        builder.append("  `name` TEXT,");
        builder.append("  PRIMARY KEY(`_id`)");
        builder.append(" );");
        db.execSQL(builder.toString());

        builder.setLength(0);
        builder.append("CREATE TABLE IF NOT EXISTS `").append("town").append("` (");
        builder.append("  `_id` INTEGER,");
        builder.append("  `name` TEXT,");
        builder.append("  PRIMARY KEY(`_id`)");
        builder.append(" );");
        db.execSQL(builder.toString());

        builder.setLength(0);
        builder.append("CREATE TABLE IF NOT EXISTS `").append("province1").append("` (");
        builder.append("  `_id` INTEGER,");
        builder.append("  `name` TEXT,");
        builder.append("  PRIMARY KEY(`_id`)");
        builder.append(" );");
        db.execSQL(builder.toString());
        builder.setLength(0);
        builder.append("CREATE TABLE IF NOT EXISTS `").append("city1").append("` (");
        builder.append("  `_id` INTEGER,");
        builder.append("  `name` TEXT,");
        builder.append("  PRIMARY KEY(`_id`)");
        builder.append(" );");
        db.execSQL(builder.toString());

        builder.setLength(0);
        builder.append("CREATE TABLE IF NOT EXISTS `").append("county1").append("` (");
        builder.append("  `_id` INTEGER,");
        builder.append("  `name` TEXT,");
        builder.append("  PRIMARY KEY(`_id`)");
        builder.append(" );");
        db.execSQL(builder.toString());

        builder.setLength(0);
        builder.append("CREATE TABLE IF NOT EXISTS `").append("province2").append("` (");
        builder.append("  `_id` INTEGER,");
        builder.append("  `name` TEXT,");
        builder.append("  PRIMARY KEY(`_id`)");
        builder.append(" );");
        db.execSQL(builder.toString());

        builder.setLength(0);
        builder.append("CREATE TABLE IF NOT EXISTS `").append("city2").append("` (");
        builder.append("  `_id` INTEGER,");
        builder.append("  `name` TEXT,");
        builder.append("  PRIMARY KEY(`_id`)");
        builder.append(" );");
        db.execSQL(builder.toString());
    }

    void dropDB(SQLiteDatabase db) {
        // Drops the village, province, city, county and town tables; IF EXISTS makes each line a
        // no-op when the table is already gone.
        db.execSQL("DROP TABLE IF EXISTS `village`;");
        db.execSQL("DROP TABLE IF EXISTS `province`;");
        db.execSQL("DROP TABLE IF EXISTS `city`;");
        db.execSQL("DROP TABLE IF EXISTS `county`;");
        db.execSQL("DROP TABLE IF EXISTS `town`;");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version 1 database already holds the five base tables, so only the five tables
        // introduced in version 2 are created here; any other oldVersion creates nothing.
        if (oldVersion == 1) {
            StringBuilder builder = new StringBuilder();
            builder.append("CREATE TABLE IF NOT EXISTS `").append("province1").append("` (");
            builder.append("  `_id` INTEGER,");
            builder.append("  `name` TEXT,");
            builder.append("  PRIMARY KEY(`_id`)");
            builder.append(" );");
            db.execSQL(builder.toString());
            builder.setLength(0);
            builder.append("CREATE TABLE IF NOT EXISTS `").append("city1").append("` (");
            builder.append("  `_id` INTEGER,");
            builder.append("  `name` TEXT,");
            builder.append("  PRIMARY KEY(`_id`)");
            builder.append(" );");
            db.execSQL(builder.toString());

            builder.setLength(0);
            builder.append("CREATE TABLE IF NOT EXISTS `").append("county1").append("` (");
            builder.append("  `_id` INTEGER,");
            builder.append("  `name` TEXT,");
            builder.append("  PRIMARY KEY(`_id`)");
            builder.append(" );");
            db.execSQL(builder.toString());

            builder.setLength(0);
            builder.append("CREATE TABLE IF NOT EXISTS `").append("province2").append("` (");
            builder.append("  `_id` INTEGER,");
            builder.append("  `name` TEXT,");
            builder.append("  PRIMARY KEY(`_id`)");
            builder.append(" );");
            db.execSQL(builder.toString());

            builder.setLength(0);
            builder.append("CREATE TABLE IF NOT EXISTS `").append("city2").append("` (");
            builder.append("  `_id` INTEGER,");
            builder.append("  `name` TEXT,");
            builder.append("  PRIMARY KEY(`_id`)");
            builder.append(" );");
            db.execSQL(builder.toString());
        }
        db.setVersion(newVersion);
    }

}
