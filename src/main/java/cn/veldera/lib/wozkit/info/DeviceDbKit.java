/*
 * SQLite helper for a one-table database that holds the random device id that DeviceInfo persists.
 * onCreate builds the table with an autoincrement key and a unique text column. An upgrade drops
 * the table and rebuilds it, which discards any stored id.
 */
package cn.veldera.lib.wozkit.info;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DeviceDbKit extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "f3b7df.db";

    private static final int DATABASE_VERSION = 1;

    public static final String TABLE_USERS = "t6e4d85";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_RANDOM_ID = "random_id";

    public DeviceDbKit(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        String createTable = "CREATE TABLE " + TABLE_USERS + " (" +
                COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COLUMN_RANDOM_ID + " TEXT UNIQUE);";
        db.execSQL(createTable);
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USERS);
        onCreate(db);
    }
}
