package cn.com.lorlatra.downservice.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.com.pgy.bases.BaseHelper;
import cn.com.lorlatra.downservice.bean.FileInfo;
import cn.com.lorlatra.helper.AppHelper;
import cn.com.lorlatra.support.HotUpdate;
import cn.com.lorlatra.thread.ThreadUtils;

import com.blankj.utilcode.util.FileUtils;

import java.net.HttpURLConnection;
import java.net.URL;

import timber.log.Timber;

/**
 * 热更新文件下载服务：收到 ACTION_START 后取得文件长度，再交给 FileDownloadTask 分段下载。
 * 下载进度与结果由 FileDownloadTask 以 ACTION_UPDATE / ACTION_FINISH 广播发出。
 */
public class DownService extends Service {

    public static final String ACTION_START = "ACTION_START";

    private FileDownloadTask downloadTask;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_START.equals(intent.getAction())) {
            final FileInfo fileInfo = (FileInfo) intent.getSerializableExtra("fileInfo");
            Timber.d("DownService/start: %s", fileInfo);
            if (fileInfo != null) {
                ThreadUtils.runInBackground(() -> startDownload(fileInfo));
            }
        }
        // Not restarted by the system: a later update check starts it again and resumes from
        // thread_info.
        return START_NOT_STICKY;
    }

    /**
     * Runs on a worker thread: the parts are cut from the length, so it must be known first. A
     * length that cannot be read fails the update like a broken download.
     */
    private synchronized void startDownload(FileInfo fileInfo) {
        try {
            int length = readContentLength(fileInfo.getUrl());
            if (length <= 0) {
                Timber.d("DownService/length unknown: %s", fileInfo.getUrl());
                AppHelper.sendBroadcast(AppHelper.FAIL_ACTION);
                return;
            }
            fileInfo.setLength(length);
            FileUtils.createOrExistsDir(HotUpdate.INSTANCE.getForPatchDir());

            if (downloadTask != null) {
                // 旧任务保存进度后停止
                downloadTask.setStopped(true);
            }
            downloadTask = new FileDownloadTask(this, fileInfo);
            downloadTask.start();
        } catch (Exception e) {
            BaseHelper.reportStaticException(this, e);
            AppHelper.sendBroadcast(AppHelper.FAIL_ACTION);
        }
    }

    /**
     * The length from a GET whose body is not read.
     */
    private static int readContentLength(String fileUrl) throws Exception {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fileUrl).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // The length of the bytes themselves, not of a compressed body.
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return -1;
            }
            return connection.getContentLength();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloadTask != null) {
            // Threads save their progress and stop; the next start resumes from there.
            downloadTask.setStopped(true);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
