/*
 * Downloads one file over HTTP in byte ranges, with one DownloadThread per ThreadInfo row, and
 * resumes from progress saved through ThreadInfoDao. start() either loads the rows saved for the
 * file's version or splits the length into ranges and inserts new rows, then runs one thread per
 * row on the shared cached pool. Each thread writes into the same file under HotUpdate.forPatchDir
 * at its own offset and adds to the shared completedBytes. It also saves its row and broadcasts
 * ACTION_UPDATE with a percent every so often. setStopped(true) makes threads save and return, and
 * failures broadcast AppHelper.FAIL_ACTION.
 */
package cn.com.lorlatra.downservice.service

import android.content.Context
import android.content.Intent
import cn.com.lorlatra.api.HotUpdateManager
import cn.com.lorlatra.downservice.db.SqliteThreadInfoDao
import cn.com.lorlatra.downservice.db.ThreadInfoDao
import cn.com.lorlatra.downservice.bean.FileInfo
import cn.com.lorlatra.downservice.bean.ThreadInfo
import cn.com.lorlatra.helper.AppHelper
import cn.com.lorlatra.support.HotUpdate
import com.blankj.utilcode.util.FileUtils
import java.io.File
import java.io.InputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor
import okio.Okio
import timber.log.Timber

class FileDownloadTask @JvmOverloads constructor(private val context: Context, private val fileInfo: FileInfo, private val threadCount: Int = 1) {

    /**
     * One Intent is reused for every progress broadcast, and each send first overwrites its
     * fileInfo extra.
     */
    private val updateIntent = Intent("ACTION_UPDATE")
    private val threadDao: ThreadInfoDao

    /**
     * 记录整个文件已完成的字节数
     */
    private var completedBytes = 0
    /**
     * 是否停止下载
     */
    @Volatile
    private var stopped: Boolean = false

    /**
     * 线程组
     */
    private var threads: MutableList<DownloadThread>? = null

    init {
        this.threadDao = SqliteThreadInfoDao(this.context)
    }

    /**
     * Threads check this volatile flag after each buffer they write, so stopping takes effect at
     * the next read.
     */
    fun setStopped(stopped: Boolean) {
        this.stopped = stopped
    }

    /**
     * 开始下载
     */
    fun start() {
        // Saved rows for this version mean an interrupted download is resumed, and the split below
        // runs only when there are none. With threadCount 0 the block division there throws
        // ArithmeticException.
        var threadInfos: MutableList<ThreadInfo> = threadDao.findByVersion(fileInfo.version)
        //如果数据库中没有所需下载文件的 threadInfo 信息
        if (threadInfos.size == 0) {
            // 获取每个线程平均需要下载的字节数
            val block = fileInfo.length / threadCount
            // fileInfo 整个文件的下载信息，
            // 对整个文件进行分段下载, 划分每个线程下载的区间（分段的结束、起始位置）
            // 只要当前没加载到最后一个线程，就进行相同步长的分段

            // 循环创建并完善每个线程的下载信息（id 和 下载的起始、结束位置），然后插入数据库
            for (i in 0 until threadCount) {
                // Example: length 1000 and threadCount 3 give block 333, so the ranges are 0–332,
                // 333–665 and 666–1000, and the last range takes the remainder.
                val start = i * block

                val end = if (i == threadCount - 1) {
                    // 当前循环加载的是最后一个线程，就把结束的位置改为整个文件的终点
                    fileInfo.length
                } else {
                    (i + 1) * block - 1
                }


                //将每个线程的下载信息， 插入数据库
                val threadInfo = ThreadInfo(HotUpdateManager.getInstance().hotUpdateModel?.nv ?: return, fileInfo.url, start, end)
                // If the hot-update model or its nv is null, the elvis return above leaves start()
                // at once and no thread is run. Rows inserted in earlier iterations stay in the
                // database.
                threadInfos.add(threadInfo)
                Timber.d("-----------------HotUpdate: 向数据库中插入当前线程信息/before---------------")
                threadDao.insert(threadInfo) //SqliteThreadInfoDao  #insert()
                Timber.d("-----------------HotUpdate: 向数据库中插入当前线程信息/after---------------")


                // A fresh split deletes any existing data or patch file of this name, so old bytes
                // don't mix with the new download. This runs on every iteration, once per thread.
                if (HotUpdate.dataFileName == fileInfo.fileName){
                    FileUtils.delete(HotUpdate.forPatchDir + HotUpdate.dataFileName)
                }else if (HotUpdate.patchFileName == fileInfo.fileName){
                    FileUtils.delete(HotUpdate.forPatchDir + HotUpdate.patchFileName)
                }

            }

        }

        // The thread list is rebuilt on every start(). completedBytes is seeded with each row's
        // saved progress, so the percent for a resumed download counts bytes already on disk.
        threads = ArrayList()
        for (info in threadInfos) {
            val thread = DownloadThread(info)
            threads!!.add(thread)
            completedBytes += info.progress
            // DownloadThread is used only as a Runnable here: the pool calls run() on one of its
            // own threads, and the Thread object itself is not started.
            threadPool.execute(thread)
        }
    }


