/*
 * Opens download.db, which holds only the thread_info table of resumable download ranges.
 * getInstance keeps one helper for the whole process.
 */
package cn.com.lorlatra.downservice.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 下载信息数据库，只有一张 thread_info 表
 */
public class DbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "download.db";
    /**
     * Raising this runs onUpgrade, which drops all saved download progress.
     */
    private static final int VERSION = 1;
    /**
     * The column names (nowversion, url, start, end, progress) line up with the ThreadInfo fields.
     * The table has no key column.
     */
    private static final String SQL_CREATE = "create table thread_info(nowversion text, url text, start integer, end integer, progress integer)";
    private static final String SQL_DROP = "drop table if exists thread_info";

    private static DbHelper instance;

    private DbHelper(Context context) {
        super(context, DB_NAME, null, VERSION);
    }

    /**
     * One helper per process, bound to the application context.
     */
    public static synchronized DbHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is stored so that the process-wide helper never keeps an
            // Activity alive.
            instance = new DbHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE);
    }

    /**
     * The table only holds resumable progress, so an upgrade starts it afresh.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(SQL_DROP);
        db.execSQL(SQL_CREATE);
    }
}
