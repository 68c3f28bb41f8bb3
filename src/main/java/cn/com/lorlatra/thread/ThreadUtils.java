/*
 * Static shortcuts: background work goes to the shared pool from ThreadPoolHolder, and UI work is
 * posted to a Handler on the main looper.
 */
package cn.com.lorlatra.thread;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ThreadPoolExecutor;

public class ThreadUtils {

    public static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 在线程池中执行传入的Runnable
     */
    public static void runInBackground(Runnable command) {
        // Can throw RejectedExecutionException when all pool threads are busy and the queue is
        // full.
        ThreadPoolHolder.getInstance().execute(command);
    }

    /**
     * 在主线程中执行传入的Runnable
     */
    public static void runOnUiThread(Runnable command) {
        // Always queues the Runnable, even when called from the main thread, so it runs after the
        // messages already pending.
        mainHandler.post(command);
    }

    //从线程池的等待队列中移除任务
    public static boolean removeFromPool(Runnable runnable) {
        return ThreadPoolHolder.getInstance().remove(runnable);
    }

    //返回线程池对象
    public static ThreadPoolExecutor getThreadPool() {
        return ThreadPoolHolder.getInstance().getExecutor();
    }


}
