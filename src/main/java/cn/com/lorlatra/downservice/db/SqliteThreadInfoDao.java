/*
 * Stores download progress rows in the thread_info SQLite table, keyed mainly by the version
 * string. The DbHelper obtained in the constructor supplies the database; every method opens it,
 * runs one parameterized statement and closes it before returning. The four write methods are
 * synchronized on this object, so writes through one instance run one at a time, while the two
 * reads are not.
 */
package cn.com.lorlatra.downservice.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.com.lorlatra.downservice.bean.ThreadInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载信息的数据库操作
 */
public class SqliteThreadInfoDao implements ThreadInfoDao {

    /**
     * Obtained once in the constructor and reused by every method.
     */
    private DbHelper dbHelper;

    public SqliteThreadInfoDao(Context context) {
        dbHelper = DbHelper.getInstance(context);
    }

    /**
     * 添加信息
     *
     * @param info 信息
     */
    @Override
    public synchronized void insert(ThreadInfo info) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Values bind in the column order nowversion, url, start, end, progress, so the array
        // order must match the column list.
        db.execSQL("insert into thread_info(nowversion,url,start,end,progress) values(?,?,?,?,?)",
                new Object[]{info.getNowVersion(), info.getUrl(), info.getStart(), info.getEnd(), info.getProgress()});
        db.close();
    }

    /**
     * 删除指定信息
     *
     * @param info 信息
     */
    @Override
    public synchronized void delete(ThreadInfo info) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Removes every row with this version, not only one thread's row; the other fields of info
        // are ignored.
        db.execSQL("delete from thread_info where nowversion=?",
                new Object[]{info.getNowVersion()});
        db.close();
    }

    /**
     * 更新数据库中的下载信息
     *
     * @param threadInfo 线程信息
     */
    @Override
    public synchronized void update(ThreadInfo threadInfo) {
        // 利用nowversion更新数据库中的进度和url
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Rows are matched only on nowversion: if two rows share a version, both receive the same
        // start, end, progress and url.
        db.execSQL("update thread_info set start=?,end=?,progress=?,url=? where nowversion=?",
                new Object[]{threadInfo.getStart(), threadInfo.getEnd(), threadInfo.getProgress(), threadInfo.getUrl(), threadInfo.getNowVersion()});
        db.close();
    }

    /**
     * 根据url删除
     *
     * @param url 下载链接
     */
    @Override
    public synchronized void deleteByUrl(String url) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.execSQL("delete from thread_info where url=?",
                new Object[]{url});
        db.close();
    }

    /**
     * 根据版本号查询下载信息
     *
     * @param nowVersion 版本号
     * @return 下载信息
     */
    @Override
    public List<ThreadInfo> findByVersion(String nowVersion) {
        // The list starts empty, so an unknown version yields an empty list rather than null.
        List<ThreadInfo> list = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select nowversion,url,start,end,progress from thread_info where nowversion=?",
                new String[]{nowVersion});
        while (cursor.moveToNext()) {
            ThreadInfo threadInfo = new ThreadInfo();
            // Columns are found by name, so the select list may be reordered without changing
            // these reads; start, end and progress are read as int.
            threadInfo.setNowVersion(cursor.getString(cursor.getColumnIndex("nowversion")));
            threadInfo.setUrl(cursor.getString(cursor.getColumnIndex("url")));
            threadInfo.setStart(cursor.getInt(cursor.getColumnIndex("start")));
            threadInfo.setEnd(cursor.getInt(cursor.getColumnIndex("end")));
            threadInfo.setProgress(cursor.getInt(cursor.getColumnIndex("progress")));
            list.add(threadInfo);
        }
        cursor.close();
        db.close();
        return list;
    }

    /**
     * 判断数据是否存在
     *
     * @param nowVersion 版本
     * @param threadId   线程id
     * @return 存在与否
     */
    @Override
    public boolean exists(String nowVersion, int threadId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // thread_info keeps no thread id, so only the version is matched.
        Cursor cursor = db.rawQuery("select nowversion,url,start,end,progress from thread_info where nowversion=?",
                new String[]{nowVersion});
        // moveToNext is true only if at least one row matched, so the first row alone decides
        // existence.
        boolean isExist = cursor.moveToNext();
        cursor.close();
        db.close();
        return isExist;
    }
}
