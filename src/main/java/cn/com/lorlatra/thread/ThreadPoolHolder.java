/*
 * Lazily creates a single ThreadPoolManager sized from the processor count, using double-checked
 * locking on a volatile field so concurrent first callers share one instance.
 */
package cn.com.lorlatra.thread;

/**
 * 线程池管理类的单例
 */

public class ThreadPoolHolder {

    //获得当前CPU的核心数
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

    //设置线程池的常规大小
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;

    //设置线程池的最大容量
    private static final int MAX_POOL_SIZE = CPU_COUNT * 2 + 1;

    //设置线程池的生命周期
    private static final long KEEP_ALIVE_SECONDS = 10;

    private static volatile ThreadPoolManager instance;

    public static ThreadPoolManager getInstance(){
        if(instance==null){
            synchronized (ThreadPoolHolder.class){
                if(instance ==null){
                    // With 4 processors, the pool gets 5 core threads, at most 9 threads, and a 10
                    // second idle timeout.
                    instance = new ThreadPoolManager(CORE_POOL_SIZE,MAX_POOL_SIZE,KEEP_ALIVE_SECONDS);
                }
            }
        }
        return instance;
    }
}
