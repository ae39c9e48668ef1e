/*
 * Opens and manages an SQLite database with one table of app version records that carries an ad
 * display flag. SQLiteOpenHelper calls onCreate when the database is new, and onUpgrade when the
 * requested version is higher than the stored one; the two-argument constructor requests version
 * 1. Both paths end with the adShow column present. onCreate declares it directly, and onUpgrade
 * adds it only when isColumnExists reports it missing, so an upgrade does not fail on a duplicate
 * column.
 */
package cn.veldera.player.simple.toolkit;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import cn.veldera.lib.wozkit.WozLogger;

public class DpsSQLiteKit extends SQLiteOpenHelper {
    public static String DpsTableAppVer = "dps_app_ver";
    public static String MainDBName = "dps_app_db";

    /**
     * Default schema version for the two-argument constructor; passing a higher version through
     * the other constructors runs onUpgrade on an existing database.
     */
    private static Integer Version = 1;

    public DpsSQLiteKit(Context context, String name,
                        SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public DpsSQLiteKit(Context context, String name, int version) {
        this(context, name, null, version);
    }

    public DpsSQLiteKit(Context context, String name){
        this(context,name,Version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i("Flutter", "创建数据库");
        WozLogger.i("数据库事件");
        String createSQL = "create table "+ DpsTableAppVer +"(id int primary key," +
                "verName varchar(10),verCode int, adShow int)";
        db.execSQL(createSQL);
    }

    public static boolean isColumnExists(SQLiteDatabase db, String tableName, String columnName) {
        boolean isExist = false;
        Cursor cursor = null;
        try {
            // 通过 PRAGMA 语句查询表结构
            String query = "PRAGMA table_info(" + tableName + ")";
            cursor = db.rawQuery(query, null);

            // 遍历结果
            while (cursor.moveToNext()) {
                String columnNameInDb = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                if (columnName.equalsIgnoreCase(columnNameInDb)) {
                    isExist = true;
                    break;
                }
            }
        } catch (Exception e) {
            // 查询失败时视为列不存在
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isExist;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("Flutter", "更新数据库版本为: oldVersion = "+oldVersion+" newVersion = "+newVersion);
        // 添加启动广告状态列
        if(!isColumnExists(db,DpsTableAppVer,"adShow")){
            // Existing rows receive adShow = 1 through the column default.
            String adShowSql = "alter table " + DpsTableAppVer + " ADD adShow int DEFAULT 1";
            db.execSQL(adShowSql);
        }
    }
}