    /**
     * 在每个线程下载完后检查是不是全部都完成（期间会把当前的线程信息从数据库中删除）
     */
    @Synchronized
    private fun checkAllThreadsFinished(info: ThreadInfo) {
        // Synchronized on the task, so threads that finish at the same time check the flags one
        // after another. A call that finds every flag set deletes only the caller's row and
        // broadcasts ACTION_FINISH with fileInfo.
        var allFinished = true//检查下载任务是否完成
        var index = 0
        for (thread in threads!!) {
            if (!thread.isFinished()) {
                allFinished = false
                break
            }
            Timber.d("HotUpdate/checkAllThreadFinished: " + index)
            index++
        }

        // 当所有线程均已完成，删除线程信息
        if (allFinished) {
            threadDao.delete(info) //SqliteThreadInfoDao  #delete()
            val intent = Intent("ACTION_FINISH")
            intent.putExtra("fileInfo", fileInfo)
            context.sendBroadcast(intent)
            Timber.w("下载完成发送广播：%s", System.currentTimeMillis())
        }
    }

    /**
     * 以广播的形式通知文件下载状态
     */
    fun broadcastFileInfo(fileInfo: FileInfo) {
        // Sends the same fileInfo object that the threads change, with its progress as a 0–100
        // percent.
        updateIntent.putExtra("fileInfo", fileInfo)
        context.sendBroadcast(updateIntent)
    }

