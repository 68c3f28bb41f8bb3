/*
 * Holds pool sizes and builds one ThreadPoolExecutor lazily on first use. execute and remove both
 * go through getExecutor, so either call may be the one that creates the pool.
 */
package cn.com.lorlatra.thread;

import android.annotation.TargetApi;
import android.os.Build;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolManager {
    /**
     * 简单的线程池的初始化
     *
     */

    private int corePoolSize; //核心线程数
    private int maxPoolSize; //最大线程数
    private long keepAliveSeconds; //生命周期

    private volatile ThreadPoolExecutor executor;

    public ThreadPoolManager(int corePoolSize, int maxPoolSize, long keepAliveSeconds) {
        this.corePoolSize = corePoolSize;
        this.maxPoolSize = maxPoolSize;
        this.keepAliveSeconds = keepAliveSeconds;
    }

    //单例双重锁校验
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public ThreadPoolExecutor getExecutor(){
        if(executor==null){
            // The lock is the class object, so creation is serialised across every
            // ThreadPoolManager instance, not just this one.
            synchronized (ThreadPoolManager.class){
                if(executor==null){
                    //创建等待队列
                    BlockingQueue<Runnable> workQueue = new LinkedBlockingDeque<>(128);
                    //创建线程工厂
                    ThreadFactory threadFactory = Executors.defaultThreadFactory();

                    //创建拒绝策略
                    RejectedExecutionHandler handler = new ThreadPoolExecutor.AbortPolicy();
                    // Threads beyond the core count start only after the 128-slot queue is full,
                    // up to maxPoolSize. Once both are full, AbortPolicy makes execute throw
                    // RejectedExecutionException.
                    executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize,
                            keepAliveSeconds, TimeUnit.SECONDS,
                            workQueue, threadFactory, handler);
                }
            }
        }
        return executor;
    }

    //从等待队列中移除任务
    public boolean remove(Runnable task) {
        // Returns true only if the task was still waiting in the queue; a task that is already
        // running is not stopped.
        return getExecutor().remove(task);
    }

    //添加任务
    public void execute(Runnable runnable) {
        getExecutor().execute(runnable);
    }



}