    /**
     * 下载线程
     */
    private inner class DownloadThread(private val threadInfo: ThreadInfo) : Thread() {

        private var finished = false
        private var connection: HttpURLConnection? = null
        private var randomAccessFile: RandomAccessFile? = null
        private var inputStream: InputStream? = null

        fun isFinished(): Boolean {
            return finished
        }

        /**
         * An exception from download() becomes a FAIL_ACTION broadcast and does not reach the
         * pool. The streams are closed in either case.
         */
        override fun run() {
            try {
                download()
            } catch (e: Exception) {
                AppHelper.sendBroadcast(AppHelper.FAIL_ACTION)
            } finally {
                closeStreams()
            }
        }

        /**
         * 下载
         */
        @Throws(Exception::class)
        private fun download() {
            val url = URL(threadInfo.url)
            connection = url.openConnection() as HttpURLConnection
            // A read that stalls for 5 seconds throws, and run() turns that into a failure
            // broadcast.
            connection!!.readTimeout = 5000
            connection!!.requestMethod = "GET"

            //断点续传,start是当前线程下载的时候的位置
            val start = threadInfo.start + threadInfo.progress
            // Resume point: for example, start 333 with 100 bytes saved requests "bytes=433-". The
            // range is open-ended, so the loop below reads until the stream ends, not until
            // threadInfo.end.
            connection!!.setRequestProperty("Range", "bytes=$start-")

            // 随机读取RandomAccessFile
            val dest = File(HotUpdate.forPatchDir, fileInfo.fileName)

            // Mode "rw" creates the file if it is missing and keeps existing bytes, so each thread
            // writes its own region of one shared file.
            randomAccessFile = RandomAccessFile(dest, "rw")
            // 带线程和进度的seek
            randomAccessFile!!.seek(start.toLong())
            // Reading responseCode here sends the request, so connection errors surface at this
            // line.
            Timber.d("start: " + start + ", end:" + threadInfo.end + ", " + "线程完成进度：" + completedBytes + ", responseCode: " + connection!!.responseCode)

            // 206    Partial Content
            if (connection!!.responseCode == HttpURLConnection.HTTP_PARTIAL || connection!!.responseCode == HttpURLConnection.HTTP_OK) {
                if (connection!!.responseCode == HttpURLConnection.HTTP_OK) {
                    // The range was ignored and the whole file comes: it is written from the start again
                    randomAccessFile!!.seek(0)
                    // Removing the saved progress keeps those bytes from being counted twice. For
                    // example, 100 saved bytes are subtracted before the whole body is counted
                    // again from zero.
                    completedBytes -= threadInfo.progress
                    threadInfo.progress = 0
                }
                inputStream = connection!!.inputStream
                val source = Okio.buffer(Okio.source(inputStream))

                // A 4096-byte buffer (1024 shl 2). A read may return fewer bytes, so only length
                // bytes are written each time.
                val buffer = ByteArray(1024 shl 2)
                var length = -1
                var time = System.currentTimeMillis()
                while ((source.read(buffer)).also { length = it } != -1) {
                    randomAccessFile!!.write(buffer, 0, length)

                    // 累加整个文件的下载进度
                    completedBytes += length

                    // 累加每个线程完成的进度
                    threadInfo.progress += length

                    // The row is saved and a broadcast sent at most about every 60 ms, not after
                    // every buffer. completedBytes * 100L is computed as a Long so the product
                    // can't overflow an Int; 512 of 1024 bytes gives 50.
                    if (System.currentTimeMillis() - time > 60) {
                        time = System.currentTimeMillis()

                        Timber.d("HotUpdate/threadInfo: $threadInfo")
                        threadDao.update(threadInfo) //SqliteThreadInfoDao #update()
                        // 下载进度发送广播
                        fileInfo.progress = (completedBytes * 100L / fileInfo.length).toInt()

                        broadcastFileInfo(fileInfo)
                    }
                    // Stopping saves the row and returns without setting finished, so a later
                    // start() for the same version resumes from the saved progress.
                    if (stopped) {
                        Timber.d("HotUpdate/threadInfo: $threadInfo")
                        threadDao.update(threadInfo)//SqliteThreadInfoDao  #update()
                        return
                    }
                }
                // The 100 percent broadcast goes out when this thread's stream ends, whatever the
                // state of the other threads.
                fileInfo.progress = 100
                broadcastFileInfo(fileInfo)

                //修改线程下载成功的标记
                finished = true

                // 计算已下载文件的md5
                val md5 = HotUpdate.computeMd5(dest)
                // The md5 covers the whole destination file and is stored on the shared fileInfo
                // that the finish broadcast carries.
                fileInfo.md5 = md5

                Timber.d("HotUpdate:  " + fileInfo.fileName + "", "ThreadId： " + threadInfo.nowVersion + "" + md5)
                // finished is set before this call, so the last thread to finish sees every flag
                // set.
                checkAllThreadsFinished(threadInfo) //检查所有线程是否已完成
            } else {
                // Any other status fails the update, as an exception does
                AppHelper.sendBroadcast(AppHelper.FAIL_ACTION)
            }
        }

        /**
         * 关闭资源
         */
        private fun closeStreams() {
            // Close errors are printed and not rethrown, so they never reach run()'s failure
            // broadcast.
            try {
                if (inputStream != null) {
                    inputStream!!.close()
                }
                if (randomAccessFile != null) {
                    randomAccessFile!!.close()
                }
                connection?.disconnect()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The pool is shared by every FileDownloadTask. A cached pool creates threads as needed, so
     * each DownloadThread starts at once instead of waiting in a queue.
     */
    companion object {

        var threadPool: ThreadPoolExecutor

        init {
            //创建一个线程池
            threadPool = Executors.newCachedThreadPool() as ThreadPoolExecutor
        }
    }
}
